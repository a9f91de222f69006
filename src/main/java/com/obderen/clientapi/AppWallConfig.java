/*
 * Holds what an AppWall request needs. ObderenClientImpl appends the siteId and then these
 * parameters to the wall URL.
 */
package com.obderen.clientapi;

/**
 * What an AppWall request asks the wall server for.
 */
public class AppWallConfig {

	private final String appWallUrl;
	private final int siteId;
	/**
	 * Stored as the object passed in, so pairs added to it later still reach the request.
	 */
	private final ObderenHttpApiParameters parameters;

	public AppWallConfig(String appWallUrl, int siteId, ObderenHttpApiParameters parameters) {
		this.appWallUrl = appWallUrl;
		this.siteId = siteId;
		this.parameters = parameters;
	}

	public String getAppWallUrl() {
		return appWallUrl;
	}

	public int getSiteId() {
		return siteId;
	}

	public ObderenHttpApiParameters getParameters() {
		return parameters;
	}
}
