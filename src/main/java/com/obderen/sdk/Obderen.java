/*
 * Holds the SDK's process-wide state behind one lazily created instance: server URLs read once
 * from a bundled properties resource, the siteId set through onCreate or setSiteId, a shared
 * AppWall markup cache, and flags for cache indicators, hardware acceleration and open tracking.
 * Wall and ad calls build a fresh AppWall, BannerAd, helper or task, copy the current settings
 * into it and hand off the work. The interstitial and banner calls check siteId first and throw
 * IllegalStateException when it is not positive. startSession drives usage tracking: first-launch
 * detection in SharedPreferences, then throttled open events through trackEvent, while
 * sendUserData initializes tracking on a new thread before posting its send to the main looper.
 */
package com.obderen.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.obderen.clientapi.ObderenHttpApiParameters;
import com.obderen.clientapi.UserTrackingProvider;
import com.obderen.clientapi.UserTrackingProviderImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;
import java.util.Properties;

/**
 * The <code>Obderen</code> class is the center of the Obderen SDK functionality.
 * This entry point gives you access to functionality such as:
 * <ul>
 * <li> displaying a 'wall' or 'cross-promotional advertisement'
 * <li> displaying a standard or interstitial banner ad
 * <li> pre-caching banners and interstitials for smooth, timely display
 * <li> getting banners and interstitials to integrate with GUI thread and/or layout. 
 * </ul>
 */
public class Obderen {
	
	/**
	 * Keys looked up in the properties resource; the constructor replaces a missing or blank value
	 * for any of them with a built-in default.
	 */
	private static final String PROPNAME_SDK_DATA_USER_DATA_URL = "sdk.data.user.data.url";
	private static final String PROPNAME_SDK_DATA_USER_EVENT_URL = "sdk.data.user.event.url";
	private static final String PROPNAME_ADSERVER_URL = "adserver.url";
	private static final String PROPNAME_APPWALL_URL = "appwall.url";
	private static final String PROPNAME_INSTALL_TRACKING_URL = "install.tracking.url";
	/**
	 * Stays 0 until onCreate receives a positive value or setSiteId is called; the
	 * cacheInterstitial, cacheBannerAd and displayInterstitial paths throw while it is 0 or
	 * negative.
	 */
	private int siteId;
	/**
	 * Resolved through Obderen.class.getResource, so the leading slash makes it an absolute
	 * classpath path rather than one relative to this package.
	 */
	private static final String PROPERTY_FILE_RESOURCE = "/com/obderen/config/ObderenConfig.properties";
	private static final String TAG = "com.obderen.sdk";
	/**
	 * SharedPreferences file holding the first_launch flag that startSession reads and clears.
	 */
	private static final String PREFS_NAME = "obderen_prefs";
	/**
	 * Null when the first getObderen call passed null; startSession then skips install detection,
	 * and trackEvent hands null to the parameter builder.
	 */
	private Context mContext;
	/**
	 * Gates both the open event and the first_open event; defaults to true.
	 */
	private boolean mShouldTrackOpens = true;
	/**
	 * Wall-clock time of the last open event that passed the two-second throttle in
	 * trackOpenCount; 0 lets the first one through.
	 */
	private long mLastOpenTime = 0; // last open event tracked in milliseconds

	/**
	 * One builder serves both trackEvent and sendUserData; its static init is run at most once
	 * successfully, through initUsageTracking.
	 */
	private UsageTrackingParameterBuilder parameterBuilder = new UsageTrackingParameterBuilder();

	/**
	 * Owned by this instance and handed by reference to every AppWallHelper built here, so all
	 * walls share one markup cache; clearCache empties it.
	 */
	private final AppWallMarkupCache appWallCache = new AppWallMarkupCache();
	private final BannerAdMarkupCache bannerAdCache = new BannerAdMarkupCache();
	
	private String appWallUrl;
	private String adServerUrl;
	private String sdkDataUserDataUrl;
	private String sdkDataUserEventUrl;
	private String installTrackingUrl;
	/**
	 * Copied into each display task or helper at the moment it is built, so a change affects only
	 * requests made afterwards.
	 */
	private boolean cacheIndicatorEnabled = false;
	private boolean hardwareAcceleratedWall = true;
	
