/*
 * Stand-in for Capptain's CapptainMessageReceiver (the analytics service's broadcast receiver for
 * its push messages). The stand-in service sends none, so it handles nothing.
 */
package com.evriza.capptain.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CapptainMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
