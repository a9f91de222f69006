/*
 * Stand-in for Millennial Media's RequestListener: the ad events, with just the methods the SDK's
 * activity implements.
 */
package com.millennialmedia.android;

public interface RequestListener {

	void MMAdOverlayClosed(MMAd ad);

	void MMAdOverlayLaunched(MMAd ad);

	void MMAdRequestIsCaching(MMAd ad);

	void onSingleTap(MMAd ad);

	void requestCompleted(MMAd ad);

	void requestFailed(MMAd ad, MMException exception);
}
