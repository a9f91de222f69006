/*
 * Stores the push notification settings in static fields shared by all instances, and reads a
 * message's alert, tag, sound and badge from an intent held by the instance. It registers and
 * unregisters with Google's push service by sending the c2dm REGISTER and UNREGISTER service
 * intents. UnRegisterToGCM sets a shared preference flag and clears the stored device token, and
 * while that flag is set RegisterToGCM returns without registering. HandleRegistration reads the
 * service's reply and saves the new ID, or an empty string after unregistration.
 */
package renbedor.LiCore.Push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import renbedor.LiCore.Renbedor;
import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

class LiPushManagerInner extends LiCoreManager {

	protected static final String PUSH_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	protected static final String PUSH_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	/** The package of Google's push service, which serves the REGISTER and UNREGISTER intents. */
	private static final String GSF_PACKAGE = "com.google.android.gsf";
	protected static final String userAlert = "alert";
	protected static final String userTag = "tag";
	protected static final String userSound = "sound";
	protected static final String userBadge = "badge";
	protected static final String PUSH_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
	protected static final String PUSH_ACCOUNT_MISSING = "ACCOUNT_MISSING";
	protected static final String PUSH_AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";
	protected static final String PUSH_TOO_MANY_REGISTRATIONS = "TOO_MANY_REGISTRATIONS";
	protected static final String PUSH_INVALID_SENDER = "INVALID_SENDER";
	protected static final String PUSH_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";
	protected static String TAG = "PUSH_MANAGER";
	protected static boolean defaultVibration = true;
	protected static boolean defaultRingtone = true;
	protected static String Ringtone = "";
	protected static String badge = "";
	protected static String tag = "";
	/**
	 * packageName and intent belong to each instance; every other setting is static and shared.
	 */
	protected String packageName;
	protected static String alert = "";
	private static String NotificationBarText = "New Message received";
	protected static int icon = 0;
	protected Intent intent;

	/**
	 * Each constructor overwrites this, so it points at the most recently created manager.
	 */
	protected static LiPushManagerInner instance;
	protected static Class<?> notificationClass = null;
	protected static long[] viberation;

	protected LiPushManagerInner() {
		instance = this;
	}

	protected LiPushManagerInner(Intent intent) {
		instance = this;
		this.intent = intent;
	}

	/**
	 * Saves through the mContext inherited from LiCoreManager.
	 */
	protected static void SaveRegistrationIdAndSend(String registration_id) {
		LiLogger.logInfo("GCM",
				"Saving registration ID to shared prefrences");
		LiLogger.logInfo("GCM", registration_id);
		LiCoreManager.SaveRegistrationIdAndSend(registration_id, mContext);
	}

	protected String getSoundFromIntent() {
		String sound = intent.getExtras().getString("sound");
		// A missing sound extra becomes "", so callers don't have to check for null.
		if (sound == null)
			sound = "";
		return sound;
	}

	/**
	 * Returns -1 when the intent has no badge or one that is not a plain integer.
	 */
	protected int getBadgeFromIntent() {
		// Example: "5" gives 5, while "abc" or no badge extra leaves -1.
		int badgeNum = -1;
		String custom = intent.getExtras().getString("badge");
		try {
			if (custom != null)
				badgeNum = Integer.valueOf(custom);
		} catch (NumberFormatException e) {
		}

		return badgeNum;
	}

	protected String getAlertFromIntent() {
		return intent.getExtras().getString("alert");
	}

	/**
	 * With no "tag" key or text that isn't valid JSON, an empty object is returned, so this never
	 * returns null.
	 */
	protected LiJSONObject getTagFromIntent() {
		LiJSONObject json;
		if (!intent.getExtras().containsKey("tag")) {
			json = new LiJSONObject();
		} else {
			try {
				json = new LiJSONObject(intent.getExtras().getString("tag"));
			} catch (LiJSONException e) {
				json = new LiJSONObject();
			}
		}
		return json;
	}

	/**
	 * The checks run in order: sender format, then the unregister flag, then the RECEIVE
	 * permission. The first two log a reason before returning.
	 */
	protected static void RegisterToGCM(String senderEmail) {

		if (senderEmail.equals("") || senderEmail.contains("<") || senderEmail.contains(">")) {
			LiLogger.logInfo(TAG, "Invalid Sender ID");
			return;
		}
			
		if (getSharedPrefrences().getBoolValueFromSharedPref(
				LiRequestConst.getSpDidUnregisterFromPush())) {
			LiLogger.logInfo(TAG,
					"Not Registering!, User requested to unregister");
			return;
		}

		// Without the RECEIVE permission, registration is skipped and nothing is logged.
		if (mContext.checkCallingOrSelfPermission("com.google.android.c2dm.permission.RECEIVE") == PackageManager.PERMISSION_GRANTED) {
			// Android 5 and later take only explicit service intents: the intent names the package of
			// Google's push service.
			Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage(GSF_PACKAGE);
			// The "app" extra is a broadcast PendingIntent for this app's own package, which
			// identifies the requesting app to the push service.
			registrationIntent.putExtra("app", PendingIntent.getBroadcast(
					mContext, 0, new Intent().setPackage(mContext.getPackageName()), 0));
			registrationIntent.putExtra("sender", senderEmail);
			mContext.startService(registrationIntent);
		}
	}

