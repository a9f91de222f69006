/*
 * Handles push broadcasts for a Unity app. A registration broadcast goes straight to
 * LiPushIntentService with a bare LiPushManager built from the intent. Any other push first sets
 * up that manager for a notification, then copies the intent's alert, tag, sound and badge into a
 * message queued with RenbedorPushNotification. During a session, the Unity game object is told
 * about it; otherwise the configured manager goes to the intent service.
 */
package com.norrimex.Unity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import renbedor.LiCore.Renbedor;
import renbedor.LiCore.Push.LiObjPushMessage;
import renbedor.LiCore.Push.LiPushIntentService;
import renbedor.LiCore.Push.LiPushManager;
import renbedor.LiCore.promotion.sessions.LiSessionManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

public class RenbedorLiGCMReceiver extends BroadcastReceiver {
	String TAG = "RenbedorLiGCMReceiver";

	@Override
	public final void onReceive(Context context, Intent intent) {
		Log.w(TAG, "Push Received");
		final LiPushManager mGCMManager = new LiPushManager(intent);
		// A registration answer carries the push token, not a message: the push service stores it.
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			LiPushIntentService.runIntentInService(context, intent, mGCMManager);
			setResult(Activity.RESULT_OK, null, null);
			return;
		}
		String statusBar = "New Message Received";
		// Default ringtone and vibration start on. Only the Unity check below can turn off the
		// default ringtone, and only when the configured name is not "default" (case ignored).
		mGCMManager.setDefaultRingtone(true);
		mGCMManager.setDefaultViberation(true);
		// Outside Unity, the bar text stays "New Message Received".
		if (Renbedor.isUnity(context)) {
			statusBar = Renbedor.getStatusBar();
			String ringtone = Renbedor.getRingtone();
			if (!ringtone.equalsIgnoreCase("default")) {
				mGCMManager.setDefaultRingtone(false);
				mGCMManager.setRingtone(ringtone);
			}
		}
		mGCMManager.setNotificationClass(UnityPlayerNativeActivity.class);
		mGCMManager.setPackageName(context.getPackageName());
		// getIdentifier returns 0 when the package has no drawable named app_icon.
		mGCMManager.setIcon(context.getResources().getIdentifier("app_icon", "drawable", context
				.getPackageName()));
		mGCMManager.setNotificationBarText(statusBar);
		mGCMManager.setAlert(mGCMManager.getAlertFromIntent());
		final LiObjPushMessage i_msg = new LiObjPushMessage();
		i_msg.mMSG = mGCMManager.getAlertFromIntent();
		i_msg.mTag = mGCMManager.getTagFromIntent();
		i_msg.mSound = mGCMManager.getSoundFromIntent();
		i_msg.mBadge = mGCMManager.getBadgeFromIntent();
		RenbedorPushNotification.addPushMessage(i_msg);
		// Unity receives only the fixed string "newMessage"; the message content is in the queued
		// LiObjPushMessage.
		if (LiSessionManager.isDurignSession()) {
			Log.w(TAG, "during sessions");
			UnityPlayer.UnitySendMessage("RenbedorNotificationsListenerGameObject", "methodRenbedorNotification",
					"newMessage");
		} else {
			Log.w(TAG, "not during sessions");
			LiPushIntentService.runIntentInService(context, intent, mGCMManager);
		}
		setResult(Activity.RESULT_OK, null /* data */, null /* extra */);
	}

}
