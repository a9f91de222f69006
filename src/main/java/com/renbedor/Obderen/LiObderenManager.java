/*
 * Shows an Obderen offer wall or interstitial for a promotion and reports through a promotion
 * result callback. One instance is made by init or getInstance, and its constructor only sets the
 * static initialized flag. Each show call first fetches the Obderen object for the activity and
 * sets its site id, then checks permissions and reads the placement id and type from the
 * promotion's action data. It then displays through showUnityObderen and at once counts the view
 * and reports success. showNativeObderen is a second display path that calls Obderen directly on
 * the stored activity.
 */
package com.renbedor.Obderen;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Display;
import android.view.WindowManager;

import renbedor.LiCore.LiConfigInner;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback.LiPromotionAction;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback.LiPromotionResult;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback.LiPromotionResultCallback;
import renbedor.LiJson.LiJSONException;

import com.obderen.sdk.AdParameters;
import com.obderen.sdk.AppWall;
import com.obderen.sdk.Obderen;
import com.obderen.sdk.BannerAdSize;
import com.obderen.sdk.InterstitialSize;
import com.obderen.sdk.LiAppWall;
import com.renbedor.Promotion.Promotion;
import com.renbedor.ThirdParty.ThirdPartyManager;

public class LiObderenManager {
	
	enum ObderenType {
		OFFER_WALL,
		INTERSTITIALS_AD
	}
	
	private static final String TAG = "LiObderenManager";
	private static LiObderenManager instance;
	private Activity currentActivity;
	private static String version = "1.0.0";
	private String obderen_PID;
	private Promotion mPromotion;
	/**
	 * Private and set to true only by the constructor, so whenever show runs on the instance it is
	 * already true; only the permission check can send show to its failure branch.
	 */
	private static boolean initialized = false;
	private LiPromotionResultCallback mLiPromotionResultCallback;

	public static void init() {
		getInstance();
	}

	private LiObderenManager() {

		initialized = true;
	}

	public static LiObderenManager getInstance() {

		if (instance == null) {

			instance = new LiObderenManager();
			LiLogger.logInfo(TAG, "Initialize version "
					+ LiObderenManager.version + " With Obderen version: "
					+ "2013-47");
		}
		return instance;
	}

	/**
	 * The callback has to be non-null on the permission-failure branch, which calls it without a
	 * check, and on the success path, which calls the stored copy.
	 */
	public void show(Activity activity, Promotion promo,
			LiPromotionResultCallback liPromotionResultCallback) {

		  // The site id is set before the permission check, so it is applied even when show then
		  // fails.
		  Obderen obderen = Obderen.getObderen(activity);
	      obderen.setSiteId(LiConfigInner.getObderenSiteID());

		if (initialized && ThirdPartyManager.validatePermissions(promo,activity)) {
			currentActivity = activity;

			ObderenType obderenType = ObderenType.OFFER_WALL;
			try {
				if (promo.PromotionActionData.has("Obderen_Android")) {
					obderen_PID = promo.PromotionActionData
							.getString("Obderen_Android");

				}

				if (promo.PromotionActionData.has("Obderen_Type")) {
					// Obderen_Type is used directly as an ordinal: 0 is OFFER_WALL, 1 is
					// INTERSTITIALS_AD. Without it, or with any other number, it is OFFER_WALL.
					int value = promo.PromotionActionData.getInt("Obderen_Type");
					if (value >= 0 && value < ObderenType.values().length)
						obderenType = ObderenType.values()[value];

				}

			} catch (LiJSONException e) {
				// A JSON error reports Invalid parameters and returns before the promotion and
				// callback are stored.
				e.printStackTrace();

				if (liPromotionResultCallback != null)
					liPromotionResultCallback.onPromotionResultCallback(
							LiPromotionAction.Failed,
							LiPromotionResult.PromotionResultObderen,
							"Invalid parameters");
				LiLogger.logDebug(TAG, "Invalid parameters");
				return;
			}

			// obderen_PID survives between calls, so a promotion without Obderen_Android reuses an
			// earlier placement. If none was ever set, nothing is shown and no callback is made.
			if (obderen_PID != null) {

				mPromotion = promo;
				mLiPromotionResultCallback = liPromotionResultCallback;
				

				// The placement id reaches Obderen under the placementId key of the Obderen
				// parameters.
				AdParameters adParameters = new AdParameters();
				adParameters.getObderenParameters().put("placementId",
						obderen_PID);
				
				showUnityObderen(activity, obderen, obderenType, adParameters);
				// The view is counted and success reported right after the display call, not on
				// any completion event from Obderen.
				Promotion.updateViewUseCount(mPromotion, 1, 0);
				mLiPromotionResultCallback.onPromotionResultCallback(
						LiPromotionAction.Succeded,
						LiPromotionResult.PromotionResultObderen,
						"User viewes Obderen");

			}

		} else {
			liPromotionResultCallback
					.onPromotionResultCallback(
							LiPromotionAction.Failed,
							LiPromotionResult.PromotionResultObderen,
							"Missing Activity/permission declartion in manifest file");
			LiLogger.logDebug(TAG, "Missing Activity/permission declartion in manifest file");
		}

	}

	/**
	 * Shows a full-screen wall, with hardware acceleration switched on after displayWall, or an
	 * interstitial sized from the current orientation. It works on currentActivity, so show must
	 * have set that field first.
	 */
	private void showNativeObderen(Obderen obderen,
			ObderenType obderenType, AdParameters adParameters) {

		switch (obderenType) {
		case OFFER_WALL:
			obderen.displayWall(currentActivity, adParameters,
					Obderen.WallDisplayType.FULL_SCREEN);
			obderen.setHardwareAcceleratedWall(true);
			break;
		case INTERSTITIALS_AD:
			Display display = ((WindowManager) currentActivity
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();

			// Portrait gets 768x1024 and any other orientation 1024x768.
			if (currentActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				obderen.displayInterstitial(currentActivity, adParameters,
						InterstitialSize.SIZE_768x1024);
			else
				obderen.displayInterstitial(currentActivity, adParameters,
						InterstitialSize.SIZE_1024x768);
		default:
			break;
		}

	}

	private void showUnityObderen(Activity activity, Obderen obderen,
			ObderenType obderenType, AdParameters adParameters) {

		switch (obderenType) {
		case OFFER_WALL:
			// The wrapper receives the wall and the same parameters before display is called, and
			// willAppear is called after display.
			AppWall wall = obderen.createAppWall(activity, adParameters);
			LiAppWall liWall = new LiAppWall();
			liWall.setWall(wall);
			liWall.setAdParameters(adParameters);
			liWall.display(activity, Obderen.WallDisplayType.FULL_SCREEN);
			liWall.willAppear();

			break;
		case INTERSTITIALS_AD:
			Obderen.getWallDisplayType(0);

			// Portrait uses the 768x1024 size.
			if (currentActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				obderen.displayInterstitial(activity, adParameters,
						BannerAdSize.SIZE_768x1024);
			else
				obderen.displayInterstitial(activity, adParameters,
						BannerAdSize.SIZE_1024x768);

		default:
			break;
		}
	}
}
