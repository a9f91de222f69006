/*
 * Stand-in for Millennial Media's MMSDK: only initialize(Context), which the SDK calls and its check
 * looks up by reflection. There is nothing to set up.
 */
package com.millennialmedia.android;

import android.content.Context;

public class MMSDK {

	public static void initialize(Context context) {
	}
}
