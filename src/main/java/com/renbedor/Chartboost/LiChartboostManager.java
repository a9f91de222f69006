/*
 * Singleton that shows a Chartboost interstitial for a Promotion and passes the outcome to a
 * LiPromotionResultCallback. show detaches any previously bound activity and binds the shared
 * Chartboost object to the new one with the configured ID and signature, registering this object
 * as delegate. It then starts a session, chooses a location from the promotion data, caches the ad
 * if needed and shows it. The activity, promotion and callback are kept in instance fields between
 * show and the delegate calls. Close reports Cancelled, click reports Succeded and a load failure
 * reports Failed. The remaining delegate methods only log or return true.
 */
package com.renbedor.Chartboost;

import android.annotation.SuppressLint;
import android.app.Activity;

import renbedor.LiCore.LiConfigInner;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback.LiPromotionAction;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback.LiPromotionResult;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback.LiPromotionResultCallback;
import renbedor.LiJson.LiJSONException;

import com.renbedor.Promotion.Promotion;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;

public class LiChartboostManager implements ChartboostDelegate {

	private static String TAG = "LiChartboostManager";
	private static String version = "1.0.0";
	private Activity currentActivity;
	LiPromotionResultCallback mLiPromotionResultCallback;
	private Promotion promotion;
	Chartboost cb;
	static LiChartboostManager instance;

	private LiChartboostManager() {
		// Every show reuses this one shared Chartboost object.
		cb = Chartboost.sharedChartboost();
	}

	public static void init() {
		LiChartboostManager.getInstance();
	}

	public static LiChartboostManager getInstance() {
		if (instance == null) {
			instance = new LiChartboostManager();
		}
		// The version is logged on every call, not only when the instance is created.
		LiLogger.logInfo(TAG, "Initialize version " + version);
		return instance;

	}

	@SuppressLint("NewApi")
	public void show(Activity activity, Promotion promo, LiPromotionResultCallback liPromotionResultCallback) {

			// Tearing down the earlier activity first keeps only one activity attached to the
			// Chartboost object at a time.
			if (currentActivity != null) {
				clearInterstitialActivity();
			}

			currentActivity = activity;
			mLiPromotionResultCallback = liPromotionResultCallback;
			// Passing this as the delegate routes every Chartboost callback to the methods below.
			cb.onCreate(currentActivity, LiConfigInner.getCahartboostId(), LiConfigInner.getCahartboostSignature(), this);

			cb.onStart(currentActivity);
			cb.startSession();
			promotion = promo;
			// CB_Android takes precedence over CB_iOS. For example, {"CB_iOS":"x"} gives "x", {}
			// keeps "None", and {"CB_Android":""} becomes "Default" at the check below.
			String location = "None";
				try {
					if (promo.PromotionActionData.has("CB_Android"))
					{
						location = promo.PromotionActionData.getString("CB_Android");
					}
					else if (promo.PromotionActionData.has("CB_iOS"))
					{
						location = promo.PromotionActionData.getString("CB_iOS");
					}
					} catch (LiJSONException e) {
						LiLogger.logError( TAG + " show Interstitial " ,e.getMessage(), e);
				}
			// Only an empty value is replaced; a missing key leaves "None", which is passed on as
			// the location name.
			if (location.isEmpty())
			{
				location = "Default";
			}

			// Get an ad.
			if (!cb.hasCachedInterstitial(location)) {
				cb.cacheInterstitial(location);
			}
			LiLogger.logInfo(TAG, "show Interstitial: " + location);
			cb.showInterstitial(location);

	}

	/**
	 * Returns whatever Chartboost reports for the back press.
	 */
	public boolean onBackPressed() {
		return cb.onBackPressed();
	}

	/**
	 * Chartboost gets a back press, then onStop, then onDestroy for the old activity before the
	 * reference is dropped.
	 */
	private void clearInterstitialActivity() {
		cb.onBackPressed();
		cb.onStop(currentActivity);
		cb.onDestroy(currentActivity);
		currentActivity = null;
	}

	@Override
	public void didCloseInterstitial(String location) {
		LiLogger.logInfo(TAG, "didCloseInterstitial " + location);
		// A close records one view with arguments 1, 0 and reports Cancelled.
		Promotion.updateViewUseCount(promotion, 1, 0);
		mLiPromotionResultCallback.onPromotionResultCallback( LiPromotionAction.Cancelled , LiPromotionResult.PromotionResultChartboost , "User Cancelled");
	}

	@Override
	public void didClickInterstitial(String location) {
		LiLogger.logInfo(TAG, "didClickInterstitial " + location);
		// A click records arguments 1, 1 and reports Succeded.
		Promotion.updateViewUseCount(promotion, 1, 1);
		mLiPromotionResultCallback.onPromotionResultCallback( LiPromotionAction.Succeded , LiPromotionResult.PromotionResultChartboost , "User Clicked");
	}

	@Override
	public void didDismissInterstitial(String location) {
		// Dismissal only logs; the result is reported from the close or click methods.
		LiLogger.logInfo(TAG, "didDismissInterstitial " + location);
	}

	@Override
	public void didCacheInterstitial(String location) {
		LiLogger.logInfo(TAG, "didCacheInterstitial " + location);
	}

	@Override
	public void didCacheMoreApps() {
		LiLogger.logInfo(TAG, "didCacheMoreApps");

	}

	@Override
	public void didClickMoreApps() {
		LiLogger.logInfo(TAG, "didClickMoreApps");

	}

	@Override
	public void didCloseMoreApps() {
		LiLogger.logInfo(TAG, "didCloseMoreApps");

	}

	@Override
	public void didDismissMoreApps() {
		LiLogger.logInfo(TAG, "didDismissMoreApps");

	}

	@Override
	public void didFailToLoadInterstitial(String location) {
		LiLogger.logInfo(TAG, "didFailToLoadInterstitial " + location);
		// A load failure reports Failed without recording any count.
		mLiPromotionResultCallback.onPromotionResultCallback( LiPromotionAction.Failed , LiPromotionResult.PromotionResultChartboost , "Failed To Open");
	}

	@Override
	public void didFailToLoadMoreApps() {
		LiLogger.logInfo(TAG, "didFailToLoadMoreApps");

	}

	@Override
	public void didShowInterstitial(String location) {
		LiLogger.logInfo(TAG, "didShowInterstitial " + location);
	}

	@Override
	public void didShowMoreApps() {
		LiLogger.logInfo(TAG, "didShowMoreApps");

	}

	@Override
	public boolean shouldDisplayInterstitial(String location) {
		// Each of the should methods returns true, so the delegate never blocks a request or
		// display.
		LiLogger.logInfo(TAG, "shouldDisplayInterstitial " + location);
		return true;
	}

	@Override
	public boolean shouldDisplayLoadingViewForMoreApps() {
		return true;
	}

	@Override
	public boolean shouldDisplayMoreApps() {
		return true;
	}

	@Override
	public boolean shouldRequestInterstitial(String location) {
		LiLogger.logInfo(TAG, "shouldRequestInterstitial " + location);
		return true;
	}

	@Override
	public boolean shouldRequestInterstitialsInFirstSession() {
		return true;
	}

	@Override
	public boolean shouldRequestMoreApps() {
		return true;
	}

}
