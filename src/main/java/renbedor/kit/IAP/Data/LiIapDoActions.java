/*
 * Carries out the app's virtual-economy operations: using a virtual good, buying goods with in-app
 * currency, giving goods or currency for free, buying goods or currency with real money, and
 * spending currency. Each operation checks the request against the item's fields or the balances
 * cached in shared preferences. It then changes local inventory or balance through
 * LiInventoryManager and LiIAPmanagerInterface, records an IapAction, and calls sendActions.
 * Real-money paths send with true and change inventory or balance only after the last action
 * response in the server reply is successful; other paths send with false and only print failures.
 * Every entry point is static synchronized, so all of them run one at a time on the class lock,
 * and signObject stores a hash of selected fields in each table row.
 */
package renbedor.kit.IAP.Data;

import static renbedor.LiCore.promotion.sessions.LiEventManager.EventActions.BALANCE_LOW;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import renbedor.LiCore.LiConfigInner;
import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiCryptography;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiErrorHandler.RenbedorResponse;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.communication.LiRequestConst.ActionResponse;
import renbedor.LiCore.communication.LiRequestConst.LiObjResponse;
import renbedor.LiCore.promotion.sessions.LiEventManager;
import renbedor.LiCore.promotion.sessions.ProfileData;
import renbedor.LiCore.promotion.sessions.ProfileDataData.LiFieldProfileData;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.IAP.LiCurrency;
import renbedor.kit.IAP.Data.LiIAPConsts.IAPKind;
import renbedor.kit.IAP.IapAction.IapAction;
import renbedor.kit.IAP.managers.LiIAPActionBuilder;
import renbedor.kit.IAP.managers.LiIAPmanagerInterface;
import renbedor.kit.IAP.managers.LiInventoryManager;

import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualCurrency.VirtualCurrencyData.LiFieldVirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGood.VirtualGoodData.LiFieldVirtualGood;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * currentUser, isOnline, getSharedPrefrences and getDatasourceWriter are used unqualified here and
 * are not declared in this class, so they come from LiCoreManager.
 */
public class LiIapDoActions extends LiCoreManager 
{



	/**
	 * Log tag for the warnings below; some error logs build their own tag from the class name plus
	 * the method name instead.
	 */
	private static String TAG = LiIapDoActions.class.getSimpleName();


