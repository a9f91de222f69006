/*
 * Shows an Aarki offer deck or interstitial for a promotion and reports the outcome through a
 * promotion result callback. A single instance is made by init or getInstance. Its constructor
 * registers the app with Aarki and sets the static initialized flag only when READ_PHONE_STATE is
 * granted, and show will not display without that flag. show parses the placement id and type from
 * the promotion's action data and stores the activity, placement, options, promotion and callback
 * in fields. showAds and showInterstitial read those fields, so they depend on show having run
 * first. Aarki later calls onFinished(Status), which reports through the stored callback.
 */
package com.renbedor.Aarki;

import android.app.Activity;
import android.content.pm.PackageManager;

import renbedor.LiCore.LiConfigInner;
import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback.LiPromotionAction;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback.LiPromotionResult;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback.LiPromotionResultCallback;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import com.aarki.Aarki;
import com.aarki.Aarki.Status;
import com.renbedor.Promotion.Promotion;
import com.renbedor.ThirdParty.ThirdPartyManager;
import com.renbedor.User.User;

import java.util.HashMap;
import java.util.Map;

public class LiAarkiManager implements Aarki.RewardListener,
		Aarki.AarkiListener {
	
	enum AarkiType {
		OFFER_DECK,
		INTERSTITIALS_AD
	}
	
	
	private static LiAarkiManager instance;
	private Activity currentActivity;
	private static String version = "1.0.0";
	/**
	 * Kept between show calls, so a promotion without Aarki_Android leaves the placement from an
	 * earlier call in place.
	 */
	private String aarki_PID;
	private Promotion mPromotion;
	/**
	 * Only the constructor sets this flag, and the constructor runs once, so a permission missing
	 * at that moment keeps it false from then on.
	 */
	private static boolean initialized = false;
	private Map<String, String> options;
	private LiPromotionResultCallback mLiPromotionResultCallback;
	private static final String TAG = "LiAarkiManager";

	
	public static void init()
	{
		getInstance();
	}

	private LiAarkiManager() {

		// checkCallingOrSelfPermission also covers this app's own permissions. Registration and
		// the reward listener are set up only on this branch.
		if (LiCoreManager.mContext.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
			Aarki.registerApp(LiCoreManager.mContext,
					LiConfigInner.getAarkiAppId());
			Aarki.setRewardListener(this);
			initialized = true;
		} else {
			initialized = false;
		}

	}

	public static LiAarkiManager getInstance() {

		if (instance == null) {

			instance = new LiAarkiManager();
			LiLogger.logInfo(TAG, "Initialize version "
					+ LiAarkiManager.version + " With Aarki version:"
					+ Aarki.version());
		}
		return instance;
	}

	public void show(Activity activity, Promotion promo,
			LiPromotionResultCallback liPromotionResultCallback) {

		if (initialized
				&& ThirdPartyManager.validatePermissions(promo, activity)) {
			currentActivity = activity;

			AarkiType aarkiType = AarkiType.OFFER_DECK;
			try {
				if (promo.PromotionActionData.has("Aarki_Android")) {
					aarki_PID = promo.PromotionActionData.getString("Aarki_Android");

				}
				
				if(promo.PromotionActionData.has("Aarki_Type")){
					int value = promo.PromotionActionData.getInt("Aarki_Type");
					// Values 0 and 1 are used as enum ordinals; other values, or no Aarki_Type,
					// give OFFER_DECK.
					if(value >= 0 && value < 2)
						aarkiType = AarkiType.values()[value];
					else
						aarkiType = AarkiType.OFFER_DECK;
					}

			} catch (LiJSONException e) {
				// Reports Invalid parameters and stops before the promotion and callback are
				// stored, though currentActivity and aarki_PID may already hold this call's
				// values.
				e.printStackTrace();
				
				if (liPromotionResultCallback != null)
					liPromotionResultCallback.onPromotionResultCallback(
							LiPromotionAction.Failed,
							LiPromotionResult.PromotionResultAarki,
							"Invalid parameters");
				
				return;
			}

			// With no placement id, nothing is shown and the callback is not called.
			if (aarki_PID != null) {

				mPromotion = promo;
				mLiPromotionResultCallback = liPromotionResultCallback;
				// The options map is rebuilt whenever a placement id is present. tracking_label
				// carries a JSON string of the promotion id, sandbox flag, platform number and
				// application id, and is passed to Aarki with the ad request.
				options = new HashMap<String, String>();
				try {
					LiJSONObject data = new LiJSONObject();
					data.put("PromotionID", mPromotion.PromotionID);
					data.put("IsSandbox", LiConfigInner.isSandbox());
					data.put("Platform", 2);
					data.put("AppID", LiConfigInner.getApplicationId());
					options.put("tracking_label", data.toString());
				} catch (LiJSONException e) {
					if (liPromotionResultCallback != null)
						liPromotionResultCallback.onPromotionResultCallback(
								LiPromotionAction.Failed,
								LiPromotionResult.PromotionResultAarki,
								"Invalid parameters");
					return;
				}
				Aarki.setUserId(User.getCurrentUser().UserID);
				
				switch (aarkiType) {
				case OFFER_DECK:
					showAds();
					break;
				case INTERSTITIALS_AD:
					showInterstitial();
					break;					
				default:
					break;
				}

			}

		} else {
			liPromotionResultCallback
					.onPromotionResultCallback(
							LiPromotionAction.Failed,
							LiPromotionResult.PromotionResultAarki,
							"Missing Activity/permission declartion in manifest file");
		}

	}

	/**
	 * Uses the activity, placement and options stored by show, and passes this manager as the
	 * listener so the result arrives in onFinished(Status).
	 */
	public void showAds() {
		Aarki.showAds(currentActivity, aarki_PID, options, this);

	}

	public void showInterstitial() {
		Aarki.showInterstitialAd(currentActivity, aarki_PID, options, this);
	}

	@Override
	public void onFinished(String placementId, int reward) {
		// Rewards are not handled here.
	}

	@Override
	public void onFinished(Status status) {
		// OK counts one view for the stored promotion and reports success. NotAvailable and
		// AppNotRegistered report failure, each with its own message. Any other status reports
		// nothing. The callback used is the one stored by the latest show call.
		switch (status) {
		case OK:
			Promotion.updateViewUseCount(mPromotion,1,0);
			mLiPromotionResultCallback.onPromotionResultCallback(
					LiPromotionAction.Succeded,
					LiPromotionResult.PromotionResultAarki,
					"User viewes Ads");
			break;
		case NotAvailable:
			mLiPromotionResultCallback.onPromotionResultCallback(
					LiPromotionAction.Failed,
					LiPromotionResult.PromotionResultAarki,
					"Aarki ads not available");
			break;
		case AppNotRegistered:
			mLiPromotionResultCallback.onPromotionResultCallback(
					LiPromotionAction.Failed,
					LiPromotionResult.PromotionResultAarki,
				"Aarki is not registerd verify configuration");
			break;
		default:
			break;
		}

	}

}
