/*
 * A lazily created singleton that hands a promotion and its result callback to LiMMediaActivity.
 * show stores both in fields that the activity reads in onCreate. It then reports Failed through
 * the callback when ThirdPartyManager rejects the promotion, and otherwise starts the activity.
 * clear, called from the activity's finish, drops both references.
 */
package com.renbedor.MMedia;

import android.app.Activity;
import android.content.Intent;

import renbedor.LiCore.LiLogger;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback;

import com.renbedor.Promotion.Promotion;
import com.renbedor.ThirdParty.ThirdPartyManager;

public class LiMMediaManager {


	protected static String TAG = LiMMediaManager.class.getSimpleName();
	private static String version = "1.0.0";

	static LiMMediaManager instance;
	protected LiPromotionCallback.LiPromotionResultCallback mLiPromotionResultCallback;
	protected Promotion mPromotion;

	private LiMMediaManager() {
		super();
	}

	public static void init() {
		getInstance();
}

	/**
	 * Creates the instance on the first call and returns the same one afterwards. The version is
	 * logged on every call, not only on creation.
	 */
	public static LiMMediaManager getInstance() {
		if (instance == null) {
			instance = new LiMMediaManager();
		}
		LiLogger.logInfo(TAG, "Initialize version " + version);
		return instance;
	}

	public void show(Activity context, Promotion promo, LiPromotionCallback.LiPromotionResultCallback liPromotionResultCallback) {
		mLiPromotionResultCallback = liPromotionResultCallback;
		mPromotion = promo;

		// The callback is called without a null check on this branch, so a non-null callback is
		// needed whenever validation can fail.
		if (!ThirdPartyManager.validatePermissions(promo, context)) {
			mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionCallback.LiPromotionAction.Failed,
					LiPromotionCallback.LiPromotionResult.PromotionResultMMedia,
					"Missing Activity/permission declartion in manifest file");
		} else {
			Intent intent = new Intent(context, LiMMediaActivity.class);
			context.startActivity(intent);
		}
	}

	protected void clear() {
		mPromotion = null;
		mLiPromotionResultCallback = null;

	}
}