	/**
	 * Use A Virtual Good
	 *
	 * @param item the item to use
	 * @param quantity the quantity to use
	 * @return True if the item was used
	 * @throws LiErrorHandler if there is An error while consuming/using the <b> item</b>
	 */
	public synchronized static boolean UseVirtualGood(
			VirtualGood item, int quantity) throws LiErrorHandler {
		// check values.
		if (item == null || quantity == 0) {
			// throw Invalid values error.
			LiLogger.logWarning(TAG, "Invalid values");
			// Only zero is rejected here; the sign of quantity is not checked at this point.
			throw new LiErrorHandler(
					RenbedorResponse.INPUT_VALUES_ERROR);
		}
		// in usingitem we will make update inventory quantity !.
		VirtualGood usingItem = item;
		// stop usage if the item has a related item, the related item
		// must be used instead.
		if (item.VirtualGoodRelatedVirtualGood != null
				&& !item.VirtualGoodRelatedVirtualGood.equals("")) {
			// A good that names a related good cannot be used directly; callers must use the
			// related good instead. This is the same test that isRelated applies.
			LiLogger.logWarning(TAG,
					"Invalid values, Can't Use this virtualGood, Use the realted virtualGood " );
			throw new LiErrorHandler(
					RenbedorResponse.INPUT_VALUES_ERROR,
					"Invalid values, Can't Use this virtualGood, Use the realted virtualGood ");
		}
		// check user inventory
		int inventoryQuantity = item.VirtualGoodQuantity * quantity;
		// The units needed are the good's pack size times the requested count. For example,
		// VirtualGoodQuantity 5 and quantity 2 need an inventory of at least 10. usingItem is the
		// same reference as item.
		if (usingItem.VirtualGoodUserInventory < inventoryQuantity) {
			// cant use
			// if not enough VG in inventory throw error.
			LiLogger.logWarning(TAG,
					"No inventory availble for use to " + item.VirtualGoodTitle);
			throw new LiErrorHandler(
					RenbedorResponse.INSUFFICIENT_INVENTORY_FROM_HD,
					"No inventory availble for use to "
							+ item.VirtualGoodTitle);
		}
		// 1. decrease the quantity from the inventory
		LiInventoryManager.getInstance().updateInventory(usingItem,
				-(inventoryQuantity));

		// create the consume action.
		IapAction iapAction = new IapAction();
		// The consume action is built by hand rather than through LiIAPActionBuilder; credit and
		// price are 0 because nothing is paid.
		iapAction.IapActionLocalPurchaseDate = new GregorianCalendar();
		iapAction.IapActionVirtualGood = item;
		iapAction.IapActionCredit = 0;
		iapAction.IapActionPrice = 0;
		iapAction.IapActionPlatform = 2;
		iapAction.IapActionUser = currentUser;
		iapAction.IapActionIsOnline = isOnline;
		iapAction.IapActionIsSandBox = LiConfigInner.isSandbox();
		iapAction.IapActionQuantity = 	quantity;
		iapAction.IapActionRelatedVirtualGood = item.VirtualGoodRelatedVirtualGood;
		// Holds the total units removed, for example 10 in the case above, while IapActionQuantity
		// keeps the requested count of 2.
		iapAction.IapActionRelatedVirtualGoodQuantity = inventoryQuantity;
		// The kind is stored as an enum ordinal, so reordering IAPKind would change the meaning of
		// actions already stored.
		iapAction.IapActionKind = IAPKind.ProductConsume
				.ordinal();
		// A random UUID followed by the current epoch milliseconds gives each consume action its
		// own receipt, because no store receipt exists for it.
		iapAction.IapActionReceipt = java.util.UUID.randomUUID()
				+ String.valueOf(new Date().getTime());
		// Saved locally before sending, so the action stays queued even if the send below fails.
		iapAction.AddIapActionLocaly();

		// Reloads after the inventory decrement and the action save, so the cached goods show the
		// new count.
		LiInventoryManager.getInstance()
				.reloadVirtualGoodInventory();

		// Records the last used good in the in-memory profile JSON; a JSON failure is only logged
		// and the use goes ahead.
		try {
			ProfileData.getInstance().ProfileDataJson.put(
					LiFieldProfileData.ProfileDataLastUsedVG,
                    item.VirtualGoodID);
		} catch (LiJSONException e) {
			LiLogger.logError(LiIapDoActions.class.getSimpleName()
					+ " UseVirtualGood",
					"Error updating last Used VG");
		}
		// Also persisted in the user profile preferences under the same field name, so it survives
		// outside the in-memory profile.
		getSharedPrefrences().putStringValueToSharedPref(
                LiFieldProfileData.ProfileDataLastUsedVG.toString(),
				item.VirtualGoodID,
				LiRequestConst.getUserProfilePrefs());
		try {
			// Best-effort send: a failure is printed, the local decrement stays in place, and the
			// method still returns true.
			LiIAPmanagerInterface.sendActions(false);
		} catch (LiErrorHandler e) {
			e.printStackTrace();
		}
		return true;
	}



