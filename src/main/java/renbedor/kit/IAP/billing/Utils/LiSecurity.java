/*
 * Checks in-app purchase data against an RSA signature and derives a hash string, all on the
 * device. verifyPurchase decodes the Base64 public key through generatePublicKey, then hands the
 * key, data and signature to verify, which runs SHA1withRSA over the data bytes against the
 * Base64-decoded signature. Decoding and key-spec failures come out of generatePublicKey as
 * IllegalArgumentException, which verifyPurchase catches, while verify logs every failure and
 * turns it into false. generateHash chains LiCryptography's MD5 and SHA-1 helpers with the
 * configured Google Play public key, and the class holds no mutable state.
 */
package renbedor.kit.IAP.billing.Utils;

import android.text.TextUtils;
import android.util.Log;

import renbedor.LiCore.LiConfigInner;
import renbedor.LiCore.LiCryptography;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * <p>
 * Security-related methods. For a secure implementation, all of this code
 * should be implemented on a server that communicates with the
 * application on the device. For the sake of simplicity and clarity of this
 * example, this code is included here and is executed on the device. If you
 * must verify the purchases on the phone, you should obfuscate this code to
 * make it harder for an attacker to replace the code with stubs that treat all
 * purchases as verified.
 */

public class LiSecurity {
    private static final String TAG = "Li_Security";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    /**
     * SHA-1 digest signed with RSA; verify accepts only signatures made with this scheme and
     * matching an RSA key from generatePublicKey.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Returns the SHA1 hash of the MD5 of the given string concatenated with the
     * Google Play public key, or an empty string if hashing fails.
     */
    public static String generateHash(String dict) {
        String md5Res;
        String hashRes = "";
        try {
            md5Res = LiCryptography.MD5(dict);
            // The MD5 result and the public key text are joined with no separator before SHA-1
            // hashing, so changing either the input or the configured key changes the hash.
            hashRes = LiCryptography.HashSHA1(md5Res + LiConfigInner.getGooglePlayPublicKey());


        } catch (Exception e) {

        }
        return hashRes;
    }

    /**
     * Verifies that the data was signed with the given signature. An empty
     * signature, or a public key that cannot be created, leaves verification
     * to the Renbedor servers and is accepted here.
     * @param base64PublicKey the base64-encoded public key to use for verifying.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData,
                                         String signature) {
        boolean isVerified;

        // Null data is the only input refused before any key work; an empty string still goes on
        // to verification when a signature is present.
        if (signedData == null) {
            Log.e(TAG, "data is null");
            return false;
        }

        // TextUtils.isEmpty treats both null and an empty string as empty, so key decoding and
        // verify run only when signature text is present.
        if (!TextUtils.isEmpty(signature)) {
            try {
                // generatePublicKey reports bad Base64 or an invalid key spec as
                // IllegalArgumentException, which the catch below handles; its RuntimeException
                // for a missing RSA provider is not caught here.
                PublicKey key = LiSecurity.generatePublicKey(base64PublicKey);
                isVerified = LiSecurity.verify(key, signedData, signature);
                if (!isVerified) {
                    Log.w(TAG, "signature does not match data.");
                    return false;
                }
            } catch (IllegalArgumentException e1) {
                Log.w(TAG, "Error creatoing Public Key, verifing only with Renbedor Servers");
                return true;
            }
        }

        return true;
    }

    /**
     * Generates a PublicKey instance from a base64-encoded PublicKey and returns
     * the public key.
     *
     * @param encodedPublicKey Public key, base64-encoded.
     * @return A PublicKey created from the base64-decoded version of encodedPublicKey.
     * @throws IllegalArgumentException if input key is invalid or if key cannot be decoded.
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) throws IllegalArgumentException {
        try {
            // The decoded bytes must form an X.509 SubjectPublicKeyInfo structure, which
            // X509EncodedKeySpec expects.
            byte[] decodedKey = LiBase64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            // msg only goes to the log; the thrown IllegalArgumentException wraps the original
            // exception as its cause instead of carrying this text.
            String msg = "Invalid key specification.";
            Log.e(TAG, msg);
            throw new IllegalArgumentException(e);
        } catch (LiBase64DecoderException e) {
            String msg = "Base64 decoding failed.";
            Log.e(TAG, msg);
            throw new IllegalArgumentException(e);
        }
    }

    public static PrivateKey generatePrivateKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = LiBase64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePrivate(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification.";
            Log.e(TAG, msg);
            throw new IllegalArgumentException(e);
        } catch (LiBase64DecoderException e) {
            String msg = "Base64 decoding failed.";
            Log.e(TAG, msg);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Verifies that the signature from the server matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     *
     * @param publicKey  public key associated with the developer account
     * @param signedData signed data from server
     * @param signature  server signature
     * @return true if the data and signature match
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        Signature sig;
        try {
            // A new Signature object is made per call, so calls share no verifier state.
            sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            // String.getBytes uses the platform default charset, so the data must be the same
            // text, encoded the same way, as what was signed.
            sig.update(signedData.getBytes());

            // The signature text is Base64-decoded here; a decode failure lands in the catch below
            // and gives false, just as a mismatch does.
            if (!sig.verify(LiBase64.decode(signature))) {
                Log.e(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e(TAG, "Signature exception.");
        } catch (LiBase64DecoderException e) {
            Log.e(TAG, "Base64 decoding failed.");
        }
        // Reached only from the catch blocks: each failure is logged and reported as unverified
        // rather than thrown.
        return false;
    }
}
