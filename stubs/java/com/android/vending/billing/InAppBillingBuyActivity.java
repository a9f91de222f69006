/*
 * Stand-in for Google Play's purchase screen, which the stand-in billing service's BUY_INTENT
 * opens. It shows nothing and takes no payment: it ends at once as a purchase the user cancelled
 * (RESULT_CANCELED with RESPONSE_CODE 1).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class InAppBillingBuyActivity extends Activity {

	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED));
		finish();
	}
}
