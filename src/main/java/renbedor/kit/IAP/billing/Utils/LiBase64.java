/*
 * Wraps Android's Base64 decoder so that malformed text surfaces as the checked
 * LiBase64DecoderException, carrying the platform's message, instead of an unchecked
 * IllegalArgumentException.
 */
package renbedor.kit.IAP.billing.Utils;

import android.util.Base64;

/**
 * Base64 decoding for the billing checks (the Play public key and purchase signatures).
 */
public class LiBase64 {

    /**
     * Decodes Base64 text.
     *
     * @throws LiBase64DecoderException when the text is not valid Base64
     */
    public static byte[] decode(String s) throws LiBase64DecoderException {
        try {
            return Base64.decode(s, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new LiBase64DecoderException(e.getMessage());
        }
    }
}
