package renbedor.kit.IAP;

import android.app.Activity;
import android.content.Intent;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiFrameworkConstants;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPBalanceChanged;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPPurchase;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualCurrencyRequest;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualGoodRequest;
import renbedor.kit.IAP.Data.LiIapDoActions;
import renbedor.kit.IAP.Data.VirtualItem;
import renbedor.kit.IAP.billing.Utils.LiIabException;
import renbedor.kit.IAP.billing.Utils.LiIabHelper;
import renbedor.kit.IAP.billing.Utils.LiPurchase;
import renbedor.kit.IAP.billing.Utils.LiSkuDetails;
import renbedor.kit.IAP.managers.LiIAPmanagerInterface;
import renbedor.kit.IAP.managers.LiInventoryManager;

import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

import java.util.List;

/**
 * Renbedor  IAP API
 */
public class IAP {

    /**
     * Filter for which VirtualGoods to get
     */
    public enum GetVirtualGoodKind {

        /**
         * All virtual goods
         */
        ALL,
        /**
         * Virtual goods of any quantity greater then zero
         */
        HasInventory,
        /**
         * Virtual goods which quantity is zero
         */
        NoInventory;

    }

    /**
     * Determines which currency is used for a transaction
     */
    public enum LiCurrency {

        /**
         * none
         */
        None(0),
        /**
         * Main Currency
         */
        MainCurrency(1),
        /**
         * Secondary Currency
         */
        SencondaryCurrency(2),
        /**
         * Real Money currency
         */
        RealMoney(3);

        /**
         * The explicit id, not ordinal(), is each currency's numeric code; they match in the
         * current order, so reordering constants changes ordinal() but not id.
         */
        public final int id;

        LiCurrency(int id) {
            this.id = id;
        }
    }

    /**
     * Virtual goods action types
     */
    public enum LiIapAction {
        /**
         * Buys virtual currency transaction
         */
        BUY_VIRTUAL_CURRENCY,
        /**
         * Uses virtual currency transaction
         */
        USE_VIRTUAL_CURRENCY,
        /**
         * Gives virtual currency transaction
         */
        GIVE_VIRTUAL_CURRENCY,
        /**
         * Buys virtual good transaction
         */
        BUY_VIRTUAL_GOOD,
        /**
         * Uses virtual good transaction
         */
        USE_VIRTUAL_GOOD,
        /**
         * Gives virtual good transaction
         */
        GIVE_VIRTUAL_GOOD
    }

    /*****************************
     *  Callbacks properties  
     *****************************/

    public static final String kBALANCE_DELTA = "delta";
    public static final String kCURRENCY_TYPE = "cur";
    public static final String kMAX_BALANCE = "max";
    public static final String kMIN_BALANCE = "min";
    public static final String kBALANCE_MIN_DELTA = "min_delta";
    public static final String kBALANCE_MAX_DELTA = "max_delta";


    /**
     * These reuse the strings "max" and "min" of kMAX_BALANCE and kMIN_BALANCE, so both sets of
     * keys cannot sit side by side in one map.
     */
    public static final String kMAX_SESSION_COUNT = "max";
    public static final String kMIN_SESSION_COUNT = "min";
    public static final String kBALANCE_INCREASE = "inc";


    /**
     * Purchase VirtualGoods with VirtualCurrency using Single thread.
     *
     * @param vgItem       - VirtualGoods item to buy with its quantity performing the purchase
     * @param quantity     - VirtualGoods item quantity to buy
     * @param liCurrency   - LiCurrency - Main or secondary
     * @param vgRequestCBL - {@link  LiCallbackVirtualGoodRequest
     *                     LiCallbackVirtualGoodRequestListener} callback receives Request Result
     * @return true if Async action was performed false otherwise
     */

    public static synchronized boolean buyVirtualGoods(VirtualGood vgItem, int quantity, LiCurrency liCurrency, LiCallbackVirtualGoodRequest vgRequestCBL) {
        // Forwarded unchanged; unlike give and use, this method itself does not reject a quantity
        // of zero or less and makes no online or limit check.
        return LiIAPmanagerInterface.buyVirtualGoods(vgItem, quantity, liCurrency, vgRequestCBL);
    }

    /*****************************
     *  Public Methods
     *****************************/