	/**
	 * The no-argument overload passes the request to Renbedor.registerToGCM.
	 */
	protected static void RegisterToGCM() {
		Renbedor.registerToGCM();
	}
	
	protected static void UnRegisterToGCM() {
		// The flag is set first and the stored token is then cleared. This blocks later
		// RegisterToGCM calls even before the service confirms the unregistration.
		getSharedPrefrences().putBoolValueToSharedPref(
				LiRequestConst.getSpDidUnregisterFromPush(), true);
		getSharedPrefrences().putStringValueToSharedPref(
				LiRequestConst.getDeviceToken(), "");

		Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER").setPackage(GSF_PACKAGE);
		unregIntent.putExtra("app", PendingIntent.getBroadcast(mContext, 0,
				new Intent().setPackage(mContext.getPackageName()), 0));
		mContext.startService(unregIntent);
	}

	protected String getPackageName()
	{
		return packageName;
	};
	
	protected String getUserAlert() {
		return userAlert;
	}

	protected String getUserSound() {
		return userSound;
	}

	protected String getUserBadge() {
		return userBadge;
	}

	protected String getAlert() {
		return alert;
	}

	public void setAlert(String data) {
		LiPushManagerInner.alert = data;
	}

	protected int getIcon() {
		return icon;
	}

	public void setIcon(int ico) {
		LiPushManagerInner.icon = ico;
	}

	protected boolean isDefaultVibration() {
		return defaultVibration;
	}

	protected long [] getViberation() {
		return viberation;
	}

	protected boolean isDefaultSound() {
		return defaultRingtone;
	}

	protected String getNotificationBarText() {
		return NotificationBarText;
	}

	public void setNotificationBarText(String NotificationBarText) {
		LiPushManagerInner.NotificationBarText = NotificationBarText;
	}

	public void setDefaultRingtone(boolean setIt) {
		LiPushManagerInner.defaultRingtone = setIt;
	}

	public void setRingtone(String Name) {
		setDefaultRingtone(false);
		LiPushManagerInner.Ringtone = Name;
	}

	protected String getRingtone() {
		return Ringtone;
	}

	protected void setDefaultViberation(boolean setIt) {
		LiPushManagerInner.defaultVibration = setIt;
	}
	

	protected void setViberation(long [] Durations) {
		setDefaultViberation(false);
		LiPushManagerInner.viberation = Durations;
	}

	protected String getBadge() {
		return badge;
	}

	protected void setBadge(String badgeNum) {
		LiPushManagerInner.badge = badgeNum;
	}

	/**
	 * Sets the shared notification class and this instance's package name in one call.
	 */
	protected void setNotificationClass(Class<?>mNotificationActivity, String packageName) {
		notificationClass = mNotificationActivity;
		this.packageName = packageName;
	}
	
	protected Class<?> getNotificationClass()
	{
		// Returns the field unchanged, which is null when unset. LiPushManager overrides this and
		// adds a warning.
		return (notificationClass != null) ? notificationClass : null;
	}
	protected String getTag() {
		return tag;
	}
	
	protected void setTag(String tag) {
		LiPushManagerInner.tag = tag;
	}
	
	/**
	 * The context argument is not used; saving goes through the inherited mContext. On an error
	 * this method only logs and saves nothing. After unregistration it saves "", whereas
	 * LiPushIntentService saves "DontSendPush".
	 */
	protected static void HandleRegistration(Context context, Intent intent) throws LiErrorHandler {
		String registrationId = intent.getStringExtra("registration_id");
		if (intent.getStringExtra("error") != null) {
			LiLogger.logInfo(TAG, "registration failed");
			
			String error = intent.getStringExtra("error");
			if (error.equals(PUSH_SERVICE_NOT_AVAILABLE)) {
				LiLogger.logInfo(TAG, "SERVICE_NOT_AVAILABLE");
			} else if (error.equals(PUSH_ACCOUNT_MISSING)) {
				LiLogger.logInfo(TAG, "ACCOUNT_MISSING");
			} else if (error.equals(PUSH_AUTHENTICATION_FAILED)) {
				LiLogger.logInfo(TAG, "AUTHENTICATION_FAILED");
			} else if (error.equals(PUSH_TOO_MANY_REGISTRATIONS)) {
				LiLogger.logInfo(TAG, "TOO_MANY_REGISTRATIONS");
			} else if (error.equals(PUSH_INVALID_SENDER)) {
				LiLogger.logInfo(TAG, "INVALID_SENDER");
			} else if (error.equals(PUSH_PHONE_REGISTRATION_ERROR)) {
				LiLogger.logInfo(TAG, "PHONE_REGISTRATION_ERROR");
			}
		} else if (intent.getStringExtra("unregistered") != null) {
			SaveRegistrationIdAndSend("");
		} else if (registrationId != null) {
				SaveRegistrationIdAndSend(registrationId);
		}
	}
	
	protected static boolean HasVibreatePermission(Context context)
	{
		// createNotification adds vibration only when this returns true.
		return (context.checkCallingOrSelfPermission("android.permission.VIBRATE") == PackageManager.PERMISSION_GRANTED);
	}
}
