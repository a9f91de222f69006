/*
 * Stand-in for Google Play's in-app billing service (bound with the intent action
 * "com.android.vending.billing.InAppBillingService.BIND"). It answers unpaid and signs nothing:
 * - isBillingSupported: 0 (OK) for any type.
 * - getSkuDetails: for each SKU of ITEM_ID_LIST, {productId: sku, type, price: "$0.99",
 *   title: sku, description: "Stand-in item " + sku}.
 * - getBuyIntent: a BUY_INTENT for InAppBillingBuyActivity (given the SKU and developer payload),
 *   which ends as a purchase the user cancelled (RESULT_CANCELED, RESPONSE_CODE 1): nothing is
 *   ever bought or paid. Only a purchase given by ownPurchase with that SKU and payload is
 *   returned as bought.
 * - getPurchases: the purchases given by ownPurchase (type "inapp" only), none otherwise.
 * - consumePurchase: 0 for the token of an owned purchase, which is then gone; 8 (not owned) for
 *   any other token.
 * Only a test's own call to ownPurchase gives it a purchase.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InAppBillingServiceStandIn extends Service {

	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/** Owned purchases, each {productId, purchaseToken, purchase JSON, signature}. */
	private static final List<String[]> ownedPurchases = new ArrayList<String[]>();

	/**
	 * For tests only: the service reports this purchase as owned (getPurchases) until it is
	 * consumed once.
	 */
	public static void ownPurchase(String purchaseJson, String signature) throws JSONException {
		JSONObject purchase = new JSONObject(purchaseJson);
		synchronized (ownedPurchases) {
			ownedPurchases.add(new String[] { purchase.getString("productId"), purchase.getString("purchaseToken"), purchaseJson, signature });
		}
	}

	/** The owned purchase {productId, purchaseToken, purchase JSON, signature} with this SKU and payload, or null. */
	static String[] ownedPurchase(String sku, String developerPayload) throws JSONException {
		synchronized (ownedPurchases) {
			for (String[] purchase : ownedPurchases) {
				if (purchase[0].equals(sku) && new JSONObject(purchase[2]).optString("developerPayload").equals(developerPayload)) {
					return purchase;
				}
			}
		}
		return null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every call below ignores apiVersion and packageName, where Google Play checks both and
		// answers an unsupported version, or a package not the caller's, with an error code.
		return new IInAppBillingService.Stub() {

			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				return BILLING_RESPONSE_RESULT_OK;
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
				ArrayList<String> details = new ArrayList<String>();
				try {
					for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
						JSONObject detail = new JSONObject();
						detail.put("productId", sku);
						detail.put("type", type);
						detail.put("price", "$0.99");
						detail.put("title", sku);
						detail.put("description", "Stand-in item " + sku);
						details.add(detail.toString());
					}
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				Bundle result = new Bundle();
				result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
				result.putStringArrayList("DETAILS_LIST", details);
				return result;
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				Intent buy = new Intent(InAppBillingServiceStandIn.this, InAppBillingBuyActivity.class)
						.putExtra("productId", sku).putExtra("developerPayload", developerPayload);
				Bundle result = new Bundle();
				result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
				result.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingServiceStandIn.this, 0, buy,
						PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
				return result;
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				ArrayList<String> skus = new ArrayList<String>();
				ArrayList<String> data = new ArrayList<String>();
				ArrayList<String> signatures = new ArrayList<String>();
				if ("inapp".equals(type)) {
					synchronized (ownedPurchases) {
						for (String[] purchase : ownedPurchases) {
							skus.add(purchase[0]);
							data.add(purchase[2]);
							signatures.add(purchase[3]);
						}
					}
				}
				Bundle result = new Bundle();
				result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
				result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
				result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
				result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
				result.putString("INAPP_CONTINUATION_TOKEN", null);
				return result;
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
				synchronized (ownedPurchases) {
					for (Iterator<String[]> it = ownedPurchases.iterator(); it.hasNext();) {
						if (it.next()[1].equals(purchaseToken)) {
							it.remove();
							return BILLING_RESPONSE_RESULT_OK;
						}
					}
				}
				return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
			}
		};
	}
}
