/*
 * Forwards calls to the AppWall given to setWall: ad parameters go to the wall itself, and display
 * goes to its appWallHelper. setWall must come first, because both forwarding methods dereference
 * the wall.
 */
package com.obderen.sdk;

import android.app.Activity;

/**
 * Displays an {@link AppWall} made by {@link Obderen#createAppWall} through the wall's own helper.
 */
public class LiAppWall {

	private static final String TAG = "com.obderen.sdk";

	private AppWall wall;

	public void setWall(AppWall wall) {
		this.wall = wall;
	}

	public void setAdParameters(AdParameters adParameters) {
		wall.setAdParameters(adParameters);
	}

	public void display(Activity activity, Obderen.WallDisplayType wallDisplayType) throws IllegalStateException {
		wall.appWallHelper.displayWall(activity, wallDisplayType);
	}

	/**
	 * Only logs at debug level and changes no state.
	 */
	public void willAppear() {
		ObderenLogger.d(TAG, "AppWall will appear");
	}
}
