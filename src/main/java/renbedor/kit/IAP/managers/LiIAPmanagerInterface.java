/*
 * Exposes the in-app purchase store as static calls that pass each request on to LiIAPmanager, or
 * to the LiInventoryManager singleton for inventory loading. Callers use only this class and never
 * reach either manager directly. State such as the catalogue lists, the SKU details map, the sync
 * flag and the main-thread handler lives in LiIAPmanager and is read from there on each call. The
 * only method that does more than forward is restoreActionAfterFirstUpgrade, which turns the
 * restored purchase inventory into store items.
 */
package renbedor.kit.IAP.managers;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiFrameworkConstants;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPBalanceChanged;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPPurchase;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualCurrencyRequest;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualGoodRequest;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.billing.Utils.LiIabException;
import renbedor.kit.IAP.billing.Utils.LiIabHelper;
import renbedor.kit.IAP.billing.Utils.LiInventory;
import renbedor.kit.IAP.billing.Utils.LiPurchase;
import renbedor.kit.IAP.billing.Utils.LiSkuDetails;

import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * Declared abstract with only static members, so it acts as a static entry point and cannot itself
 * be instantiated.
 */
public abstract class LiIAPmanagerInterface
{
	// region public methods

	public static LiIAPmanager getInstance() throws LiErrorHandler
	{
		return LiIAPmanager.getInstance();
	}

	public static void loadIAPLocaly() throws LiErrorHandler
	{
		LiIAPmanager.loadIAPLocaly();
	}

	/**
	 * Starts store setup through LiIAPmanager.getIapManagerAndInitStore; the protected no-argument
	 * refreshStore below repeats this same call.
	 */
	public static void initStore() throws LiErrorHandler
	{
		LiIAPmanager.getIapManagerAndInitStore();
	}

    public static void refreshInstance() throws LiErrorHandler{
        LiIAPmanager.refreshInstance();
    }

    public static void getCurrentUserInventory() throws LiErrorHandler
	{
        // Sends a synchronous GET_INVENTORY request with a null callback, so completion or failure
        // is not reported back to the caller through this path; a LiErrorHandler raised while
        // building or starting the request propagates.
        LiInventoryManager.getInstance().getCurrentUserInventory(LiFrameworkConstants.RequestType.SYNC, null);
	}

    public static void reloadVirtualGoodInventory(){
        LiInventoryManager.getInstance().reloadVirtualGoodInventory();
    }

	/**
	 * Takes no callback, unlike the public overload below; it simply runs initStore again.
	 */
	protected static void refreshStore() throws LiErrorHandler
	{
		initStore();
	}

	public static void refreshStore(LiRequestConst.RequestCallback.LiCallbackGetStoreCallback liCallbackGetStoreCallback) throws LiErrorHandler
	{
		LiIAPmanager.refreshStore(liCallbackGetStoreCallback);
	}

	public static Handler getHandler() {
		return LiIAPmanager.getHandler();
	}

    public static boolean getIsSyncedIAP(){
        return LiIAPmanager.getIsSyncedIAP();
    }

    public static void updateUserBalance(int mainBalance, int secondaryBalance){
        LiIAPmanager.updateUserBalance(mainBalance, secondaryBalance);
    }

    public static LiRequestConst.LiObjResponse sendActions(boolean sendSync) throws LiErrorHandler{
        return LiIAPmanager.sendActions(sendSync);
    }

	/**
	 * Unlike the two Activity-based buy methods below, this one needs no Activity and takes a
	 * quantity and a currency; all three return LiIAPmanager's boolean unchanged.
	 */
	public static boolean buyVirtualGoods(VirtualGood virtualGood, int quantity, IAP.LiCurrency currency, LiCallbackVirtualGoodRequest callback)
	{
		return LiIAPmanager.buyVirtualGoods(virtualGood, quantity, currency, callback);
	}

	public static boolean buyVirtualGood(Activity activity, VirtualGood vg, LiCallbackIAPPurchase callback)
	{
		return LiIAPmanager.buyVirtualGood(activity, vg, callback);
	}

	public static boolean buyVirtualCurrency(Activity activity, VirtualCurrency vc, LiCallbackIAPPurchase callback)
	{
		return LiIAPmanager.buyVirtualCurrency(activity, vc, callback);
	}

	public static boolean giveVirtualGoods(VirtualGood vg, int quantity, LiCallbackVirtualGoodRequest callback)
	{
		return LiIAPmanager.giveVirtualGoods(vg, quantity, callback);
	}

	public static boolean giveVirtualCurrency(int amount, IAP.LiCurrency currency, LiCallbackVirtualCurrencyRequest callback)
	{
		return LiIAPmanager.giveVirtualCurrency(amount, currency, callback);
	}

	public static boolean useVirtualGoods(VirtualGood vg, int quantity, LiCallbackVirtualGoodRequest callback)
	{
		return LiIAPmanager.useVirtualGoods(vg, quantity, callback);
	}

