/*
 * Adds to MarkupCache the size it belongs to, the request config and the cache manager, all set
 * after construction.
 */
package com.obderen.sdk;

import com.obderen.clientapi.GetAdsConfig;

/**
 * The markup cached for one banner ad size, with the request it was cached for.
 */
class BannerAdMarkupCache extends MarkupCache {

	private GetAdsConfig adsConfig;
	/**
	 * Identifies the cache. AsyncInterstitialCache reports this size to its callback and in its
	 * logs.
	 */
	private BannerAdSize bannerAdSize;
	private BannerAdCacheMgr bannerAdCacheMgr;

	public void setAdsConfig(GetAdsConfig adsConfig) {
		this.adsConfig = adsConfig;
	}

	public BannerAdSize getBannerAdSize() {
		return bannerAdSize;
	}

	public void setBannerAdSize(BannerAdSize bannerAdSize) {
		this.bannerAdSize = bannerAdSize;
	}

	public void setBannerAdCacheManager(BannerAdCacheMgr bannerAdCacheMgr) {
		this.bannerAdCacheMgr = bannerAdCacheMgr;
	}
}
