/*
 * Parses a purchase's JSON once, in the constructor, into SKU, time, payload and token fields. The
 * raw JSON string and the signature are kept unchanged beside those fields. The getters only
 * return what the constructor stored.
 */
package renbedor.kit.IAP.billing.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the billing service reports it: the purchase data (JSON) and its
 * signature.
 */
public class LiPurchase {
    String mSku;
    long mPurchaseTime;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;

    /**
     * @param jsonPurchaseInfo the purchase data (INAPP_PURCHASE_DATA)
     * @param signature        its signature (INAPP_DATA_SIGNATURE); empty for Google's test items
     * @throws JSONException when the purchase data is not a JSON object
     */
    public LiPurchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        // Only a string that is not a JSON object throws here. The opt readers below never throw
        // for a missing key: an absent productId, developerPayload or purchaseToken yields an
        // empty string, and an absent purchaseTime yields 0.
        JSONObject o = new JSONObject(mOriginalJson);
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        // Stored as passed; nothing in this class checks it against the JSON.
        mSignature = signature;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "LiPurchase: " + mOriginalJson;
    }
}
