/*
 * Static bridge that forwards each call to the agent looked up for the stored activity, turning
 * JSON parameter strings into Bundles. setActivity supplies the activity used by every agent
 * lookup and by startActivity, and captures the launching intent's data URI for getActivityUrl.
 * The push target is a separate static string kept by its setter and getter.
 */
package com.evriza.capptain.unity.sdk;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.evriza.capptain.android.sdk.CapptainAgent;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CapptainWrapper {

  public static final String LOG_TAG = "capptain-unity";

  /**
   * Starts empty and keeps whatever setPushTarget last stored, including null.
   */
  private static String PUSH_TARGET = "";

  private static Activity activity = null;
  private static String activityUrl = null;

  /**
   * A null or empty string gives a null Bundle rather than an empty one, so callers may pass ""
   * for no parameters.
   */
  private static Bundle bundleFromJson(String jsonParams) {
    Bundle bundle = null;
    if (jsonParams != null && jsonParams.length() > 0) {
      bundle = new Bundle();
      try {
        JSONObject json = new JSONObject(jsonParams);
        for (Iterator<?> i = json.keys(); i.hasNext();) {
          String key = (String) i.next();
          // Every value is read back with getString, so the Bundle holds only strings; for example
          // {"level":3} stores "3" under "level".
          bundle.putString(key, json.getString(key));
        }
      } catch (JSONException e) {
        // Malformed JSON surfaces as an unchecked exception to the calling method, with the raw
        // input in the message.
        throw new RuntimeException("cannot parse JSON: " + jsonParams, e);
      }
    }
    return bundle;
  }

  private static CapptainAgent getCapptainAgent() {
    // The agent is fetched afresh on each call from the current static activity.
    return CapptainAgent.getInstance(activity);
  }

  public static void setActivity(Activity activity) {
    CapptainWrapper.activity = activity;
    Uri uri = (activity.getIntent().getData());
    // Stays null when the launching intent carries no data URI.
    activityUrl = uri != null ? uri.toString() : null;
  }

  public static String getActivityUrl() {
    return activityUrl;
  }

  public static boolean isEnabled() {
    return getCapptainAgent().isEnabled();
  }

  public static void setEnabled(boolean enabled) {
    getCapptainAgent().setEnabled(enabled);
  }

  public static void startActivity(String name, String params) {
    getCapptainAgent().startActivity(activity, name, bundleFromJson(params));
  }

  public static void endActivity() {
    getCapptainAgent().endActivity();
  }

  public static void startJob(String name, String params) {
    getCapptainAgent().startJob(name, bundleFromJson(params));
  }

  public static void endJob(String name) {
    getCapptainAgent().endJob(name);
  }

  public static void sendEvent(String name, String params) {
    getCapptainAgent().sendEvent(name, bundleFromJson(params));
  }

  public static void sendSessionEvent(String name, String params) {
    getCapptainAgent().sendSessionEvent(name, bundleFromJson(params));
  }

  public static void sendJobEvent(String name, String jobName, String params) {
    getCapptainAgent().sendJobEvent(name, jobName, bundleFromJson(params));
  }

  public static void sendError(String name, String params) {
    getCapptainAgent().sendError(name, bundleFromJson(params));
  }

  public static void sendSessionError(String name, String params) {
    getCapptainAgent().sendSessionError(name, bundleFromJson(params));
  }

  public static void sendJobError(String name, String jobName, String params) {
    getCapptainAgent().sendJobError(name, jobName, bundleFromJson(params));
  }

  public static void sendAppInfo(String params) {
    getCapptainAgent().sendAppInfo(bundleFromJson(params));
  }

  /**
   * Set the push target.
   */
  public static void setPushTarget(String target) {
    PUSH_TARGET = target;
  }

  /**
   * Get the push target.
   */
  public static String getPushTarget() {
    return PUSH_TARGET;
  }

}
