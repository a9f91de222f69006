/*
 * Stand-in for Millennial Media's MMActivity: a plain empty Activity, present so that the manifest
 * can declare it and the SDK's check finds it.
 */
package com.millennialmedia.android;

import android.app.Activity;

public class MMActivity extends Activity {
}
