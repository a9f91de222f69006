/*
 * Static state shared by the whole SDK, with the calls that connect the device to the server.
 * Several calls use mContext, the writer database and deviceUID without null checks, so these must
 * be set before those calls run. InitRenbedorRequest registers the device once, writes the
 * returned user id to the preferences and then runs the init request. The connection check
 * remembers the last known state, and a change from offline to online starts returnToOnline. That
 * call, on a background thread, replays queued writes, then queued file uploads, then store
 * actions. Signatures, daily-session bookkeeping, screen size and push token registration all read
 * or write the same preferences object.
 */
package renbedor.LiCore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import renbedor.LiCore.Push.LiPushManager;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.promotion.sessions.ProfileData;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPInitialize;
import renbedor.kit.IAP.managers.LiIAPmanagerInterface;
import renbedor.kit.Social.LiInitializerCallbacks;
import renbedor.kit.facebook.LiFBmanager;

import com.renbedor.User.User;
import com.renbedor.User.UserData.LiFieldUser;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Shared state of the SDK and the calls every part uses: the context, the current user and device,
 * the local databases, the preferences, the connection state, device registration with the server,
 * push registration and the offline queue.
 */
public class LiCoreManager {

	private static final String TAG = "LiCoreManager: ";

	/**
	 * readConnection keeps the last state when this is null, while setDeviceSize reads it without
	 * a check.
	 */
	public static Context mContext;
	protected static Context mActivityContext;
	/** Never null: a user with no id until the server or the local DB gives one. */
	protected static User currentUser = new User();
	/**
	 * Sent as the device's udid in every device-information object; it stays null until assigned.
	 */
	protected static String deviceUID;
	protected static String mSessionUdid;
	/**
	 * Set by storeRegisteredUser; while false, InitRenbedorRequest sends REGISTER_DEVICE before
	 * the init request.
	 */
	protected static boolean didregister = false;
	public static boolean didInnerSchemaChanged = false;
	/**
	 * Last read or forced connection state; isOnline() compares against it to find the
	 * offline-to-online change, and isOnline(boolean) overwrites it.
	 */
	public static boolean isOnline = false;
	public static boolean isIAPenabled = false;
	public static boolean isDevelopmentMode = false;
	/**
	 * isInitialized and isRegistered are set only after a successful INIT_RENBEDOR response; a
	 * failed response leaves them false without an exception.
	 */
	protected static boolean isInitialized = false;
	protected static boolean isRegistered = false;
	protected static boolean isRenbedorAsService = false;
	protected static boolean isTablet = false;
	/**
	 * Language code sent in the device information.
	 */
	protected static String localized = "en";
	protected static int kGameBundleCode;
	protected static double kGameBundleVersionName = 1.0;
	protected static Boolean RENBEDOR_DEBUG = Boolean.FALSE;
	protected static String RENBEDOR_APPLICATION_KEY;
	protected static boolean allowInternetConnection = false;
	protected static boolean inEmulator = false;
	/**
	 * returnToOnline does nothing while this is false, because the replay reads queued rows
	 * through the writer database.
	 */
	protected static boolean dbInitialized = false;
	protected static LiFBmanager fbManager;
	protected static LiObjRequest.LiCallbackInitialize LiInitCallBack;
	protected static LiCallbackIAPInitialize mLiCallbackIAPInitialize;
	/**
	 * Filled by addLiCallBackLogout; each callback appears at most once.
	 */
	protected static List<LiInitializerCallbacks.LiCallbackHasNewUser> mHasNewUserCallbackLists = new ArrayList<LiInitializerCallbacks.LiCallbackHasNewUser>();
	protected static String S3_ACCESS_KEY;
	protected static String S3_SECRET_KEY;
	protected static String S3_SESSION_TOKEN;

	/**
	 * Created on first use by getSharedPrefrences, then reused by every caller.
	 */
	private static LiSharedPrefrences sharedPrefrences;
	/**
	 * Reader and writer database managers, null until the set methods run; the offline replay and
	 * the daily reset go through the writer.
	 */
	private static LiCoreDBmanager datasource;
	private static LiCoreDBmanager datasourceWriter;
	/**
	 * Empty until setDeviceSize runs.
	 */
	private static String deviceSize = "";
	/** While true, queued offline actions are kept until releaseActions. */
	private static boolean postponeActions = false;
	/**
	 * Told when a replay finishes or fails; null means nobody is told.
	 */
	private static LiObjRequest.LiCallbackInitialize returnToOnlineCallback;

