/*
 * Singleton that shows an Appnext ad for a Promotion and passes the outcome to a
 * LiPromotionResultCallback. show stores the activity, promotion and callback and checks the
 * manifest. It then reads a placement ID from the promotion data. In Unity mode it drives the
 * plugin, whose listeners are registered once in the constructor. Otherwise it builds a native
 * Appnext view with this manager as the listener. The promotion, callback, placement ID and
 * showing flags are static so LiAppnextActivity can read and reset them. Listener methods record
 * counts, report the result and clear isShowing.
 */
package com.renbedor.Appnext;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import renbedor.LiCore.LiConfigInner;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback.LiPromotionAction;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback.LiPromotionResult;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback.LiPromotionResultCallback;
import renbedor.LiJson.LiJSONException;

import com.renbedor.Promotion.Promotion;
import com.renbedor.ThirdParty.ThirdPartyManager;
import com.appnext.AppnextPlugin;
import com.appnext.appnextsdk.Appnext;
import com.appnext.appnextsdk.NoAdsInterface;
import com.appnext.appnextsdk.OnAdLoadInterface;
import com.appnext.appnextsdk.PopupClickedInterface;
import com.appnext.appnextsdk.PopupClosedInterface;
import com.appnext.appnextsdk.PopupOpenedInterface;

