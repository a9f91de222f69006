/*
 * Stand-in for Chartboost's ChartboostDelegate: the events the stand-in Chartboost reports, with
 * just the methods the SDK's delegate implements.
 */
package com.chartboost.sdk;

public interface ChartboostDelegate {

	void didCloseInterstitial(String location);

	void didClickInterstitial(String location);

	void didDismissInterstitial(String location);

	void didCacheInterstitial(String location);

	void didFailToLoadInterstitial(String location);

	void didShowInterstitial(String location);

	void didCacheMoreApps();

	void didClickMoreApps();

	void didCloseMoreApps();

	void didDismissMoreApps();

	void didFailToLoadMoreApps();

	void didShowMoreApps();

	boolean shouldDisplayInterstitial(String location);

	boolean shouldRequestInterstitial(String location);

	boolean shouldDisplayLoadingViewForMoreApps();

	boolean shouldDisplayMoreApps();

	boolean shouldRequestInterstitialsInFirstSession();

	boolean shouldRequestMoreApps();
}
