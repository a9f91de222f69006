/*
 * Fetches markup for one banner size on an AsyncTask worker, then finishes on the UI thread.
 * doInBackground stores non-empty markup in the cache and returns it; every failure returns null.
 * onPostExecute gives the markup to the optional delegate and always reports to the callback. The
 * finished flag lets other threads poll progress before onPostExecute runs.
 */
package com.obderen.sdk;

import android.os.AsyncTask;

import com.obderen.clientapi.GetAdsConfig;
import com.obderen.clientapi.ObderenClient;

/**
 * Downloads the markup for one banner ad size into its markup cache, then hands it to the
 * delegate (if any) on the UI thread and tells the callback.
 */
class AsyncInterstitialCache extends AsyncTask<Void, Void, String> {

	private static final String TAG = "com.obderen.sdk";

	private final BannerAdMarkupCache markupCache;
	private final GetAdsConfig adsConfig;
	private final BannerAdCacheMgr.DataRequestDelegate delegate;
	private final CacheCallback callback;
	private final ObderenClient obderenClient;

	/**
	 * Set once the markup is stored (or the download failed), before onPostExecute runs.
	 */
	private volatile boolean finished = false;

	AsyncInterstitialCache(BannerAdMarkupCache markupCache, GetAdsConfig adsConfig,
			BannerAdCacheMgr.DataRequestDelegate delegate, CacheCallback callback, ObderenClient obderenClient) {
		this.markupCache = markupCache;
		this.adsConfig = adsConfig;
		this.delegate = delegate;
		this.callback = callback;
		this.obderenClient = obderenClient;
	}

	@Override
	protected String doInBackground(Void... params) {
		String markup = null;
		try {
			markup = obderenClient.getBannerMarkup(adsConfig);
			if (markup != null && markup.length() > 0) {
				markupCache.setMarkup(markup);
			} else {
				ObderenLogger.w(TAG, "No markup received for banner size " + markupCache.getBannerAdSize());
				// Empty markup is treated like a failure, so onPostExecute sees null.
				markup = null;
			}
		} catch (Exception e) {
			ObderenLogger.e(TAG, "Error caching banner markup: " + e.getMessage());
			markup = null;
		} finally {
			// Set in finally so every path marks the task done.
			finished = true;
		}
		return markup;
	}

	@Override
	protected void onPostExecute(String markup) {
		if (markup != null && delegate != null) {
			delegate.handleAdData(markup);
		}
		// Always called, once per task. Success means markup was stored for this size.
		callback.onCacheComplete(markupCache.getBannerAdSize(), markup != null);
	}

	public boolean isFinished() {
		return finished;
	}

	public BannerAdMarkupCache getMarkupCache() {
		return markupCache;
	}
}
