/*
 * Fetches interstitial markup off the UI thread, then on the UI thread starts
 * DisplayBannerActivity with the markup, the final size name and a cache-indicator flag.
 * setAdCacheMgr and setBannerAdSize must be called before execute, because doInBackground uses
 * both without a null check. On a cache hit, the size stored with the markup replaces the
 * requested size, and that stored size is the one cleared afterwards.
 */
package com.obderen.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.obderen.clientapi.ObderenClientImpl;

/**
 * Shows an interstitial in {@link DisplayBannerActivity}. Cached markup of the requested size is
 * used first and then cleared, so it is shown once; without a cache the markup is downloaded. No
 * other cached size is taken: the cache manager also holds the inline banners' markup.
 */
class DisplayInterstitialTask extends AsyncTask<Void, Void, String> {

	private static final String TAG = "com.obderen.sdk";

	private final Context context;
	private final BannerAd bannerAd;
	private BannerAdCacheMgr adCacheMgr;
	private boolean cacheIndicatorEnabled = false;
	private BannerAdSize bannerAdSize;
	/**
	 * Set only on a cache hit; it gates both the indicator extra and the clearing of the cache
	 * after display.
	 */
	private boolean usedCache = false;

	DisplayInterstitialTask(Context context, BannerAd bannerAd) {
		this.context = context;
		this.bannerAd = bannerAd;
	}

	@Override
	protected String doInBackground(Void... params) {
		String markup = null;
		try {
			BannerAdCacheMgr.Tuple<String, BannerAdSize> cache =
					adCacheMgr.getCache(context, bannerAd.getAdParameters(), bannerAdSize, false);
			if (cache != null) {
				ObderenLogger.i(TAG, "Using cached interstitial with size: " + cache.y);
				markup = cache.x;
				bannerAdSize = cache.y;
				usedCache = true;
			} else if (ConnectionManager.isActiveConnection(context)) {
				ObderenLogger.i(TAG, "No cached interstitial, downloading size: " + bannerAdSize);
				markup = new ObderenClientImpl().getBannerMarkup(
						ConfigFactory.createGetAdsConfig(context, bannerAd, bannerAdSize.getAdTypeId()));
			} else {
				ObderenLogger.d(TAG, "No internet connection to download an interstitial");
			}
		} catch (Exception e) {
			// Any failure, including a network error, ends as null markup, which onPostExecute
			// treats the same as nothing available.
			ObderenLogger.e(TAG, "Error getting interstitial markup: " + e.getMessage());
		}
		return markup;
	}

	@Override
	protected void onPostExecute(String markup) {
		if (markup == null || markup.length() == 0) {
			ObderenLogger.w(TAG, "No interstitial available to display");
			return;
		}

		Intent i = new Intent(context, DisplayBannerActivity.class);
		// Required by Android when the context is not an Activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra(DisplayBannerActivity.MARKUP_EXTRA, markup);
		i.putExtra(DisplayBannerActivity.SIZE_EXTRA, bannerAdSize.name());
		// The indicator is true only when the markup came from the cache and the caller turned the
		// indicator on; a cache hit with the flag off gives false.
		i.putExtra(DisplayBannerActivity.CACHE_INDICATOR_ENABLED_EXTRA, usedCache && cacheIndicatorEnabled);
		context.startActivity(i);

		if (usedCache) {
			// Clearing comes after startActivity, when the markup already travels in the intent,
			// so the cache entry is not read a second time.
			adCacheMgr.clearCacheForSize(bannerAdSize);
		}
	}

	public void setAdCacheMgr(BannerAdCacheMgr adCacheMgr) {
		this.adCacheMgr = adCacheMgr;
	}

	public void setCacheIndicatorEnabled(boolean cacheIndicatorEnabled) {
		this.cacheIndicatorEnabled = cacheIndicatorEnabled;
	}

	public void setBannerAdSize(BannerAdSize bannerAdSize) {
		this.bannerAdSize = bannerAdSize;
	}
}