	/**
	 * Becomes true only after UsageTrackingParameterBuilder.init returns normally; read and
	 * written only inside the synchronized initUsageTracking.
	 */
	private boolean usageTrackingInitialized = false;
	
	/**
	 * recommended that one single instance is used (because it has locks)
	 */
	private static Obderen obderen;
	
	/**
	 * All possible interstitial display types.  Pass as a parameter to any method
	 * that will display a banner advertisement.
	 *
	 */
	public enum BannerAdDisplayType {
		POPUP,
		FULL_SCREEN,
		EMBEDDED
	}
	
	/**
	 * All possible wall display types.  Pass as a parameter to any method that
	 * displays the AppWall.
	 *
	 */
	public enum WallDisplayType {
		/**
		 * getWallDisplayType maps an int to these constants by ordinal, so reordering them changes
		 * what callers' integers mean.
		 */
		POPUP,
		FULL_SCREEN,
		EMBEDDED
	}

	/**
	 * private constructor to prevent any more initializations
	 */
	private Obderen(Context context) {
		// A null context is accepted with only a warning; it is stored as is.
		if(context == null) {
			ObderenLogger.w(TAG, "Loaded Obderen without context. " +
					"This is not preferred.");
		}
		mContext = context;
		
		// load all properties
		URL url = Obderen.class.getResource(PROPERTY_FILE_RESOURCE);
		Properties props = new Properties();
		InputStream propsStream = null;
		// Any failure here, including url being null because the resource is absent (openStream
		// then throws NullPointerException), lands in the catch, which resets all five URLs to
		// defaults and discards values already read.
		try {
			propsStream = url.openStream();
			props.load(propsStream);
			
			// Set appAppWallUrl.  Default to prod if none specified.
			appWallUrl = props.getProperty(PROPNAME_APPWALL_URL);
			// trim makes a whitespace-only value count as missing, the same as an absent key.
			if (appWallUrl == null || appWallUrl.trim().equals("")) {
				appWallUrl = "http://wall.example/";
			}
			 
			// Set adServerUrl.  Default to prod if none specified.
			adServerUrl = props.getProperty(PROPNAME_ADSERVER_URL);
			if (adServerUrl == null || adServerUrl.trim().equals("")) {
				adServerUrl = "http://ads.example/";
			}
			
			// Set sdkDataUserData.  Default to prod if none specified.
			sdkDataUserDataUrl = props.getProperty(PROPNAME_SDK_DATA_USER_DATA_URL);
			if (sdkDataUserDataUrl == null || sdkDataUserDataUrl.trim().equals("")) {
				sdkDataUserDataUrl = "http://sdkdata.example/v2/user/data";
			}
			
			// Set sdkDataUserEvent.  Default to prod if none specified.
			sdkDataUserEventUrl = props.getProperty(PROPNAME_SDK_DATA_USER_EVENT_URL);
			if (sdkDataUserEventUrl == null || sdkDataUserEventUrl.trim().equals("")) {
				sdkDataUserEventUrl = "http://sdkdata.example/v2/user/event";
			}
			
			// Set installTrackingUrl.  Default to prod if none specified.
			installTrackingUrl = props.getProperty(PROPNAME_INSTALL_TRACKING_URL);
			if (installTrackingUrl == null || installTrackingUrl.trim().equals("")) {
				installTrackingUrl = "https://ads.example/";
			}
		} catch (Exception e) {
			ObderenLogger.e(TAG, "Property initialization error: " + e.getMessage());
			ObderenLogger.i(TAG,  "Using default production servers for Obderen configuration");
			appWallUrl = "http://wall.example/";
			adServerUrl ="http://ads.example/";
			installTrackingUrl = "https://ads.example/";
			sdkDataUserDataUrl = "http://sdkdata.example/v2/user/data";
			sdkDataUserEventUrl = "http://sdkdata.example/v2/user/event";
		} finally {
			// propsStream stays null when openStream failed, so close is attempted only on a
			// stream that was actually opened; a close failure is only logged.
			if (propsStream != null) {
				try {
					propsStream.close();
				} catch (IOException e) {
					ObderenLogger.w(TAG,  "Unable to close properties stream. " + e.getMessage());
				}
			}
		}
	}
	
	public Context getContext() {
		return mContext;
	}


	/**
	 * Only stored and returned by the two accessors below; no other method in this class reads it.
	 */
	private boolean uDidOptOut = false;
	
