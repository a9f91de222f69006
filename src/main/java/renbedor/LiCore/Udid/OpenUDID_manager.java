/*
 * Creates the device id once and returns the stored one on every later call, calling back
 * synchronously on the caller's thread. A name-based UUID of ANDROID_ID comes out the same on
 * every creation, so clearing these preferences gives the same id again, while a random one would
 * change.
 */
package renbedor.LiCore.Udid;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * Gives this device a stable id: made once (from ANDROID_ID when the device has one,
 * otherwise random), kept in its own preferences and handed to the caller on every sync.
 */
public final class OpenUDID_manager {

	private static final String PREFS_NAME = "openudid_prefs";
	private static final String PREF_KEY = "openudid";

	public interface RenbedorUdid {
		void onReceivedUDID(String udid);
	}

	public static void sync(Context context, RenbedorUdid callback) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String udid = prefs.getString(PREF_KEY, null);
		if (udid == null) {
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (androidId != null && androidId.length() > 0) {
				udid = UUID.nameUUIDFromBytes(androidId.getBytes()).toString();
			} else {
				udid = UUID.randomUUID().toString();
			}
			prefs.edit().putString(PREF_KEY, udid).commit();
		}
		callback.onReceivedUDID(udid);
	}
}
