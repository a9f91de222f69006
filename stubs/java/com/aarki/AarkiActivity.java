/*
 * Stand-in for Aarki's AarkiActivity: a plain empty Activity, present so that the manifest can
 * declare it and the SDK's check finds it.
 */
package com.aarki;

import android.app.Activity;

public class AarkiActivity extends Activity {
}
