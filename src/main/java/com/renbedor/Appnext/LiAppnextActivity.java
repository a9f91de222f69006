/*
 * Shows an Appnext popup through the Unity plugin and reports its outcome, using state held in
 * static fields of LiAppnextManager. onCreate reads the placement ID and promotion from those
 * fields, so they must be set before this activity starts. It initialises the plugin, calls
 * showPopup and records one view. The listener methods record the click or close, send a result
 * through the manager's stored callback and finish the activity. onDestroy then resets every
 * shared field.
 */
package com.renbedor.Appnext;

import android.app.Activity;
import android.os.Bundle;

import renbedor.LiCore.LiConfigInner;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback.LiPromotionAction;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback.LiPromotionResult;

import com.renbedor.Promotion.Promotion;
import com.appnext.AppnextPlugin;
import com.appnext.appnextsdk.NoAdsInterface;
import com.appnext.appnextsdk.OnAdLoadInterface;
import com.appnext.appnextsdk.PopupClickedInterface;
import com.appnext.appnextsdk.PopupClosedInterface;
import com.appnext.appnextsdk.PopupOpenedInterface;

/**
 *This is the Appnext Activity class. This class is responsible for handling the current Appnext interstitial.
 *
 */
public class LiAppnextActivity extends Activity implements OnAdLoadInterface, NoAdsInterface, PopupClosedInterface,
		PopupClickedInterface, PopupOpenedInterface {

	AppnextPlugin mInstance;
	private static String TAG = "LiSponsorPay";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The plugin is obtained the same way LiAppnextManager's Unity path obtains it.
		mInstance = AppnextPlugin.instance();
		
		LiLogger.logDebug( TAG , "Displaying Appnext using unity plugin for PID = "+LiAppnextManager.appNextPlacementID);
		// The ID is set by LiAppnextManager.show and cleared in onDestroy, so it is only valid
		// while a show is in progress.
		mInstance.init(LiAppnextManager.appNextPlacementID);
		LiLogger.logDebug( TAG , "Calling showPopup()");
		mInstance.showPopup();
		
		// A view is recorded as soon as the popup is requested, with arguments 1, 0, before any
		// listener method runs.
		Promotion.updateViewUseCount(LiAppnextManager.promotion, 1, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing these statics lets the next show start without a previous promotion, callback
		// or placement ID.
		LiAppnextManager.isShowingActivity = false;
		LiAppnextManager.appNextPlacementID = null;
		LiAppnextManager.promotion = null;
		LiAppnextManager.isShowing = false;
		LiAppnextManager.mLiPromotionResultCallback = null;

	}

	
	@Override
	public void popupOpened() {
		LiLogger.logDebug(TAG, "popupOpened");
		// Setting the flag here means a later adLoaded will not call showPopup again.
		LiAppnextManager.isShowing = true;
	}

	@Override
	public void popupClicked() {
		LiLogger.logDebug(TAG, "popupClicked");
		Promotion.updateViewUseCount(LiAppnextManager.promotion, 1, 1);
		LiAppnextManager.mLiPromotionResultCallback.onPromotionResultCallback( LiPromotionAction.Succeded , LiPromotionResult.PromotionResultAppnext , "User Clicked");
		
		LiAppnextManager.isShowing = false;
		// Finishing leads to onDestroy, which resets the shared manager state.
		this.finish();
	}

	@Override
	public void popupClosed() {
		LiLogger.logDebug(TAG, "popupClosed");
		Promotion.updateViewUseCount(LiAppnextManager.promotion, 1, 0);
		LiAppnextManager.mLiPromotionResultCallback.onPromotionResultCallback( LiPromotionAction.Succeded , LiPromotionResult.PromotionResultAppnext , "User Clicked");
		
		LiAppnextManager.isShowing = false;
		this.finish();
		
	}

	@Override
	public void noAds() {
		LiLogger.logDebug(TAG, "noAds");
		// No result is sent through the callback and no count is recorded when there are no ads;
		// the activity just closes.
		LiAppnextManager.isShowing = false;
		this.finish();
	}

	@Override
	public void adLoaded() {
		LiLogger.logDebug(TAG, "adLoaded");
		 // in order to prevent double show when adloaded happens few times
		if (LiConfigInner.isUnity && !LiAppnextManager.isShowing)
		{
			// The flag is set before showPopup, so any later adLoaded skips this branch until
			// popupClicked, popupClosed or noAds clears it.
			LiAppnextManager.isShowing = true;
    		mInstance.showPopup();
		}
	}
}
