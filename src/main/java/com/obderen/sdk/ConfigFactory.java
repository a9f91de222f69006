/*
 * Builds the immutable request configs. Hosts and siteId come from Obderen.getObderen, and a new
 * parameters object is filled from the ad's own parameters, so later changes to the config's pairs
 * stay off the ad.
 */
package com.obderen.sdk;

import android.content.Context;

import com.obderen.clientapi.AppWallConfig;
import com.obderen.clientapi.GetAdsConfig;
import com.obderen.clientapi.ObderenHttpApiParameters;

/**
 * Builds the ad server request configs from the shared {@link Obderen} instance (hosts, siteId)
 * and an ad's parameters.
 */
class ConfigFactory {

	/**
	 * @param adTypeId the ad type id of the {@link BannerAdSize} requested; it gives the size
	 */
	static GetAdsConfig createGetAdsConfig(Context context, BannerAd bannerAd, int adTypeId) {
		Obderen obderen = Obderen.getObderen(context);

		BannerAdSize bannerAdSize = bannerAd.bannerAdSize;
		// The loop does not break, so the last match wins. If no size has this id, the ad's own
		// size supplies width and height. Example: id 3 gives 320x50.
		for (BannerAdSize size : BannerAdSize.values()) {
			if (size.getAdTypeId() == adTypeId) {
				bannerAdSize = size;
			}
		}

		ObderenHttpApiParameters parameters = new ObderenHttpApiParameters();
		bannerAd.getAdParameters().copyTo(parameters);

		return new GetAdsConfig(obderen.getAdServerUrl(), obderen.getSiteId(), adTypeId,
				bannerAdSize.getWidth(), bannerAdSize.getHeight(), parameters);
	}

	/**
	 * The siteId set on the wall's own helper wins (getWall can name one); otherwise Obderen's.
	 */
	static AppWallConfig createAppWallConfig(Context context, AppWall appWall) {
		Obderen obderen = Obderen.getObderen(context);

		// A siteId of zero or below counts as unset.
		int siteId = appWall.appWallHelper.getSiteId() > 0 ? appWall.appWallHelper.getSiteId() : obderen.getSiteId();

		ObderenHttpApiParameters parameters = new ObderenHttpApiParameters();
		appWall.getAdParameters().copyTo(parameters);

		return new AppWallConfig(obderen.getAppWallUrl(), siteId, parameters);
	}
}
