/*
 * Displays an Obderen offer wall as a popup, or an interstitial, for a promotion, then counts the
 * view and reports success at once. getInstance builds a fresh instance from an activity, and its
 * constructor logs and fetches an Obderen object into mObderen. show does its own Obderen lookup
 * for the activity passed to it and sets the site id. It then checks permissions and reads the
 * placement id and the type from the promotion's action data, using LiObderenManager's
 * ObderenType. It displays only when a placement id is known.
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
import com.obderen.sdk.Obderen;
import com.obderen.sdk.ObderenUnity;
import com.obderen.sdk.InterstitialSize;
import com.renbedor.Obderen.LiObderenManager.ObderenType;
import com.renbedor.Promotion.Promotion;
import com.renbedor.ThirdParty.ThirdPartyManager;

/**
 * Obderen variant with no initialized flag; only the permission check decides whether anything is
 * shown.
 */
class LiObderenManagerUnity {

	protected static String TAG = "LiObderenManagerUnity";
	private static String version = "1.0.0";

	private Promotion mPromotion;
	private ObderenUnity mObderenUnity;
	private String obderen_PID;
	/**
	 * Filled by the constructor; show does its own Obderen lookup and does not read this field.
	 */
	private Obderen mObderen;
	private Activity currentActivity;
	private LiPromotionResultCallback mLiPromotionResultCallback;

	/**
	 * Replaced on every getInstance call, so a previous instance's state, such as its placement
	 * id, does not carry over.
	 */
	static LiObderenManagerUnity instance;

	private LiObderenManagerUnity(Activity activity) {

		LiLogger.logInfo(TAG, "LiObderenManagerUnity manager version "
				+ version.toString());
		LiLogger.logDebug(TAG, "Running SupersonicAds on Unity");
		 mObderen = Obderen.getObderen(activity);

	}
	
	public static LiObderenManagerUnity getInstance(Activity activity){
		instance = new LiObderenManagerUnity(activity);
		return instance;
		
	}

	
	public void show(Activity activity, Promotion promo,
			LiPromotionResultCallback liPromotionResultCallback) {

		Obderen obderen = Obderen.getObderen(activity);
		// Applied before the permission check, so it happens even when show then reports failure.
		obderen.setSiteId(LiConfigInner.getObderenSiteID());

		if (!ThirdPartyManager.validatePermissions(promo, activity)) {
			// Called without a null check, so callers must pass a callback.
			liPromotionResultCallback
					.onPromotionResultCallback(
							LiPromotionAction.Failed,
							LiPromotionResult.PromotionResultObderen,
							"Missing Activity/permission declartion in manifest file");
		} else {
			currentActivity = activity;

			ObderenType obderenType = ObderenType.OFFER_WALL;
			try {
				// A missing key leaves obderen_PID as set by an earlier show() on this instance.
				if (promo.PromotionActionData.has("Obderen_Android")) {
					obderen_PID = promo.PromotionActionData
							.getString("Obderen_Android");

				}

				if (promo.PromotionActionData.has("Obderen_Type")) {
					// Obderen_Type is used directly as an ordinal of LiObderenManager.ObderenType.
					// Without it, or with any other number, it is OFFER_WALL.
					int value = promo.PromotionActionData.getInt("Obderen_Type");
					if (value >= 0 && value < ObderenType.values().length)
						obderenType = ObderenType.values()[value];

				}

			} catch (LiJSONException e) {
				// JSON errors report Invalid parameters and return before anything is shown or
				// stored in mPromotion.
				e.printStackTrace();
				if (liPromotionResultCallback != null)
					liPromotionResultCallback.onPromotionResultCallback(
							LiPromotionAction.Failed,
							LiPromotionResult.PromotionResultObderen,
							"Invalid parameters");
				return;
			}
			// With no placement id from this call or an earlier one on this instance, nothing is
			// shown and no callback is made.
			if (obderen_PID != null) {

				mPromotion = promo;
				mLiPromotionResultCallback = liPromotionResultCallback;
				AdParameters adParameters = new AdParameters();
				adParameters.getObderenParameters().put("placementId", obderen_PID);

				switch (obderenType) {
				case OFFER_WALL:
					// Shown as a popup, with hardware acceleration turned off after displayWall is
					// called.
					obderen.displayWall(currentActivity, adParameters,
							Obderen.WallDisplayType.POPUP);
					obderen.setHardwareAcceleratedWall(false);

					break;
				case INTERSTITIALS_AD:
					Display display = ((WindowManager) currentActivity
							.getSystemService(Context.WINDOW_SERVICE))
							.getDefaultDisplay();
					int width = display.getWidth();
					int height = display.getHeight();

					// Portrait gets 768x1024 and any other orientation 1024x768.
					if (currentActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
						obderen.displayInterstitial(currentActivity,
								adParameters, InterstitialSize.SIZE_768x1024);
					else
						obderen.displayInterstitial(currentActivity,
								adParameters, InterstitialSize.SIZE_1024x768);
				default:
					break;
				}

				// Runs after the switch for either type, so the view is counted and success
				// reported without waiting on Obderen.
				Promotion.updateViewUseCount(mPromotion, 1, 0);
				mLiPromotionResultCallback.onPromotionResultCallback(
						LiPromotionAction.Succeded,
						LiPromotionResult.PromotionResultObderen,
						"User viewes Obderen");
			}

		}

	}
}
