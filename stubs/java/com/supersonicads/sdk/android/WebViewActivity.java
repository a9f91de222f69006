/*
 * Stand-in for SupersonicAds' WebViewActivity: a plain empty Activity, present so that the manifest
 * can declare it and the SDK's check finds it; the user leaves it with back.
 */
package com.supersonicads.sdk.android;

import android.app.Activity;

public class WebViewActivity extends Activity {
}
