/*
 * Checked exception that LiBase64.decode can throw; LiSecurity catches it around key and signature
 * decoding.
 */
package renbedor.kit.IAP.billing.Utils;

public class LiBase64DecoderException extends Exception {
    private static final long serialVersionUID = 1L;

    public LiBase64DecoderException() {
        super();
    }

    public LiBase64DecoderException(String s) {
        super(s);
    }

}
