/*
 * Tests the activities that show a promotion the game asked for. Each case sets the static
 * promotion and request id, builds the activity, acts on its dialog, then destroys it and reads
 * the one message the game received. The result JSON carries the request id, an action type (1 for
 * succeeded, 0 for cancelled), an info string and the ordinal of the result kind. With a request
 * id of 0 nothing is reported. The twin activity is driven the same way through its own static
 * fields.
 */
package com.norrimex.Unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import renbedor.LiCore.promotion.sessions.LiEventManager;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback;
import renbedor.LiJson.LiJSONObject;

import com.renbedor.Promotion.Promotion;
import com.renbedor.R;
import com.renbedor.RenbedorManager.LiConfig;
import com.unity3d.player.UnityPlayer;

import testsupport.SdkTest;

public class UnityPromotionTest extends SdkTest {

	/** A promotion as the game's promotion list hands it over. */
	static Promotion promotion(LiEventManager.Actionkind kind, String data) throws Exception {
		// Only the action kind and its JSON data are filled in; the rest of the promotion keeps
		// its defaults.
		Promotion promotion = new Promotion() {
		};
		promotion.PromotionActionKind = kind;
		promotion.PromotionActionData = new LiJSONObject(data);
		return promotion;
	}

	/** The one result message the game received, as JSON. */
	static JSONObject result() throws Exception {
		assertEquals(1, UnityPlayer.sentMessages.size());
		// The limit of 3 keeps any '|' inside the JSON payload in the third part. Removing the
		// message leaves the list empty, so the next result() again expects exactly one.
		String[] message = UnityPlayer.sentMessages.remove(0).split("\\|", 3);
		assertEquals("RenbedorPromotionListenerGameObject", message[0]);
		assertEquals("methodRenbedorPromotionResult", message[1]);
		return new JSONObject(message[2]);
	}

	@Test
	public void unityShowsPromotionsAndHearsTheirResults() throws Exception {
		// Set before startSdk, so the SDK starts with the ad network enabled for the network
		// promotions further down.
		LiConfig.EnableChartboost = true;
		assertEquals("complete", startSdk());

		// no request pending (id 0): the activity closes at once and reports nothing
		LiAdNetworkActivity.promotion = promotion(LiEventManager.Actionkind.STRING, "{\"Text\":\"Hi\"}");
		ActivityController<LiAdNetworkActivity> idle = Robolectric.buildActivity(LiAdNetworkActivity.class).setup();
		assertTrue(idle.get().isFinishing());
		idle.destroy();
		assertTrue(UnityPlayer.sentMessages.isEmpty());

		// a text promotion: shown, its button pressed, the result reaches the game under the request's id
		LiAdNetworkActivity.uniqueActionID = 7;
		ActivityController<LiAdNetworkActivity> shown = Robolectric.buildActivity(LiAdNetworkActivity.class).setup();
		ShadowDialog.getLatestDialog().findViewById(R.id.li_promo_button).performClick();
		assertTrue(shown.get().isFinishing());
		shown.pause().stop().destroy();
		// result() asserts a single message, so the click plus the lifecycle end sent one result,
		// not two.
		JSONObject result = result();
		assertEquals(7, result.getInt("UniqueActionID"));
		assertEquals(1, result.getInt("ActionType")); // Succeded
		assertEquals("Hi", result.getString("Info"));

		// closed with back (the dialog cancels): Cancelled
		LiAdNetworkActivity.uniqueActionID = 8;
		shown = Robolectric.buildActivity(LiAdNetworkActivity.class).setup();
		assertEquals("Hi", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.li_promo_text)).getText().toString());
		ShadowDialog.getLatestDialog().onBackPressed();
		// The back press cancels the dialog. Idling the main looper runs the posted cancel
		// handling before the activity's state is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown.get().isFinishing());
		shown.pause().stop().destroy();
		result = result();
		assertEquals(8, result.getInt("UniqueActionID"));
		assertEquals(0, result.getInt("ActionType"));

		// an ad network's promotion: the game hears that network's result kind
		LiAdNetworkActivity.promotion = promotion(LiEventManager.Actionkind.CHARTBOOST, "{\"CB_Android\":\"Level\"}");
		// No interaction here: the activity is built and destroyed, the id is still 8 from before,
		// and only the result kind is checked.
		Robolectric.buildActivity(LiAdNetworkActivity.class).setup().pause().stop().destroy();
		assertEquals(LiPromotionCallback.LiPromotionResult.PromotionResultChartboost.ordinal(), result().getInt("ResultType"));

		// the older twin with a Chartboost promotion: the network's ad closes, the game hears Cancelled
		ChartboostDialog.promotion = promotion(LiEventManager.Actionkind.CHARTBOOST, "{\"CB_Android\":\"Level\"}");
		// The twin keeps its own static promotion and id, separate from LiAdNetworkActivity's.
		ChartboostDialog.uniqueActionID = 9;
		ActivityController<ChartboostDialog> chartboost = Robolectric.buildActivity(ChartboostDialog.class).setup();
		assertTrue(chartboost.get().isFinishing());
		chartboost.pause().stop().destroy();
		result = result();
		assertEquals(9, result.getInt("UniqueActionID"));
		assertEquals(0, result.getInt("ActionType"));
		assertEquals("User Cancelled", result.getString("Info"));
		assertEquals(LiPromotionCallback.LiPromotionResult.PromotionResultChartboost.ordinal(), result.getInt("ResultType"));

		// back on the twin before its next promotion answers: Cancelled, not the last promotion's outcome
		ChartboostDialog.promotion = promotion(LiEventManager.Actionkind.STRING, "{\"Text\":\"Hi\"}");
		chartboost = Robolectric.buildActivity(ChartboostDialog.class).setup();
		chartboost.get().onBackPressed();
		chartboost.pause().stop().destroy();
		result = result();
		// An empty Info and the Nothing kind show that the previous network result was not carried
		// over into this answer.
		assertEquals(0, result.getInt("ActionType"));
		assertEquals("", result.getString("Info"));
		assertEquals(LiPromotionCallback.LiPromotionResult.PromotionResultNothing.ordinal(), result.getInt("ResultType"));
	}
}