	public boolean getDidOptOut() {
		return uDidOptOut;
	}
	
	public void setDidOptOut(boolean didOptOut) {
		uDidOptOut = didOptOut;
	}

	/**
	 * Get a resuable instance of the Obderen class.
	 * 
	 * @param context {@link Context} for this instance.
	 * @return shared <code>Obderen</code> instance
	 */
	public synchronized static Obderen getObderen(Context context) {
		// The static synchronized lock means concurrent first calls create only one instance;
		// every later call ignores its context argument and returns the instance built with the
		// first one.
		if(obderen == null) {
			obderen = new Obderen(context);
		}
		return obderen;
	}

	/**
	 * Initializes Obderen. This should be called in every {@link Activity} used
	 * by the application so Obderen knows the current siteId.
	 * 
	 * @param activity {@link Activity} that calls this method
	 * @param site completed siteId
	 */
	public void onCreate(Activity activity, int site) { 
		// Values of 0 or less are ignored, leaving the previous siteId in place; the activity
		// argument is not read.
		if(site > 0) {
			this.siteId = site;
		}
	}	
	
	/**
	 * Caches all the Interstitial sizes specified. 
	 * 
	 * @param context {@link Context}
	 * @param interstitialSizes the sizes to cache
	 */
	public void cacheInterstitial(Context context, AdParameters adParameters, InterstitialSize... interstitialSizes) {
		
		// Each size goes through the single-size overload, so the siteId and connection checks run
		// per size and a non-positive siteId throws on the first one.
		for(InterstitialSize interstitialSize: interstitialSizes) {
			this.cacheInterstitial(context, adParameters, interstitialSize);
		}
	}
	
	/**
	 * Caches all the Interstitial sizes specified. 
	 * 
	 * @param context {@link Context}
	 * @param interstitialSizes the sizes to cache
	 */
	public void cacheInterstitial(Context context, InterstitialSize... interstitialSizes) {
		// Passing null for AdParameters routes to the varargs overload that takes an AdParameters
		// first.
		this.cacheInterstitial(context, null, interstitialSizes);		
	}
	
	/**
	 * Caches all the Interstitial sizes specified in the {@link EnumSet}. 
	 * 
	 * @param context {@link Context}
	 * @param interstitialSizes {@link EnumSet}. For example: EnumSet.of(InterstitialSize.PORTRAIT_LARGE, InterstitialSize.LANDSCAPE_SMALL)
	 */
	public void cacheInterstitial(Context context, EnumSet<InterstitialSize> interstitialSizes) {
		// Null AdParameters with an EnumSet resolves to the EnumSet overload below.
		cacheInterstitial(context, null, interstitialSizes);
	}
	
	/**
	 * Caches all the Interstitial sizes specified in the {@link EnumSet}. 
	 * 
	 * @param context {@link Context}
	 * @param interstitialSizes {@link EnumSet}. For example: EnumSet.of(InterstitialSize.PORTRAIT_LARGE, InterstitialSize.LANDSCAPE_SMALL)
	 */
	public void cacheInterstitial(Context context, AdParameters adParameters, EnumSet<InterstitialSize> interstitialSizes) {
		for(InterstitialSize interstitialSize: interstitialSizes) {			
			cacheInterstitial(context, adParameters, interstitialSize);
		}
	}

	/**
	 * Caches all the banner ad sizes specified in the {@link EnumSet}.
	 * 
	 * @param context {@link Context} 
	 * @param bannerAdSizes {@link EnumSet} of {@link BannerAdSize} 
	 */
	public void cacheBannerAd(Context context, AdParameters adParameters, EnumSet<BannerAdSize> bannerAdSizes) {		
		// Sizes are cached one at a time through the single-size overload, which throws before any
		// request when siteId is not positive.
		for (BannerAdSize size : bannerAdSizes) {
			this.cacheBannerAd(context, adParameters, size);
		}
	}
	
	
	/**
	 * Caches an Interstitial size. This is a background event that is invoked
	 * and allowed to complete at the discretion of the Android OS. Note that
	 * only one size can be cached at a time.
	 * 
	 * @param context {@link Context}
	 * @param interstitialSize {@link InterstitialSize}
	 */
	public void cacheInterstitial(Context context, InterstitialSize interstitialSize) {
		cacheInterstitial(context, null, interstitialSize);
	}
	
