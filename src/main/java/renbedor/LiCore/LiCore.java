/*
 * Bootstraps the SDK singleton and runs its startup sequence. getLiCore loads the asset XML
 * configuration once and creates the shared instance. initializeLiCore records the contexts,
 * application key, app version and preference state, then startInit runs a background task that
 * loads configuration and profile, creates a session id, opens the local database and registers
 * the device. Each registration path ends in doWhenFinished, which posts message 1 or 2 to the
 * main handler, and the handler invokes the init callback and restarts the session. All state
 * lives in static fields shared with LiCoreManager, so initializeLiCore must set mContext before
 * anything reads it.
 */
package renbedor.LiCore;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import renbedor.LiCore.Udid.OpenUDID_manager;
import renbedor.LiCore.communication.LiCallback;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.communication.LiUtility;
import renbedor.LiCore.promotion.sessions.LiSessionManager;
import renbedor.LiCore.promotion.sessions.ProfileData;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPInitialize;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.managers.LiIAPmanagerInterface;
import renbedor.kit.facebook.LiFBmanager;

import com.renbedor.RenbedorManager.LiCallbackQuery;
import com.renbedor.RenbedorManager.LiManager;
import com.renbedor.ThirdParty.ThirdPartyManager;
import com.renbedor.User.User;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Implements IFinishedTherad so that createUDIDAndRegister can hand control back through
 * doWhenFinished once a device id is known.
 */
final class LiCore extends LiCoreManager implements IFinishedTherad {

	private static final String TAG = "LiCore: ";
	public static final String INNER_VERSION = "3.2.3";
	/**
	 * Holds the thread started by loaderAndConfig to load the profile, locale and tablet flag; it
	 * is replaced on each call and nothing here joins it.
	 */
	private static Thread tLoadProfile;

	/**
	 * Set by initializeLiCore from the stored not-first-registration preference, so it stays true
	 * until that preference reads true.
	 */
	static boolean FirstRegister = true;
	/**
	 * Read only by initializeLiCore, so it must be set before initialization to suppress the
	 * sandbox toast.
	 */
	public static boolean disableSandboxPopUp = false;
	/**
	 * Created lazily by getLiCore and cleared by onDestroy; setCurrentUser refuses to act while it
	 * is null.
	 */
	public static LiCore manager = null;

	// This value indicates if the current games bundle version differs for the
	// one in store
	private static boolean kShouldUpdateGameVersion = false;

	/**
	 * Filled only when the XML file exists in the assets root; otherwise it keeps whatever value
	 * it already had.
	 */
	protected static Map<String, String> configurationMap;

	/** True - Set the current user with the given object.<br>
	 * False - Fails to change the current user */
	public static boolean setCurrentUser(User currentUser) {
		// Returns false before getLiCore has built the instance or after onDestroy has cleared it.
		if (manager == null) {
			return false;
		}
		LiCoreManager.currentUser = currentUser;
		return true;
	}

	public LiCore() {
		if (mContext == null) {
		}
	}

	public static Context getContext() {
		return mContext;
	}

	protected static LiCore getLiCore() {
		// A failed configuration load only logs a warning, so the instance is still created and
		// the flags below are read from whatever state LiConfigInner was left in.
		if (manager == null) {
			// Load configuration from XML
			try {
				loadConfigFromXML();
			} catch (LiErrorHandler e) {
				Log.w(TAG + "INITIALIZE", "Configuration file NOT FOUND or TAMPERED!!");
			}
			// Read after the XML load so the IAP flag reflects the parsed configuration.
			isIAPenabled = LiConfigInner.isIAPEnabled();
			// CREATE LiCORE
			manager = new LiCore();
			LiLogger.log("INITIALIZE", "************************         Created LiCore        ************************");
			LiLogger.log("Versions", "Framework version = " + String.valueOf(LiFrameworkConstants.FRAMEWORK_SERIES));
			LiLogger.log("Versions", "SDK version   = " + String.valueOf(LiConfigInner.getSDKVersion()));
			LiLogger.log("Versions", "Inner Scheme Version = " + INNER_VERSION);
			LiLogger.log("Server", "Working on " + ((LiConfigInner.isSandbox()) ? "Development" : "Production") + " Server");
			readDevelopmentMode();
		}
		return manager;
	}

