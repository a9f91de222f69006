/*
 * AsyncInterstitialCache calls this from onPostExecute, on the UI thread, once per task.
 */
package com.obderen.sdk;

/**
 * Told by each interstitial cache task whether it stored markup for its size.
 */
interface CacheCallback {
	void onCacheComplete(BannerAdSize bannerAdSize, boolean success);
}
