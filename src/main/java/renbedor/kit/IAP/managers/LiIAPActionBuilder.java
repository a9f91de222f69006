/*
 * Builds IapAction records for in-app purchase activity, and the create methods add each one
 * locally with AddIapActionLocaly. The build methods only fill fields and return the action:
 * currency gives and uses, real-money currency purchases carrying the store's signed data and
 * receipt, and virtual good purchases or gifts. Every builder stamps the current user from
 * LiIAPmanager, the online flag, the sandbox setting and platform value 2. The currency-give and
 * virtual-good builders also make a local receipt from a random UUID followed by the current time
 * in milliseconds. Most create methods just build and add; the use-currency one changes the kind
 * in between.
 */
package renbedor.kit.IAP.managers;

import renbedor.LiCore.LiConfigInner;
import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.kit.IAP.Data.LiIAPConsts;
import renbedor.kit.IAP.Data.LiIapDoActions;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.IapAction.IapAction;

import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

public final class LiIAPActionBuilder extends LiCoreManager {

	/**
	 * IapActions builders
	 */
	
	/**
	 * Create IAP Give action object (*singularly). (*using for Virtual
	 * Currency)
	 * 
	 * @param item
	 * @throws LiErrorHandler
	 */
	static void createIAPGiveCurrencyAction(VirtualCurrency item)
			throws LiErrorHandler {

		// Adds the give action as built, with kind AppStoreGive and the item's full price and
		// credit.
		final IapAction currencyAction = buildIAPActionGiveCurrencyAction(item);
		currencyAction.AddIapActionLocaly();
	}
	
	
	/**
	 * Create IAP spending currency Action (*using for Virtual Currency)
	 * 
	 * @param item
	 * @throws LiErrorHandler
	 */
	public static void createIAPUseCurrencyAction(VirtualCurrency item)
			throws LiErrorHandler {
		// Starts from the give action, so credit, price, quantity 1 and the local receipt are the
		// give values, then relabels the kind as AppStoreConsume before adding it.
		final IapAction currencyAction = buildIAPActionGiveCurrencyAction(item);
		currencyAction.IapActionKind = LiIAPConsts.IAPKind.AppStoreConsume
				.ordinal();
		currencyAction.AddIapActionLocaly(); 
	}

	
	/**
	 * Creates IapAction for Purchase fiat money Virtual currency
	 * 
	 * @param item
	 * @throws LiErrorHandler
	 */
	public static void createIAPPurchaseVirtualCurrency(VirtualCurrency item,
			boolean isPurchase, String signedData, String receipt,
			long purchaseTime) throws LiErrorHandler {

		// Signed data, receipt and purchase time come from the store purchase and are stored as
		// given.
		final IapAction purchaseVirtualCurrencyAction = buildIAPActionPurchaseVirtualCurrency(
				item, isPurchase, signedData, receipt, purchaseTime);
		purchaseVirtualCurrencyAction.AddIapActionLocaly();

	}
	
	/**
	 * Create IAP purchase or gift action, used for VirtualGood
	 * 
	 * @param virtualGood
	 * @throws LiErrorHandler
	 */
	public static void createIAPVirtualGoodAction(VirtualGood virtualGood,
			int credit, int quantity, boolean isPurchase, boolean isRelated,
			IAP.LiCurrency currency, VirtualGood inventoryProduct)
			throws LiErrorHandler {

		// Goes through the overload that never marks the action as bought from Google.
		final IapAction virtualGoodAction = buildIAPActionVirtualGood(
				virtualGood, credit, quantity, isPurchase, isRelated, currency,
				inventoryProduct);
		virtualGoodAction.AddIapActionLocaly();

	}

	//Build IapActions
	
