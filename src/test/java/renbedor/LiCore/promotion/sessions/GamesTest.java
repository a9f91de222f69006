/*
 * Drives LiSessionManager's game calls (start, pause, resume, finish) inside SDK sessions and
 * checks what reaches the backend. That means the per-game AnAction rows of kind 3, whose
 * parameters sum up wins, losses, time, score and bonus, and the counts kept in the profile's
 * ProfileDataJson. Time is steered by overwriting the stored pause sum in the user profile
 * preferences instead of by waiting. The time assertions therefore allow a few seconds of real
 * elapsed time. Each test ends the session and then waits before it reads the game rows.
 */
package renbedor.LiCore.promotion.sessions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.Callable;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.promotion.sessions.LiSessionManager.LiGameResult;

import testsupport.SdkTest;

public class GamesTest extends SdkTest {

	/**
	 * Writes a value in seconds into the user profile preferences; the tests use it to replace a
	 * running pause sum, as if that much time had already been spent.
	 */
	private void put(String key, long seconds) {
		Renbedor.getSharedPrefrences().putLongValueToSharedPref(key, seconds, LiRequestConst.getUserProfilePrefs(), activity);
	}

	/**
	 * Returns the parameters of the first AnAction row whose ID equals the game name exactly,
	 * after checking that it is a game row (kind 3); fails the test when no row has that ID.
	 */
	private JSONObject sent(String game) throws Exception {
		for (JSONObject row : backend.all("AnAction")) {
			if (row.getString("AnActionID").equals(game)) {
				assertEquals(3, row.getInt("AnActionKind"));
				return row.getJSONObject("AnActionParameters");
			}
		}
		throw new AssertionError("not sent: " + game);
	}

