/*
 * Adds the AppWall request config and helper to the markup held by MarkupCache. Both fields are
 * set after construction and stay null until then.
 */
package com.obderen.sdk;

import com.obderen.clientapi.AppWallConfig;

/**
 * The cached AppWall markup, with the request it was cached for.
 */
class AppWallMarkupCache extends MarkupCache {

	private AppWallConfig appWallConfig;
	private AppWallHelper appWallHelper;

	public void setAppWallConfig(AppWallConfig appWallConfig) {
		this.appWallConfig = appWallConfig;
	}

	public void setAppWallHelper(AppWallHelper appWallHelper) {
		this.appWallHelper = appWallHelper;
	}
}