	/**
	 * Builds <IapAction> object for Purchase Type: App Store - Give
	 * 
	 * @param item
	 * @return
	 * @throws LiErrorHandler
	 */
	public static IapAction buildIAPActionGiveCurrencyAction(
			VirtualCurrency item) throws LiErrorHandler {
		final IapAction currencyAction = new IapAction();
		currencyAction.IapActionVirtualCurrency = item;
		currencyAction.IapActionCredit = item.VirtualCurrencyCredit;
		currencyAction.IapActionKind = LiIAPConsts.IAPKind.AppStoreGive
				.ordinal();
		currencyAction.IapActionQuantity = 1;
		currencyAction.IapActionPrice = item.VirtualCurrencyPrice;
		// The online flag and sandbox setting are read at build time, so they record the state
		// when the action was made.
		currencyAction.IapActionIsOnline = LiCoreManager.isOnline;
		currencyAction.IapActionUser = LiIAPmanager.currentUser;
		currencyAction.IapActionPlatform = 2;
		currencyAction.IapActionLocalPurchaseDate = new GregorianCalendar();
		currencyAction.IapActionIsSandBox = LiConfigInner.isSandbox();
		// A locally made receipt: a random UUID with the current epoch milliseconds appended,
		// distinct for each action built.
		currencyAction.IapActionReceipt = UUID.randomUUID().toString()
				+ String.valueOf(new Date().getTime());
		currencyAction.IapActionCurrencyKind = item.VirtualCurrencyKind
				.ordinal();

		return currencyAction;
	}

	/**
	 * Builds <IapAction> object for Purchase Type: Purchase
	 * VirtualCurrency
	 * 
	 * @param item
	 * @return
	 * @throws LiErrorHandler
	 */
	public static IapAction buildIAPActionPurchaseVirtualCurrency(
			VirtualCurrency item, boolean isPurchase, String signedData,
			String receipt, long purchaseTime) throws LiErrorHandler {
		final IapAction purchaseVirtualCurrencyAction = new IapAction();
		purchaseVirtualCurrencyAction.IapActionVirtualCurrency = item;
		purchaseVirtualCurrencyAction.IapActionCredit = item.VirtualCurrencyCredit;
		// A non-purchase call records a gift, with kind AppStoreGive and price 0.0, while the
		// credit is still the item's full credit.
		purchaseVirtualCurrencyAction.IapActionKind = isPurchase ? LiIAPConsts.IAPKind.AppStorePurchase
				.ordinal() : LiIAPConsts.IAPKind.AppStoreGive.ordinal();
		purchaseVirtualCurrencyAction.IapActionQuantity = 1;
		purchaseVirtualCurrencyAction.IapActionPrice = isPurchase ? item.VirtualCurrencyPrice
				: 0.0f;
		purchaseVirtualCurrencyAction.IapActionIsOnline = LiCoreManager.isOnline;
		purchaseVirtualCurrencyAction.IapActionUser = LiIAPmanager.currentUser;
		purchaseVirtualCurrencyAction.IapActionPlatform = 2;
		// Currency has no related good, so the related quantity is zeroed and the name set to an
		// empty string.
		purchaseVirtualCurrencyAction.IapActionRelatedVirtualGoodQuantity = 0;
		purchaseVirtualCurrencyAction.IapActionRelatedVirtualGood = "";
		purchaseVirtualCurrencyAction.IapActionCurrencyKind = item.VirtualCurrencyKind
				.ordinal();

		// purchaseTime is in epoch milliseconds; unlike the give builder, the date is the store's
		// purchase time, not the build time.
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(purchaseTime);
		purchaseVirtualCurrencyAction.IapActionLocalPurchaseDate = gc;

		purchaseVirtualCurrencyAction.IapActionIsSandBox = LiConfigInner
				.isSandbox();
		purchaseVirtualCurrencyAction.IapActionReceipt = receipt;
		purchaseVirtualCurrencyAction.IapActionData = signedData;
		return purchaseVirtualCurrencyAction;
	}

