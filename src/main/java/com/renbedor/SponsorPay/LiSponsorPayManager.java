/*
 * A lazily created singleton that passes a promotion and its result callback to
 * LiSponsorPayActivity through its fields. show does nothing while isShowingActivity is true.
 * Otherwise it stores both values, then reports Failed when ThirdPartyManager rejects the
 * promotion, or starts the activity. The activity resets isShowingActivity in onActivityResult.
 */
package com.renbedor.SponsorPay;

import android.app.Activity;
import android.content.Intent;

import renbedor.LiCore.LiLogger;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback;

import com.renbedor.Promotion.Promotion;
import com.renbedor.ThirdParty.ThirdPartyManager;

public class LiSponsorPayManager {


	protected static String TAG = "LiSponsorPay";
	private static String version = "1.0.0";

	static LiSponsorPayManager instance;
	protected LiPromotionCallback.LiPromotionResultCallback mLiPromotionResultCallback;
	protected Promotion mPromotion;
	/**
	 * Static, so it is shared by every caller. While it is true, show ignores calls and leaves the
	 * stored promotion and callback unchanged.
	 */
	protected static boolean isShowingActivity = false;

	private LiSponsorPayManager() {
		super();
	}

	public static void init() {
		getInstance();

	}
	
	/**
	 * Creates the instance on the first call only, but logs the version on every call.
	 */
	public static LiSponsorPayManager getInstance() {
		if (instance == null) {
			instance = new LiSponsorPayManager();
		}
		LiLogger.logInfo(TAG, "Initialize version " + version);
		return instance;
	}

	public void show(Activity context, Promotion promo, LiPromotionCallback.LiPromotionResultCallback liPromotionResultCallback) {

		if (!isShowingActivity) {
			mLiPromotionResultCallback = liPromotionResultCallback;
			mPromotion = promo;
			if (!ThirdPartyManager.validatePermissions(promo, context)) {
				// The callback is invoked without a null check, so the caller must pass a non-null
				// callback.
				mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionCallback.LiPromotionAction.Failed,
						LiPromotionCallback.LiPromotionResult.PromotionResultSponorPay,
						"Missing Activity/permission declartion in manifest file");
			} else {
				Intent intent = new Intent(context, LiSponsorPayActivity.class);
				context.startActivity(intent);

			}
		}

	}

	protected void clear() {
		mPromotion = null;
		mLiPromotionResultCallback = null;

	}

	/**
	 * LiSponsorPayActivity maps the integer SP_Type onto these ordinals, so 0 selects OFFER_WALL
	 * and 1 selects BRNAD_CONNECT. Reordering or inserting constants changes what stored values
	 * select.
	 */
	enum SponsorPayType {
		OFFER_WALL, BRNAD_CONNECT

	}
}
