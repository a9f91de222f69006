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

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;

import renbedor.LiCore.LiErrorHandler;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPPurchase;
import renbedor.kit.IAP.Data.VirtualItem;
import renbedor.kit.IAP.billing.Utils.LiPurchase;

import com.android.vending.billing.InAppBillingBuyActivity;
import com.android.vending.billing.InAppBillingServiceStandIn;
import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.VirtualCurrency.VirtualCurrency;

import testsupport.SdkTest;

/** Real-money purchases through the billing service (issue 6), against its stand-in. */
public class BillingTest extends SdkTest {

	final StringBuilder heard = new StringBuilder();
	final Application app = RuntimeEnvironment.getApplication();
	/** The test's own key pair: its public half is the game's Play public key. */
	KeyPair keys;
	LiCallbackIAPPurchase purchase;

	/** Starts the SDK with the store and the billing service, and waits for the items' Google details. */
	void startWithBilling() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
		LiConfig.EnableIAP = true;
		LiConfig.GooglePlayPublicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName(app, InAppBillingServiceStandIn.class),
				Robolectric.setupService(InAppBillingServiceStandIn.class).onBind(null));
		assertEquals("complete", startSdk());
		waitUntil(() -> IAP.getAllVirtualGoods(IAP.GetVirtualGoodKind.ALL).size() == 3);
		IAP.reloadIAPLocaly();
		// Google's details (the stand-in's price) replace the catalogue's (0.99) on the items
		waitUntil(() -> "$0.99".equals(IAP.getVirtualCurrencyById("vc-coins").VirtualCurrencySkuDetail.getPrice())
				&& "$0.99".equals(IAP.getVirtualGoodById("vg-sword").VirtualGoodSkuDetail.getPrice()));
		purchase = new LiCallbackIAPPurchase() {
			public void onActionFinisedSuccessfully(IAP.LiIapAction action, VirtualItem item) {
				heard.append(action + " bought\n");
			}

			public void onActionFailed(IAP.LiIapAction action, VirtualItem item, LiErrorHandler error) {
				heard.append(action + " " + error.getErrorType() + "\n");
			}
		};
	}

	static String sign(PrivateKey key, String data) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key);
		signature.update(data.getBytes());
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	static String purchaseJson(String sku, String token, String developerPayload) throws Exception {
		return new JSONObject().put("orderId", "order-" + token).put("packageName", "com.renbedor").put("productId", sku)
				.put("purchaseTime", 1000).put("purchaseState", 0).put("developerPayload", developerPayload)
				.put("purchaseToken", token).toString();
	}

	/**
	 * The purchase screen the buy started: gives the stand-in a purchase of it signed with the key
	 * (when key is not null), lets the screen end and hands its result to the SDK as the game's
	 * activity does.
	 */
	void finishPurchaseScreen(PrivateKey key) throws Exception {
		Intent screen = shadowOf(app).getNextStartedActivity();
		assertEquals(InAppBillingBuyActivity.class.getName(), screen.getComponent().getClassName());
		if (key != null) {
			String json = purchaseJson(screen.getStringExtra("productId"), "token-" + heard.length(), screen.getStringExtra("developerPayload"));
			InAppBillingServiceStandIn.ownPurchase(json, sign(key, json));
		}
		Activity buy = Robolectric.buildActivity(InAppBillingBuyActivity.class, screen).setup().get();
		IAP.onActivityResult(287, shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
	}

	List<LiPurchase> ownedPurchases() throws Exception {
		final List<LiPurchase> owned = new ArrayList<LiPurchase>();
		final boolean[] done = { false };
		IAP.queryInventoryAsync((result, inventory) -> {
			owned.addAll(inventory.getAllPurchases());
			done[0] = result.isSuccess();
		});
		waitUntil(() -> done[0]);
		return owned;
	}

	@Test
	public void billingIsSetUpAndAnUnpaidPurchaseCreditsNothing() throws Exception {
		startWithBilling();
		assertEquals("Stand-in item coins_100", IAP.getSkuDetails("coins_100").getDescription());
		assertEquals("Stand-in item sword", IAP.getSkuDetails("sword").getDescription());

		assertTrue(IAP.buyVirtualCurrency(activity, IAP.getVirtualCurrencyById("vc-coins"), purchase));
		finishPurchaseScreen(null);
		assertTrue(IAP.buyVirtualGoods(activity, IAP.getVirtualGoodById("vg-sword"), purchase));
		finishPurchaseScreen(null);
		waitUntil(() -> heard.toString().contains("BUY_VIRTUAL_GOOD"));
		assertEquals("BUY_VIRTUAL_CURRENCY PURCHASED_CANCELED\nBUY_VIRTUAL_GOOD PURCHASED_CANCELED\n", heard.toString());
		assertEquals(0, IAP.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency));
		assertEquals(0, IAP.getVirtualGoodById("vg-sword").VirtualGoodUserInventory);
		assertTrue(backend.all("IapAction").isEmpty());
	}

	@Test
	public void aSignedPurchaseIsRefusedByTheBackendAndABadSignatureNeverReachesIt() throws Exception {
		startWithBilling();
		IAP.buyVirtualGoods(activity, IAP.getVirtualGoodById("vg-sword"), purchase);
		finishPurchaseScreen(keys.getPrivate());
		waitUntil(() -> heard.length() > 0);
		assertEquals("BUY_VIRTUAL_GOOD SERVER_PURCHASE_VERIFICATION_FAILED\n", heard.toString());
		JSONObject sent = backend.all("IapAction").get(0);
		assertEquals(6, sent.getInt("IapActionKind")); // ProductPurchaseFromGoogle
		assertEquals(200, sent.getInt("Result"));
		assertEquals(0, IAP.getVirtualGoodById("vg-sword").VirtualGoodUserInventory);
		waitUntil(() -> ownedPurchases().isEmpty()); // the purchase is consumed

		// signed with another key: the SDK's own check stops it
		IAP.buyVirtualCurrency(activity, IAP.getVirtualCurrencyById("vc-coins"), purchase);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		finishPurchaseScreen(generator.generateKeyPair().getPrivate());
		waitUntil(() -> heard.toString().contains("BUY_VIRTUAL_CURRENCY"));
		assertTrue(heard.toString().endsWith("BUY_VIRTUAL_CURRENCY PURCHASED_CANCELED\n"));
		assertEquals(1, backend.all("IapAction").size());
		assertEquals(0, IAP.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency));
	}

	@Test
	public void ownedPurchasesAreRestoredAndConsumed() throws Exception {
		startWithBilling();
		// bought before this install: their payloads are unknown here
		String coins = purchaseJson("coins_100", "token-coins", "earlier-install");
		String gems = purchaseJson("gems_10", "token-gems", "earlier-install");
		InAppBillingServiceStandIn.ownPurchase(coins, sign(keys.getPrivate(), coins));
		InAppBillingServiceStandIn.ownPurchase(gems, sign(keys.getPrivate(), gems));

		HashSet<String> restored = new HashSet<String>();
		for (VirtualCurrency item : IAP.restoreActionAfterFirstUpgrade()) {
			restored.add(item.VirtualCurrencyID);
		}
		assertEquals(new HashSet<String>(java.util.Arrays.asList("vc-coins", "vc-gems")), restored);

		List<LiPurchase> owned = ownedPurchases();
		assertEquals(2, owned.size());
		LiPurchase gemsPurchase = owned.get(0).getSku().equals("gems_10") ? owned.get(0) : owned.get(1);
		final String[] consumed = { null };
		IAP.consumeAsync(gemsPurchase, (item, result) -> consumed[0] = item.getSku() + " " + result.isSuccess());
		waitUntil(() -> consumed[0] != null);
		assertEquals("gems_10 true", consumed[0]);
		assertEquals(1, ownedPurchases().size());

		// the rest is consumed and checked: an unknown payload credits nothing
		IAP.handleFailedOnActivityResultRequests();
		waitUntil(() -> ownedPurchases().isEmpty());
		Thread.sleep(300);
		assertTrue(backend.all("IapAction").isEmpty());
		assertEquals(0, IAP.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency));
	}
}
