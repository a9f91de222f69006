/*
 * Stand-in for SponsorPay's SponsorPayPublisher. It shows nothing real: the offer wall intent opens
 * the empty stand-in OfferWallActivity, which the user leaves with back. Brand engage always has an
 * offer: getIntentForMBEActivity reports onSPBrandEngageOffersAvailable at once with an intent for
 * the empty stand-in SPBrandEngageActivity. It credits no coins, so the currency listener is never
 * called.
 */
package com.sponsorpay.sdk.android.publisher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sponsorpay.sdk.android.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.sdk.android.publisher.mbe.SPBrandEngageActivity;
import com.sponsorpay.sdk.android.publisher.mbe.SPBrandEngageRequestListener;
import com.sponsorpay.sdk.android.publisher.ofw.OfferWallActivity;

import java.util.HashMap;

public class SponsorPayPublisher {

	public static Intent getIntentForOfferWallActivity(String credentialsToken, Context context, Boolean shouldStayOpen,
			String currencyName, HashMap<String, String> customParams) {
		return new Intent(context, OfferWallActivity.class);
	}

	public static void getIntentForMBEActivity(String credentialsToken, Activity activity, SPBrandEngageRequestListener listener,
			String currencyName, HashMap<String, String> customParams, SPCurrencyServerListener currencyListener) {
		listener.onSPBrandEngageOffersAvailable(new Intent(activity, SPBrandEngageActivity.class));
	}
}
