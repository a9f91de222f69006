/*
 * Stand-in for Appnext's AppnextNotify: only post(Context), the method the SDK's check looks up by
 * reflection. It posts nothing.
 */
package com.appnext.appnextsdk;

import android.content.Context;

public class AppnextNotify {

	public static void post(Context context) {
	}
}
