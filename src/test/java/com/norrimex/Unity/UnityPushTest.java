/*
 * Follows push messages through the Unity bridge in one test. Broadcasts sent as the push service
 * would send them are queued. Outside a session they are handed to LiPushIntentService; during a
 * session they are announced to the game. RenbedorPushNotification's static accessors then read
 * and consume the queue by index and build and send an outgoing message, which is checked in the
 * backend. Registration is checked last: the token answer is passed to the intent service, which
 * puts it on the device's backend record.
 */
package com.norrimex.Unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.Push.LiCallbackPush;
import renbedor.LiCore.Push.LiPushIntentService;

import com.renbedor.RenbedorManager.LiConfig;
import com.unity3d.player.UnityPlayer;

import testsupport.SdkTest;

/**
 * RenbedorPushNotification loads the native stand-in library, which a JVM lets only one class
 * loader (one test sandbox) load: every use of it stays in this one test.
 */
public class UnityPushTest extends SdkTest {

	/**
	 * Incoming messages use this action. The registration answer uses a different action and must
	 * not be counted as a message.
	 */
	static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	Application app;

	/** Idles the main looper after a broadcast as Google's push service sends it. */
	void fromPushService(Intent intent) {
		app.sendBroadcast(intent);
		// sendBroadcast only queues delivery; idling runs the receiver before the test checks its
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	Intent lastStartedService() {
		List<Intent> started = shadowOf(app).getAllStartedServices();
		// The shadow appends each started service, so the last entry is the newest; with none
		// started, get(-1) throws.
		return started.get(started.size() - 1);
	}

	@Test
	public void unityGameReceivesReadsSendsAndRegistersPush() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Set before anything runs; the registration step below checks that this value goes out as
		// the sender extra.
		LiConfig.GoogleGCM = "1234567";

		// outside a session the message is queued and handed to the push service (a notification)
		fromPushService(new Intent(RECEIVE).putExtra("alert", "Early"));
		assertEquals(LiPushIntentService.class.getName(), lastStartedService().getComponent().getClassName());
		// Nothing reaches the game before the session starts.
		assertTrue(UnityPlayer.sentMessages.isEmpty());

		// during a session it is queued and announced to the game
		assertEquals("complete", startSdk());
		fromPushService(new Intent(RECEIVE).putExtra("alert", "Hello").putExtra("badge", "3").putExtra("sound", "bell")
				.putExtra("tag", "{\"Level\":\"2\"}"));
		assertEquals(Arrays.asList("RenbedorNotificationsListenerGameObject|methodRenbedorNotification|newMessage"), UnityPlayer.sentMessages);
		// Two: the pre-session message is still queued at index 0, and this one sits at index 1.
		assertEquals(2, RenbedorPushNotification.RenbedorPushNotificationsCount());
		assertEquals("Hello", RenbedorPushNotification.RenbedorPushGetMessage(1));
		// The badge extra arrives as the string "3" and is read back as the int 3.
		assertEquals(3, RenbedorPushNotification.RenbedorPushGetBadge(1));
		assertEquals("bell", RenbedorPushNotification.RenbedorPushGetSound(1));
		assertEquals("2", new JSONObject(RenbedorPushNotification.RenbedorPushGetTag(1)).getString("Level"));
		// consuming the first moves the next one down
		RenbedorPushNotification.RenbedorPushConsumeMessage(0);
		assertEquals(1, RenbedorPushNotification.RenbedorPushNotificationsCount());
		assertEquals("Hello", RenbedorPushNotification.RenbedorPushGetMessage(0));

		// the game sends a message to a user; the message is cleared once sent
		String user = Renbedor.getRenbedorUserID();
		// Called first for every outgoing message in this test, before the recipient and fields
		// are set.
		RenbedorPushNotification.RenbedorPushSend();
		RenbedorPushNotification.RenbedorAddRecipient(user);
		RenbedorPushNotification.setMessage("Come back");
		RenbedorPushNotification.setBadge(1);
		RenbedorPushNotification.setTag("{\"Gift\":\"5\"}");
		RenbedorPushNotification.sendPush();
		// msg returns to null once the send has finished, which is when the backend can be
		// checked.
		waitUntil(() -> RenbedorPushNotification.msg == null);
		assertEquals(1, backend.all("Message").size());
		JSONObject sent = backend.all("Message").get(0);
		assertEquals("Come back", sent.getString("MsgContent"));
		assertEquals(user, sent.getJSONArray("MsgUsers").getString(0));
		assertEquals("5", sent.getJSONObject("MsgTag").getString("Gift"));
		// a message built before the last one's answer came is kept: the game sends it with its own callback
		RenbedorPushNotification.RenbedorPushSend();
		RenbedorPushNotification.RenbedorAddRecipient(user);
		RenbedorPushNotification.sendPush();
		RenbedorPushNotification.RenbedorPushSend();
		RenbedorPushNotification.RenbedorAddRecipient(user);
		// A one-element array lets the anonymous callback set a flag that the waiting lambda can
		// read.
		final boolean[] answered = {false};
		RenbedorPushNotification.sendPush(new LiCallbackPush() {
			@Override
			public void onFailure(LiErrorHandler error) {
				answered[0] = true;
			}

			@Override
			public void onComplete() {
				answered[0] = true;
			}
		});
		waitUntil(() -> answered[0]);
		RenbedorPushNotification.setMessage("Again");
		// Three stored: the first message plus both later ones. The message built while the
		// previous send was still pending was sent, not dropped.
		assertEquals(3, backend.all("Message").size());

		// registering asks Google's service for a token with the game's sender id
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.RECEIVE");
		RenbedorPushNotification.RenbedorRegisterToGCM();
		assertEquals("com.google.android.c2dm.intent.REGISTER", lastStartedService().getAction());
		assertEquals("1234567", lastStartedService().getStringExtra("sender"));
		// its answer during the session is no message: the token goes to the push service, which stores and sends it
		fromPushService(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token-1"));
		// Still one game message and one queued push, so the registration answer changed neither.
		assertEquals(1, UnityPlayer.sentMessages.size());
		assertEquals(1, RenbedorPushNotification.RenbedorPushNotificationsCount());
		// The shadow only records started services, so the intent service is built and run by hand
		// on the intent it was given.
		Robolectric.buildIntentService(LiPushIntentService.class, lastStartedService()).create().handleIntent();
		// The token is written to the backend asynchronously, so the test waits until this device
		// UID's record carries it.
		waitUntil(() -> "token-1".equals(backend.get("Device", Renbedor.getDeviceUID()).optString("DeviceToken")));
	}
}
