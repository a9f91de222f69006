/*
 * A public facade over LiPushManagerInner. Its setters write static fields of the inner class, so
 * every instance shares one notification configuration, and each new instance becomes the inner
 * class's instance. The *FromIntent getters read the intent given to the constructor. The static
 * registration methods pass straight through to the inner class or to LiCoreManager.
 */
package renbedor.LiCore.Push;

import android.content.Context;
import android.content.Intent;

import renbedor.LiCore.LiConfigInner;
import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiJson.LiJSONObject;

/**
 * Holds the push notification settings (alert, badge, tag, sound, vibration,
 * icon, notification bar text) and saves the GCM registration ID.
 */
public final class LiPushManager extends LiPushManagerInner {

	/**
	 * The intent is kept for the *FromIntent getters. With the no-argument constructor no intent
	 * is set, so those getters should not be used.
	 */
	public LiPushManager(Intent intent) {
		super(intent);
	}
	
	public LiPushManager() {
		super();
	}
	
	/**
	 * Logs the ID, or "null id", and passes it to LiCoreManager with the context the caller gives.
	 * The inner one-argument version uses the inherited mContext instead.
	 */
	public static void SaveRegistrationIdAndSend(String registrationId, Context context) {
		LiLogger.logInfo("GCM","Saving registration ID to shared prefrences");
		
		if (registrationId != null)
			LiLogger.logDebug("GCM", registrationId);
		else
			LiLogger.logDebug("GCM", "null id");

		LiCoreManager.SaveRegistrationIdAndSend(registrationId, context);
	}
	
	public String getAlertFromIntent() {
		return super.getAlertFromIntent();
	}

	public LiJSONObject getTagFromIntent() {
		return super.getTagFromIntent();
	}
	
	public String getSoundFromIntent() {
		return super.getSoundFromIntent();
	}
	
	public int getBadgeFromIntent() {
		return super.getBadgeFromIntent();
	}

	public static void RegisterToGCM(String senderEmail) {
		LiPushManagerInner.RegisterToGCM(senderEmail);
	}

	public static void UnRegisterToGCM() {
		LiPushManagerInner.UnRegisterToGCM();
	}

	public void setAlert(String data) {
		LiPushManagerInner.alert = data;
	}
	
	public void setIcon(int ico) {
		LiPushManagerInner.icon = ico;
	}

	public void setNotificationBarText(String NotificationBarText) {
		super.setNotificationBarText(NotificationBarText);
	}
	
	public void setDefaultRingtone(boolean setIt) {
		LiPushManagerInner.defaultRingtone = setIt;
		
	}

	/**
	 * Turns off the default sound. Calling setDefaultRingtone(true) later brings back the default
	 * sound and leaves Ringtone as it is.
	 */
	public void setRingtone(String Name) {
		setDefaultRingtone(false);
		LiPushManagerInner.Ringtone = Name;
	}

	public void setDefaultViberation(boolean setIt) {
		LiPushManagerInner.defaultVibration = setIt;
	}

	/**
	 * Same pattern as setRingtone: it turns off the default vibration and stores the pattern that
	 * is used in place of it.
	 */
	public void setViberation(long [] Durations) {
		setDefaultViberation(false);
		LiPushManagerInner.viberation = Durations;
	}
	
	public void setBadge(String badgeNum) {
		LiPushManagerInner.badge = badgeNum;
	}

	public void setNotificationClass(Class<?>mNotificationActivity) {
		LiPushManagerInner.notificationClass = mNotificationActivity;
	}
	
	/**
	 * Returns null and logs a warning when setNotificationClass was never called.
	 */
	protected Class<?> getNotificationClass() {
		if (LiPushManagerInner.notificationClass != null)
			return LiPushManagerInner.notificationClass;

		LiLogger.logWarning(TAG, "Push class is empty");
		return null;
	}
	
	public void setTag(String tag) {
		LiPushManagerInner.tag = tag;
	}
	
	public static void HandleRegistration(Context context, Intent intent) throws LiErrorHandler {
		LiPushManagerInner.HandleRegistration(context, intent);
	}
	
	public static String getRingtoneFromLiConfig()
	{
		return LiConfigInner.getRingtone();
	}
	
	public static String getStatusBar()
	{
		return LiConfigInner.getStatusBar();
	}
	
	/**
	 * Unlike the other settings, packageName belongs to this instance. createNotification uses it
	 * to build the ringtone resource URI.
	 */
	public void setPackageName(String packageName)
	{
		this.packageName = packageName;
	}	
}