	public static boolean useVirtualCurrency(int amount, IAP.LiCurrency currency, LiCallbackVirtualCurrencyRequest callback)
	{
		return LiIAPmanager.useVirtualCurrency(amount, currency, callback);
	}

	public static List<VirtualCurrency> getAllVirtualCurrency()
	{
		// Returns LiIAPmanager's static list field itself instead of calling a method, unlike
		// getAllVirtualCurrencyByKind.
		return LiIAPmanager.virtualCurrencyList;
	}

	public static List<VirtualCurrency> getAllVirtualCurrencyByKind(IAP.LiCurrency currencyKind){
		return LiIAPmanager.getAllVirtualCurrency(currencyKind);
	}

	public static List<VirtualGood> getAllVirtualGoods(IAP.GetVirtualGoodKind filterValue)
	{
		return LiIAPmanager.getAllVirtualGoods(filterValue);
	}

	public static VirtualGood getVirtualGoodById(String id)
	{
		return  LiIAPmanager.getVirtualGoodById(id);
	}

	public static VirtualGood getVirtualGoodDealById(String id)
	{
		return LiIAPmanager.getVirtualGoodDealById(id);
	}

	public static VirtualCurrency getVirtualCurrencyDealById(String id)
	{
		return LiIAPmanager.getVirtualCurrencyDealById(id);
	}


	public static VirtualCurrency getVirtualCurrencyById(String id)
	{
		return LiIAPmanager.getVirtualCurrencyById(id);
	}

	public static List<VirtualGoodCategory> getAllVirtualGoodsCategory()
	{
		// Like getAllVirtualCurrency, this hands out LiIAPmanager's static field as it is.
		return LiIAPmanager.virtualGoodCategoryList;
	}

	public static List<VirtualGood> getVirtualGoodByCategory(VirtualGoodCategory category, IAP.GetVirtualGoodKind filterValue) throws LiErrorHandler
	{
		return LiIAPmanager.getVirtualGoodByCategory(category, filterValue);
	}

	public static int getUserCurrencyBalance(IAP.LiCurrency liCurrency) {
		return LiIAPmanager.getUserCurrencyBalance(liCurrency);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		LiIAPmanager.onActivityResult(requestCode, resultCode, data);
	}

	public static void setLiCallbackIAPBalanceChanged(LiCallbackIAPBalanceChanged liCallbackIAPBalanceChanged) {
		LiIAPmanager.setLiCallbackIAPBalanceChanged(liCallbackIAPBalanceChanged);
	}

	public static void dispose() {
		LiIAPmanager.dispose();
	}

	public static void queryInventoryAsync(LiIabHelper.QueryInventoryFinishedListener mGotInventoryListener) {
		LiIAPmanager.queryInventoryAsync(mGotInventoryListener);
	}

	public static void consumeAsync(LiPurchase purchase, LiIabHelper.OnConsumeFinishedListener mConsumeFinishedListener) {
		LiIAPmanager.consumeAsync(purchase, mConsumeFinishedListener);
	}

	public static void handleFailedOnActivityResultRequests() {
		LiIAPmanager.handleFailedOnActivityResultRequests();
	}

	// returns the virtual currencies matching the purchases found when restoring after the first upgrade
	public static List<VirtualCurrency> restoreActionAfterFirstUpgrade() throws LiIabException {

		// A LiIabException from the restore propagates to the caller; nothing is caught here.
		LiInventory inventory = LiIAPmanager.restoreActionAfterFirstUpgrade();

		List<VirtualCurrency> returnList = new ArrayList<>();
		// Each purchase adds exactly one entry, looked up by its SKU, in the order getAllPurchases
		// yields them. Two purchases with the same SKU repeat an item, and an inventory without
		// purchases gives an empty list.
		for (LiPurchase purchase : inventory.getAllPurchases()) {
			returnList.add(LiIAPmanager.getAppStoreItemByIdentifier(purchase.getSku()));
		}

		return returnList;

	}

	public static List<VirtualGood> getVirtualGoodByCategoryPosition(int pos, IAP.GetVirtualGoodKind filterValue)  throws LiErrorHandler
	{
		return LiIAPmanager.getVirtualGoodByCategoryPosition(pos, filterValue);
	}

	public static LiSkuDetails getSkuDetails(String sku) {
		// Reads LiIAPmanager's skuDetailsMap field directly, so it finds only details that
		// LiIAPmanager has already stored there.
		return LiIAPmanager.skuDetailsMap.get(sku);
	}

	/**
	 * Single-currency overload that passes the balance, the change and its direction on unchanged;
	 * the two-int overload above takes a main and a secondary balance instead.
	 */
	public static void updateUserBalance(int balance, IAP.LiCurrency liCurrency, int delta, boolean isIncrease) {
		LiIAPmanager.updateUserBalance(balance, liCurrency, delta, isIncrease);
	}

	//endregion

}