	@Test
	public void winsAndLossesAreCountedInTheProfileAndSentAsGameAnalytics() throws Exception {
		// Before the SDK starts there is no session, so starting a game must throw
		// SESSION_NOT_INITIALIZE.
		try {
			LiSessionManager.gameStart("g1", null);
			fail();
		} catch (LiErrorHandler e) {
			assertEquals(LiErrorHandler.RenbedorResponse.SESSION_NOT_INITIALIZE, e.getErrorType());
		}
		assertEquals("complete", startSdk());
		LiSessionManager.sessionEnd(activity); // the profile was sent once already
		LiSessionManager.sessionStart(activity);

		LiSessionManager.gameStart("g1", null);
		LiSessionManager.gamePause();
		put(LiRequestConst.getSpGamePauseSum(), 40); // as if 40 s were played before the pause
		LiSessionManager.gameResume();
		// A second pause and resume with nothing stored adds only the real seconds between the
		// calls, which keeps TimeSucceed under 45.
		LiSessionManager.gamePause();
		LiSessionManager.gameResume();
		// The fourth and fifth arguments feed ScoreSucceed and BonusSucceed: 30 here plus 10 from
		// the later win gives 40, and 5 plus 0 gives 5.
		LiSessionManager.gameFinished(LiGameResult.WIN, 1, 2, 30, 5, null);

		put(LiRequestConst.getSpSessionPauseSum(), 100); // the session's time is not the game's
		LiSessionManager.gameStart("g2", null);
		LiSessionManager.gamePause();
		LiSessionManager.gameFinished(LiGameResult.LOSE, 0, 0, 7, 0, null); // finished while paused

		// g1 again in the same session: its win joins the first one in a single row, so
		// CountSucceed becomes 2.
		LiSessionManager.gameStart("g1", null);
		LiSessionManager.gameFinished(LiGameResult.WIN, 0, 0, 10, 0, null);
		LiSessionManager.sessionEnd(activity);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				int rows = 0; // session and game rows (promotion rows may come too)
				for (JSONObject row : backend.all("AnAction")) {
					rows += row.optInt("AnActionKind") > 1 ? 1 : 0;
				}
				// Two session ends and two games give four rows: one session row per end and one
				// row per game.
				return rows == 4;
			}
		});

		JSONObject g1 = sent("g1");
		assertEquals(2, g1.getInt("CountSucceed"));
		// Only the first win carries time: the 40 s written before its resume plus a few real
		// seconds, while the second win adds almost none.
		assertTrue(g1.getInt("TimeSucceed") >= 40 && g1.getInt("TimeSucceed") < 45);
		assertEquals(40, g1.getInt("ScoreSucceed"));
		assertEquals(5, g1.getInt("BonusSucceed"));
		assertFalse(g1.has("CountFailed"));
		JSONObject g2 = sent("g2");
		assertEquals(1, g2.getInt("CountFailed"));
		// The 100 s written to the session pause sum does not reach g2, which is finished at once.
		assertTrue(g2.optInt("TimeFailed") < 5);
		JSONObject played = backend.get("ProfileData", Renbedor.getRenbedorUserID()).getJSONObject("ProfileDataJson");
		assertEquals(2, played.getInt("WinCount"));
		assertEquals(1, played.getInt("FailedCount"));
		// GameName holds the game played last, g1, not g2.
		assertEquals("g1", played.getString("GameName"));

		// a new launch gets the profile back, and the next win is sent on top of it
		Renbedor.onDestroy();
		// After onDestroy the SDK starts over; reaching a WinCount of 3 shows that the stored 2
		// was loaded and the new win was added on top of it.
		assertEquals("complete", startSdk());
		LiSessionManager.gameStart("g1", null);
		LiSessionManager.gameFinished(LiGameResult.WIN, 0, 0, 10, 0, null);
		LiSessionManager.sessionEnd(activity);
		waitUntil(() -> backend.get("ProfileData", Renbedor.getRenbedorUserID()).getJSONObject("ProfileDataJson").getInt("WinCount") == 3);
	}

	@Test
	public void aGameStartedAgainOrFinishedWhilePausedIsCountedOnce() throws Exception {
		assertEquals("complete", startSdk());
		LiSessionManager.gameStart("g1", null);
		LiSessionManager.gameStart("g1", null); // the first one ends as an exit
		LiSessionManager.gameFinished(LiGameResult.WIN, 0, 0, 10, 0, null);
		// Only the game that was finished counts as a win, so WinCount is 1, not 2.
		assertEquals(1, ProfileData.getInstance().ProfileDataJson.getInt("WinCount"));

		LiSessionManager.gameStart("g2", null);
		LiSessionManager.gamePause();
		put(LiRequestConst.getSpGamePauseSum(), 40); // as if 40 s were played before the pause
		// Finishing while paused takes the stored sum as it stands, so TimeFailed is exactly 40
		// with no real seconds added.
		LiSessionManager.gameFinished(LiGameResult.LOSE, 0, 0, 7, 0, null);
		LiSessionManager.gameStart("g3", null);
		LiSessionManager.gamePause();
		LiSessionManager.gameResume();
		LiSessionManager.gameFinished(LiGameResult.WIN, 0, 0, 10, 0, null);
		// A one-element array lets the lambda set the flag, because captured locals must be
		// effectively final.
		final boolean[] sent = {false};
		LiSessionManager.sessionEnd(activity, () -> sent[0] = true);
		waitUntil(() -> sent[0]);
		assertEquals(40, sent("g2").getInt("TimeFailed"));
		// A pause and resume with nothing stored leaves only the real elapsed time, under 5 s.
		assertTrue(sent("g3").optInt("TimeSucceed") < 5);
	}

	@Test
	public void aLevelsGameAnalyticsHoldOnlyThatLevelsGames() throws Exception {
		assertEquals("complete", startSdk());
		LiSessionManager.gameStart("level-10", null);
		LiSessionManager.gameFinished(LiGameResult.WIN, 0, 0, 10, 0, null);
		LiSessionManager.gameStart("level-1", null);
		LiSessionManager.gameFinished(LiGameResult.LOSE, 0, 0, 3, 0, null);
		LiSessionManager.gameStart("level-10", null);
		LiSessionManager.gameFinished(LiGameResult.WIN, 0, 0, 20, 0, null);
		final boolean[] sent = {false};
		LiSessionManager.sessionEnd(activity, () -> sent[0] = true);
		waitUntil(() -> sent[0]);

		// level-1 is a prefix of level-10; its row holding only its own loss shows that rows are
		// kept apart by the exact game ID.
		JSONObject level1 = sent("level-1");
		assertEquals(1, level1.getInt("CountFailed"));
		assertFalse(level1.has("CountSucceed"));
		assertEquals(2, sent("level-10").getInt("CountSucceed"));
	}
}
