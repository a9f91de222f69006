/*
 * Fetches AppWall markup on an AsyncTask worker and stores it in the given cache. The blocking
 * client call is allowed because it runs in doInBackground. There is no result and no UI-thread
 * step; a failure is only logged.
 */
package com.obderen.sdk;

import android.os.AsyncTask;

import com.obderen.clientapi.AppWallConfig;
import com.obderen.clientapi.ObderenClientImpl;

/**
 * Downloads the AppWall markup for a config into the AppWall cache.
 */
class AsyncAppWallCache extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "com.obderen.sdk";

	private final AppWallMarkupCache appWallCache;
	private final AppWallConfig appWallConfig;

	AsyncAppWallCache(AppWallMarkupCache appWallCache, AppWallConfig appWallConfig) {
		this.appWallCache = appWallCache;
		this.appWallConfig = appWallConfig;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// A new client is created for each run.
		String markup = new ObderenClientImpl().getAppWallMarkup(appWallConfig);
		// Null, meaning a failed request, and an empty body both leave the cache unchanged.
		if (markup != null && markup.length() > 0) {
			appWallCache.setMarkup(markup);
			ObderenLogger.d(TAG, "AppWall markup cached");
		} else {
			ObderenLogger.w(TAG, "No AppWall markup received to cache");
		}
		return null;
	}
}
