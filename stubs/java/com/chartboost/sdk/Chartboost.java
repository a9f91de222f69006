/*
 * Stand-in for Chartboost's Chartboost (the ad network's SDK entry point). It shows nothing.
 * cacheInterstitial marks the location cached and reports didCacheInterstitial; showInterstitial
 * reports at once, in this order, didShowInterstitial, didCloseInterstitial and
 * didDismissInterstitial to the delegate given to onCreate, as the network does when the user
 * closes the ad. onBackPressed answers false, since no ad is ever on screen.
 */
package com.chartboost.sdk;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {

	private static Chartboost instance;
	private ChartboostDelegate delegate;
	private final Set<String> cachedLocations = new HashSet<String>();

	public static Chartboost sharedChartboost() {
		if (instance == null) {
			instance = new Chartboost();
		}
		return instance;
	}

	public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
		this.delegate = delegate;
	}

	public void onStart(Activity activity) {
	}

	public void startSession() {
	}

	public boolean hasCachedInterstitial(String location) {
		return cachedLocations.contains(location);
	}

	public void cacheInterstitial(String location) {
		cachedLocations.add(location);
		delegate.didCacheInterstitial(location);
	}

	/**
	 * It shows even without an earlier cacheInterstitial, and it never asks the delegate's
	 * shouldDisplayInterstitial, which the real SDK consults before it shows an interstitial.
	 */
	public void showInterstitial(String location) {
		cachedLocations.remove(location);
		delegate.didShowInterstitial(location);
		delegate.didCloseInterstitial(location);
		delegate.didDismissInterstitial(location);
	}

	public boolean onBackPressed() {
		return false;
	}

	public void onStop(Activity activity) {
	}

	public void onDestroy(Activity activity) {
	}
}
