package com.obderen.clientapi;

/**
 * Client of Obderen's ad and AppWall servers.
 */
public interface ObderenClient {

	/**
	 * Downloads banner or interstitial markup. Blocking: never call it on the UI thread.
	 * @return the markup, or null when the request failed
	 */
	String getBannerMarkup(GetAdsConfig getAdsConfig);

	/**
	 * @return the URL that loads the AppWall
	 */
	String getAppWallRequestString(AppWallConfig appWallConfig);

	/**
	 * Downloads the AppWall markup. Blocking: never call it on the UI thread.
	 * @return the markup, or null when the request failed
	 */
	String getAppWallMarkup(AppWallConfig appWallConfig);
}
