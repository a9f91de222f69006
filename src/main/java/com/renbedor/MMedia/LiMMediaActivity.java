/*
 * Shows a Millennial Media interstitial for the promotion that LiMMediaManager stored before it
 * started this activity. onCreate initializes the SDK and copies the promotion and result callback
 * from the manager singleton. show then takes the placement id from the promotion's action data
 * and either displays a cached ad or fetches one. The activity is its own request listener: a
 * completed request displays the ad, while a failed request or a closed overlay ends the activity.
 * finish reports the outcome through the callback, updates the view and use counts, and clears the
 * manager's shared fields.
 */
package com.renbedor.MMedia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import renbedor.LiCore.LiLogger;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback;
import renbedor.LiCore.promotion.sessions.LiSessionManager;
import renbedor.LiJson.LiJSONException;

import com.renbedor.Promotion.Promotion;
import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMInterstitial;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.millennialmedia.android.RequestListener;

public class LiMMediaActivity extends Activity implements RequestListener {

	/**
	 * The tag is the manager's simple name, so log lines from this activity carry the manager's
	 * tag.
	 */
	private static String TAG = LiMMediaManager.class.getSimpleName();

	private MMInterstitial interstitial;
	private Promotion promo;
	/**
	 * Set only by onSingleTap and read in finish to choose between the Succeded and Cancelled
	 * reports.
	 */
	private boolean isSuccess;
	LiPromotionCallback.LiPromotionResultCallback mLiPromotionResultCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MMSDK.initialize(this);
		// LiMMediaManager.show must set these fields before it starts the activity, because show
		// reads promo.PromotionActionData without a null check.
		promo = LiMMediaManager.getInstance().mPromotion;
		mLiPromotionResultCallback = LiMMediaManager.getInstance().mLiPromotionResultCallback;
		show();
	}

	public void show() {
		interstitial = new MMInterstitial(this);
		// tAPID keeps its initial value when neither key exists or a JSON error is caught, and
		// setApid is still called with it.
		String tAPID = "";

		try {
			// Prefer the Android ad placement id, fall back to the iOS one
			if (promo.PromotionActionData.has("MMedia_Android")) {
				tAPID = promo.PromotionActionData.getString("MMedia_Android");
			} else if (promo.PromotionActionData.has("MMedia_iOS")) {
				tAPID = promo.PromotionActionData.getString("MMedia_iOS");
			}
		} catch (LiJSONException e) {
			LiLogger.logError(TAG + " show Interstitial ", e.getMessage(), e);
		}
		interstitial.setApid(tAPID);
		MMRequest request = new MMRequest();
		interstitial.setMMRequest(request);
		interstitial.setListener(this);

		// A cached ad is shown at once; otherwise fetch runs, and requestCompleted displays the ad
		// when it arrives.
		if (interstitial.isAdAvailable()) {
			interstitial.display(true);
		} else {
			interstitial.fetch();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 0 with result code 0 is logged; every other combination is ignored.
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			case 0:
				Log.i("MillennialMediaSDK", "Millennial Ad Overlay Closed");
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		LiSessionManager.sessionResume(this);
	}

	@Override
	public void MMAdOverlayClosed(MMAd ad) {
		finish();
	}

	@Override
	public void MMAdOverlayLaunched(MMAd ad) {

	}

	@Override
	public void MMAdRequestIsCaching(MMAd ad) {

	}

	@Override
	public void onSingleTap(MMAd ad) {
		// A tap marks success, so closing the overlay afterwards reports Succeded and counts one
		// use.
		isSuccess = true;
	}

	@Override
	public void requestCompleted(final MMAd ad) {
		interstitial.display();
	}

	@Override
	public void requestFailed(final MMAd ad, final MMException exception) {
		finish();
	}

	@Override
	public void finish() {
		// Example: tap and then close gives updateViewUseCount(promo, 1, 1) and Succeded "User
		// Clicked". Closing without a tap, or a failed request, gives (promo, 1, 0) and Cancelled
		// "User Cancelled".
		if (isSuccess) {
			Promotion.updateViewUseCount(promo, 1, 1);
			if (mLiPromotionResultCallback != null)
				mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionCallback.LiPromotionAction.Succeded,
						LiPromotionCallback.LiPromotionResult.PromotionResultMMedia, "User Clicked");
		} else {
			Promotion.updateViewUseCount(promo, 1, 0);
			if (mLiPromotionResultCallback != null)
				mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionCallback.LiPromotionAction.Cancelled,
						LiPromotionCallback.LiPromotionResult.PromotionResultMMedia, "User Cancelled");

		}
		// The activity keeps its own references to the promotion and callback, so clearing the
		// manager here does not affect the report above.
		LiMMediaManager.getInstance().clear();
		super.finish();
	}

	private void updatePromotionAndAnalytics(final int view, final int use) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				promo.updateViewUseCount(view, use);
			}
		}).start();

	}

}
