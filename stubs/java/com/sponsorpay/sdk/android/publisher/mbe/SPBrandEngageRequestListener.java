/*
 * Stand-in for SponsorPay's SPBrandEngageRequestListener: the brand engage request's answers, with
 * just the methods the SDK implements.
 */
package com.sponsorpay.sdk.android.publisher.mbe;

import android.content.Intent;

public interface SPBrandEngageRequestListener {

	void onSPBrandEngageError(String errorMessage);

	void onSPBrandEngageOffersAvailable(Intent spBrandEngageActivity);

	void onSPBrandEngageOffersNotAvailable();
}
