/*
 * Shows a SponsorPay offer wall or a brand-engage video for the promotion stored in
 * LiSponsorPayManager. onCreate starts the SponsorPay SDK with the app id, the current user's id
 * and the security token, and keeps the returned credential token. show uses that token and the
 * promotion's SP_Type to pick the flow. The offer wall launches directly for a result, while brand
 * engage first requests offers and launches only from its listener when offers exist. Returning
 * from a launched screen reports Succeded and finishes. A brand-engage error, or no offers,
 * reports Cancelled with zero view and use counts.
 */
package com.renbedor.SponsorPay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import renbedor.LiCore.LiConfigInner;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback;
import renbedor.LiJson.LiJSONException;

import com.renbedor.Promotion.Promotion;
import com.renbedor.User.User;
import com.sponsorpay.sdk.android.SponsorPay;
import com.sponsorpay.sdk.android.publisher.SponsorPayPublisher;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerAbstractResponse;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerDeltaOfCoinsResponse;
import com.sponsorpay.sdk.android.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.sdk.android.publisher.mbe.SPBrandEngageRequestListener;

import java.util.HashMap;

public class LiSponsorPayActivity extends Activity {

	private static String TAG = "LiSponsorPay";
	/**
	 * Both launched screens use this request code, but onActivityResult does not check it.
	 */
	private static int defaultActivityCode = 85423;

	private Promotion promo;
	private boolean isSuccess;
	private String mCredentialToken;
	Intent sponsorPayIntent;

	/**
	 * Passed only on the brand-engage path; a delta and an error are both logged and then end the
	 * activity.
	 */
	SPCurrencyServerListener mSPCurrencyServerListener = new SPCurrencyServerListener() {

		@Override
		public void onSPCurrencyDeltaReceived(CurrencyServerDeltaOfCoinsResponse response) {
			LiLogger.logDebug(TAG, "onSPCurrencyDeltaReceived " + response.getDeltaOfCoins());
			finish();
		}

		@Override
		public void onSPCurrencyServerError(CurrencyServerAbstractResponse response) {
			LiLogger.logDebug(TAG, "onSPCurrencyDeltaReceived " + response.getErrorMessage());
			finish();
		}
	};

	SPBrandEngageRequestListener mSPBrandEngageRequestListener = new SPBrandEngageRequestListener() {

		@Override
		public void onSPBrandEngageError(String submessage) {
			LiLogger.logDebug(TAG, "onSPBrandEngageError " + submessage);
			Promotion.updateViewUseCount(promo, 0, 0);
			// The manager's callback is dereferenced without a null check, so
			// LiSponsorPayManager.show must have set it.
			LiSponsorPayManager.getInstance().mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionCallback.LiPromotionAction.Cancelled,
					LiPromotionCallback.LiPromotionResult.PromotionResultSponorPay, "onSPBrandEngageError " + submessage);
			finish();
		}

		@Override
		public void onSPBrandEngageOffersAvailable(Intent intent) {
			LiLogger.logDebug(TAG, "onSPBrandEngageOffersAvailable ");
			// The offers intent is started with the same request code, so its return is handled
			// exactly like the offer wall's.
			startActivityForResult(intent, defaultActivityCode);
		}

		@Override
		public void onSPBrandEngageOffersNotAvailable() {
			LiLogger.logDebug(TAG, "onSPBrandEngageOffersNotAvailable ");
			Promotion.updateViewUseCount(promo, 0, 0);

			LiSponsorPayManager.getInstance().mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionCallback.LiPromotionAction.Cancelled,
					LiPromotionCallback.LiPromotionResult.PromotionResultSponorPay, "onSPBrandEngageOffersNotAvailable ");
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCredentialToken = SponsorPay.start(LiConfigInner.getSponserPayAppId(), User.getCurrentUser().UserID,
				LiConfigInner.getSponserPaySecurityToken(), this);

		// LiSponsorPayManager.show must have stored the promotion first, because show dereferences
		// promo right away.
		promo = LiSponsorPayManager.getInstance().mPromotion;
		show();
	}

	public void show() {
		LiSponsorPayManager.SponsorPayType sponsorPayType = LiSponsorPayManager.SponsorPayType.OFFER_WALL;

		try {
			if (promo.PromotionActionData.has("SP_Type")) {
				// SP_Type is an ordinal of SponsorPayType, so 0 is OFFER_WALL and 1 is
				// BRNAD_CONNECT; without SP_Type, or with any other number, it is OFFER_WALL.
				int value = promo.PromotionActionData.getInt("SP_Type");
				if (value >= 0 && value < LiSponsorPayManager.SponsorPayType.values().length)
					sponsorPayType = LiSponsorPayManager.SponsorPayType.values()[value];
			}
		} catch (LiJSONException e) {
			e.printStackTrace();
			// A JSON error ends show without launching any SponsorPay screen and without reporting
			// a result.
			return;
		}
		// pub0 carries the application id, pub1 the promotion id, pub2 the sandbox flag as "true"
		// or "false", and pub3 the fixed string "2".
		HashMap<String, String> customValues = new HashMap<String, String>();
		customValues.put("pub0", LiConfigInner.getApplicationId());
		customValues.put("pub1", promo.PromotionID);
		customValues.put("pub2", String.valueOf(LiConfigInner.isSandbox()));
		customValues.put("pub3", "2");
		switch (sponsorPayType) {
		case OFFER_WALL:
			sponsorPayIntent = SponsorPayPublisher.getIntentForOfferWallActivity(mCredentialToken, getApplicationContext(), Boolean.TRUE, null,
					customValues);
			startActivityForResult(sponsorPayIntent, defaultActivityCode);
			break;
		case BRNAD_CONNECT:
			// The brand engage listener starts the activity once offers are available
			SponsorPayPublisher.getIntentForMBEActivity(mCredentialToken, this, mSPBrandEngageRequestListener, null, customValues,
					mSPCurrencyServerListener);
			break;

		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Resets the manager's guard so that a later LiSponsorPayManager.show is not ignored.
		// Every return is reported as Succeded, whatever resultCode is.
		LiSponsorPayManager.isShowingActivity = false;
		LiSponsorPayManager.getInstance().mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionCallback.LiPromotionAction.Succeded,
				LiPromotionCallback.LiPromotionResult.PromotionResultSponorPay, "Finished SponsorPay");
		finish();
	}

}
