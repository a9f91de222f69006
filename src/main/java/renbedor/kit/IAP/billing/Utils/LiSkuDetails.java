/*
 * Holds an item's SKU, price, title and description. It is built either by parsing one JSON
 * details entry or directly from four strings. Both constructors set the same four fields, which
 * the getters and toString read.
 */
package renbedor.kit.IAP.billing.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's store details: its SKU, price, title and description, from Google Play
 * (getSkuDetails) or from the store's own catalogue.
 */
public class LiSkuDetails {
    String mSku;
    String mPrice;
    String mTitle;
    String mDescription;

    /**
     * @param jsonSkuDetails one entry of the billing service's DETAILS_LIST
     * @throws JSONException when the entry is not a JSON object
     */
    public LiSkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        // Through optString, missing keys give empty strings rather than null. A string that is
        // not a JSON object throws JSONException from the line above.
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    /**
     * Takes the SKU last, after price, title and description, unlike the field order. No value is
     * checked, so a null argument stays null, whereas the JSON path yields empty strings.
     */
    public LiSkuDetails(String price, String title, String description, String sku) {
        mPrice = price;
        mTitle = title;
        mDescription = description;
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString() {
        return "LiSkuDetails: " + mSku + " " + mPrice + " " + mTitle;
    }
}
