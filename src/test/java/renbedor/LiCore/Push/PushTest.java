/*
 * Exercises GCM push handling end to end. The SDK's REGISTER request is captured from the started
 * services, and the replies Google's service would send are fed back through LiPushManager and
 * LiPushIntentService by deliver. The test then waits until the backend's Device record holds the
 * token. After unregistering, it checks that the token on the backend is replaced. It delivers two
 * messages and inspects the notifications they raise and the activity opened by their content
 * intent. Finally it sends push messages through LiObjPushMessage, checking the stored Message
 * record and the failure reported for an unknown recipient. The field app must be set before any
 * helper runs.
 */
package renbedor.LiCore.Push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.Renbedor;

import com.renbedor.RenbedorManager.LiConfig;

import example.GameActivity;
import testsupport.SdkTest;

public class PushTest extends SdkTest {

	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private Application app;
	private String pushResult;

	/** The next service the SDK started with this action. */
	private Intent started(String action) {
		// Takes services off Robolectric's started-service queue until one matches, and discards
		// the others. Whatever it skips is gone for later calls, so the calls must follow the
		// order in which the SDK starts its services.
		for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
			if (action.equals(i.getAction())) {
				return i;
			}
		}
		throw new AssertionError("not started: " + action);
	}

	/** What Google's push service sends, received as a game's receiver hands it on. */
	private void deliver(Intent intent) {
		// The manager carries the notification target and package name. runIntentInService queues
		// a service start, which is then taken from the queue and handled synchronously through
		// Robolectric's service controller, so the intent has been processed when deliver returns.
		LiPushManager manager = new LiPushManager(intent);
		manager.setNotificationClass(GameActivity.class);
		manager.setPackageName(app.getPackageName());
		LiPushIntentService.runIntentInService(app, intent, manager);
		Robolectric.buildIntentService(LiPushIntentService.class, started(intent.getAction())).create().handleIntent();
	}

	private void waitForToken(final String token) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				JSONObject device = backend.get("Device", Renbedor.getDeviceUID());
				// Matches only once the SDK has reported this token to the backend's record for
				// the current device.
				return token.equals(device.optString("DeviceToken"));
			}
		});
	}

	private void send(String recipient) throws Exception {
		// Cleared first so that the wait below ends only on this send's own callback.
		pushResult = null;
		LiObjPushMessage message = new LiObjPushMessage();
		message.setMSG("Your turn");
		message.addRecipient(recipient);
		message.sendAsync(new LiCallbackPush() {
			public void onComplete() {
				pushResult = "sent";
			}

			public void onFailure(LiErrorHandler error) {
				// The error type is kept as text so that the test can compare it with a response
				// name such as RESPONSE_APP_USER_NOT_EXIST.
				pushResult = String.valueOf(error.getErrorType());
			}
		});
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return pushResult != null;
			}
		});
	}

	@Test
	public void theTokenIsStoredSentAndClearedAndAMessageOpensTheGame() throws Exception {
		// The sender id is set before the SDK starts, and the REGISTER request must carry it as
		// its "sender" extra.
		LiConfig.GoogleGCM = "sender-1";
		app = activity.getApplication();
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.RECEIVE");
		assertEquals("complete", startSdk());

		Renbedor.registerToGCM();
		Intent ask = started("com.google.android.c2dm.intent.REGISTER");
		assertEquals("sender-1", ask.getStringExtra("sender"));
		deliver(new Intent(REGISTRATION).putExtra("registration_id", "token-1"));
		waitForToken("token-1");
		assertTrue(Renbedor.isRegisterToGCM());

		Renbedor.unRegisterFromGCM();
		started("com.google.android.c2dm.intent.UNREGISTER");
		// isRegisterToGCM is already false right after the UNREGISTER request, before Google's
		// reply arrives, and it stays false afterwards.
		assertFalse(Renbedor.isRegisterToGCM());
		deliver(new Intent(REGISTRATION).putExtra("unregistered", "sender-1"));
		// After the "unregistered" reply, the backend's DeviceToken becomes the marker
		// DontSendPush instead of the old token.
		waitForToken("DontSendPush");
		assertFalse(Renbedor.isRegisterToGCM());

		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "Your turn").putExtra("badge", "3"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is taken from the badge extra "3", and the title shows the same
		// count as "(3)".
		Notification notification = shadowOf(nm).getNotification(3);
		assertEquals("New Message received(3)", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your turn", notification.extras.getString(Notification.EXTRA_TEXT));
		// Firing the content intent starts GameActivity, the class set in deliver, with the alert
		// text carried over as an extra.
		notification.contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Your turn", opened.getStringExtra("alert"));
		// a badge that is not a number: the message shows all the same
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "Your move").putExtra("badge", "new"));
		// The badge "new" is not a number, yet the message still raises a notification, so two are
		// now shown.
		assertEquals(2, shadowOf(nm).size());

		send(Renbedor.getRenbedorUserID());
		assertEquals("sent", pushResult);
		// The message sent to the current user is stored as the first Message record, with its
		// text and its recipient ids.
		JSONObject message = backend.all("Message").get(0);
		assertEquals("Your turn", message.getString("MsgContent"));
		assertEquals(Renbedor.getRenbedorUserID(), message.getJSONArray("MsgUsers").getString(0));
		send("nobody");
		assertEquals("RESPONSE_APP_USER_NOT_EXIST", pushResult);
	}
}