	private static void loadConfigFromXML() throws LiErrorHandler {
		// Relies on the static mContext, which initializeLiCore sets before it calls getLiCore.
		loadConfigFromXML(mContext);
	}

	/** returns true if framework is unity based**/
	public static boolean loadConfigFromXML(Context mContext) throws LiErrorHandler {

		try {
			LiLogger.log(TAG + "INITIALIZE", "LOADING CONFIGURATION FILE");

			// Lists only the top level of the assets folder, so a configuration file placed in a
			// subfolder is not detected.
			String[] assets = mContext.getAssets().list("");

			// Reset on every call so a result from an earlier load cannot carry over.
			LiConfigInner.isUnity = false;

			for (String s : assets) {
				// The flag means "RenbedorConfig.xml exists in the assets root". Only then is the
				// file parsed into configurationMap.
				if (s.equalsIgnoreCase("RenbedorConfig.xml")) {
					LiConfigInner.isUnity = true;
					break;
				}
			}

			if (!LiConfigInner.isUnity)
				Log.w(TAG + "INITIALIZE", "XML Configuration file not found!!");
			if (LiConfigInner.isUnity) {
				InputStream xml_is = mContext.getAssets().open("RenbedorConfig.xml");
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document dom = builder.parse(xml_is);
				// Converts the parsed DOM into the string map that later configuration lookups
				// use.
				configurationMap = LiUnityXMLParser.parsePlist(dom);

			}

		} catch (Resources.NotFoundException e1) {
			LiLogger.logDebug(TAG + "INITIALIZE", "Configuration file not found");
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.RENBEDOR_CONFIG_NOT_FOUND);
		} catch (ParserConfigurationException e) {
			LiLogger.logError(TAG + "INITIALIZE", "Configuration file not found");
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.RENBEDOR_CONFIG_NOT_FOUND);
		} catch (SAXException e) {
			LiLogger.logError(TAG + "INITIALIZE", "Fail to parse configuration file");
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.ERROR_PARSING_RENBEDOR_CONFIG_FILE);
		} catch (IOException e) {
			LiLogger.logError(TAG + "INITIALIZE", "Configuration file not found");
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.ERROR_PARSING_RENBEDOR_CONFIG_FILE);
		}
		// Reached only when no exception was thrown, so a failed load leaves RENBEDOR_DEBUG as it
		// was.
		RENBEDOR_DEBUG = LiConfigInner.isRenbedorDebugEnabled();

		// True only when the file was found and parsed; an absent file returns false without
		// throwing.
		return LiConfigInner.isUnity;

	}

	// ---------------------------------------------------------------------------------------//
	// ------------------------------------ INITIALIZATION ---------------------------------//
	// ---------------------------------------------------------------------------------------//
	/** The method initialized the platform for usage */
	protected static void initializeLiCore(Context context, String applicationKey, LiCallbackIAPInitialize liCallbackIAPInitialize) throws LiErrorHandler {

		// Keeps the application context for long-lived use, and the passed context for package
		// lookups in refreshGameVersionsCodes. mContext must be assigned before getLiCore runs,
		// because the XML load reads it.
		mContext = context.getApplicationContext();
		mActivityContext = context;
		manager = getLiCore();

		if (LiConfigInner.isSandbox() && !disableSandboxPopUp)
			Toast.makeText(context, "Working in Sandbox Mode. \nRemember, Change LiConfig settings before uploading to Play Store", Toast.LENGTH_LONG).show();

		RENBEDOR_APPLICATION_KEY = applicationKey;
		refreshGameVersionsCodes();

		mLiCallbackIAPInitialize = liCallbackIAPInitialize;
		// Only a warning is logged here when the signature check on the preferences file fails.
		if (!getSharedPrefrences().verifySignSharedPref(LiRequestConst.getPrefsName())) {
			LiLogger.logWarning("LiCore:  initializeLiCore", " files tempared, User data cleared");
		}

		// ******** Check if the scheme version has changed
		String innerVersionOld = getSharedPrefrences().getStringValueFromSharedPref(LiRequestConst.getSpInnerSchemaVersion());

		// A null value means first run; the comparison ignores case. didInnerSchemaChanged is only
		// set to true here, never reset.
		if (innerVersionOld == null || !innerVersionOld.equalsIgnoreCase(INNER_VERSION)) {
			// The scheme version changed, store the new one and flag it
			getSharedPrefrences().putStringValueToSharedPref(LiRequestConst.getSpInnerSchemaVersion(), INNER_VERSION);
			didInnerSchemaChanged = true;

		}
		// A missing preference reads as false, so a fresh install counts as a first registration.
		if (getSharedPrefrences().getBoolValueFromSharedPref(LiRequestConst.isNotFirstRegistration())) {
			FirstRegister = false;
		}

		else {
			FirstRegister = true;
		}

		// Checking Android Version
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// Starting strict mode
			LiUtility.turnOnStrictMode();
			Log.d(TAG, "Strict Mode On");
		}

		else {
			Log.d(TAG, "Strict Mode Off");
		}

		// Called only to create the IAP manager; the returned instance is discarded.
		if (isIAPenabled) {
			// Creating IAP manager
			LiIAPmanagerInterface.getInstance();
		}

		ThirdPartyManager.initializeAll();

		// Runs last, so the background task sees the callback, application key and flags assigned
		// above.
		startInit();
	}

	private static void refreshGameVersionsCodes() {

		// A missing preference is compared against -1 below.
		final double storedGame = getSharedPrefrences().getDoubleValueFromSharedPref(LiRequestConst.gameAppVersion());

		try {
			kGameBundleCode = mActivityContext.getPackageManager().getPackageInfo(mActivityContext.getPackageName(), 0).versionCode;

			final String versionName = mActivityContext.getPackageManager().getPackageInfo(mActivityContext.getPackageName(), 0).versionName;
			// Only the first dot is kept so the name parses as a double. For example, "1.2.3"
			// gives FirstDot 1 and val ".2.3", whose dots are stripped to "23", producing 1.23.
			// "1.2.10" and "1.21.0" both become 1.21. A name without a dot leaves
			// kGameBundleVersionName unchanged.
			final int FirstDot = versionName.indexOf(".");
			if (FirstDot != -1) {
				// Keep the first dot only, so the version name parses as a double
				final String val = versionName.substring(FirstDot, versionName.length());
				kGameBundleVersionName = Double.valueOf(versionName.substring(0, FirstDot) + '.' + val.replace(".", ""));
			}

		} catch (PackageManager.NameNotFoundException e) {
			LiLogger.logError("LiCore:  initializeLiCore", " failed Retreiving versionCode and versionName");
		}

		// Any change, for example stored 1.2 against current 1.23, stores the new value and sets
		// the flag, so notifyInitComplete sends one server update.
		if (storedGame == -1 || storedGame != kGameBundleVersionName) {
			kShouldUpdateGameVersion = true;
			// update the shared pref of game version
			getSharedPrefrences().putDoubleValueToSharedPref(LiRequestConst.gameAppVersion(), kGameBundleVersionName);
		}

	}

	/**
	 * Runs on a new thread because startSync blocks. It expects a current user to exist, and a
	 * failed response is only logged.
	 */
	private static void updateUserGameVersion() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				LiObjRequest liRequest = new LiObjRequest();
				liRequest.setAction(LiRequestConst.RequestAction.UPDATE_ACTION_BUNDLE_VERSION);
				// The record id and the _id parameter both come from a current-user lookup.
				liRequest.setRecordID(LiCore.getCurrentUser().UserID);
				liRequest.setClassName("User");
				LiJSONObject json = new LiJSONObject();
				try {
					json.put("_id", Renbedor.getCurrentUser().UserID);
					json.put("UserAppVersion", kGameBundleVersionName);
					liRequest.setParametersArrayValue(json);

					LiRequestConst.LiObjResponse syncres = liRequest.startSync();

					if (syncres.LiRespType == LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL) {
						LiLogger.logDebug("LiCore: updateUserGameVersion", "Updated version ");
					}
					else {
						LiLogger.logError("LiCore: updateUserGameVersion", "Failed updating version " + syncres.LiRespMsg);
					}

				} catch (LiJSONException e) {
					e.printStackTrace();
				} catch (LiErrorHandler e) {
					e.printStackTrace();
				}
			}
		};

		Thread thread = new Thread(runnable);
		thread.start();
	}

	/** Load the user profile and configuration file */
	protected void loaderAndConfig() throws LiErrorHandler {

		LiLogger.logDebug(TAG, "LoaderAndConfig: LOADING CONFIGURATION FILE");

		// Version mismatches only log warnings; loading continues.
		if (LiConfigInner.getSDKVersion() < LiFrameworkConstants.SDK_MINIMUM_VERSION)
			LiLogger.logWarning(TAG + "Warning", "SDK Version is not updated");
		if (LiConfigInner.getFrameworkVersion() > LiFrameworkConstants.FRAMEWORK_SERIES)
			LiLogger.logWarning(TAG + "Warning", "Framework is not updated");
		if (RENBEDOR_DEBUG)
			LiLogger.logDebug(TAG, " Renbedor Debug : ON ");
		else
			LiLogger.logDebug(TAG, " Renbedor Debug : OFF ");

		// Profile loading runs in parallel with the location and permission steps below, and this
		// method returns without waiting for it.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				ProfileData.getInstance();
				loadUserProfileLocaly();
				LoadLocalizedAndIsTablet();
			}
		};

		tLoadProfile = new Thread(runnable);
		tLoadProfile.start();

		// A missing location permission is only logged; any other LiErrorHandler propagates to the
		// caller, which forwards it to the init callback.
		if (LiConfigInner.isLocationServiceEnabled()) {
			LiLogger.logInfo(TAG + "INITIALIZE", "************************      STARTING LOCATION      ************************");
			try {
				new LiGeoManager(null);
			} catch (LiErrorHandler e) {
				if (e.getErrorType() == LiErrorHandler.RenbedorResponse.MISSING_LOCATION_PERMISSION)
					LiLogger.logWarning("LiCore: GeoManager","Geo Manager Not Started");
				else throw e;
			}
		}
		else {
			LiLogger.logInfo(TAG + "INITIALIZE", "Location Services not started");
		}
		LiLogger.logInfo(TAG + " INITIALIZE", "************************      STARTING SERVICE      ************************");

		// Only ever sets the flag to true; a denied permission leaves it at its prior value.
		if (mContext.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED)
			setAllowInternetConnection(true);


	}

	/** The method will Return the user ID from renbedor service */
	protected String getRenbedorUserID() {
		// Returns an empty string, not null, when no user is loaded.
		if (currentUser != null) {
			return currentUser.getUserID();
		}
		return "";
	}

	/** Set user ID */
	protected void setRenbedorUserID(String renbedorUserID) {
		// Assumes currentUser is non-null, unlike setRenbedorUserName.
		currentUser.UserID = renbedorUserID;
	}

	/** Set user Nick Name */
	protected void setRenbedorUserName(String renbedorUserName) {

		// The name is applied whenever a user exists; the context check only adds a warning and
		// changes nothing.
		if (currentUser != null) {
			currentUser.UserName = renbedorUserName;
		}
		if (mContext == null) {
			LiLogger.logWarning("LiCore: Renbedor " + "service wasn't initialized", "use: " + "SDKmanager.initialize(this)");
		}
	}

	/** The method allows to register the current device */
	protected static void createUDIDAndRegister() throws LiErrorHandler {
		// The stored device id and the registered flag together pick one of the three paths below.
		String udid = getSharedPrefrences().getStringValueFromSharedPref(LiRequestConst.getSpUniqueDeviceId());
		didregister = getSharedPrefrences().getBoolValueFromSharedPref(LiRequestConst.getSpDeviceDidRegistered());

		CheckFirstSessionOfADay();

		// There are three paths. A stored id with the registered flag reuses both. An emulator
		// gets a fresh random id whenever it is not yet marked registered. Otherwise the id comes
		// asynchronously from OpenUDID. Each path ends in InitRenbedor and then exactly one
		// doWhenFinished.
		if (udid != null && didregister) {
			setRegistered(true);
			final String userID = getSharedPrefrences().getStringValueFromSharedPref(LiRequestConst.getSpRenbedorUserId());
			LiObjRequest.loadCurrentUser(userID);
			deviceUID = udid;

			// Only the reuse path sends pending IAP actions and marks the device registered before
			// contacting the server.
			IAP.sendActions(true);

			/** Registrating With Renbedor **/
			InitRenbedor(udid);
			manager.doWhenFinished();
		}

		else if (inEmulator) {
			// The emulator path stores a fresh id but writes no register date and sets no
			// registered flag, so it repeats on every start.
			udid = UUID.randomUUID().toString();
			deviceUID = udid;
			getSharedPrefrences().putStringValueToSharedPref(LiRequestConst.getSpUniqueDeviceId(), udid);
			/** Registrating With Renbedor **/
			InitRenbedor(udid);
			manager.doWhenFinished();
		}
		else {
			// This path completes later, when sync delivers the id, so createUDIDAndRegister
			// returns before InitRenbedor and doWhenFinished run. It alone stores the register
			// date.
			OpenUDID_manager.sync(mContext, new OpenUDID_manager.RenbedorUdid() {

				@Override
				public void onReceivedUDID(String udid) {
					deviceUID = udid;
					getSharedPrefrences().putLongValueToSharedPref(LiRequestConst.getSpRegisterDate(), (new Date()).getTime());
					getSharedPrefrences().putStringValueToSharedPref(LiRequestConst.getSpUniqueDeviceId(), udid);

					/** Registrating With Renbedor **/
					InitRenbedor(udid);
					manager.doWhenFinished();
				}
			});
		}

	}

	/**
	 * Static synchronized, so calls from the direct paths and the OpenUDID callback are
	 * serialized. Being offline or having no id returns quietly, and request errors are only
	 * logged, so callers always continue to doWhenFinished.
	 */
	private synchronized static void InitRenbedor(String udid) {

		if (!isOnline() || deviceUID == null) {
			LiLogger.logWarning(TAG, "Can't Register Device, Please retry udid " + deviceUID);
			return;
		}

		try {
			LiLogger.logDebug(TAG, "Registrating Device with UDID " + udid);
			InitRenbedorRequest();

		} catch (LiErrorHandler error) {
			LiLogger.logWarning(TAG, "Device couldn't be registered; " + error.getMessage());
		}

	}

	protected static void onPause() {
		Log.w(TAG, "Renbedor Paused");
	}

	public static void onStop() {
		Log.w(TAG, "Renbedor Stopped");
	}

	protected static void onDestroy() {
		Log.w(TAG, "Renbedor Destroy");
		// Clearing both lets a later getLiCore build a fresh instance and lets onResume
		// re-initialize.
		isInitialized = false;
		manager = null;
	}

	protected static void onStart(Context context) {
		Log.w(TAG, "Renbedor Start");

	}

	protected static void onResume(Context context) {
		Log.w(TAG, "Renbedor Resumed");
		// When the init flag is false, for example after onDestroy, initialization restarts
		// through LiManager with the stored callback.
		if (!isRenbedorServiceInitialized())
			// resume when application is killed
			LiManager.initialize(context, LiInitCallBack);

	}

	public static boolean onBackPressed() {
		// Always reports the event as not handled.
		return false;
		// Implement in case you want to catch onBackPressed event
	}

	private static void LoadLocalizedAndIsTablet() {
		// Stores only the language code, such as "en", not the country.
		localized = mContext.getResources().getConfiguration().locale.getLanguage();
		setDeviceSize();
		LiJSONObject map = new LiJSONObject();
		try {
			map.put(LiRequestConst.getSpIsTablet(), isTablet);
			map.put(LiRequestConst.getSpLocalizedLang(), localized);
			// Both values are written in a single map write.
			getSharedPrefrences().putMapValueToSharedPref(map);
		} catch (LiJSONException e) {
			LiLogger.logError("LiCore:  createUDIDAndRegister",
					"Failed puting map the shared prefrences");
		}
	}

	protected void setDeviceUID(String deviceUID) {
		LiCoreManager.deviceUID = deviceUID;
	}

	/** If Development Mode, no protection on Save and Refresh */
	public static boolean isDevelopmentMode() {
		return isDevelopmentMode;
	}

	protected static void setDevelopmentMode(boolean developmentMode) {
		isDevelopmentMode = developmentMode;
	}

	/** The method will return the static mRenbedorContext **/
	protected static Context getRenbedorContext() {
		return mContext;
	}

	/** Returns true when Renbedor Service was initialized */
	public static boolean isRenbedorServiceInitialized() {
		return isInitialized;
	}

	/** True when the INTERNET permission is granted */
	public static boolean isAllowInternetConnection() {
		return allowInternetConnection;
	}

	/** True when the INTERNET permission is granted */
	protected static void setAllowInternetConnection(boolean allowInternetConnection) {
		LiCore.allowInternetConnection = allowInternetConnection;
	}

	/** True - If the current devices is registered<br> False - otherwise */
	public static synchronized boolean isRegistered() {

		return isRegistered;
	}

	protected static synchronized void setRegistered(boolean mIsRegisteredIn) {
		isRegistered = mIsRegisteredIn;
	}

	public void CreateDB() {
		// The same database manager object serves as both reader and writer.
		setDatasource(LiCoreDBmanager.getLiCoreDBmanager(mContext));
		setDatasourceWriter(getDatasource());
	}

	public void openDBWritable() {
		getDatasourceWriter().openWritable();
	}

	public void openDBreadable() {
		getDatasource().openReadable();
	}

	@Override
	public synchronized void doWhenFinished() {
		if (isIAPenabled) {

			try {
				LiIAPmanagerInterface.loadIAPLocaly();

			} catch (LiErrorHandler e) {
				LiLogger.logDebug("LiCore:  doWhenFinished", "Failed loading Store localy");
			}
		}
		notifyInitComplete();

	}

	protected void reloadCurrentUser(final LiCallback.LiCallbackAction result) {
		// GET Current User
		User.getByID(currentUser.UserID, LiRequestConst.QueryKind.FULL, new LiCallbackQuery.LiUserGetByIDCallback() {

			@Override
			public void onGetUserFailure(LiErrorHandler error) {
				LiLogger.logInfo(TAG, "Failed reloading current user");
				if (result != null)
					result.onFailure(error);
			}

			@Override
			public void onGetUserComplete(User user) {
				// will refresh current user
				LiObjRequest.loadCurrentUser(user.UserID);
				if (result != null)
					result.onComplete(LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL,
							"Local User refreshed",
							LiRequestConst.RequestAction.GET_ACTION,
							LiCore.currentUser.UserID,
							LiManager.LiObject.User);
			}
		});

	}

	/**
	 * Runs the whole startup sequence in doInBackground: configuration and profile, session id,
	 * Facebook, database, registration, then push. onPostExecute does nothing, so completion is
	 * reported through the handler instead.
	 */
	private static class HttpReqAsync extends AsyncTask<Object, Integer, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Object... urls) {

			// verify that service is on
			isOnline();
			// .. then the Configuration file and profile file
			try {
				// A configuration failure is reported to the callback, but the remaining steps
				// still run.
				manager.loaderAndConfig();
			} catch (LiErrorHandler e) {
				if (LiInitCallBack != null)
					LiInitCallBack.onFailure(e);
			}

			// CREATING SESSION UDID
			UUID sessionUuid = UUID.randomUUID();
			// A new session id is created on every initialization and stored in the user-profile
			// preferences.
			mSessionUdid = sessionUuid.toString();

			getSharedPrefrences().putStringValueToSharedPref(LiRequestConst.getSpSessionUdid(),
					mSessionUdid, LiRequestConst.getUserProfilePrefs());

			if (LiConfigInner.isFacebookEnabled()) {
				fbManager = LiFBmanager.getInstance();
			}

			else {
				fbManager = null;
				LiLogger.logInfo(TAG,
						"To Use Facebook, Please enable Facebook in LiConfig.EnableFacebook and add Facebook library");
			}

			// Loading the local DB
			LiLogger.logDebug(TAG, "Initialize DB");
			manager.CreateDB();
			manager.openDBWritable();
			manager.openDBreadable();

			// Set only after both the writable and readable opens return.
			dbInitialized = true;

			// Checking device id with renbedor and then create the UUID in
			// case
			// it doesn't exists
			try {
				// Registration errors are printed only, and no callback is notified from here.
				createUDIDAndRegister();
			} catch (LiErrorHandler e1) {
				e1.printStackTrace();
			}

			// Registering for push notifications
			registerForPush();

			return "";
		}

		@Override
		protected void onPostExecute(String result) {

		}

		public void httpReqAsync() {
			HttpReqAsync operation = new HttpReqAsync();
			// Executes a new HttpReqAsync instance, not the one this method was called on.
			operation.execute("");
		}
	}

	public static void startInit() throws LiErrorHandler {
		LiLogger.logDebug(TAG, "Start Init");
		HttpReqAsync initializeDBandRegister = new HttpReqAsync();
		initializeDBandRegister.httpReqAsync();

	}

	private static void notifyInitComplete() {
		LiLogger.log("INITIALIZE", "**********************      Notify Init Complete  \t  **********************");
		// Sends message 1 when registered and 2 when not; if no init callback is set, no message
		// is sent at all.
		if (isRegistered() && LiInitCallBack != null) {
			handler.sendEmptyMessage(1);
		}
		else if (!isRegistered() && LiInitCallBack != null) {
			handler.sendEmptyMessage(2);
		}

		if (isIAPenabled) {
			// Caching promotions and In App Purchase data
			LiFileCacher.cahcePromotion(true);
			LiFileCacher.cahceIAP(true);
		}
		// Updating users new version
		if (kShouldUpdateGameVersion) {
			kShouldUpdateGameVersion = false;
			updateUserGameVersion();
		}
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that initializes this class, so
	 * both outcomes are handled on that thread.
	 */
	static final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msgs) {
			if (msgs.what == 1) {

				LiLogger.log("INITIALIZE", "**********************      Init Completed   \t  **********************");
				if (LiInitCallBack != null)
					LiInitCallBack.onCompleteInitialize();
				// The session is reset and started in both outcomes.
				LiSessionManager.resetSession();
				LiSessionManager.sessionStart(mContext);
			}

			else if (msgs.what == 2) {
				LiLogger.log("INITIALIZE", "**********************      Init Failed    \t  **********************");
				if (LiInitCallBack != null) {
					// A failure is reported when the device is not registered, but the session
					// still starts below.
					LiInitCallBack.onFailure(new LiErrorHandler(LiErrorHandler.RenbedorResponse.COMMUNICATION_ERROR, "Renbedor first init must have internet connnection"));
				}

				LiSessionManager.resetSession();
				LiSessionManager.sessionStart(mContext);
			}
		}
	};

	/**
	 * Reads a static DevelopmentMode field through reflection. Any lookup failure returns early
	 * and leaves isDevelopmentMode unchanged; the log line appears only once the field is found.
	 */
	private static void readDevelopmentMode() {
		try {
			// initializing field
			Field developmentModeField = Class.forName("com.renbedor.RenbedorManager.LiConfig")
					.getDeclaredField("DevelopmentMode");
			developmentModeField.setAccessible(true);
			LiLogger.log("Server", "Working on Renbedor's Developement Server");
			setDevelopmentMode(developmentModeField.getBoolean(null));
		} catch (NoSuchFieldException e) {
			// Server is not Development
			return;
		} catch (ClassNotFoundException e) {
			// Server is not Development
			return;
		} catch (IllegalArgumentException e) {
			// Server is not Development
			return;
		} catch (IllegalAccessException e) {
			// Server is not Development
			return;
		}
	}

	/** * Query Server for a timestamp * @return timestamp
	 * @throws LiErrorHandler */
	public static long getServerTime() throws LiErrorHandler {
		// Blocks on a synchronous request, so it must not run on the main thread.
		long timeInMillis;

		LiObjRequest LiRequest = new LiObjRequest();
		LiRequest.setAction(LiRequestConst.RequestAction.GET_SERVER_TIME);
		LiRequest.setGet(LiRequestConst.QueryKind.LIGHT);
		LiRequestConst.LiObjResponse liRespon = LiRequest.startSync();

		// Returns -1 when the response carries no timestamp.
		if (liRespon.LiRespTime != null) {
			liRespon.LiRespTime.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			timeInMillis = liRespon.LiRespTime.getTimeInMillis();
		} else
			timeInMillis = -1;
		return timeInMillis;
	}
}
