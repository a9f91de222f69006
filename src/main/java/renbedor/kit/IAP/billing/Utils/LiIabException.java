/*
 * Checked exception that carries an LiIabResult: every constructor funnels into the (result,
 * cause) one, which passes the result's message and the cause to Exception and keeps the result
 * for getResult. The int-and-message forms first wrap their arguments in a new LiIabResult.
 */
package renbedor.kit.IAP.billing.Utils;

/**
 * Exception thrown when something went wrong with in-app billing. An LiIabException
 * has an associated LiIabResult (an error). To get the error that caused this
 * exception, use {@link #getResult()}.
 */
@SuppressWarnings("serial")
public class LiIabException extends Exception {
    LiIabResult mResult;

    public LiIabException(LiIabResult r) {
        this(r, null);
    }

    public LiIabException(int response, String message) {
        this(new LiIabResult(response, message));
    }

    public LiIabException(LiIabResult r, Exception cause) {
        // A null result throws NullPointerException here, before mResult is set.
        super(r.getMessage(), cause);
        mResult = r;
    }

    public LiIabException(int response, String message, Exception cause) {
        this(new LiIabResult(response, message), cause);
    }

    /** Returns the LiIabResult (error) that this exception signals. */
    public LiIabResult getResult() {
        return mResult;
    }
}
