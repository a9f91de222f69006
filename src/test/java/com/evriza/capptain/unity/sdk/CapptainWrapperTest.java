/*
 * Checks that the wrapper turns the game's string calls into agent calls. Each JSON parameter
 * string becomes a Bundle of string values, an empty string becomes a null bundle, and malformed
 * JSON throws. The agent records every call as an array holding the method name followed by its
 * arguments, which the test reads by index.
 */
package com.evriza.capptain.unity.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.evriza.capptain.android.sdk.CapptainAgent;

import testsupport.SdkTest;

public class CapptainWrapperTest extends SdkTest {

	@Test
	public void unityCallsReachTheAgentWithTheirJsonAsBundles() throws Exception {
		// The launching intent's data URI is what getActivityUrl reports after setActivity.
		Activity game = Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("game://level/3"))).setup().get();
		CapptainWrapper.setActivity(game);
		assertEquals("game://level/3", CapptainWrapper.getActivityUrl());
		CapptainAgent agent = CapptainAgent.getInstance(game);

		CapptainWrapper.startActivity("Menu", "{\"level\":3,\"mode\":\"hard\"}");
		Object[] call = agent.received.get(0);
		assertEquals("startActivity", call[0]);
		assertEquals("Menu", call[1]);
		Bundle extras = (Bundle) call[2];
		// Exactly the two JSON keys, with no extra entries added to the bundle.
		assertEquals(2, extras.size());
		assertEquals("3", extras.getString("level")); // every value goes as text
		assertEquals("hard", extras.getString("mode"));

		CapptainWrapper.sendJobEvent("Tick", "Download", "{\"n\":1}");
		call = agent.received.get(1);
		assertEquals("sendJobEvent", call[0]);
		assertEquals("Tick", call[1]);
		assertEquals("Download", call[2]);
		assertEquals("1", ((Bundle) call[3]).getString("n"));

		// no parameters: no bundle
		CapptainWrapper.sendEvent("Won", "");
		// Index 2 of that call's array is the bundle argument.
		assertNull(agent.received.get(2)[2]);

		CapptainWrapper.setEnabled(false);
		assertFalse(CapptainWrapper.isEnabled());

		try {
			CapptainWrapper.sendError("Crash", "{not json");
			fail();
		} catch (RuntimeException e) {
			assertEquals("cannot parse JSON: {not json", e.getMessage());
		}
		// The failed sendError added no entry to the four recorded before it.
		assertEquals(4, agent.received.size());
	}
}
