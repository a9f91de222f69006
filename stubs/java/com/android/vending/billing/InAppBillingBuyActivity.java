/*
 * Stand-in for Google Play's purchase screen, which the stand-in billing service's BUY_INTENT
 * opens. It shows nothing and takes no payment: it ends at once as a purchase the user cancelled
 * (RESULT_CANCELED with RESPONSE_CODE 1), unless a test's own call gave the service
 * (ownPurchase) a purchase of the same SKU and developer payload: that one is returned as bought
 * (RESULT_OK, RESPONSE_CODE 0, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;

public class InAppBillingBuyActivity extends Activity {

	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] purchase;
		try {
			purchase = InAppBillingServiceStandIn.ownedPurchase(getIntent().getStringExtra("productId"), getIntent().getStringExtra("developerPayload"));
		} catch (JSONException e) {
			purchase = null;
		}
		// An already owned purchase comes back as bought with RESPONSE_CODE 0, where Google Play
		// refuses an item already owned with RESPONSE_CODE 7.
		if (purchase != null) {
			setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase[2])
					.putExtra("INAPP_DATA_SIGNATURE", purchase[3]));
		} else {
			setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED));
		}
		finish();
	}
}
