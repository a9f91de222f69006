/*
 * Reads app and device values into static fields once per process. Each build copies them into a
 * new ObderenHttpApiParameters and adds the opt-out check, the current OS version and the device
 * model each time.
 */
package com.obderen.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.obderen.clientapi.ObderenHttpApiParameters;

/**
 * Builds the parameters that go with every usage tracking request: the app and the device. The
 * device values are read once, by init or by the first build. The device id is left out when the
 * user has opted out.
 */
class UsageTrackingParameterBuilder {

	private static final String TAG = "com.obderen.sdk";

	/**
	 * Once true it is never reset; a failed version lookup still sets it, which leaves appVersion
	 * null for the rest of the process.
	 */
	private static boolean deviceValuesRead = false;
	private static String packageName;
	private static String appVersion;
	private static String deviceId;

	/**
	 * Reads the device values. Called off the UI thread before user data is sent.
	 */
	static void init(Context context) throws IllegalAccessException {
		readDeviceValues(context);
	}

	private static synchronized void readDeviceValues(Context context) {
		// A null context returns without marking the values read, so a later call that has a
		// context still reads them.
		if (deviceValuesRead || context == null) {
			return;
		}
		packageName = context.getPackageName();
		try {
			appVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			ObderenLogger.w(TAG, "Cannot read the app version: " + e.getMessage());
		}
		deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		deviceValuesRead = true;
	}

	public ObderenHttpApiParameters buildObderenHttpApiParameters(Context context) {
		readDeviceValues(context);

		ObderenHttpApiParameters parameters = new ObderenHttpApiParameters();
		parameters.addNameValuePair("packageName", packageName);
		parameters.addNameValuePair("appVersion", appVersion);
		// Opt-out is checked on every build, so a change shows on the next request; without a
		// context the device id is never added.
		if (context != null && !Obderen.getObderen(context).getDidOptOut()) {
			parameters.addNameValuePair("deviceId", deviceId);
		}
		parameters.addNameValuePair("osVersion", Build.VERSION.RELEASE);
		parameters.addNameValuePair("deviceModel", Build.MODEL);
		return parameters;
	}
}