	/**
	 * Caches a particular Interstitial size. This is a background event that is
	 * invoked and allowed to complete at the discretion of the Android OS. Note
	 * that only one size can be cached at a time.
	 * 
	 * @param context {@link Context} 
	 * @param interstitialSize {@link InterstitialSize} 
	 */
	@Deprecated
	public void cacheInterstitial(Context context, AdParameters adParameters, InterstitialSize interstitialSize) throws IllegalStateException {
		// The siteId check comes before the connection check, so the exception is thrown even when
		// offline.
		if(siteId <= 0) {
			throw new IllegalStateException("siteId must have a value greater than 0 before displayWall can be used");
		}
		
		// With no active connection the call returns silently and nothing is cached or queued.
		if (!ConnectionManager.isActiveConnection(context)) {
			ObderenLogger.d(TAG, "No internet connection to cache an interstitial");
			return;
		}
		
		// InterstitialSize is mapped to BannerAdSize by ordinal: the constant at index 2 of
		// InterstitialSize becomes BannerAdSize.values()[2], so both enums must keep matching
		// order, and an ordinal past BannerAdSize's length throws ArrayIndexOutOfBoundsException.
		BannerAdHelper.adCacheMgr.cacheBannerAd(context, adParameters, BannerAdSize.values()[interstitialSize.ordinal()], null);
	}
	
	/**
	 * Caches a particular banner ad size. This is a background event that is
	 * invoked and allowed to complete at the discretion of the Android OS. Note
	 * that only one size can be cached at a time.
	 * 
	 * @param context {@link Context} 
	 * @param bannerAdSize {@link BannerAdSize} 
	 */
	public void cacheBannerAd(Context context, AdParameters adParameters, BannerAdSize bannerAdSize) throws IllegalStateException {
		if(siteId <= 0) {
			throw new IllegalStateException("siteId must have a value greater than 0 before cacheBannerAd can be used");
		}
		
		if (!ConnectionManager.isActiveConnection(context)) {
			ObderenLogger.d(TAG, "No internet connection to cache a banner ad");
			return;
		}
				
		BannerAdHelper.adCacheMgr.cacheBannerAd(context, adParameters, bannerAdSize, null);
	}
		
	/**
	 * Clear the AppWall and interstitial cache on the device. The next time wall
	 * or interstitial is required, it will be pulled from the network.
	 */
	public void clearCache() {
		// Empties both the wall cache owned by this instance and the banner cache manager shared
		// through BannerAdHelper.
		appWallCache.clear();
		BannerAdHelper.adCacheMgr.clearCache();
		ObderenLogger.i(TAG, "AppWall and interstitial cache cleared");
	}

	/**
	 * Display an interstitial type ad.
	 * 
	 * @param context {@link Context}
	 * @param interstitialSize size of interstitial to be displayed
	 */
	@Deprecated
	public void displayInterstitial(Context context, InterstitialSize interstitialSize) {
		displayInterstitial(context, null, interstitialSize);
	}

	/**
	 * Display an interstitial type ad
	 * 
	 * @param context {@link Context}
	 * @param interstitialSize size of interstitial to be displayed
	 */
	@Deprecated
	public void displayInterstitial(Context context, AdParameters adParameters, 
			InterstitialSize interstitialSize) throws IllegalStateException {
		ObderenLogger.d(TAG, "Request to display interstitial w/size: " + interstitialSize);
		// The ad object is built and given parameters before the siteId check, so a non-positive
		// siteId throws after that but before any task is created.
		BannerAd interstitialAd = new BannerAd(true);
		if(adParameters != null) {
			interstitialAd.setAdParameters(adParameters);
		}
		
		if(siteId <= 0) {
			throw new IllegalStateException("siteId must have a value greater than 0 before displayWall can be used");
		}
		
		// Failures while building or starting the task are logged and swallowed; the
		// IllegalStateException above is thrown outside this block, so it still reaches the
		// caller.
		try {
			DisplayInterstitialTask task = new DisplayInterstitialTask(context, interstitialAd);
			task.setAdCacheMgr(BannerAdHelper.adCacheMgr);
			task.setCacheIndicatorEnabled(cacheIndicatorEnabled);
			// Same ordinal mapping from InterstitialSize to BannerAdSize as in cacheInterstitial.
			task.setBannerAdSize(BannerAdSize.values()[interstitialSize.ordinal()]);
			task.execute();
		} catch (Exception e) {
			ObderenLogger.e(TAG, "Exception occured when displaying interstitial: " + e.getMessage());
		}
	}
	

