package com.obderen.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obderen.clientapi.AppWallConfig;
import com.obderen.clientapi.ObderenClientImpl;

/**
 * Holds the wall settings and the markup cache. setAppWallCache must be called before getWall,
 * displayWall or cacheAppWall, because all of them read the cache.
 */
class AppWallHelper {

    private static final String TAG = "com.obderen.sdk";

    private AppWall appWall;

    private AppWallMarkupCache appWallCache;
    private boolean hardwareAcceleratedWall;
    private String appWallUrl;
    private int siteId;
    /**
     * Passed to the activity only when cached markup is shown.
     */
    private boolean cacheIndicatorEnabled=false;

    /**
     * An Empty constructor
     */
    AppWallHelper() {

    }
    
    /**
     * Creates a helper for the given AppWall
     * @param appWall
     */
    AppWallHelper(AppWall appWall) {
        this.appWall = appWall;
    }

    /**
     * Gets an AppWall view container that wraps an embedded ObderenWebView.
     *
     * @param activity the {@link Activity} used as context to create the AppWall view on.
     * @return a {@link WallResult} containing both an {@link ObderenAdView} instance, and the success of
     * the fetch process.
     * @see WallResult
     */
    @SuppressLint("NewApi")
	public WallResult getWall(Activity activity) {
        WallResult wallResult;

        // Any exception becomes a WallResult with no view, true and the message. This includes the
        // IllegalStateException thrown by cacheAppWall when siteId is not positive, even after the
        // view has loaded.
        try {
            ObderenAdView appWallView = new DisplayAppWallBase.AppWallView(activity, getAppWallUrl());
            ObderenWebView appWallWebView = appWallView.getWebView();

            // Acceleration is only requested on API 11 and above. The activity window is changed
            // only when the web view is not already accelerated.
            if (isHardwareAcceleratedWall() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (!appWallWebView.isHardwareAccelerated()) {
                    DisplayAppWallBase.enableHardwareAccel(activity.getWindow());
                }
            }

            /* if a valid cache is used, then no URL request is made */
            String cacheData = getCacheForWallHelper();
            // Cached markup is loaded with the wall URL as its base. Without a cache, a request
            // string is built from the current config and loaded instead.
            if (cacheData != null) {
                DisplayAppWallBase.loadWebView(appWallWebView, cacheData, getAppWallUrl());
                
                /* remove the cache to force it to regenerate */
                appWallCache.clear();
                
            } else {
                /* populate the web view */
            	ObderenClientImpl clientImpl = new ObderenClientImpl();
                String appWallRequest = clientImpl.getAppWallRequestString(
                         ConfigFactory.createAppWallConfig(activity, appWall));
            	DisplayAppWallBase.loadWebView(appWallWebView, appWallRequest);
            }

            // the AppWall is always cached again
            cacheAppWall(activity);

            // Success: the view, false, and no message.
            wallResult = new WallResult(appWallView, false, null);

        } catch (Exception e) {
            ObderenLogger.e(TAG, "Could not load AppWall view: " + e.getMessage());
            wallResult = new WallResult(null, true, e.getMessage());
        }

        return wallResult;
    }

    /**
     * Displays the wall
     * @param context an activity context that will be used for any UI operations
     * @param wallDisplayType the display type for the wall
     * @throws IllegalStateException thrown when the site id has not been set
     */
    public void displayWall(Context context, Obderen.WallDisplayType wallDisplayType) throws IllegalStateException {
        
    	//If the siteID has not been properly defined, then go no further
    	if ( siteId <= 0 ) {
    		throw new IllegalStateException("siteId must have a value greater than 0 before " +
                    "displayWall can be used");
		}
        
        // Failures after the siteId check are only logged and never reach the caller. This
        // includes an unsupported display type.
        try {
            String cacheData = getCacheForWallHelper();
            
            // The markup is read before the cache is refilled. Reading it has already cleared the
            // stored copy.
            startWallActivity(context, wallDisplayType, cacheData);

            /* cache the AppWall again after the cached data has been used */
            cacheAppWall(context);

        } catch (Exception e) {
            ObderenLogger.e(TAG, "Exception displaying AppWall: " + e.getMessage());
        }
    }

    /**
     * Caches the AppWall Markup
     * @param context an activity context that will be used for any UI operations
     * @throws IllegalStateException thrown when the site id has not been set
     */
    public void cacheAppWall(Context context) throws IllegalStateException {
    	
        // With no connection nothing is cached and nothing is thrown, even when siteId is unset.
        // The siteId check happens only in the config overload.
        if (!ConnectionManager.isActiveConnection(context)) {
            ObderenLogger.i(TAG, "No internet connection to cache the AppWall");
        } else {
            AppWallConfig appWallConfig = ConfigFactory.createAppWallConfig(context, appWall);
            // The config and this helper are handed to the cache before the background task
            // starts.
            appWallCache.setAppWallConfig(appWallConfig);
            appWallCache.setAppWallHelper(this);

            cacheAppWall(appWallConfig);
        }
    }

    /**
     * Caches the AppWall Markup.
     * The caching is done asynchronously so the call is non blocking
     * @param appWallConfig the configuration for the AppWall
     * @throws IllegalStateException if the site id has not been set
     */
    public void cacheAppWall(AppWallConfig appWallConfig) throws IllegalStateException {
    	
    	//If the siteID has not been properly defined, then go no further
    	if ( siteId <= 0 ) {
    		throw new IllegalStateException("siteId must have a value greater than 0 before " +
                    "AppWall requeset can be created");
		}
        
        // Runs asynchronously, so this method returns before the markup is stored.
        AsyncAppWallCache cacheTask = new AsyncAppWallCache(appWallCache, appWallConfig);
        cacheTask.execute();
    }

