/*
 * Runs sessions through LiSessionManager and checks the session rows (AnAction kind 2) and the
 * profile that the backend receives, then the usage and spending classes the SDK derives. A
 * session restarted right after its end is continued and sends a row with Count 0. A session
 * restarted after a long pause counts as new. The test forces the long pause by moving the stored
 * end time back.
 */
package renbedor.LiCore.promotion.sessions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import renbedor.LiCore.Renbedor;
import renbedor.LiCore.Renbedor.LiSpendingProfile;
import renbedor.LiCore.Renbedor.LiUsageProfile;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager.ProfileType;

import testsupport.SdkTest;

public class SessionsTest extends SdkTest {

	/** The session rows (AnActionKind 2) the backend got. */
	private List<JSONObject> sessionRows() {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject row : backend.all("AnAction")) {
			if (row.optInt("AnActionKind") == 2) {
				rows.add(row);
			}
		}
		return rows;
	}

	/**
	 * Ends the session and waits until the backend holds this many session rows in total, so the
	 * argument also counts the rows of all earlier sessions.
	 */
	private void endSession(final int rows) throws Exception {
		LiSessionManager.sessionEnd(activity);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return sessionRows().size() == rows;
			}
		});
	}

	/** Sessions with the backend's profile settings (seed.json): usage Civilan from 1 use, Sergeant from 2. */
	@Test
	public void aShortPauseContinuesTheSessionALongOneStartsANewOne() throws Exception {
		assertEquals("complete", startSdk());
		assertTrue(LiSessionManager.isDurignSession());
		endSession(1);
		assertFalse(LiSessionManager.isDurignSession());
		// One use so far, which gives the Civilan class.
		assertEquals(LiUsageProfile.Civilan, Renbedor.getUserUsageProfile());

		LiSessionManager.sessionStart(activity); // right after the end: the session goes on
		endSession(2);
		// The stored end is in whole seconds since the epoch; moving it 100 s back makes the next
		// start look like a long pause.
		Renbedor.getSharedPrefrences().putLongValueToSharedPref(LiRequestConst.getSpSessionEnd(),
				System.currentTimeMillis() / 1000 - 100, LiRequestConst.getUserProfilePrefs(), activity);
		LiSessionManager.sessionStart(activity); // after a pause of 100 s: a new session
		endSession(3);

		List<JSONObject> rows = sessionRows();
		// Expected per row: the first and third sessions count and the continued second one does
		// not; only the very first row is Unique.
		int[] counts = {1, 0, 1};
		for (int i = 0; i < 3; i++) {
			JSONObject parameters = rows.get(i).getJSONObject("AnActionParameters");
			assertEquals(counts[i], parameters.getInt("Count"));
			assertEquals(i == 0 ? 1 : 0, parameters.getInt("Unique"));
		}
		assertEquals(LiUsageProfile.Sergeant, Renbedor.getUserUsageProfile());
		JSONObject profile = backend.get("ProfileData", Renbedor.getRenbedorUserID());
		// Two counted uses, matching the Count values 1 + 0 + 1, move the user to Sergeant.
		assertEquals(2, profile.getInt("ProfileDataUseCount"));
		assertEquals(LiUsageProfile.Sergeant.ordinal(), profile.getInt("ProfileDataUseProfile"));

		// a purchase classifies the spending the same way (spend Tourist from 1 purchase, Rockefeller from 100 spent)
		ProfileData.getInstance().ProfileDataSpendCount = 1;
		ProfileData.getInstance().ProfileDataSpendTotal = 0.99f;
		// updateProfile reclassifies from the profile's current fields: one purchase totalling
		// 0.99 gives Tourist, and a total of 150, past 100, gives Rockefeller.
		Renbedor.getDatasource().updateProfile(ProfileType.PROFILE_SPENT);
		assertEquals(LiSpendingProfile.Tourist, Renbedor.getUserSpendingProfile());
		ProfileData.getInstance().ProfileDataSpendTotal = 150;
		Renbedor.getDatasource().updateProfile(ProfileType.PROFILE_SPENT);
		assertEquals(LiSpendingProfile.Rockefeller, Renbedor.getUserSpendingProfile());
	}
}
