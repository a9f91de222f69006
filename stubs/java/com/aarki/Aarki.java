/*
 * Stand-in for Aarki's Aarki (the ad network's static SDK entry point). It shows nothing:
 * showAds and showInterstitialAd report at once to the listener given, as the network does when the
 * user closes the ad: Status.OK once registerApp has been called, Status.AppNotRegistered before.
 * It grants no rewards, so the reward listener is never called.
 */
package com.aarki;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class Aarki {

	public enum Status {
		OK,
		NotAvailable,
		AppNotRegistered
	}

	public interface RewardListener {
		void onFinished(String placementId, int reward);
	}

	public interface AarkiListener {
		void onFinished(Status status);
	}

	private static boolean registered = false;

	public static void registerApp(Context context, String appId) {
		registered = true;
	}

	public static void setRewardListener(RewardListener listener) {
	}

	public static String version() {
		// A fixed string stands in for the version number that the real SDK reports here.
		return "stand-in";
	}

	public static void setUserId(String userId) {
	}

	public static void showAds(Activity activity, String placementId, Map<String, String> options, AarkiListener listener) {
		listener.onFinished(registered ? Status.OK : Status.AppNotRegistered);
	}

	public static void showInterstitialAd(Activity activity, String placementId, Map<String, String> options, AarkiListener listener) {
		listener.onFinished(registered ? Status.OK : Status.AppNotRegistered);
	}
}