	/**
	 * Purchase A Virtual Good
	 *
	 * @param item the virtual good item user want to buy
	 * @param quantity the quantity of the item
	 * @param currency the currency: WARNING! you cannot use real money in this function.
	 * @return True if the purchases action was made.
	 * @throws LiErrorHandler
	 */
	public synchronized static boolean PurchaseProduct(VirtualGood item, int quantity, LiCurrency currency) throws LiErrorHandler
	{
		// Real money is refused here with false rather than an exception; real-money goods go
		// through purchaseProductWithRealMoney, which needs store receipt data.
		if (currency != LiCurrency.RealMoney)
		{
			return purchaseOrGiveProduct(item, quantity, currency, true);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Give user the VirtualGood for free.
	 *
	 * @param item the item
	 * @param quantity item quantity
	 * @return True if give was done
	 */
	public synchronized static boolean GiveProduct(VirtualGood item, int quantity) throws LiErrorHandler {
		// Passes a null currency with isPurchase false; purchaseOrGiveProduct switches on currency
		// only for purchases, so the null is never switched on and credit stays 0.
		return purchaseOrGiveProduct(item, quantity, null, false);
	}

	/**
	 * Purchase A Virtual Good with real money
	 *
	 * @param item the VirtualGood item
	 * @param signedData the signature
	 * @param receipt is your receipt
	 * @param developerPayload
	 * @param purchaseTime is the time in milliseconds the user bought the item.
	 * @return True if the action was sent to the server and the purchase was validated.
	 * @throws LiErrorHandler
	 */
	public synchronized static boolean purchaseProductWithRealMoney(VirtualGood item, String signedData, String receipt, String developerPayload, long purchaseTime) throws LiErrorHandler {
		// For a good with a related good, inventoryProduct becomes that related good and is handed
		// to the builder together with the related flag.
		boolean isRelated = false;
		VirtualGood inventoryProduct = item;
		if (isRelated(item))
		{
			isRelated = true;
			inventoryProduct = getRelated(item);
		}
		// The returned action then gets the store receipt, the signed data and the online flag set
		// on it before it is stored.
		IapAction actionIAP = LiIAPActionBuilder.buildIAPActionVirtualGood(item,
				0, 1, true, true, isRelated, LiCurrency.RealMoney, inventoryProduct);

		actionIAP.IapActionReceipt = receipt;
		actionIAP.IapActionData = signedData;
		actionIAP.IapActionIsOnline = true;
		try {
			// Verbose log of the server form of the action; a JSON failure is only printed and
			// does not stop the purchase.
			Log.v("actionIAP", actionIAP.dictionaryRepresentationToServer().toString());

		} catch (LiJSONException e) {
			e.printStackTrace();
		}
		// add the action in the local data source
		actionIAP.AddIapActionLocaly();
		// The action is stored first, so it is among the actions sendActions(true) posts.
		// Inventory rises by one only after the server reply is validated.
		return purchaseVirtualGood(item);
	}



	/**
	 * @param item
	 * @param quantity
	 * @param currency
	 * @param isPurchase
	 * @return
	 * @throws LiErrorHandler
	 */
	private synchronized static boolean purchaseOrGiveProduct(VirtualGood item,
			int quantity, LiCurrency currency, boolean isPurchase) throws LiErrorHandler {
		// Stays 0 for gifts; purchases set it to the unit price in the chosen currency.
		int credit = 0;
		boolean isRelated = false;

		// get related product if exist or set item values.
		VirtualGood inventoryProduct = item;
		// check values
		if (item == null || quantity == 0) {
			// throw error.
			LiLogger.logWarning(TAG, "Invalid values");
			throw new LiErrorHandler(
					RenbedorResponse.INPUT_VALUES_ERROR);
		}

		// Without a related good, the units counted against the maximum are just the requested
		// quantity.
		int inventoryQuantity = quantity;
		// if is related
		if (isRelated(item)) {
			isRelated = true;
			// get related
			inventoryProduct = getRelated(item);
			// Pack sizes multiply. For example, item quantity 3, related quantity 2 and a request
			// for 4 gives 3*2*4 = 24 units.
			inventoryQuantity = item.VirtualGoodQuantity
					* inventoryProduct.VirtualGoodQuantity * quantity;
		}
		// check max for user
		// make this check after add relatedItems
		if (item.VirtualGoodMaxForUser != 0
				&& item.VirtualGoodMaxForUser < item.VirtualGoodUserInventory
						+ inventoryQuantity) {
			// throw error : cant purchase
			LiLogger.logWarning(TAG,
					"Quantity of VirtualGood can't exceed VirtualGoodMaxForUser value ");
			// A maximum of 0 means no limit. With a maximum of 10, an inventory of 8 and 3 new
			// units, 11 > 10 throws. The check reads the item's own inventory, even for related
			// goods.
			throw new LiErrorHandler(
					RenbedorResponse.INPUT_VALUES_ERROR,
					"Quantity of VirtualGood can't exceed VirtualGoodMaxForUser value ");
		}
		// Only purchases touch balances; gifts skip the whole switch.
		if (isPurchase) {
			switch (currency) {
			case MainCurrency:
				// The balance is read from shared preferences under the main-currency key, not
				// from currentUser.
				String CurrencyTag = LiRequestConst.getSpUserMainCurrency();
				int currentBalance = getSharedPrefrences()
						.getIntValueFromSharedPref(
								CurrencyTag);
				// check valuse. item is on sale
				// make sure this value does not contain 0.
				if (item.VirtualGoodMainCurrency == 0) {
					// A price of 0 means the good is not sold in this currency, so the purchase is
					// refused before any balance check.
					LiLogger.logWarning(TAG,
							"VirtualGood is not available in this currency");
					// throw error.
					throw new LiErrorHandler(
							RenbedorResponse.INPUT_VALUES_ERROR,
							"Virtual Good Credit can't be 0");
				}
				// check quantity

				if (item.VirtualGoodMainCurrency * quantity > currentBalance) {
					// throw error : No enogh balance
					getSharedPrefrences().putBoolValueToSharedPref(
                            LiFieldProfileData.ProfileDataNotEnoughBalance
									.toString(), Boolean.valueOf(true),
							LiRequestConst.getUserProfilePrefs());
					// The not-enough-balance flag is persisted and BALANCE_LOW is checked before
					// throwing. For example, price 50 and quantity 3 give 150, which fails against
					// a balance of 100.
					LiLogger.logWarning(TAG,
							"Insufficient Main currency Credit");
					LiEventManager.checkEvent(BALANCE_LOW);
					throw new LiErrorHandler(
							RenbedorResponse.INSUFFICIENT_MAIN_CURRENCY,
							"Insufficient Pain currencyCredit");
				}
				// credit keeps the unit price for the action, while incrementValue is the total
				// charged. With 50*3 = 150 and a balance of 200, the new balance is 50.
				credit = item.VirtualGoodMainCurrency;
				int incrementValue = item.VirtualGoodMainCurrency * quantity;
				currentBalance -= incrementValue;
				// The in-memory user balance is set to the reduced value and then passed on with
				// the charged amount; the false flag separates this deduction from
				// increaseUsersBalance, which passes true.
				currentUser.UserMainCurrencyBalance = currentBalance;
				LiIAPmanagerInterface.updateUserBalance(currentBalance, currency,
						incrementValue, false);// update user balance //app
				// cache
				ProfileData.getInstance().ProfileDataVGBuyCounter++;
				// The buy counter is incremented outside this try, so it still counts even if
				// writing it into the JSON fails; it is then persisted to preferences.
				try {
					ProfileData.getInstance().ProfileDataJson.put(
							LiFieldProfileData.ProfileDataVGBuyCounter,
							ProfileData.getInstance().ProfileDataVGBuyCounter);
				} catch (LiJSONException e) {
					LiLogger.logError(
							LiIapDoActions.class.getSimpleName()
							+ " purchaseOrGiveProduct",
							"Error updatingProfileDataVGBuyCounter");
				}
				getSharedPrefrences().putIntValueToSharedPref(
						LiFieldProfileData.ProfileDataVGBuyCounter
						.toString(),
						ProfileData.getInstance().ProfileDataVGBuyCounter,
						LiRequestConst.getUserProfilePrefs());

				// purchase "item" with currency:currency quantity:quantity
				break;

			// Mirrors the main-currency branch using the secondary key, the secondary price and
			// the secondary balance field.
			case SencondaryCurrency:
				CurrencyTag = LiRequestConst.getSpUserSecondryCurrency();
				currentBalance = getSharedPrefrences()
						.getIntValueFromSharedPref(
								CurrencyTag);
				// check valuse. item is on sale
				if (item.VirtualGoodSecondaryCurrency == 0) {
					LiLogger.logWarning(TAG,
							"VirtualGood is not available in this currency");
					// throw error.
					throw new LiErrorHandler(
							RenbedorResponse.INPUT_VALUES_ERROR,
							"Virtual Good Credit can't be 0");
				}
				// check quantity

				if (item.VirtualGoodSecondaryCurrency * quantity > currentBalance) {
					getSharedPrefrences().putBoolValueToSharedPref(
                            LiFieldProfileData.ProfileDataNotEnoughBalance
									.toString(), Boolean.valueOf(true),
							LiRequestConst.getUserProfilePrefs());
					LiLogger.logWarning(TAG,
							"Insufficient Secondary currency Credit");
					LiEventManager.checkEvent(BALANCE_LOW);
					throw new LiErrorHandler(
							RenbedorResponse.INSUFFICIENT_SECOND_CURRENCY,
							"Insufficient Secondary currency Credit");
				}
				credit = item.VirtualGoodSecondaryCurrency;
				incrementValue = item.VirtualGoodSecondaryCurrency * quantity;
				currentBalance -= incrementValue;

				currentUser.UserSecondaryCurrencyBalance = currentBalance;
				LiIAPmanagerInterface.updateUserBalance(currentBalance,
						currency, incrementValue, false);// update user balance
				// //app cache
				try {
					// Here the increment sits inside the try but comes before the put, so it is
					// still applied when the put throws.
					ProfileData.getInstance().ProfileDataVGBuyCounter++;
					ProfileData.getInstance().ProfileDataJson.put(
							LiFieldProfileData.ProfileDataVGBuyCounter,
							ProfileData.getInstance().ProfileDataVGBuyCounter);
				} catch (LiJSONException e) {
					LiLogger.logError(
							LiIapDoActions.class.getSimpleName()
							+ " purchaseOrGiveProduct",
							"Error updatingProfileDataVGBuyCounter");
				}
				getSharedPrefrences().putIntValueToSharedPref(
						LiFieldProfileData.ProfileDataVGBuyCounter
						.toString(),
						ProfileData.getInstance().ProfileDataVGBuyCounter,
						LiRequestConst.getUserProfilePrefs());

				// purchase "item" with currency:currency quantity:quantity
				break;

			// Any other currency charges nothing and leaves credit at 0, but the inventory update
			// and the action below still run.
			default:
				CurrencyTag = LiRequestConst.getSpUserMainCurrency();
				break;
			}
		}

		// if item is realted then update last purchase VG in profileData.
		if (isPurchase && isRelated) {
			// The last purchased good is set only for purchases of related goods, and it is the
			// related good's ID rather than the item's.
			ProfileData.getInstance().ProfileDataLastPurchasedVG = inventoryProduct.VirtualGoodID;
			try {
				ProfileData.getInstance().ProfileDataJson.put(
						LiFieldProfileData.ProfileDataLastPurchasedVG,
						ProfileData.getInstance().ProfileDataLastPurchasedVG);
			} catch (LiJSONException e) {
				LiLogger.logError(LiIapDoActions.class
						.getSimpleName()
						+ " purchaseOrGiveProduct",
						"Error ProfileDataLastPurchasedVG");
			}
			getSharedPrefrences().putStringValueToSharedPref(
                    LiFieldProfileData.ProfileDataLastPurchasedVG.toString(),
					ProfileData.getInstance().ProfileDataLastPurchasedVG,
					LiRequestConst.getUserProfilePrefs());
		}
		// Runs for gifts and purchases alike, after any balance deduction, with the item and the
		// requested quantity.
		LiInventoryManager.getInstance().updateInventory(item, quantity);
		// add action and commit to server
		LiIAPActionBuilder.createIAPVirtualGoodAction(item, credit, quantity, isPurchase, isRelated,currency, inventoryProduct);
		try {
			// Best-effort send as in UseVirtualGood: a failure is printed and the result is still
			// true.
			LiIAPmanagerInterface.sendActions(false);
		} catch (LiErrorHandler e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Give user Virtual Currency
	 * @param item
	 */
	public static synchronized boolean GiveVirtualCurrency(VirtualCurrency item) throws LiErrorHandler {
		// A gift has no store receipt, so it gets a UUID-plus-milliseconds receipt, null signed
		// data, an empty payload and the current time.
		return PurchaseAndGiveVirtualCurrency(item, null, (java.util.UUID.randomUUID().toString())
				+ String.valueOf(new Date().getTime()), "", new GregorianCalendar().getTimeInMillis(), false);
	}


	/**
	 * Purchase Virtual Currency
	 *
	 *
	 * @param item the item
	 * @param signedData
	 * @param receipt
	 * @param developerPayload
	 * @param purchaseTime is the time in milliseconds the user bought the item.
	 * @return - true if the purchases done with success
	 * @throws LiErrorHandler
	 */
	public static synchronized boolean PurchaseVirtualCurrency(VirtualCurrency item, String signedData, String receipt,String developerPayload, long purchaseTime) throws LiErrorHandler {

		// Passes the store data straight through with isPurchase true.
		return PurchaseAndGiveVirtualCurrency(item, signedData, receipt,developerPayload, purchaseTime, true);
	}


	/**
	 * give Or Purchas Virtual Currency
	 * @param item
	 * @param signedData
	 * @param receipt
	 * @param developerPayload
	 * @param purchaseTime
	 * @param isPurchase
	 * @throws LiErrorHandler
	 */
	protected static synchronized boolean PurchaseAndGiveVirtualCurrency(
			VirtualCurrency item, String signedData, String receipt,
			String developerPayload, long purchaseTime, boolean isPurchase) throws LiErrorHandler {

		// The action is created before either branch, so the send in either branch includes it.
		LiIAPActionBuilder.createIAPPurchaseVirtualCurrency(item, isPurchase, signedData, receipt, purchaseTime);

		if (isPurchase) {
			// For purchases, the balance is credited only after the server reply validates; a
			// failure arrives as a thrown LiErrorHandler and the boolean result is not used.
			purchaseVirualCurrency(item);
		} else {
			// For gifts, the send is best effort and the balance is credited straight afterward,
			// whatever the send's outcome.
			try {
				LiIAPmanagerInterface.sendActions(false);
			} catch (LiErrorHandler e) {
				e.printStackTrace();
			}
			increaseUsersBalance(item.VirtualCurrencyCredit, item.VirtualCurrencyKind);
		}
		return true;

	}

	/**
	 * @param incrementValue the amount to add
	 * @param currency the currency to increase
	 */
	private synchronized static void increaseUsersBalance(int incrementValue,LiCurrency currency) {

		// Adds the credit to the chosen balance; any kind other than main or secondary leaves
		// balances unchanged.
		switch (currency) {
		case MainCurrency:
			// add main currency/
			int currentMainCurrencyBalance = getSharedPrefrences()
					.getIntValueFromSharedPref(
							LiRequestConst
							.getSpUserMainCurrency());
			// update user balance

			currentUser.UserMainCurrencyBalance = currentUser.UserMainCurrencyBalance
					+ incrementValue;
			// The new total comes from the in-memory currentUser field, not from the preference
			// value read just above. For example, 100 + 50 gives 150, passed with the true flag
			// for an increase.
			LiIAPmanagerInterface.updateUserBalance(
					currentUser.UserMainCurrencyBalance,
					currency, incrementValue, true);

			break;

		case SencondaryCurrency:
			// add secondary currency.
			int currentSecondBalance = getSharedPrefrences()
					.getIntValueFromSharedPref(
							LiRequestConst
							.getSpUserSecondryCurrency());
			// Same rule for the secondary balance.
			currentUser.UserSecondaryCurrencyBalance = currentUser.UserSecondaryCurrencyBalance
					+ incrementValue;
			LiIAPmanagerInterface.updateUserBalance(
					currentUser.UserSecondaryCurrencyBalance, currency,
					incrementValue, true);
			break;

		default:
			break;
		}
	}


	/**
	 * @param item Virtual currency item
	 * @return - true if currency was used successful
	 * @throws LiErrorHandler
	 */
	public static synchronized boolean UseVirtualCurrency(VirtualCurrency item) throws LiErrorHandler
	{
		// check inventory
		boolean isUsed = false;
		// Any kind other than MainCurrency reads the secondary-currency key.
		int currentBalance = 0;
		String CurrencyTag = "";
		if(item.VirtualCurrencyKind.equals(IAP.LiCurrency.MainCurrency))
		{
			currentBalance = getSharedPrefrences().getIntValueFromSharedPref(LiRequestConst.getSpUserMainCurrency());
			CurrencyTag = LiRequestConst.getSpUserMainCurrency();
		}
		else
		{
			currentBalance = getSharedPrefrences().getIntValueFromSharedPref(LiRequestConst.getSpUserSecondryCurrency());
			CurrencyTag = LiRequestConst.getSpUserSecondryCurrency();
		}
		// Spending the whole balance is allowed: a balance of 30 with a credit of 30 leaves 0.
		if(currentBalance >= item.VirtualCurrencyCredit)
		{
			currentBalance = currentBalance - item.VirtualCurrencyCredit;
			// update user balance //app cache
			LiIAPmanagerInterface.updateUserBalance( currentBalance,
					item.VirtualCurrencyKind,
					item.VirtualCurrencyCredit, false);
			// use the virtual Currency and return true
			LiIAPActionBuilder.createIAPUseCurrencyAction(item);
			// Best-effort send; the balance was already lowered, so a failed send does not restore
			// it.
			try {
				LiIAPmanagerInterface.sendActions(false);
			} catch (LiErrorHandler e) {
				e.printStackTrace();
			}

			isUsed = true;
		}
		else
		{
			// throw error, or return false for other currencies.
			switch (item.VirtualCurrencyKind) {
			// A shortfall in main or secondary currency triggers the BALANCE_LOW check and throws;
			// any other kind falls through and returns false.
			case MainCurrency:LiEventManager.checkEvent(BALANCE_LOW);
			throw new LiErrorHandler(RenbedorResponse.INSUFFICIENT_MAIN_CURRENCY);
			case SencondaryCurrency:
				LiEventManager.checkEvent(BALANCE_LOW);
			throw new LiErrorHandler(RenbedorResponse.INSUFFICIENT_SECOND_CURRENCY);
			default:
				break;
			}
		}
		return isUsed;

	}

	/**
	 * A good is related exactly when it names a non-null, non-empty related good ID.
	 */
	public static Boolean isRelated(VirtualGood item) {
		return (item.VirtualGoodRelatedVirtualGood != null && !item.VirtualGoodRelatedVirtualGood
				.equals(""));
	}

	/**
	 * Returns null for a good that is not related; otherwise it looks the related good up by ID.
	 */
	public static VirtualGood getRelated(VirtualGood item) {
		VirtualGood inventoryProduct = null;
		if (item.VirtualGoodRelatedVirtualGood != null
				&& !item.VirtualGoodRelatedVirtualGood
				.equals("")) {
			inventoryProduct = LiIAPmanagerInterface
					.getVirtualGoodById(item.VirtualGoodRelatedVirtualGood);
		}
		return inventoryProduct;
	}

	/**
	 * For every row in the cursor, rebuilds the typed object from the table name, takes its
	 * signature fields as JSON, and writes their hash into the row's hash column. The cursor is
	 * closed on every path, including an empty one.
	 */
	public static void signObject(Cursor cur, String tableName) {
		if (cur.getCount() < 1) {
			cur.close();
			return;
		}
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			// The key column is the table name followed by ID, for example VirtualGood gives
			// VirtualGoodID; the same name keys the update below.
			String objID = cur.getString(cur.getColumnIndex(tableName
					+ "ID"));

			String[] arg = { objID };

			LiJSONObject store = new LiJSONObject();
			try {
				// An unknown table name leaves store as an empty object, which the length check
				// then skips, so no row is written.
				if (tableName.compareTo("VirtualCurrency") == 0) {
					VirtualCurrency storeItem = new VirtualCurrency(cur);
					store = VCgetDictionaryForSignature(storeItem);
				} else if (tableName.compareTo("VirtualGood") == 0) {
					VirtualGood storeItem = new VirtualGood(cur);
					store = VGgetDictionaryForSignature(storeItem);
				} else if (tableName.compareTo("IapAction") == 0) {
					IapAction actionIAP = new IapAction(cur);
					// Actions are hashed over their full dictionary representation, not a chosen
					// subset of fields.
					store = actionIAP.dictionaryRepresentation();
				}

				if (store != null && store.length() != 0) {
					ContentValues values = new ContentValues();
					try {
						// store the SHA1 of the MD5 of the signature fields in the row
						String hash = LiCryptography.MD5(store.toString());
						values.put(LiCoreDBBuilder.COL_IAP_HASH,
								LiCryptography.HashSHA1(hash));
						// Updates only the row whose ID matches the current cursor row.
						getDatasourceWriter()
								.update(tableName,
										values,
										tableName
												+ "ID =? ",
										arg);
					} catch (NoSuchAlgorithmException e) {

						e.printStackTrace();
					} catch (InvalidKeyException e) {

						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {

						e.printStackTrace();
					}
				}
			} catch (LiJSONException e) {
				// Failures for one row are printed and the loop moves on to the next row.
				e.printStackTrace();
			} catch (LiErrorHandler e) {
				e.printStackTrace();
			}

			// Advances on every path, so a failing row cannot stall the loop.
			cur.moveToNext();
		}
		cur.close();
	}

	/**
	 * The goods fields covered by the row hash; adding or removing a field changes the hash
	 * computed for the same row.
	 */
	public static LiJSONObject VGgetDictionaryForSignature(VirtualGood item) throws LiJSONException {
		LiJSONObject dic = new LiJSONObject();
		dic.put(LiFieldVirtualGood.VirtualGoodID, (item.VirtualGoodID));
		dic.put(LiFieldVirtualGood.VirtualGoodUserInventory, (item.VirtualGoodUserInventory));
		dic.put(LiFieldVirtualGood.VirtualGoodQuantity, (item.VirtualGoodQuantity));
		dic.put(LiFieldVirtualGood.VirtualGoodMainCurrency, (item.VirtualGoodMainCurrency));
		dic.put(LiFieldVirtualGood.VirtualGoodSecondaryCurrency, (item.VirtualGoodSecondaryCurrency));
		dic.put(LiFieldVirtualGood.VirtualGoodGoogleIdentifier, (item.VirtualGoodGoogleIdentifier));
		return dic;

	}

	/**
	 * The currency fields covered by the row hash, including the price.
	 */
	public static LiJSONObject VCgetDictionaryForSignature(VirtualCurrency item) throws LiJSONException {
		LiJSONObject dic = new LiJSONObject();
		dic.put(LiFieldVirtualCurrency.VirtualCurrencyID, (item.VirtualCurrencyID));
		dic.put(LiFieldVirtualCurrency.VirtualCurrencyCredit, (item.VirtualCurrencyCredit));
		dic.put(LiFieldVirtualCurrency.VirtualCurrencyPrice, (item.VirtualCurrencyPrice));
		dic.put(LiFieldVirtualCurrency.VirtualCurrencyGoogleIdentifier, (item.VirtualCurrencyGoogleIdentifier));
		return dic;
	}

	/**
	 * Purchase Virtual Currency. Send the actions to the server, validate the
	 * response and increase the virtual currency amount in the user balance.
	 * 
	 * @param currentItem
	 * @throws LiErrorHandler
	 */
	private synchronized static boolean purchaseVirualCurrency(
			VirtualCurrency currentItem) throws LiErrorHandler {

		// send the actions to the server.
		LiObjResponse response = LiIAPmanagerInterface.sendActions(true);
		// made check that the purchase was correct
		if(response.LiRespType != RenbedorResponse.RESPONSE_SUCCESSFUL
				||  !isPurcahseValid(response))
			throw new LiErrorHandler(response.LiRespType);

		// increment the user balance in the SHP and send updated data to the user
		// handler.
		increaseUsersBalance(currentItem.VirtualCurrencyCredit, currentItem.VirtualCurrencyKind);

		// Persists the current in-memory spend count to the profile preferences; this method does
		// not change that count itself.
		getSharedPrefrences().putFloatValueToSharedPref(
                LiFieldProfileData.ProfileDataSpendCount
						.toString(),
				ProfileData.getInstance().ProfileDataSpendCount,
				LiRequestConst.getUserProfilePrefs());

		// Reached only after the server reply validated and the balance was credited.
		return true;
	}



	/**
	 * @param currentItem
	 * @throws LiErrorHandler
	 */
	private synchronized static boolean purchaseVirtualGood(VirtualGood currentItem) throws LiErrorHandler {

		// POST ACTION to server
		LiObjResponse response = LiIAPmanagerInterface.sendActions(true);

		// An unsuccessful response type, or a failed action check, aborts with the response type;
		// isPurcahseValid may throw its own error first.
		if(response.LiRespType != RenbedorResponse.RESPONSE_SUCCESSFUL
				||  !isPurcahseValid(response))
			throw new LiErrorHandler(response.LiRespType);

		// increase inventory
		LiInventoryManager.getInstance().updateInventory(
				currentItem,
				1);
		// As with currency, the spend count is copied from ProfileData into preferences unchanged.
		getSharedPrefrences().putFloatValueToSharedPref(
                LiFieldProfileData.ProfileDataSpendCount
						.toString(),
				ProfileData.getInstance().ProfileDataSpendCount,
				LiRequestConst.getUserProfilePrefs());

		return true;
	}




    /**
     * A null or empty action response list throws NULL_ITEM. Otherwise only the last entry decides
     * the result, and a failed entry rethrows its ActionError.
     */
    private static boolean isPurcahseValid(LiObjResponse response) throws LiErrorHandler {
        if (response == null || response.actionResponseList == null || response.actionResponseList.size() == 0)
            throw new LiErrorHandler(RenbedorResponse.NULL_ITEM, "LiObjResponse is Null");
        // With three responses, the entry at index 2 is the one checked.
        ActionResponse lastActionResponse = response.actionResponseList.get(response.actionResponseList.size() - 1);
        if (lastActionResponse.ActionResponse != RenbedorResponse.RESPONSE_SUCCESSFUL)
            throw lastActionResponse.ActionError;
        return true;
    }
}
