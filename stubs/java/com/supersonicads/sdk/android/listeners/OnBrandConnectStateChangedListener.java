/*
 * Stand-in for SupersonicAds' OnBrandConnectStateChangedListener: the BrandConnect events, with just
 * the methods the SDK implements.
 */
package com.supersonicads.sdk.android.listeners;

import com.supersonicads.sdk.android.BrandConnectParameters;

public interface OnBrandConnectStateChangedListener {

	void onInitSuccess(BrandConnectParameters brandConnectParameters);

	void onInitFail(int errorId, String description);

	void onAdFinished(String campaignName, int receivedCredits);

	void noMoreOffers();
}