	/**
	 * Build IAP Gift action, used for VirtualGood
	 * 
	 * @param virtualGood
	 * @throws LiErrorHandler
	 */
	public static IapAction buildIAPGiveActionVirtualGood(
			VirtualGood virtualGood, int quantity) throws LiErrorHandler {

		// When the good has a related good, that related good is taken as the inventory product
		// and the action is marked related, so its related quantity is filled in.
		boolean related = false;
		VirtualGood inventoryProduct = virtualGood;
		if (LiIapDoActions.isRelated(virtualGood)) {
			inventoryProduct = LiIapDoActions.getRelated(virtualGood);
			related = true;
		}
		// Gifts carry credit 0, are not purchases and use currency None, so the currency kind ends
		// up 0.
		return buildIAPActionVirtualGood(virtualGood, 0, quantity, false,
				related, IAP.LiCurrency.None, inventoryProduct);
	}

	/**
	 * Builds <IapAction> object for Purchase Type: Purchase ProductPurchase
	 * Gift ProductGive
	 * 
	 * @param virtualGood
	 * @param credit
	 * @param quantity
	 * @param isPurchase
	 * @param isRelated
	 * @param currency
	 * @return
	 * @throws LiErrorHandler
	 */

	public static IapAction buildIAPActionVirtualGood(VirtualGood virtualGood,
			int credit, int quantity, boolean isPurchase, boolean isRelated,
			IAP.LiCurrency currency, VirtualGood inventoryProduct)
			throws LiErrorHandler {
		// Delegates with the bought-from-Google flag set to false.
		return buildIAPActionVirtualGood(virtualGood, credit, quantity,
				isPurchase, false, isRelated, currency, inventoryProduct);

	}

	public static IapAction buildIAPActionVirtualGood(VirtualGood virtualGood,
			int credit, int quantity, boolean isPurchase,
			boolean purcahsedFromGoogle, boolean isRelated,
			IAP.LiCurrency currency, VirtualGood inventoryProduct)
			throws LiErrorHandler {

		final IapAction virtualGoodAction = new IapAction();
		virtualGoodAction.IapActionLocalPurchaseDate = new GregorianCalendar();

		virtualGoodAction.IapActionVirtualGood = virtualGood;
		virtualGoodAction.IapActionCredit = credit;
		virtualGoodAction.IapActionPlatform = 2;
		virtualGoodAction.IapActionUser = LiIAPmanager.currentUser;
		virtualGoodAction.IapActionIsOnline = LiCoreManager.isOnline;
		virtualGoodAction.IapActionQuantity = quantity;
		virtualGoodAction.IapActionIsSandBox = LiConfigInner.isSandbox();
		// The currency ordinal is kept only for purchases; gifts get 0 whatever currency is
		// passed.
		virtualGoodAction.IapActionCurrencyKind = isPurchase ? currency.ordinal() : 0;
		virtualGoodAction.IapActionReceipt = UUID.randomUUID().toString()
				+ String.valueOf(new Date().getTime());
		virtualGoodAction.IapActionKind = isPurchase ? LiIAPConsts.IAPKind.ProductPurchase
				.ordinal() : LiIAPConsts.IAPKind.ProductGive.ordinal();
		// The Google flag wins over isPurchase: when it is set, the kind is
		// ProductPurchaseFromGoogle even if isPurchase is false, though the currency kind still
		// follows isPurchase.
		if (purcahsedFromGoogle)
			virtualGoodAction.IapActionKind = LiIAPConsts.IAPKind.ProductPurchaseFromGoogle.ordinal();

		// The related good's name is copied whether or not isRelated is set; only the quantity
		// depends on it. For example, a good with VirtualGoodQuantity 5 records 5 when related and
		// 0 otherwise.
		virtualGoodAction.IapActionRelatedVirtualGood = virtualGood.VirtualGoodRelatedVirtualGood;
		virtualGoodAction.IapActionRelatedVirtualGoodQuantity = isRelated ? virtualGood.VirtualGoodQuantity
				: 0;

		return virtualGoodAction;

	}
	

}
