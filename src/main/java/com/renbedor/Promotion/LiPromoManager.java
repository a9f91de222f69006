/*
 * A static facade over promotion handling. Each method forwards to LiPromoManagerInner or
 * Promotion and keeps no state of its own. checkAndReturnPromotionForEvent is the only method that
 * adds logic: it wraps an event name in a JSON object for a CUSTOM event lookup.
 */
package com.renbedor.Promotion;

import android.app.Activity;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.promotion.sessions.LiEventManager;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IAP;

import java.util.List;

public class LiPromoManager extends LiCoreManager {
	private static String TAG = LiPromoManager.class.getCanonicalName();

	/**
	 * @param action
	 *            the event that was raised
	 * @param currency
	 *            currency related to the event
	 * @param data
	 *            JSON data for the event, passed on as a LiJSONObject
	 */
	public static boolean checkPromos(LiEventManager.EventActions action, IAP.LiCurrency currency, Object data) {
		// The cast needs data to be a LiJSONObject or null; any other type throws
		// ClassCastException here.
		return LiPromoManagerInner.checkPromos(action, currency, (LiJSONObject) data);
	}

	public static void resetPromotion() {
		LiPromoManagerInner.resetPromotion();
	}

	public static void getPromotions(LiRequestConst.RequestCallback.LiCallbackGetPromotion liCallBackGetPromotion) throws LiErrorHandler{
		LiPromoManagerInner.getPromotions(liCallBackGetPromotion);
	}

	/**
	 * @return Available promotions
	 */
	public static List<Promotion> getAvailablePromotions() {
		// This call and dismissAllPromotion go straight to Promotion rather than to
		// LiPromoManagerInner.
		return Promotion.getAvailablePromotions();
	}

	public static void resetPromotionViewTodayCounter() {
		LiPromoManagerInner.resetPromotionViewTodayCounter();
	}

	public static void getPromotions() throws LiErrorHandler {
		LiPromoManagerInner.getPromotions();
	}

	public static void dismissAllPromotion() {
		Promotion.dismissAllPromotion();

	}

	public static void raiseCustomEvent(String eventName) {
		LiPromoManagerInner.raiseCustomEvent(eventName);
	}

	public static void raiseCustomEvent(String eventName, Activity activity,
			LiPromotionCallback.LiPromotionResultCallback liPromotionResultCallback) {
		LiPromoManagerInner.raiseCustomEvent(eventName, activity, liPromotionResultCallback);
	}

	public static Promotion checkAndReturnPromotionForEvent(String name) {
        // p stays null when no promotion matches, and also when put throws, because the
        // LiJSONException is swallowed; callers see null in both cases.
        Promotion p = null;
        try {
            LiJSONObject data = new LiJSONObject();
            // The lookup data holds a single key, "name", set to the event name.
            data.put("name", name);
            p = LiPromoManagerInner.checkAndReturnPromotionForEvent(LiEventManager.EventActions.CUSTOM, data);
        }catch (LiJSONException e) {}
		return p;
	}
}
