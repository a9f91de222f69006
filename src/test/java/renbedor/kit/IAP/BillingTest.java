/*
 * Drives the IAP kit's real-money path end to end. The Play billing bind intent is answered by
 * InAppBillingServiceStandIn, a buy starts InAppBillingBuyActivity, and that screen's result is
 * passed back through IAP.onActivityResult as a game would. Purchases are placed in the service
 * with ownPurchase before or during a buy. Every outcome is read three ways: the lines the
 * purchase callback appends to heard, the IapAction rows the backend got, and the balances and
 * inventory left on the items. Each test begins with startWithBilling, which also drains the
 * purchase owned at start, so later inventory checks begin empty.
 */
package renbedor.kit.IAP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import renbedor.LiCore.LiErrorHandler;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPPurchase;
import renbedor.kit.IAP.Data.VirtualItem;
import renbedor.kit.IAP.billing.Utils.LiPurchase;

import com.android.vending.billing.InAppBillingBuyActivity;
import com.android.vending.billing.InAppBillingServiceStandIn;
import com.renbedor.RenbedorManager.LiConfig;

import testsupport.SdkTest;

/**
 * Real-money purchases through the billing service, against its stand-in. No purchase
 * here is signed by a key the test holds: the configured Play key is the public half of a pair
 * whose private half is thrown away, and a purchase is either unsigned (left to the backend, which
 * cannot verify it) or carries bytes that match no key.
 */
public class BillingTest extends SdkTest {

	/** A signature of no key: the SDK's own check refuses it. */
	static final String OTHER_SIGNATURE = Base64.getEncoder().encodeToString(new byte[128]);

	/**
	 * Holds one line per callback, the action followed by "bought" or by the error type; its
	 * length also feeds the purchase tokens.
	 */
	final StringBuilder heard = new StringBuilder();
	final Application app = RuntimeEnvironment.getApplication();
	LiCallbackIAPPurchase purchase;