    /**
     * Returns markup or null. Non-null markup is cleared, so each cached copy is shown at most
     * once. An expired cache gives null and is left in place.
     */
    private String getCacheForWallHelper() {
        String cacheData = null;
        boolean shouldCLearCache = false;
        
        try {
            cacheData = appWallCache.getMarkup();
            // Set only after getMarkup returns, so an ExpiredCacheException skips the clear.
            shouldCLearCache = (cacheData != null);

        } catch (ExpiredCacheException e) {
            ObderenLogger.w(TAG, "AppWall cache has expired and will not be used during display");

        } finally {

            /* remove the cache to force it to regenerate */
            if (shouldCLearCache) {
                appWallCache.clear();
            }
        }

        return cacheData;
    }

    private void startWallActivity(Context context, Obderen.WallDisplayType wallDisplayType, String cacheData) {

        Intent i;

        // Only POPUP and FULL_SCREEN are supported; any other type throws
        // UnsupportedOperationException.
        switch (wallDisplayType) {
            case POPUP:
                ObderenLogger.i(TAG, "Using Popup display type for AppWall");
                i = new Intent(context, DisplayAppWallActivity.class);
                break;

            case FULL_SCREEN:
                ObderenLogger.i(TAG, "Using Fullscreen display type for AppWall");
                i = new Intent(context, DisplayFullscreenAppWallActivity.class);
                break;

            default:
                throw new UnsupportedOperationException("Unsupported Display Type: " + wallDisplayType.toString());
        }

        // Required by Android when the context is not an Activity, e.g. an application context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        /* Extras required for all display types */
        i.putExtra("com.obderen.sdk.APP_WALL_ENABLE_HW_ACCEL_EXTRA", isHardwareAcceleratedWall());
        i.putExtra("com.obderen.sdk.APP_WALL_BASE_URL_EXTRA", getAppWallUrl());

        /* With cached markup, the markup and the cache indicator setting are passed;
         * otherwise the AppWall request URL is passed.
         */
        if (cacheData != null) {
            i.putExtra("com.obderen.sdk.APP_WALL_MARKUP_CACHE_EXTRA", cacheData);
            i.putExtra("com.obderen.sdk.APP_WALL_CACHE_INDICATOR_ENABLED", isCacheIndicatorEnabled());
        } else {
        	ObderenClientImpl clientImpl = new ObderenClientImpl();
            String appWallRequest = clientImpl.getAppWallRequestString(
                     ConfigFactory.createAppWallConfig(context, appWall));
        	i.putExtra("com.obderen.sdk.APP_WALL_URL_EXTRA", appWallRequest);
        }

        context.startActivity(i);
    }

    /**
     * Gets whether or not the AppWall should be displayed in hardware accelerated mode. Defaults to false.
     *
     * @return whether the wall should be displayed in hardware accelerated mode or not
     * @see {@link WallResult}
     */
    public boolean isHardwareAcceleratedWall() {
        return hardwareAcceleratedWall;
    }

    /**
     * Sets whether the AppWall should be displayed in hardware accelerated mode. Defaults to false.
     *
     * @param hardwareAcceleratedWall whether the wall should be displayed in hardware accelerated mode or not
     * @see {@link WallResult}
     */
    public void setHardwareAcceleratedWall(boolean hardwareAcceleratedWall) {
        this.hardwareAcceleratedWall = hardwareAcceleratedWall;
    }

    /**
     * Gets the AppWall's cache implementation.
     *
     * @return the AppWall's cache implementation.
     */
    public MarkupCache getAppWallCache() {
        return appWallCache;
    }

    
    /**
     * Sets the AppWall's cache implementation.
     *
     * @param appWallCache the AppWall's cache implementation.
     */
    public void setAppWallCache(AppWallMarkupCache appWallCache) {
        this.appWallCache = appWallCache;
    }
    
    /**
     * Gets the AppWall URL
     *
     * @return the AppWall URL
     */
    public String getAppWallUrl() {
        return appWallUrl;
    }

    /**
     * Sets the AppWall URL, useful for working with different AppWall servers.
     *
     * @param appWallUrl the AppWall URL
     */
    public void setAppWallUrl(String appWallUrl) {
        // Used both as the base URL for cached markup and as an extra for the wall activity.
        this.appWallUrl = appWallUrl;
    }

    /**
     * Gets the AppWall site Id
     *
     * @return the AppWall site Id
     */
    public int getSiteId() {
        return siteId;
    }
    
    /**
     * Sets the site ID
     * @param siteId
     */
    public void setSiteId(int siteId) {
        // Must be positive before displayWall or cacheAppWall. The default of 0 makes both throw
        // IllegalStateException.
        this.siteId = siteId;
    }
    
    /**
     * Gets whether the cache indicator is enabled
     *
     * @return Whether the cache indicator is enabled
     */
    public boolean isCacheIndicatorEnabled() {
        return cacheIndicatorEnabled;
    }

    /**
     * Sets whether the cache indicator should be displayed when using a cached AppWall
     *
     * @param cacheIndicatorEnabled
     */
    public void setCacheIndicatorEnabled(boolean cacheIndicatorEnabled) {
        this.cacheIndicatorEnabled = cacheIndicatorEnabled;
    }
}
