/*
 * Produces the hex digests that signatures are built from. MD5 needs no setup, while HashSHA1
 * reads the application key from LiCoreManager on every call and fails before hashing when the key
 * is missing, so that key must be set before anything is signed.
 */
package renbedor.LiCore;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes used to sign requests, preferences and local rows: MD5 of a text, and an HMAC-SHA1 of a
 * text keyed with the application key the game initialized the SDK with. Both give lower-case hex.
 */
public final class LiCryptography {

	private static final String HMAC_SHA1 = "HmacSHA1";

	public static String MD5(String text) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		try {
			return toHex(digest.digest(text.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			return toHex(digest.digest(text.getBytes()));
		}
	}

	public static String HashSHA1(String text) throws NoSuchAlgorithmException, InvalidKeyException,
			UnsupportedEncodingException, LiErrorHandler {
		String key = LiCoreManager.RENBEDOR_APPLICATION_KEY;
		if (key == null || key.length() == 0) {
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.APPLICATION_KEY_ERROR);
		}
		Mac mac = Mac.getInstance(HMAC_SHA1);
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), HMAC_SHA1));
		return toHex(mac.doFinal(text.getBytes("UTF-8")));
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Each byte gives its high nibble and then its low one, each masked to 0 to 15 so
			// negative bytes work: byte -1 gives 'f' and 'f', "ff".
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
}
