/*
 * Stand-in for SupersonicAds' SupersonicAdsPublisherAgent (the network's SDK entry point). It shows
 * nothing real. initializeBrandConnnect reports onInitSuccess at once to the listener given;
 * showBrandConnect then reports onAdFinished("stand-in", 0) to it, as the network does when the
 * user closes a watched ad (the credits themselves go server to server). showOfferWall opens the
 * empty stand-in WebViewActivity, which the user leaves with back. release drops the listener.
 */
package com.supersonicads.sdk.android;

import android.content.Context;
import android.content.Intent;

import com.supersonicads.sdk.android.listeners.OnBrandConnectStateChangedListener;

import java.util.HashMap;

public class SupersonicAdsPublisherAgent {

	private static SupersonicAdsPublisherAgent instance;
	private OnBrandConnectStateChangedListener brandConnectListener;

	public static SupersonicAdsPublisherAgent getInstance() {
		if (instance == null) {
			instance = new SupersonicAdsPublisherAgent();
		}
		return instance;
	}

	public void enableLogging(boolean enabled) {
	}

	public void showOfferWall(Context context, String applicationKey, String applicationUserId, HashMap<String, String> extraParameters) {
		context.startActivity(new Intent(context, WebViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public void initializeBrandConnnect(Context context, String applicationKey, String applicationUserId,
			OnBrandConnectStateChangedListener listener, boolean getLocation, HashMap<String, String> extraParameters) {
		brandConnectListener = listener;
		listener.onInitSuccess(new BrandConnectParameters());
	}

	public void showBrandConnect(Context context) {
		brandConnectListener.onAdFinished("stand-in", 0);
	}

	public void release(Context context) {
		brandConnectListener = null;
	}
}
