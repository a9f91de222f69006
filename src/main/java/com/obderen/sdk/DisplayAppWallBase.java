/*
 * Sets up the AppWall web view from the launching intent, for concrete activities to lay out.
 * oneTimeSetup creates the view, optionally turns on hardware acceleration, and loads either
 * cached markup or the request URL. initUI and getWebViewPlaceholder are left to subclasses.
 * onDestroy uses adView, so oneTimeSetup must have run before the activity is destroyed.
 */
package com.obderen.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base of the AppWall activities. oneTimeSetup creates the wall view and loads it from the intent
 * extras set by AppWallHelper: cached markup (with the wall URL as its base) or the wall request
 * URL. Subclasses lay it out in initUI.
 */
public abstract class DisplayAppWallBase extends Activity {

	private static final String TAG = "com.obderen.sdk";

	/**
	 * Null until oneTimeSetup runs.
	 */
	private ObderenAdView adView;

	protected void oneTimeSetup() {
		Intent intent = getIntent();
		String baseUrl = intent.getStringExtra("com.obderen.sdk.APP_WALL_BASE_URL_EXTRA");
		// The base URL may be null when the extra is absent.
		adView = new AppWallView(this, baseUrl);

		if (intent.getBooleanExtra("com.obderen.sdk.APP_WALL_ENABLE_HW_ACCEL_EXTRA", false)) {
			enableHardwareAccel(getWindow());
		}

		String markup = intent.getStringExtra("com.obderen.sdk.APP_WALL_MARKUP_CACHE_EXTRA");
		// Cached markup is preferred and avoids a network load. Without it, the wall URL is loaded
		// directly.
		if (markup != null) {
			ObderenLogger.d(TAG, "Displaying cached AppWall markup");
			loadWebView(adView.getWebView(), markup, baseUrl);
		} else {
			loadWebView(adView.getWebView(), intent.getStringExtra("com.obderen.sdk.APP_WALL_URL_EXTRA"));
		}
	}

	protected abstract void initUI();

	protected abstract ViewGroup getWebViewPlaceholder();

	public ObderenAdView getAdView() {
		return adView;
	}

	@Override
	protected void onDestroy() {
		// Detached from its placeholder before the web view is destroyed, so the destroyed view
		// does not stay in the layout.
		getWebViewPlaceholder().removeView(adView);
		adView.getWebView().destroy();
		super.onDestroy();
	}

	static void enableHardwareAccel(Window window) {
		window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
	}

	/**
	 * Loads markup, resolving its relative links against baseUrl.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	static void loadWebView(ObderenWebView webView, String markup, String baseUrl) {
		// Set before loading, so scripts on the first page run.
		webView.getSettings().setJavaScriptEnabled(true);
		// History URL null: no separate URL is recorded for the loaded data.
		webView.loadDataWithBaseURL(baseUrl, markup, "text/html", "utf-8", null);
	}

	@SuppressLint("SetJavaScriptEnabled")
	static void loadWebView(ObderenWebView webView, String url) {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
	}

	/**
	 * The AppWall's view; its web view keeps the wall URL as base URL.
	 */
	static class AppWallView extends ObderenAdView {

		public AppWallView(Activity activity, String appWallUrl) {
			super(activity);
			// The web view keeps the wall URL so the wall's relative links have a base.
			getWebView().baseUrl = appWallUrl;
		}
	}
}
