package com.obderen.sdk;

/**
 * An {@link com.obderen.sdk.Ad} that represents a request for Obderen's AppWall.
 *
 */
public class AppWall extends Ad{

    public AppWallHelper appWallHelper;

    /**
     * Each AppWall builds its own helper, which uses this wall when creating the AppWall config.
     */
    public AppWall() {
        appWallHelper = new AppWallHelper(this);
    }
}