    /**
     * Purchase VirtualGoods item Using Google play payment <br>
     * In order to purchase a VirtualGoods item using <br>
     * the in app payment request
     * Then the actual transaction will be completed via
     * the BuyVirtualGoods
     *
     * @param activity            of the application.
     * @param vgItem              - VirtualGoods item to buy with VirtualGood data performing the purchase
     * @param iapPurchaseCallback - {@link  LiCallbackIAPPurchase
     *                            LiCallbackIAPPurchaseListener} callback
     * @return true if the purchase was successful
     */
    public static boolean buyVirtualGoods(Activity activity, VirtualGood vgItem, LiCallbackIAPPurchase iapPurchaseCallback) {
        // virtualItem only describes the item in failure callbacks; the manager receives vgItem
        // directly.
        VirtualItem virtualItem = new VirtualItem();
        virtualItem.vgItem = vgItem;
        boolean result = false;
        // A plain item counts as one unit against its limit.
        int qty = 1;
        // Google Play purchases need a connection: offline, the callback gets COMMUNICATION_ERROR
        // and false is returned without reaching the manager.
        if (LiCoreManager.isOnline()) {
            // check MaxForUser before purchasing
            VirtualGood buyItem = vgItem;
            // For a related item the limit and inventory come from the item getRelated returns,
            // and quantities multiply: quantity 5 of an item whose related item has quantity 2
            // counts as 10.
            if (LiIapDoActions.isRelated(vgItem)) {
                buyItem = LiIapDoActions.getRelated(vgItem);  // the limit is checked against the related item
                qty = vgItem.VirtualGoodQuantity * buyItem.VirtualGoodQuantity;
            }

            // A limit of 0 means no limit. Otherwise, limit 10 with inventory 8 refuses qty 3 (11
            // > 10) but allows qty 2 (exactly 10).
            if ((buyItem.VirtualGoodMaxForUser != 0) && buyItem.VirtualGoodMaxForUser < buyItem.VirtualGoodUserInventory + qty) {
                if (iapPurchaseCallback != null) {
                    iapPurchaseCallback.onActionFailed(LiIapAction.BUY_VIRTUAL_GOOD, virtualItem, new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, "Quantity of VirtualGood can't exceed VirtualGoodMaxForUser value "));
                }
                result = false;
            } else {
                // vgItem, not buyItem, goes to the manager; buyItem serves only the limit check.
                result = LiIAPmanagerInterface.buyVirtualGood(activity, vgItem, iapPurchaseCallback);
            }

        } else {
            if (iapPurchaseCallback != null) {
                iapPurchaseCallback.onActionFailed(LiIapAction.BUY_VIRTUAL_GOOD, virtualItem, new LiErrorHandler(LiErrorHandler.RenbedorResponse.COMMUNICATION_ERROR, "Can't perform IAP from Google Play in offline mode"));
            }
        }
        // Stays false when offline or over the limit; otherwise it is whatever the manager
        // reports.
        return result;
    }

    /**
     * Purchase a VirtualCurrency item using the Google play payment <br>
     * In order to purchase a VirtualCurrency item using <br>
     * the in app payment request
     * Then the actual transaction will be completed via
     * the BuyVirtualGoods
     *
     * @param activity            of the application.
     * @param vcItem              - VirtualCurrency item to buy using VirtualCurrency data and performing the purchase
     * @param iapPurchaseCallback - {@link  LiCallbackIAPPurchase
     *                            LiCallbackIAPPurchaseListener} callback
     * @return true if the purchase was successful
     */
    public static boolean buyVirtualCurrency(Activity activity, VirtualCurrency vcItem, LiCallbackIAPPurchase iapPurchaseCallback) {
        VirtualItem virtualItem = new VirtualItem();
        virtualItem.vcItem = vcItem;
        boolean returnValue = false;
        // Only the online check applies to currency; there is no per-user limit check as for
        // goods.
        if (LiCoreManager.isOnline()) {
            returnValue = LiIAPmanagerInterface.buyVirtualCurrency(activity, vcItem, iapPurchaseCallback);
        } else {
            if (iapPurchaseCallback != null) {
                iapPurchaseCallback.onActionFailed(LiIapAction.BUY_VIRTUAL_CURRENCY, virtualItem, new LiErrorHandler(LiErrorHandler.RenbedorResponse.COMMUNICATION_ERROR, "Can't perform IAP from Google Play in offline mode"));
            }
        }
        return returnValue;
    }

    /**
     * Adds a given quantity of a VirtualGoods action to the User VirtualGoods Inventory
     *
     * @param vgItem       - VirtualGoods object  to be added to the User Inventory
     * @param quantity     - VirtualGoods item quantity to be added
     * @param vgRequestCBL - {@link  LiCallbackVirtualGoodRequest
     *                     LiCallbackVirtualGoodRequestListener} callback to get the request result
     * @return true if the action was performed, false otherwise
     */
    public static synchronized boolean giveVirtualGoods(VirtualGood vgItem, int quantity, LiCallbackVirtualGoodRequest vgRequestCBL) {
        // All synchronized methods here lock IAP.class, so give, use and buy-with-currency calls
        // from different threads run one at a time; the Google Play buy methods are outside this
        // lock.
        boolean returnValue = false;
        // Zero or negative quantities fail at once with QUANTITY_MUST_BE_POSITIVE and false is
        // returned without calling the manager; with a null callback the return value is the only
        // sign of failure.
        if (quantity <= 0) {
            if (vgRequestCBL != null) {
                vgRequestCBL.onActionFailed(LiIapAction.GIVE_VIRTUAL_GOOD, vgItem, new LiErrorHandler(LiErrorHandler.RenbedorResponse.QUANTITY_MUST_BE_POSITIVE));
            }
        } else {
            returnValue = LiIAPmanagerInterface.giveVirtualGoods(vgItem, quantity, vgRequestCBL);
        }
        return returnValue;
    }

    /**
     * Adds a given quantity of a VirtualCurrency action to the User VirtualCurrency Inventory
     *
     * @param quantity     - VirtualCurrency quantity to be added
     * @param liCurrency   - LiCurrency - Main or secondary
     * @param vcRequestCBL - {@link  LiCallbackVirtualCurrencyRequest
     *                     LiCallbackVirtualCurrencyRequestListener} callback to get the request result
     * @return true if the action was performed, false otherwise
     */
    public static synchronized boolean giveVirtualCurrency(int quantity, LiCurrency liCurrency, LiCallbackVirtualCurrencyRequest vcRequestCBL) {
        boolean returnValue = false;
        // Same guard as for goods, but it reports AMOUNT_MUST_BE_POSITIVE and the callback
        // receives the rejected quantity and currency instead of an item.
        if (quantity <= 0) {
            if (vcRequestCBL != null) {
                vcRequestCBL.onActionFailed(LiIapAction.GIVE_VIRTUAL_CURRENCY, quantity, liCurrency, new LiErrorHandler(LiErrorHandler.RenbedorResponse.AMOUNT_MUST_BE_POSITIVE));
            }
        } else {
            returnValue = LiIAPmanagerInterface.giveVirtualCurrency(quantity, liCurrency, vcRequestCBL);
        }
        return returnValue;
    }

    /**
     * Consumes a VirtualGoods object in the user inventory
     *
     * @param vgItem       - VirtualGoods to be consumed
     * @param quantity     - Quantity to be consume
     * @param vgRequestCBL - {@link  LiCallbackVirtualGoodRequest
     *                     LiCallbackVirtualGoodRequestListener} callback to get the request result
     * @return true if the action was performed, false otherwise
     */
    public static synchronized boolean useVirtualGoods(VirtualGood vgItem, int quantity, LiCallbackVirtualGoodRequest vgRequestCBL) {
        boolean returnValue = false;
        // Same positive-quantity guard as giveVirtualGoods.
        if (quantity <= 0) {
            if (vgRequestCBL != null) {
                vgRequestCBL.onActionFailed(LiIapAction.USE_VIRTUAL_GOOD, vgItem, new LiErrorHandler(LiErrorHandler.RenbedorResponse.QUANTITY_MUST_BE_POSITIVE));
            }
        } else {
            returnValue = LiIAPmanagerInterface.useVirtualGoods(vgItem, quantity, vgRequestCBL);
        }
        return returnValue;
    }


    /**
     * Consumes a VirtualCurrency object in the user inventory
     *
     * @param quantity     - VirtualCurrency quantity to be consumed
     * @param liCurrency   - LiCurrency - Main or secondary
     * @param vcRequestCBL - {@link  LiCallbackVirtualCurrencyRequest
     *                     LiCallbackVirtualCurrencyRequestListener} callback to get the request result
     * @return true if the action was performed, false otherwise
     */

    public static synchronized boolean useVirtualCurrency(int quantity, LiCurrency liCurrency, LiCallbackVirtualCurrencyRequest vcRequestCBL) {
        boolean returnValue = false;
        // Same positive-amount guard as giveVirtualCurrency.
        if (quantity <= 0) {
            if (vcRequestCBL != null) {
                vcRequestCBL.onActionFailed(LiIapAction.USE_VIRTUAL_CURRENCY, quantity, liCurrency, new LiErrorHandler(LiErrorHandler.RenbedorResponse.AMOUNT_MUST_BE_POSITIVE));
            }
        } else {
            returnValue = LiIAPmanagerInterface.useVirtualCurrency(quantity, liCurrency, vcRequestCBL);
        }
        return returnValue;
    }

    /**
     * Gets all of the VirtualCurrency items in the store.
     *
     * @return List of VirtualCurrency items
     */
    public static List<VirtualCurrency> getAllVirtualCurrency() {
        return LiIAPmanagerInterface.getAllVirtualCurrency();
    }


    /**
     * Gets all of the VirtualCurrency items in the store filtered by LiCurrency
     *
     * @param liCurrency - LiCurrency - Main or secondary
     * @return List of VirtualCurrency items
     */
    public static List<VirtualCurrency> getAllVirtualCurrencyByKind(LiCurrency liCurrency) {
        return LiIAPmanagerInterface.getAllVirtualCurrencyByKind(liCurrency);
    }


    /**
     * Gets All of the VirtualGoods items in the store.<br>
     *
     * @param filter - which VirtualGoods to get
     * @return List of VirtualGoods items filtered by availability
     */
    public static List<VirtualGood> getAllVirtualGoods(GetVirtualGoodKind filter) {
        return LiIAPmanagerInterface.getAllVirtualGoods(filter);
    }

    /**
     * Gets VirtualGood specific item by id
     *
     * @param id - identifier of the VirtualGood
     * @return Returns VirtualGoods item or null if not found
     */
    public static VirtualGood getVirtualGoodById(String id) {
        return LiIAPmanagerInterface.getVirtualGoodById(id);
    }

    /**
     * Gets VirtualGood Deal  specific item by id
     *
     * @param id - Virtual good deal by identifier
     * @return VirtualGood deal or null if not available and if there as an error
     */
    public static VirtualGood getVirtualGoodDealById(String id) {
        return LiIAPmanagerInterface.getVirtualGoodDealById(id);
    }

    /**
     * Gets VirtualCurrency  Deal  specific item by id
     *
     * @param id - Virtual currency deal by identifier
     * @return VirtualCurrency deal or null if not available and if there as an error
     */
    public static VirtualCurrency getVirtualCurrencyDealById(String id) {
        return LiIAPmanagerInterface.getVirtualCurrencyDealById(id);
    }


    /**
     * Gets VirtualCurrency specific item by id
     *
     * @param id - identifier of the VirtualCurrency
     * @return VirtualCurrency item or null if not found
     */
    public static VirtualCurrency getVirtualCurrencyById(String id) {
        return LiIAPmanagerInterface.getVirtualCurrencyById(id);
    }

    /**
     * Gets all of the VirtualGood categories.
     *
     * @return List of VirtualGoodCategory items
     */

    public static List<VirtualGoodCategory> getAllVirtualGoodsCategory() {
        return LiIAPmanagerInterface.getAllVirtualGoodsCategory();
    }


    /**
     * Gets VirtualGoods by Category Item
     *
     * @param vgCategory- of the items to filter and get
     * @param filter      - which VirtualGoods to get
     * @return List of VirtualGoods items filtered by category
     * @throws LiErrorHandler with proper error info
     */
    public static List<VirtualGood> getVirtualGoodByCategory(VirtualGoodCategory vgCategory, GetVirtualGoodKind filter) throws LiErrorHandler {
        return LiIAPmanagerInterface.getVirtualGoodByCategory(vgCategory, filter);
    }

    /**
     * Gets VirtualGoods by Category position
     *
     * @param position- of the items to filter and get
     * @param filter   - which VirtualGoods to get
     * @return List of VirtualGoods items filtered by category
     * @throws LiErrorHandler with proper error info
     */
    public static List<VirtualGood> getVirtualGoodByCategoryPosition(int position, GetVirtualGoodKind filter) throws LiErrorHandler {
        return LiIAPmanagerInterface.getVirtualGoodByCategoryPosition(position, filter);
    }

    /**
     * Gets the User VirtualCurrency Balance
     *
     * @param liCurrency
     * @return int balance in of the currency
     */
    public static int getUserCurrencyBalance(LiCurrency liCurrency) {
        return LiIAPmanagerInterface.getUserCurrencyBalance(liCurrency);
    }

    /**
     * Refreshes the inventory.
     *
     * @param getVirtualGoodInventoryLiCallbackRequest - {@link  LiRequestConst.RequestCallback.LiCallbackGetVirtualGoodInventory
     *                                                 LiCallbackGetVirtualGoodInventoryListener} callback to get the request result
     * @throws LiErrorHandler with proper error info
     */
    public static void refreshInventory(LiRequestConst.RequestCallback.LiCallbackGetVirtualGoodInventory getVirtualGoodInventoryLiCallbackRequest) throws LiErrorHandler {
        // Runs with RequestType.A_SYNC, so this returns before the inventory is loaded; results
        // arrive through the callback.
        LiInventoryManager.getInstance().getCurrentUserInventory(LiFrameworkConstants.RequestType.A_SYNC, getVirtualGoodInventoryLiCallbackRequest);
    }

    /**
     * Refreshes the inventory
     *
     * @throws LiErrorHandler with proper info
     */
    @Deprecated
    public static void refreshInventory() throws LiErrorHandler {
        // Same as the overload above with a null callback, so completion is never reported to the
        // caller.
        LiInventoryManager.getInstance().getCurrentUserInventory(LiFrameworkConstants.RequestType.A_SYNC, null);
    }

    /**
     * Reloads the stores items .
     *
     * @throws LiErrorHandler in case the response has an error then the details are included.
     *                        <br> to see the variables of the response see {@link LiErrorHandler LiErrorHandler}
     */
    public static void refreshStore() throws LiErrorHandler {
        // This overload takes no callback and calls initStore; the overload with
        // LiCallbackGetStoreCallback calls refreshStore on the manager instead.
        LiIAPmanagerInterface.initStore();
    }

    /**
     * Reloads the VirtualGoodInventory
     */
    public static void reloadVirtualGoodInventory() {
        LiInventoryManager.getInstance().reloadVirtualGoodInventory();
    }

    /**
     * Loads the IAP data locally.
     *
     * @throws LiErrorHandler with proper error info.
     */
    public static void reloadIAPLocaly() throws LiErrorHandler {
        LiIAPmanagerInterface.loadIAPLocaly();
    }

    /**
     * Sends the pending actions to the server.
     *
     * @param sendSync - whether the actions are sent synchronously
     * @throws LiErrorHandler with proper details.
     */

    public static void sendActions(boolean sendSync) throws LiErrorHandler {
        LiIAPmanagerInterface.sendActions(sendSync);
    }

    public static void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // All three values are forwarded unchanged; no requestCode filtering happens here.
        LiIAPmanagerInterface.onActivityResult(requestCode, resultCode, data);
    }

    public static void setLiCallbackIAPBalanceChanged(LiCallbackIAPBalanceChanged liCallbackIAPBalanceChanged) {
        LiIAPmanagerInterface.setLiCallbackIAPBalanceChanged(liCallbackIAPBalanceChanged);

    }


    public static void dispose() {
        // Does nothing when IAP is disabled, so callers need not check isIAPenabled themselves.
        if (LiCoreManager.isIAPenabled) {
            LiIAPmanagerInterface.dispose();
        }
    }

    /**
     * Asynchronous wrapper around queryInventory().  When it has completed,
     * the listener you pass in is invoked.
     *
     * @param mGotInventoryListener Listener to notify when the query operation completes.
     */
    public static void queryInventoryAsync(LiIabHelper.QueryInventoryFinishedListener mGotInventoryListener) {
        LiIAPmanagerInterface.queryInventoryAsync(mGotInventoryListener);

    }


    /**
     * Consume a LiPurchase.  Consumption is the process of "using up" a purchase made by
     * the user, so that the user can make the same purchase again.
     *
     * @param itemInfo                 The LiPurchase that represents the item to consume.
     * @param mConsumeFinishedListener A listener that will be notified when the consumption
     *                                 operation finishes.
     */
    public static void consumeAsync(LiPurchase itemInfo, LiIabHelper.OnConsumeFinishedListener mConsumeFinishedListener) {
        LiIAPmanagerInterface.consumeAsync(itemInfo, mConsumeFinishedListener);

    }

    public static void handleFailedOnActivityResultRequests(){
        LiIAPmanagerInterface.handleFailedOnActivityResultRequests();
    }

    public static List<VirtualCurrency> restoreActionAfterFirstUpgrade() throws LiIabException {
        // Unlike most methods here, failures surface as LiIabException rather than LiErrorHandler.
        return LiIAPmanagerInterface.restoreActionAfterFirstUpgrade();
    }

    public static LiSkuDetails getSkuDetails(String googleIdentifier) {
        return LiIAPmanagerInterface.getSkuDetails(googleIdentifier);
    }

    public static void refreshStore(LiRequestConst.RequestCallback.LiCallbackGetStoreCallback getStoreCallback) throws LiErrorHandler {
        LiIAPmanagerInterface.refreshStore(getStoreCallback);
    }
}