	public LiCoreManager() {
	}

	// region shared objects

	public static LiSharedPrefrences getSharedPrefrences() {
		// The first call creates the instance; later calls return the same one.
		if (sharedPrefrences == null) {
			sharedPrefrences = new LiSharedPrefrences();
		}
		return sharedPrefrences;
	}

	public static LiCoreDBmanager getDatasource() {
		return datasource;
	}

	public static LiCoreDBmanager getDatasourceWriter() {
		return datasourceWriter;
	}

	protected static void setDatasource(LiCoreDBmanager manager) {
		datasource = manager;
	}

	protected static void setDatasourceWriter(LiCoreDBmanager manager) {
		datasourceWriter = manager;
	}

	public static Context getAppContext() {
		return mContext;
	}

	public static User getCurrentUser() {
		return currentUser;
	}

	/** Registers a listener that is told when the user changes (register, login, logout). */
	public static void addLiCallBackLogout(LiInitializerCallbacks.LiCallbackHasNewUser callback) {
		// contains uses equals, so adding the same listener twice keeps one entry and it is told
		// once.
		if (!mHasNewUserCallbackLists.contains(callback)) {
			mHasNewUserCallbackLists.add(callback);
		}
	}

	// endregion

	// region connection

	/**
	 * Reads the connection state of the device, remembers and returns it. Coming back online (after
	 * no connection, or after a request could not reach the server) sends the queued offline actions.
	 */
	public static boolean isOnline() {
		// The old value is captured first because readConnection overwrites isOnline, so a
		// comparison made afterwards would never see the change.
		boolean wasOnline = isOnline;
		// Only the change from offline to online replays; staying online, or going offline, just
		// returns the new state.
		if (readConnection() && !wasOnline) {
			returnToOnline();
		}
		return isOnline;
	}

	private static boolean readConnection() {
		// With no context the stored flag is returned unchanged, so a value forced by
		// isOnline(boolean) persists.
		if (mContext != null) {
			ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			// Connected only when an active network exists and reports itself connected; a missing
			// connectivity service counts as offline.
			isOnline = info != null && info.isConnected();
		}
		return isOnline;
	}

	/** Marks the SDK online or offline, e.g. offline after a request failed to reach the server. */
	public static void isOnline(boolean online) {
		// This replays nothing by itself; setting false means the next isOnline() call that reads
		// a connection triggers returnToOnline.
		isOnline = online;
	}

	/** Holds queued offline actions back (true) or lets them go again (false). */
	public static void setPostponeActions(boolean postpone) {
		postponeActions = postpone;
	}

	/** The game is told through callback when the queued offline actions were sent. */
	public static void setReturnToOnlineCallback(LiObjRequest.LiCallbackInitialize callback) {
		returnToOnlineCallback = callback;
	}

