/*
 * Static wrappers over android.util.Log, one per level from verbose to error, that pass the tag
 * unchanged and the message through String.valueOf.
 */
package com.obderen.sdk;

import android.util.Log;

/**
 * Logging for the Obderen SDK. A null message is logged as "null".
 */
public class ObderenLogger {

	public static void v(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
