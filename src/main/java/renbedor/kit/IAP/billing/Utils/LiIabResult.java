/*
 * Carries a billing operation's response code together with a message that has the code appended.
 * Success is decided only by comparing the code with LiIabHelper's OK constant, and isFailure is
 * simply its negation.
 */
package renbedor.kit.IAP.billing.Utils;

/**
 * The result of an in-app billing operation: the response code (0 is success; the billing service's
 * codes are positive, the helper's own errors negative, see LiIabHelper) and a message.
 */
public class LiIabResult {
    int mResponse;
    String mMessage;

    public LiIabResult(int response, String message) {
        mResponse = response;
        // The code is folded into the stored message: (7, "Owned") gives getMessage() "Owned
        // (response: 7)", and toString adds the "LiIabResult: " prefix in front of that.
        mMessage = message + " (response: " + response + ")";
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == LiIabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return "LiIabResult: " + getMessage();
    }
}