	/**
	 * Display an interstitial type ad.
	 * 
	 * @param context {@link Context}
	 * @param bannerAdSize size of interstitial to be displayed
	 */
	public void displayInterstitial(Context context, AdParameters adParameters, 
			BannerAdSize bannerAdSize) throws IllegalStateException {
		
		ObderenLogger.d(TAG, "Request to display interstitial w/size: " + bannerAdSize);
		// Same flow as the deprecated overload, except the BannerAdSize is used directly with no
		// ordinal mapping.
		BannerAd interstitialAd = new BannerAd(true);
		if(adParameters != null) {
			interstitialAd.setAdParameters(adParameters);
		}
		
		if(siteId <= 0) {
			throw new IllegalStateException("siteId must have a value greater than 0 before displayInterstitial can be used");
		}
		
		try {
			DisplayInterstitialTask task = new DisplayInterstitialTask(context, interstitialAd);
			task.setAdCacheMgr(BannerAdHelper.adCacheMgr);
			task.setCacheIndicatorEnabled(cacheIndicatorEnabled);
			task.setBannerAdSize(bannerAdSize);
			task.execute();
		} catch (Exception e) {
			ObderenLogger.e(TAG, "Exception occured when displaying interstitial: " + e.getMessage());
		}
		
	}
	
	/**
	 * Cache the {@link AppWall}. This can be called early in the application
	 * lifecycle so that when getWall() is called, it is available immediately.
	 *
	 * @see #getWall(Activity)
	 * @param context
	 */
	public void cacheAppWall(Context context) throws IllegalStateException {
		cacheAppWall(context, null);
	}
	
	/**
	 * Cache the {@link AppWall}. This can be called early in the application
	 * lifecycle so that when getWall() is called, it is available immediately.
	 *
	 * @see #getWall(Activity)
	 * @param context
	 * @param adParameters custom advertisement parameters
	 */
	public void cacheAppWall(Context context, AdParameters adParameters) throws IllegalStateException {
		// No siteId check here, so a siteId of 0 is passed through as is; only siteId and the
		// shared cache are set on the helper, whereas displayWall also passes the URL,
		// cache-indicator and acceleration settings.
		AppWall appWall = new AppWall();
		appWall.setAdParameters(adParameters);
		AppWallHelper awHelper = new AppWallHelper(appWall);
		awHelper.setSiteId(siteId);
		awHelper.setAppWallCache(appWallCache);
		awHelper.cacheAppWall(context);
	}

	/**
	 * Get a banner ad of the given size.
	 *
	 * @param context {@link Activity}
	 * @param adParameters custom ad parameters
	 * @param bannerAdSize a {@link BannerAdSize}
	 * @return {@link BannerAdResult}
	 * @throws IllegalStateException
	 */
	public BannerAdResult getBannerAd(Activity context, AdParameters adParameters, BannerAdSize bannerAdSize) throws IllegalStateException {
		
		// Built with false here and with true in the interstitial paths; the size is set on the
		// field and also passed to getBannerAd.
		BannerAd bannerAd = new BannerAd(false);
		bannerAd.bannerAdSize = bannerAdSize;
		bannerAd.setAdParameters(adParameters);
		
		BannerAdHelper bannerAdHelper = new BannerAdHelper(context, bannerAd);
		setCacheIndicatorEnabled(cacheIndicatorEnabled);

		return bannerAdHelper.getBannerAd(bannerAdSize, cacheIndicatorEnabled);
	}
	
	/**
	 * Display the AppWall by using the default View layout for the AppWall
	 *
	 * @param context {@link Activity}
	 * @param wallDisplayType {@link WallDisplayType}
	 * @throws IllegalStateException
	 */
	public void displayWall(Context context, WallDisplayType wallDisplayType) throws IllegalStateException {
		displayWall(context, null, wallDisplayType);
	}

