/*
 * Stand-in for Capptain's CapptainAgent (the analytics service's agent), with the members the Unity
 * wrapper calls. It sends nothing anywhere: every call is recorded, in order, in received as
 * {method name, arguments...} (bundles as given, possibly null), so a run can read it back.
 * isEnabled answers what setEnabled last set (true at first).
 */
package com.evriza.capptain.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CapptainAgent {

	private static CapptainAgent instance;

	public final List<Object[]> received = Collections.synchronizedList(new ArrayList<Object[]>());
	private boolean enabled = true;

	public static synchronized CapptainAgent getInstance(Context context) {
		if (instance == null) {
			instance = new CapptainAgent();
		}
		return instance;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		received.add(new Object[] { "setEnabled", enabled });
	}

	public void startActivity(Activity activity, String activityName, Bundle extras) {
		received.add(new Object[] { "startActivity", activityName, extras });
	}

	public void endActivity() {
		received.add(new Object[] { "endActivity" });
	}

	public void startJob(String name, Bundle extras) {
		received.add(new Object[] { "startJob", name, extras });
	}

	public void endJob(String name) {
		received.add(new Object[] { "endJob", name });
	}

	public void sendEvent(String name, Bundle extras) {
		received.add(new Object[] { "sendEvent", name, extras });
	}

	public void sendSessionEvent(String name, Bundle extras) {
		received.add(new Object[] { "sendSessionEvent", name, extras });
	}

	public void sendJobEvent(String name, String jobName, Bundle extras) {
		received.add(new Object[] { "sendJobEvent", name, jobName, extras });
	}

	public void sendError(String name, Bundle extras) {
		received.add(new Object[] { "sendError", name, extras });
	}

	public void sendSessionError(String name, Bundle extras) {
		received.add(new Object[] { "sendSessionError", name, extras });
	}

	public void sendJobError(String name, String jobName, Bundle extras) {
		received.add(new Object[] { "sendJobError", name, jobName, extras });
	}

	public void sendAppInfo(Bundle appInfo) {
		received.add(new Object[] { "sendAppInfo", appInfo });
	}
}
