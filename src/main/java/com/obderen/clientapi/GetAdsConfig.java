/*
 * Holds the fields of one ad markup request. ObderenClientImpl sends siteId, adType, width and
 * height in that order, followed by the extra parameters.
 */
package com.obderen.clientapi;

/**
 * What a banner or interstitial markup request asks the ad server for.
 */
public class GetAdsConfig {

	/**
	 * Joined to "getAds" with no separator, so it must end with the path's slash.
	 */
	private final String adServerUrl;
	private final int siteId;
	/**
	 * Names the size to the server. ConfigFactory takes it from a BannerAdSize.
	 */
	private final int adTypeId;
	private final int width;
	private final int height;
	private final ObderenHttpApiParameters parameters;

	public GetAdsConfig(String adServerUrl, int siteId, int adTypeId, int width, int height, ObderenHttpApiParameters parameters) {
		this.adServerUrl = adServerUrl;
		this.siteId = siteId;
		this.adTypeId = adTypeId;
		this.width = width;
		this.height = height;
		this.parameters = parameters;
	}

	public String getAdServerUrl() {
		return adServerUrl;
	}

	public int getSiteId() {
		return siteId;
	}

	public int getAdTypeId() {
		return adTypeId;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public ObderenHttpApiParameters getParameters() {
		return parameters;
	}
}