	/**
	 * Display the AppWall by using the default View layout for the AppWall
	 *
	 * @param context {@link Activity}
	 * @param adParameters custom ad parameters
	 * @param wallDisplayType {@link WallDisplayType}
	 * @throws IllegalStateException
	 */
	public void displayWall(Context context, AdParameters adParameters, WallDisplayType wallDisplayType) throws IllegalStateException {
		// A new AppWall and helper per call; the helper receives a snapshot of the current
		// settings before displayWall runs.
		AppWall appWall = new AppWall();
		appWall.setAdParameters(adParameters);
		AppWallHelper awHelper = new AppWallHelper(appWall);
		awHelper.setSiteId(siteId);
		awHelper.setAppWallUrl(appWallUrl);
		awHelper.setAppWallCache(appWallCache);
		awHelper.setCacheIndicatorEnabled(cacheIndicatorEnabled);
		awHelper.setHardwareAcceleratedWall(hardwareAcceleratedWall);

		
		awHelper.displayWall(context, wallDisplayType);
	}
	
	/**
	 * Create an {@link AppWall} whose own helper is set up like displayWall's, ready to be
	 * displayed through {@link LiAppWall}.
	 *
	 * @param activity {@link Activity}
	 * @param adParameters custom ad parameters
	 * @return the {@link AppWall}
	 */
	public AppWall createAppWall(Activity activity, AdParameters adParameters) {
		AppWall appWall = new AppWall();
		appWall.setAdParameters(adParameters);
		// Configures the helper the AppWall already owns rather than creating one, so the returned
		// wall carries these settings into any later display.
		AppWallHelper awHelper = appWall.appWallHelper;
		awHelper.setSiteId(siteId);
		awHelper.setAppWallUrl(appWallUrl);
		awHelper.setAppWallCache(appWallCache);
		awHelper.setCacheIndicatorEnabled(cacheIndicatorEnabled);
		awHelper.setHardwareAcceleratedWall(hardwareAcceleratedWall);
		return appWall;
	}

	/**
	 * @param type the ordinal of a {@link WallDisplayType}
	 * @return the {@link WallDisplayType} with that ordinal
	 */
	public static WallDisplayType getWallDisplayType(int type) {
		// Throws ArrayIndexOutOfBoundsException for a negative value or one at or beyond the
		// number of constants, e.g. 3 with the three constants above.
		return WallDisplayType.values()[type];
	}

	/**
	 * Get the AppWall. This returns a {@link WallResult} which contains a
	 * layout that can easily be added to another layout.
	 * 
	 * @param activity
	 * @return a WallResult which includes the View
	 */
	public synchronized WallResult getWall(Activity activity) {
		// All three getWall overloads synchronize on this instance; the nested calls re-enter the
		// same lock.
		return getWall(activity, null);
	}
	
	/**
	 * Get the AppWall. This returns a {@link WallResult} which contains a
	 * layout that can easily be added to another layout.
	 * 
	 * @see #getWall(Activity)
	 * @param activity {@link Activity}
	 * @param adParameters custom ad parameters
	 * @return {@link WallResult}
	 */
	public synchronized WallResult getWall(Activity activity, AdParameters adParameters) {
		return getWall(activity, siteId, adParameters);
	}
	
	/**
	 * Get the appWall. This returns a {@link WallResult} which contains a layout that can be easily added
	 * to another layout.
	 *
	 * @param activity {@link Activity}
	 * @param siteID siteId to request the wall for
	 * @param adParameters custom ad parameters
	 * @return {@link WallResult}
	 */
	public synchronized WallResult getWall(Activity activity, int siteID, AdParameters adParameters) {
		// The siteID argument applies to this request only and does not change the instance
		// siteId; unlike displayWall and createAppWall, the cache-indicator flag is not passed to
		// the helper.
		AppWall appWall = new AppWall();
		appWall.setAdParameters(adParameters);
		AppWallHelper awHelper = appWall.appWallHelper;
		awHelper.setAppWallUrl(appWallUrl);
		awHelper.setSiteId(siteID);
		awHelper.setAppWallCache(appWallCache);
		awHelper.setHardwareAcceleratedWall(isHardwareAcceleratedWall());
		return awHelper.getWall(activity);
	}
	
