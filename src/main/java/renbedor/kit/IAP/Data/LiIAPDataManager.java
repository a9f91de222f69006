/*
 * Holds the IAP catalogue and lookup state as static fields. Every subclass and caller in the
 * process therefore shares one copy of the currencies, goods, categories, SKU details and purchase
 * callbacks.
 */
package renbedor.kit.IAP.Data;

import renbedor.LiCore.LiCoreManager;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPPurchase;
import renbedor.kit.IAP.billing.Utils.LiSkuDetails;

import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiIAPDataManager extends LiCoreManager {

    /**
     * The currency and good lists start null and must be assigned before use, unlike the category
     * list and the maps, which start empty.
     */
    public static List<VirtualCurrency> virtualCurrencyList = null;
    public static List<VirtualGood> virtualGoodList = null;
    public static List<VirtualGoodCategory> virtualGoodCategoryList = new ArrayList<VirtualGoodCategory>();
    protected static Map<String, Integer> virtualGoodKeyMap = new HashMap<String, Integer>();
    protected static Map<String, VirtualCurrency> virtualCurrencyKeyToObjectMap = new HashMap<String, VirtualCurrency>();
    protected static Map<String, VirtualCurrency> virtualCurrencyIdentifierKeyToObject = new HashMap<String, VirtualCurrency>();
    public static Map<String, LiSkuDetails> skuDetailsMap = new HashMap<String, LiSkuDetails>();
    protected static Map<String, VirtualGood> virtualGoodIdentifierKeyToObject = new HashMap<String, VirtualGood>();
    protected static Map<String, VirtualCurrency> virtualCurrencyDealsKeyMap = new HashMap<String, VirtualCurrency>();
    protected static Map<String, VirtualGood> virtualGoodDealsKeyMap = new HashMap<String, VirtualGood>();
    /**
     * A single purchase callback kept alongside a map from string keys to purchase callbacks, both
     * shared across all instances.
     */
    protected static LiCallbackIAPPurchase mLiCallbackIAPPurchase;
    protected static Map<String, LiCallbackIAPPurchase> mLiCallbackIAPRequestMap = new HashMap<String, LiCallbackIAPPurchase>();
}
