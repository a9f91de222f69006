/*
 * Collects owned purchases and item details in two maps keyed by SKU. The package-level add
 * methods fill the maps, and the getters read them. The list getters build a new ArrayList on each
 * call, so changes to a returned list never reach the maps.
 */
package renbedor.kit.IAP.billing.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the billing service reports for the user: the owned purchases and, when asked for, the
 * items' details.
 */
public class LiInventory {
    /**
     * A second details entry with the same SKU replaces the first.
     */
    Map<String, LiSkuDetails> mSkuMap = new HashMap<String, LiSkuDetails>();
    /**
     * Keyed by the purchase's SKU, so adding two purchases of one SKU keeps only the later one,
     * and getAllPurchases then returns one entry for it.
     */
    Map<String, LiPurchase> mPurchaseMap = new HashMap<String, LiPurchase>();

    LiInventory() {
    }

    /** The details of an item, or null when they were not queried. */
    public LiSkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /** The owned purchases (empty when there are none). */
    public List<LiPurchase> getAllPurchases() {
        return new ArrayList<LiPurchase>(mPurchaseMap.values());
    }

    /** The SKUs of the owned purchases. */
    List<String> getAllOwnedSkus() {
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    void addSkuDetails(LiSkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }

    void addPurchase(LiPurchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