	private void trackOpenCount() {
		
		// Checked before the throttle, so calls made while disabled leave mLastOpenTime unchanged.
		if (!shouldTrackOpens()) {
			return;
		}
		
		// ignore open events that follow the previous one within two seconds
		long now = System.currentTimeMillis();
		// Example: an open at 10,000 ms is sent and stored; one at 11,500 ms is dropped because
		// 1,500 < 2,000; one at 12,000 ms is sent.
		if (now - mLastOpenTime < 2000) {
			ObderenLogger.v(TAG, "Previous open event tracked recently, ignoring new event.");
			return;
		}
		mLastOpenTime = now;
		
		// trackEvent runs on the calling thread, and its return value is discarded here.
		trackEvent("open");
		
	}
		
	public void startSession() {
		
		if (getContext() != null) {
			// first_launch defaults to true when the key is absent, so only the very first session
			// on a fresh install takes this branch.
			SharedPreferences mPreferences = getContext().getSharedPreferences(Obderen.PREFS_NAME, Activity.MODE_PRIVATE);
			boolean isFirstLaunch = mPreferences.getBoolean("first_launch", true);
			if ( isFirstLaunch ) {
				// The flag is committed before first_open is sent, so even when sending fails the
				// branch is not taken again on later launches; commit writes synchronously.
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putBoolean("first_launch", false);
				editor.commit();
				
				trackInstallConversion();
			}
		}
		
		// Runs on every session start, so a first launch sends first_open and then open.
		trackOpenCount();
	}
	
	private void trackInstallConversion() {
		// The same open-tracking flag also suppresses the install event.
		if (!shouldTrackOpens()) {
			return;
		}
		
		trackEvent("first_open");
	}
	
	/**
	 * Has no body; calling it has no effect.
	 */
	public void endSession() {
		
	}
	

	public void sendUserData( final Context context, final UserData ud ) {
		
		// Runs on the main looper, posted only after initUsageTracking has been called on a
		// background thread, so the builder is initialized before parameters are built.
		final Runnable runnable = new Runnable() {
			public void run() {
				try {
					ObderenHttpApiParameters parameters = parameterBuilder.buildObderenHttpApiParameters(context);
					UserTrackingProvider provider = new UserTrackingProviderImpl();
					
					// Populate any additional user data properties present
					Map<String, String> udMap = ud.getPropertyMap();
					// An empty property map sends nothing and only logs a warning; otherwise every
					// entry is logged with its value at debug level before being added.
					if (udMap.size() > 0) {
						for (Map.Entry<String, String> entry : udMap.entrySet()) {			
							ObderenLogger.d(TAG, String.format("Including UserData property %s.  Value = %s", entry.getKey(), entry.getValue()));
							parameters.addNameValuePair(entry.getKey(), entry.getValue());
						}
						
						ObderenLogger.i(TAG, "Sending UserData collection to Obderen");
						provider.sendUserData( sdkDataUserDataUrl, parameters );
					} else {
						// We have no UserData properties to send.  Don't send the request.
						ObderenLogger.w(TAG, "UserData collection is empty and will not be sent to Obderen");
					}
					
				} catch (Exception e) {
					// Any failure in building or sending is logged and swallowed; the caller gets
					// no signal.
					ObderenLogger.e(TAG, "Error when sending user data to Obderen " + e.getMessage());
				} 
			}
		};
		
		initAndExecTrackingAsyncWork(context, runnable);
	}
	
	/**
	 * Starts a new thread per call; that thread initializes tracking, then posts the given
	 * runnable to the main looper of the supplied context.
	 */
	private void initAndExecTrackingAsyncWork(final Context context, final Runnable runnable) {
		final Runnable trackingWork = new Runnable() {
			public void run() {
				try {
					initUsageTracking(context);
					Handler mainHandler = new Handler( context.getMainLooper() );
					mainHandler.post( runnable );
				} catch (Exception e) {
					// If initialization or posting throws, only the message is logged at debug
					// level and the runnable is never posted.
					ObderenLogger.d(TAG, e.getMessage());
				}
			}
		};
		
		new Thread(trackingWork).start();
	}
	
	/**
	 * Synchronized so that concurrent worker threads run init at most once successfully; an
	 * IllegalAccessException leaves the flag false, so the next call tries again.
	 */
	private synchronized void initUsageTracking(Context ctx) {
		ObderenLogger.i(TAG, "initUsageTracking starting in thread: "+Thread.currentThread().getName());
				
		if( usageTrackingInitialized == false ) {
			try {
				UsageTrackingParameterBuilder.init(ctx);
				usageTrackingInitialized = true;
			} catch (IllegalAccessException e) {}
		}
	}
	