	/**
	 * Starts the SDK with the store and the billing service, and waits for the items' Google
	 * details and for the start's own restore (handleFailedOnActivityResultRequests) of an unsigned
	 * purchase left by an earlier install (consumed; its payload is unknown here, so it credits
	 * nothing), after which the start no longer reads the owned purchases.
	 */
	void startWithBilling() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		LiConfig.EnableIAP = true;
		// Only the public half is encoded and kept, so no signature the test could make matches
		// it.
		LiConfig.GooglePlayPublicKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
		// Binds the billing intent, limited to the Play package, to the service class, so the
		// SDK's bind reaches that class.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName(app, InAppBillingServiceStandIn.class),
				Robolectric.setupService(InAppBillingServiceStandIn.class).onBind(null));
		// Owned before the start, unsigned, with a payload that no buy of this run made.
		InAppBillingServiceStandIn.ownPurchase(purchaseJson("gems_10", "token-earlier", "earlier-install"), "");
		assertEquals("complete", startSdk());
		// Three virtual goods mark the catalogue as loaded.
		waitUntil(() -> IAP.getAllVirtualGoods(IAP.GetVirtualGoodKind.ALL).size() == 3);
		IAP.reloadIAPLocaly();
		// Google's details (the stand-in's price) replace the catalogue's (0.99) on the items
		waitUntil(() -> "$0.99".equals(IAP.getVirtualCurrencyById("vc-coins").VirtualCurrencySkuDetail.getPrice())
				&& "$0.99".equals(IAP.getVirtualGoodById("vg-sword").VirtualGoodSkuDetail.getPrice()));
		// The list is empty once the start's restore has consumed the earlier purchase.
		waitUntil(() -> ownedPurchases().isEmpty());
		// The callbacks write to heard instead of asserting, so a test can compare the whole
		// sequence of outcomes at once.
		purchase = new LiCallbackIAPPurchase() {
			public void onActionFinisedSuccessfully(IAP.LiIapAction action, VirtualItem item) {
				heard.append(action + " bought\n");
			}

			public void onActionFailed(IAP.LiIapAction action, VirtualItem item, LiErrorHandler error) {
				heard.append(action + " " + error.getErrorType() + "\n");
			}
		};
	}

	static String purchaseJson(String sku, String token, String developerPayload) throws Exception {
		// Builds purchase data in the billing API's field layout; purchaseState 0 is the purchased
		// state, and the order ID follows the token, so both differ from call to call.
		return new JSONObject().put("orderId", "order-" + token).put("packageName", "com.renbedor").put("productId", sku)
				.put("purchaseTime", 1000).put("purchaseState", 0).put("developerPayload", developerPayload)
				.put("purchaseToken", token).toString();
	}

	/**
	 * The purchase screen the buy started: gives the stand-in a purchase of it with this signature
	 * (when it is not null), lets the screen end and hands its result to the SDK as the game's
	 * activity does.
	 */
	void finishPurchaseScreen(String signature) throws Exception {
		// Takes the activity the buy started, so this must be called right after a buy call.
		Intent screen = shadowOf(app).getNextStartedActivity();
		assertEquals(InAppBillingBuyActivity.class.getName(), screen.getComponent().getClassName());
		if (signature != null) {
			// The token uses heard's length, which grows after each result, so each buy gets a new
			// token; the payload is copied from the screen so the purchase carries the one its buy
			// was started with.
			InAppBillingServiceStandIn.ownPurchase(purchaseJson(screen.getStringExtra("productId"), "token-" + heard.length(),
					screen.getStringExtra("developerPayload")), signature);
		}
		// setup() runs the screen through its lifecycle, after which its result code and result
		// intent can be read.
		Activity buy = Robolectric.buildActivity(InAppBillingBuyActivity.class, screen).setup().get();
		IAP.onActivityResult(287, shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
	}

	List<LiPurchase> ownedPurchases() throws Exception {
		final List<LiPurchase> owned = new ArrayList<LiPurchase>();
		final boolean[] done = { false };
		// done is only set when the query succeeds, so a failed query keeps waitUntil polling.
		IAP.queryInventoryAsync((result, inventory) -> {
			owned.addAll(inventory.getAllPurchases());
			done[0] = result.isSuccess();
		});
		waitUntil(() -> done[0]);
		return owned;
	}

	@Test
	public void billingIsSetUpWithTheItemsDetails() throws Exception {
		startWithBilling();
		assertEquals("Stand-in item coins_100", IAP.getSkuDetails("coins_100").getDescription());
		assertEquals("Stand-in item sword", IAP.getSkuDetails("sword").getDescription());
	}

	@Test
	public void aBuyUnpaidUnsignedOrSignedWithAnotherKeyCreditsNothing() throws Exception {
		startWithBilling();
		IAP.buyVirtualCurrency(activity, IAP.getVirtualCurrencyById("vc-coins"), purchase);
		finishPurchaseScreen(null); // the stand-in's answer: unpaid
		// No purchase was owned, so the screen ends unpaid and the callback reports
		// PURCHASED_CANCELED.
		waitUntil(() -> heard.length() > 0);

		// unsigned: the SDK leaves it to the backend, which refuses it
		IAP.buyVirtualGoods(activity, IAP.getVirtualGoodById("vg-sword"), purchase);
		finishPurchaseScreen("");
		waitUntil(() -> heard.toString().contains("BUY_VIRTUAL_GOOD"));
		// The unsigned purchase reaches the backend as one IapAction; despite its Result of 200,
		// the callback still gets SERVER_PURCHASE_VERIFICATION_FAILED.
		JSONObject sent = backend.all("IapAction").get(0);
		assertEquals(6, sent.getInt("IapActionKind")); // ProductPurchaseFromGoogle
		assertEquals(200, sent.getInt("Result"));
		waitUntil(() -> ownedPurchases().isEmpty()); // the purchase is consumed

		// signed with no key of the game's: the SDK's own check stops it
		IAP.buyVirtualCurrency(activity, IAP.getVirtualCurrencyById("vc-coins"), purchase);
		finishPurchaseScreen(OTHER_SIGNATURE);
		// Three lines mean the third buy has answered.
		waitUntil(() -> heard.toString().split("\n").length == 3);
		assertEquals("BUY_VIRTUAL_CURRENCY PURCHASED_CANCELED\nBUY_VIRTUAL_GOOD SERVER_PURCHASE_VERIFICATION_FAILED\n"
				+ "BUY_VIRTUAL_CURRENCY PURCHASED_CANCELED\n", heard.toString());
		// Still only one IapAction, because the purchase with the foreign signature never left the
		// SDK.
		assertEquals(1, backend.all("IapAction").size());
		assertEquals(0, IAP.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency));
		assertEquals(0, IAP.getVirtualGoodById("vg-sword").VirtualGoodUserInventory);
	}

	@Test
	public void aRestoredPurchaseSignedWithAnotherKeyIsNotSent() throws Exception {
		startWithBilling();
		// a buy whose result never came back; its purchase is owned with a signature of no key of the game's
		IAP.buyVirtualCurrency(activity, IAP.getVirtualCurrencyById("vc-coins"), purchase);
		Intent screen = shadowOf(app).getNextStartedActivity();
		InAppBillingServiceStandIn.ownPurchase(purchaseJson("coins_100", "token-coins", screen.getStringExtra("developerPayload")), OTHER_SIGNATURE);
		InAppBillingServiceStandIn.ownPurchase(purchaseJson("gems_10", "token-gems", "earlier-install"), "");

		// Of the two owned purchases, only the unsigned one's item comes back for restore.
		assertEquals(Arrays.asList(IAP.getVirtualCurrencyById("vc-gems")), IAP.restoreActionAfterFirstUpgrade());
		IAP.handleFailedOnActivityResultRequests();
		waitUntil(() -> ownedPurchases().isEmpty()); // the unsigned one is consumed
		// No callback and no backend row: neither owned purchase produced a buy result or reached
		// the backend.
		assertEquals("", heard.toString());
		assertTrue(backend.all("IapAction").isEmpty());
		assertEquals(0, IAP.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency));
	}

	@Test
	public void anOwnedPurchaseIsListedAndConsumed() throws Exception {
		startWithBilling();
		InAppBillingServiceStandIn.ownPurchase(purchaseJson("gems_10", "token-gems", "earlier-install"), "");
		List<LiPurchase> owned = ownedPurchases();
		// Only the newly owned purchase is listed, because the earlier one was consumed during
		// start.
		assertEquals(1, owned.size());
		final String[] consumed = { null };
		IAP.consumeAsync(owned.get(0), (item, result) -> consumed[0] = item.getSku() + " " + result.isSuccess());
		waitUntil(() -> consumed[0] != null);
		// The consume callback gets the purchase's SKU and a successful result, and afterwards the
		// inventory is empty.
		assertEquals("gems_10 true", consumed[0]);
		assertTrue(ownedPurchases().isEmpty());
	}
}