public class LiAppnextManager implements OnAdLoadInterface, NoAdsInterface, PopupClosedInterface, PopupClickedInterface,
		PopupOpenedInterface {
	private static String TAG = "LiAppNextManager";
	private static String version = "1.0.0";
	/* interface to native app */
	static Promotion promotion;
	/**
	 * Set by each show and cleared by LiAppnextActivity.onDestroy; the listener methods call it
	 * without a null check.
	 */
	static LiPromotionResultCallback mLiPromotionResultCallback;

	private LinearLayout mLinearLayout;
	private Activity currentActivity;
	static LiAppnextManager instance;
	Appnext appnext;
	/* Unity */
	private AppnextPlugin mInstance;
	/**
	 * Guards adLoaded against a second showPopup. popupOpened and adLoaded set it to true;
	 * popupClicked, popupClosed and noAds set it to false.
	 */
	static boolean isShowing;
	protected static boolean isShowingActivity;
	/**
	 * Holds the ID read by show. LiAppnextActivity reads it in onCreate and sets it to null in
	 * onDestroy.
	 */
	protected static String appNextPlacementID = null;

	/**
	 * Listeners are registered on the plugin only once, here, in Unity mode. The native path
	 * registers them on each new Appnext view in show.
	 */
	private LiAppnextManager() {
		if (LiConfigInner.isUnity)
		{
			mInstance = AppnextPlugin.instance();
			mInstance.setAdLoadInterface(this);
			mInstance.setNoAdsInterface(this);
			mInstance.setPopupClickedCallback(this);
			mInstance.setPopupClosedCallback(this);
			mInstance.setPopupOpenedInterface(this);
		}
	}

	public static void init() {
		LiAppnextManager.getInstance();
	}

	public static LiAppnextManager getInstance() {
		// The first call creates the instance and logs the version; later calls return the same
		// object without logging.
		if (instance == null) {
			instance = new LiAppnextManager();
			LiLogger.logInfo(TAG, "Initialize version " + version);
		}
		return instance;
		
	}

	public void show(Activity activity, Promotion promo, LiPromotionResultCallback liPromotionResultCallback) {
		currentActivity = activity;
		mLiPromotionResultCallback = liPromotionResultCallback;
		promotion = promo;
		// On a failed check the callback gets Failed and nothing is shown, but the promotion and
		// callback have already been stored.
		if (!ThirdPartyManager.validatePermissions(promo, activity))
		{
			mLiPromotionResultCallback.onPromotionResultCallback( LiPromotionAction.Failed , LiPromotionResult.PromotionResultAppnext , "Missing Activity/permission declartion in manifest file");
			return;
		}
		try {
				// PID_Android wins when both keys exist. For example, data holding only PID_iOS
				// yields that value. A JSON error is logged and execution goes on with whatever ID
				// is held.
				if (promo.PromotionActionData.has("PID_Android"))
				{
					appNextPlacementID = promo.PromotionActionData.getString("PID_Android");
				}
				else if (promo.PromotionActionData.has("PID_iOS"))
				{
					appNextPlacementID = promo.PromotionActionData.getString("PID_iOS");
				}
				} catch (LiJSONException e) {
					LiLogger.logError( TAG + " show Interstitial " ,e.getMessage(), e);
			}

		// A null or empty ID still counts one view and reports Succeded with
		// PromotionResultStringInfo.
		if ((appNextPlacementID != null) && !appNextPlacementID.isEmpty())
		{
			if (LiConfigInner.isUnity)
			{
				LiLogger.logDebug( TAG , "Displaying Appnext using unity plugin for PID = "+appNextPlacementID);
				// The outcome arrives through the listener methods that the constructor registered
				// on the plugin.
				mInstance.init(appNextPlacementID);
				LiLogger.logDebug( TAG , "Calling showPopup()");
				mInstance.showPopup();
				// As on the native path, counting happens in popupClicked or popupClosed.
			}
			else
			{
				// A new Appnext view is built on every native show. currentActivity was just set
				// to the activity argument, so the check below only tests whether a non-null
				// activity was passed.
				appnext = new Appnext(activity);
				if (currentActivity != null) {
					appnext.removeAllViews();
				}
					// All five listeners are set before showBubble, so this manager receives the
					// outcome.
					appnext.setAppID(appNextPlacementID);
					appnext.setAdLoadInterface(this);
					appnext.setNoAdsInterface(this);
					appnext.setPopupClickedCallback(this);
					appnext.setPopupClosedCallback(this);
					appnext.setPopupOpenedInterface(this);
					appnext.showBubble();
			}
		}
		else 
		{
			Promotion.updateViewUseCount(promo, 1, 0);
			liPromotionResultCallback.onPromotionResultCallback( LiPromotionAction.Succeded , LiPromotionResult.PromotionResultStringInfo , "No Placement Id");
		}
			
	}
	
	@Override
	public void popupOpened() {
		LiLogger.logDebug(TAG, "popupOpened");
		isShowing = true;
	}

	@Override
	public void popupClicked() {
		LiLogger.logDebug(TAG, "popupClicked");
		Promotion.updateViewUseCount(promotion, 1, 1);
		mLiPromotionResultCallback.onPromotionResultCallback( LiPromotionAction.Succeded , LiPromotionResult.PromotionResultAppnext , "User Clicked");
		isShowing = false;
		if (mLinearLayout != null) {
			ViewGroup vg = (ViewGroup) mLinearLayout.getParent();
			vg.removeView(mLinearLayout);
		}

		// Dropping the activity reference after the outcome means a later show begins with only
		// its own activity.
		currentActivity = null;
	}

	@Override
	public void popupClosed() {
		LiLogger.logDebug(TAG, "popupClosed");
		Promotion.updateViewUseCount(promotion, 1, 0);
		mLiPromotionResultCallback.onPromotionResultCallback( LiPromotionAction.Succeded , LiPromotionResult.PromotionResultAppnext , "User Clicked");
		isShowing = false;
		if (mLinearLayout != null) {
			ViewGroup vg = (ViewGroup) mLinearLayout.getParent();
			vg.removeView(mLinearLayout);
		}

		currentActivity = null;
	}

	@Override
	public void noAds() {
		LiLogger.logDebug(TAG, "noAds");
		// Only the flag is cleared; no count is recorded and the callback is not told.
		isShowing = false;
	}

	@Override
	public void adLoaded() {
		LiLogger.logDebug(TAG, "adLoaded");
		 // in order to prevent double show when adloaded happens few times
		if (LiConfigInner.isUnity && !isShowing)
		{
			// Same double-show guard as in LiAppnextActivity, using the shared static flag.
			isShowing = true;
    		mInstance.showPopup();
		}
	}
}