	/**
	 * @return siteId number for this Obderen instance
	 */
	public int getSiteId() {
		return siteId;
	}

	/**
	 * @param siteId complete siteID designated with Obderen
	 */
	public void setSiteId(int siteId) {
		this.siteId = siteId;
	}
	
	/**
	 * Returns whether the app wall will be displayed in hardware
	 * accelerated mode or not.
	 * 
	 * @return true if hardware accelerated (default is "true")
	 */
	public boolean isHardwareAcceleratedWall() {
		return hardwareAcceleratedWall;
	}
	
	/**
	 * This should only be used when Application is called with a custom event
	 * name. It should be avoided for general use.
	 * @param event
	 * @return
	 */
	public String trackEvent(String event) {
		
		UserTrackingProviderImpl provider = new UserTrackingProviderImpl();
		// Parameters come from the shared builder using the stored context, which may be null if
		// the singleton was created without one.
		ObderenHttpApiParameters parameters = parameterBuilder.buildObderenHttpApiParameters(getContext());
		
		// A null event name is sent as an empty string rather than omitted.
		parameters.addNameValuePair( "event", (event == null ? "" : event));
		
		// No siteId check here, so 0 is sent when no site has been set.
		parameters.addNameValuePair( "siteID", "" + getSiteId());
		
		// Sends to the user-event URL chosen at construction or set later through
		// setSdkDataUserEventUrl and returns whatever the provider returns.
		return provider.sendEventData(sdkDataUserEventUrl, parameters);
	}
	
	/**
	 * Set whether to display the AppWall using Hardware Acceleration or not. If
	 * this value is not set, Hardware Acceleration will be used.
	 * 
	 * @param hardwareAcceleratedWall
	 */
	public void setHardwareAcceleratedWall(boolean hardwareAcceleratedWall) {
		this.hardwareAcceleratedWall = hardwareAcceleratedWall;
	}

	/**
	 * Drops the singleton so the next getObderen builds a new instance, rereads the properties and
	 * starts with siteId 0 and empty caches.
	 */
	static void clear() {
		obderen = null;
	}
		
	String getAppWallUrl() {
		return appWallUrl;
	}
	
	/**
	 * These package-private setters override the constructor's URLs; only helpers and requests
	 * built afterwards see the new value.
	 */
	void setAppWallUrl(String url) {
		this.appWallUrl = url;
	}
	
	String getAdServerUrl() {
		return adServerUrl;
	}
	
	void setAdServerUrl(String adServerUrl) {
		this.adServerUrl = adServerUrl;
	}	
	
	void setCacheIndicatorEnabled(boolean isEnabled) {
		this.cacheIndicatorEnabled = isEnabled;
	}
	
	boolean isCacheIndicatorEnabled() { 
		return this.cacheIndicatorEnabled;
	}

	String getSdkDataUserDataUrl() {
		return sdkDataUserDataUrl;
	}

	void setSdkDataUserDataUrl(String sdkDataUserDataUrl) {
		this.sdkDataUserDataUrl = sdkDataUserDataUrl;
	}

	String getSdkDataUserEventUrl() {
		return sdkDataUserEventUrl;
	}

	void setSdkDataUserEventUrl(String sdkDataUserEventUrl) {
		this.sdkDataUserEventUrl = sdkDataUserEventUrl;
	}

	/**
	 * Unlike the other URLs, installTrackingUrl has no setter, so it keeps the value resolved by
	 * the constructor.
	 */
	String getInstallTrackingUrl() {
		return installTrackingUrl;
	}
	
	/**
	 * Get the flag indicating whether or not this instance of the Obderen SDK should track open events.
	 * @return A boolean where TRUE indicates that Obderen will track open events and FALSE indicates it won't.
	 */
	public boolean shouldTrackOpens() {
		return mShouldTrackOpens;
	}

	/**
	 * Set the flag indicating whether or not this instance of the Obderen SDK should track open events.
	 * The default setting is TRUE.
	 * If you set the flag to FALSE, you'll need to track open events yourself (see trackEvent) or you will not receive credit 
	 * for installs driven by your app.
	 * @param shouldTrackOpens Indicates whether open events should be tracked 
	 */
	public void setShouldTrackOpens(boolean shouldTrackOpens) {
		mShouldTrackOpens = shouldTrackOpens;
	}
}