	/**
	 * Sends the actions queued while offline (object writes, files, then store actions) to the server,
	 * unless they are postponed or the device is offline; the action observer hears the answers.
	 */
	public static void returnToOnline() {
		// Postponed actions, an uninitialized database or no connection each skip the replay; the
		// connection is read fresh here rather than taken from the cached flag.
		if (postponeActions || !dbInitialized || !readConnection()) {
			return;
		}
		// The requests below run synchronously, so the whole replay runs off the caller's thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				LiObjRequest request = new LiObjRequest();
				request.setAction(LiRequestConst.RequestAction.RETURN_TO_ONTLINE);
				request.setClassName("");
				try {
					// All queued object writes go in one RETURN_TO_ONTLINE request with an empty
					// class name.
					request.setRequestValues(request.BuildWriteRequest());
					LiRequestConst.LiObjResponse response = request.startSync();
					// The conflict listener is told only when the server answered at least one
					// queued action.
					if (LiRequestConst.getConflictCallback() != null && response.actionResponseList.size() > 0) {
						LiRequestConst.getConflictCallback().onReceivedConflict(response.actionResponseList);
					}
					// File rows are read only after the write batch was answered, which keeps the
					// order writes, files, store actions.
					Cursor files = getDatasourceWriter().getUnSentFileAction(UUID.randomUUID().toString());
					for (files.moveToFirst(); !files.isAfterLast(); files.moveToNext()) {
						// Each row's params column is JSON holding the file path and field name
						// under the LiCoreDBmanager keys; the row's local id becomes the record
						// the file belongs to.
						LiJSONObject file = new LiJSONObject(files.getString(files.getColumnIndex(LiCoreDBBuilder.COL_PARAMS_ARRAY)));
						LiObjRequest upload = new LiObjRequest();
						upload.setClassName(files.getString(files.getColumnIndex(LiCoreDBBuilder.COL_CLASS_NAME)));
						upload.setAction(LiRequestConst.RequestAction.UPLOAD_FILE);
						upload.setRecordID(files.getString(files.getColumnIndex(LiCoreDBBuilder.COL_LOCAL_ID)));
						upload.setFilePath(file.getString(LiCoreDBmanager.FIlePath));
						upload.setFileFieldName(file.getString(LiCoreDBmanager.FieldName));
						// the upload queues its own file row, removed once the file is sent
						getDatasourceWriter().deleteFromAction(new String[] {files.getString(files.getColumnIndex(LiCoreDBBuilder.COL_ACTION_ID))});
						// Uploads are asynchronous, so the loop does not wait for them and the
						// completion callback below can fire before they finish.
						upload.startASync();
					}
					files.close();
					if (isIAPenabled) {
						// Store actions go last, and only when in-app purchases are enabled.
						LiIAPmanagerInterface.sendActions(false);
					}
					if (returnToOnlineCallback != null) {
						returnToOnlineCallback.onCompleteInitialize();
					}
				} catch (LiErrorHandler e) {
					LiLogger.logWarning(TAG, "Failed sending offline actions " + e.getMessage());
					if (returnToOnlineCallback != null) {
						returnToOnlineCallback.onFailure(e);
					}
				} catch (LiJSONException e) {
					// JSON failures, whether building the batch or reading a file row, are
					// reported as RESPONSE_ERROR with the parser's message.
					LiLogger.logWarning(TAG, "Failed building offline actions " + e.getMessage());
					if (returnToOnlineCallback != null) {
						returnToOnlineCallback.onFailure(new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, e.getMessage()));
					}
				}
			}
		}).start();
	}

	// endregion

	// region device and user

	/**
	 * Registers this device with the server on its first run (REGISTER_DEVICE with the device
	 * information), then initializes it (INIT_RENBEDOR), which brings the user, the profile, the
	 * store and the promotions. The user id the server gives becomes the current user.
	 */
	protected static void InitRenbedorRequest() throws LiErrorHandler {
		// FirstRegister forces a new registration even when didregister is already true.
		if (LiCore.FirstRegister || !didregister) {
			LiObjRequest register = new LiObjRequest();
			register.setClassName("User");
			register.setAction(LiRequestConst.RequestAction.REGISTER_DEVICE);
			register.setParametersArrayValue(AddDeviceInformationToRequest());
			// The id the server gives is stored at once, which also clears FirstRegister and sets
			// didregister, so later calls skip this block.
			storeRegisteredUser(register.startSync().newObjID);
		}

		LiObjRequest init = new LiObjRequest();
		init.setClassName("User");
		init.setAction(LiRequestConst.RequestAction.INIT_RENBEDOR);
		try {
			// The init request wraps the device information under a "Device" key, while
			// registration sends it as the whole parameter object.
			init.setParametersArrayValue(new LiJSONObject().put("Device", AddDeviceInformationToRequest()));
		} catch (LiJSONException e) {
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.ERROR_IN_PARSING_DEVICE_DATA, e.getMessage());
		}
		LiRequestConst.LiObjResponse response = init.startSync();
		// Any other response type leaves the flags false and returns normally, so a caller learns
		// of it only through isInitialized.
		if (response.LiRespType == LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL) {
			// The user id from the init response overwrites the one stored at registration.
			storeRegisteredUser(response.newObjID);
			isRegistered = true;
			isInitialized = true;
		}
	}

	/**
	 * Writes the registration flags and the user id to the preferences as one map, and marks the
	 * device registered in memory.
	 */
	private static void storeRegisteredUser(String userID) {
		LiJSONObject jsonMap = new LiJSONObject();
		try {
			jsonMap.put(LiRequestConst.isNotFirstRegistration(), true);
			jsonMap.put(LiRequestConst.getSpDeviceDidRegistered(), true);
			jsonMap.put(LiRequestConst.getSpRenbedorUserId(), userID);
		} catch (LiJSONException e) {
			// A failed put still lets the partly filled map be written and the in-memory flags be
			// set.
			LiLogger.logError(TAG, "Failed storing the registered user " + e.getMessage());
		}
		getSharedPrefrences().putMapValueToSharedPref(jsonMap);
		LiCore.FirstRegister = false;
		didregister = true;
	}

	/** The "Device" object sent with registration, login and logout. */
	protected static LiJSONObject AddDeviceInformationToRequest() {
		// Keys are put in a fixed order and LiJSONObject keeps insertion order, so the text of
		// this object is the same between calls with the same values.
		LiJSONObject device = new LiJSONObject();
		try {
			device.put(LiRequestConst.getDeviceName(), Build.DEVICE);
			// A null deviceUID removes the key rather than writing null, because put drops null
			// values.
			device.put(LiRequestConst.getDeviceUdid(), deviceUID);
			device.put(LiRequestConst.getDeviceSendPush(), LiConfigInner.isPushEnabled());
			device.put(LiRequestConst.getDeviceSystemVersion(), Build.VERSION.RELEASE);
			device.put(LiRequestConst.getDevicePlatform(), 2);
			device.put(LiRequestConst.getDeviceModel(), Build.MODEL);
			device.put(LiRequestConst.getDeviceSdkVersion(), LiConfigInner.getSDKVersion());
			device.put(LiRequestConst.getDeviceFrameworkVersion(), LiConfigInner.getFrameworkVersion());
			device.put(LiRequestConst.getDeviceLanguage(), localized);
		} catch (LiJSONException e) {
			// On failure the object is returned with the keys put so far.
			LiLogger.logError(TAG, "Failed building device information " + e.getMessage());
		}
		return device;
	}

	/**
	 * Marks the first session of each day in the preferences, and counts the device once a day
	 * (and once a month) in the session analytics.
	 */
	protected static void CheckFirstSessionOfADay() {
		Calendar now = Calendar.getInstance();
		// The day key is "year/month/day" built from Calendar fields; it only has to differ
		// between days, so the zero-based month is kept as Calendar returns it.
		String today = now.get(Calendar.YEAR) + "/" + now.get(Calendar.MONTH) + "/" + now.get(Calendar.DAY_OF_MONTH);
		String lastDay = getSharedPrefrences().getStringValueFromSharedPref(LiRequestConst.getSpSessionDay());
		// A null stored day on the first run never equals today, so the first session ever counts
		// as first of the day.
		boolean firstOfDay = !today.equals(lastDay);
		getSharedPrefrences().putBoolValueToSharedPref(LiRequestConst.getSpFirstSessionForDay(), firstOfDay);
		if (firstOfDay) {
			// Stored only on the first session, so later sessions that day compare equal.
			getSharedPrefrences().putStringValueToSharedPref(LiRequestConst.getSpSessionDay(), today);
			// a new day: each promotion may be viewed its PromotionMaxPerDay times again
			ContentValues viewedToday = new ContentValues();
			viewedToday.put("PromotionViewedToday", 0);
			// A null where clause updates every promotion row.
			getDatasourceWriter().update("Promotion", viewedToday, null, null);
			// Same month means the stored day starts with today's "year/month/" prefix; the
			// trailing slash keeps month 1 from matching a stored month 11.
			boolean firstOfMonth = lastDay == null || !lastDay.startsWith(now.get(Calendar.YEAR) + "/" + now.get(Calendar.MONTH) + "/");
			try {
				// The fourth argument is 1 only for the first session of a month, so a month is
				// counted once while a day is counted on every first-of-day session.
				AnAction.addAnalytics(0, 0, 1, firstOfMonth ? 1 : 0, false, null);
			} catch (LiJSONException e) {
				LiLogger.logError(TAG, "Failed counting the daily session " + e.getMessage());
			}
		}
	}

	/** Reads the screen: isTablet and the size key of promotion images ("<width>x<height>"). */
	protected static void setDeviceSize() {
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		// Taking min and max makes the result independent of orientation: a 1920 by 1200 screen in
		// landscape gives the same "1200x1920" as in portrait.
		int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
		int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
		// Short side in density-independent pixels with float division: 1200 px at density 2.0 is
		// 600 dp, so that device counts as a tablet.
		isTablet = shortSide / metrics.density >= 600;
		deviceSize = shortSide + "x" + longSide;
	}

	protected static String getDeviceSize() {
		return deviceSize;
	}

	/** Loads the user's profile from the profile preferences into ProfileData. */
	protected static ProfileData loadUserProfileLocaly() {
		Map<String, ?> stored = getSharedPrefrences().getMapValueFromSharedPref(LiRequestConst.getUserProfilePrefs());
		// With nothing stored, ProfileData is left as it is and its current instance is returned.
		if (stored != null) {
			LiJSONObject profile = new LiJSONObject();
			try {
				for (Map.Entry<String, ?> entry : stored.entrySet()) {
					profile.put(entry.getKey(), entry.getValue());
				}
				// The stored signature is dropped so it is not read as a profile field.
				profile.remove("HASH");
				ProfileData.init(profile);
			} catch (LiJSONException e) {
				// A failure leaves ProfileData untouched and still returns its current instance.
				LiLogger.logError(TAG, "Failed loading the user profile " + e.getMessage());
			}
		}
		return ProfileData.getInstance();
	}

	/** The "HASH" of a dictionary: SHA1 of the MD5 of its text, as rows are signed. */
	protected static String GetSignature(LiJSONObject dictionary) throws LiJSONException {
		try {
			// The MD5 hex of the dictionary's text is then keyed with the application key; because
			// key order is insertion order, the same values put in the same order always give the
			// same signature.
			return LiCryptography.HashSHA1(LiCryptography.MD5(dictionary.toString()));
		} catch (NoSuchAlgorithmException e) {
			// Every hashing failure, including a missing application key, surfaces as
			// LiJSONException, so callers handle one type.
			throw new LiJSONException(e.getMessage());
		} catch (InvalidKeyException e) {
			throw new LiJSONException(e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new LiJSONException(e.getMessage());
		} catch (LiErrorHandler e) {
			throw new LiJSONException(e.getMessage());
		}
	}

	/** Sends the user's new position to the server; the callback hears the result. */
	protected void UpdatedUsersLocation(Location location, LiLocationCallback callback) throws LiErrorHandler {
		LiObjRequest request = new LiObjRequest();
		request.setClassName("User");
		request.setAction(LiRequestConst.RequestAction.UPDATE_POSITION);
		// The current user's id names the record; the location travels both as the request
		// location and as the UserLocation parameter.
		request.setRecordID(currentUser.UserID);
		request.setLocation(location);
		request.addParametersArrayValue(LiFieldUser.UserLocation, new LiLocation(location));
		request.setCallback(callback);
		// Returns before the server answers.
		request.startASync();
	}

	// endregion

	// region push

	/** Asks Google's push service for a token when push is enabled. */
	protected static void registerForPush() {
		if (LiConfigInner.isPushEnabled()) {
			// With push disabled no request is made.
			LiPushManager.RegisterToGCM(LiConfigInner.getGoogleGCM());
		}
	}

	/** True when a push token is stored for this device ("DontSendPush" marks an unregistered one). */
	protected static boolean isRegisteredToGCM() {
		String token = getSharedPrefrences().getStringValueFromSharedPref(LiRequestConst.getDeviceToken());
		// Null, empty or the marker value all count as not registered.
		return token != null && token.length() > 0 && !token.equals("DontSendPush");
	}

	/** Stores the push token and sends it to the server with the device (UPDATE_DEVICE). */
	protected static void SaveRegistrationIdAndSend(String registrationId, Context context) {
		// mContext is filled from the given context only when none is set, and the application
		// context is taken so no activity is held.
		if (mContext == null && context != null) {
			mContext = context.getApplicationContext();
		}
		// The token is stored before the request, so it is kept even if sending fails.
		getSharedPrefrences().putStringValueToSharedPref(LiRequestConst.getDeviceToken(), registrationId);
		LiObjRequest request = new LiObjRequest();
		request.setClassName("User");
		request.setAction(LiRequestConst.RequestAction.UPDATE_DEVICE);
		try {
			LiJSONObject device = AddDeviceInformationToRequest();
			device.put(LiRequestConst.getDeviceToken(), registrationId);
			// A null UserID removes "_id" from the object instead of sending null, because put
			// drops null values.
			device.put("_id", currentUser.UserID);
			request.setParametersArrayValue(device);
			request.startASync();
		} catch (LiJSONException e) {
			// Failures are logged, not thrown, and the stored token stays.
			LiLogger.logError(TAG, "Failed sending the push token " + e.getMessage());
		} catch (LiErrorHandler e) {
			LiLogger.logError(TAG, "Failed sending the push token " + e.getMessage());
		}
	}

	// endregion
}
