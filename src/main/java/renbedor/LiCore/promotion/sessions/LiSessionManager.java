/*
 * Tracks app usage sessions, and game rounds within them, in static state and shared preferences.
 * sessionStart compares the current time, in epoch seconds, with the session end that sessionEnd
 * stored last, and the configured pause time decides whether to continue that session or count a
 * new one, firing promotion events either way. sessionEnd measures the elapsed seconds, stores the
 * end time and a running total, updates the profile's usage total, maximum and average, and sends
 * session analytics. gameStart, gamePause, gameResume and gameFinished move the instance's
 * GameStarted and GamePaused flags between idle, running and paused. Played seconds are carried
 * across pauses through a stored sum, and the game methods throw until sessionStart or
 * sessionResume has created the instance.
 */
package renbedor.LiCore.promotion.sessions;

import android.content.Context;

import renbedor.LiCore.AnAction;
import renbedor.LiCore.LiConfigInner;
import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONException;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class LiSessionManager extends LiSessionData {

    /**
     * The object whose game fields the game methods use; sessionStart or sessionResume creates it
     * lazily, and resetSession clears it.
     */
    private static LiSessionManager instance;
    private static String TAG = LiSessionManager.class.getCanonicalName();
    /**
     * Set only at the very end of a sessionStart that passed every check, and cleared by
     * sessionEnd once analytics were handed over, so while true a further sessionStart returns at
     * once.
     */
    private static boolean mSessionStarted = false;
    /**
     * 1 when sessionStart counted a new session and 0 when it continued one; sessionEnd passes it
     * as the first analytics argument, then resets it.
     */
    private static int IncSession = 0;
    // max seconds between sessions for them to count as one continued session
    private static final int SESSION_MAX_DELTA = LiConfigInner.getSessionPauseTime();

    /**
     * true while a session start is in progress
     */
    static boolean mStarting = false;


    /**
     * Returns mSessionStarted, which is true from a completed sessionStart until a sessionEnd that
     * reaches the analytics call without an exception.
     */
    public static boolean isDurignSession() {
        return mSessionStarted;
    }

    /**
     * Start user's session.
     *
     * @param aContext Context - used to read and write the session shared preferences
     */
    public static synchronized void sessionStart(final Context aContext) {
        // Passes no callback, so the events this start fires get null for it.
        sessionStart(aContext, null);
    }

    /**
     * Start user's session.
     *
     * @param aContext          Context - used to read and write the session shared preferences
     * @param promotionCallback {@link LiPromotionCallback} - implement this to know when promotion
     */
    public static synchronized void sessionStart(final Context aContext,final LiPromotionCallback promotionCallback) {
        // A null context logs a warning and leaves every flag as it was.
        if (aContext == null)
        {   LiLogger.logWarning("SessionStart ", "Context is null");
            return;}
        // mStarting is set only after all the checks below pass, and it is cleared just before
        // mSessionStarted is set.
        if (mStarting) {
            LiLogger.logWarning("LiSessionManager", "Session already being Started");
            return;
        }

        // The profile singleton and both databases must exist and be open; otherwise nothing is
        // flagged, so a later call can try again.
        if (ProfileData.getInstance() == null || getDatasourceWriter() == null || LiCoreDBmanager.getDatabase() == null
                || (!getDatasourceWriter().isOpen()) || (!LiCoreDBmanager.getDatabase().isOpen())) {
            LiLogger.logWarning("LiSessionManager", "Renbedor didn't init yet");
            return;
        }

        // A session that is already running makes this call a silent no-op.
        if (mSessionStarted) {
            return;
        }

        if (!mSessionStarted && !isInitialized) {
            LiLogger.logError("LiSession", "Renbedor isn't initialize");
            return;
        }

        // Every check has passed here, so the rest of the method runs to the end.
        mStarting = true;

        if (instance == null) {
            instance = new LiSessionManager();
        }

        // The end time in seconds that the last sessionEnd stored; the check below treats 0 as no
        // earlier session.
        long endTime = getSharedPrefrences().getLongValueFromSharedPref(LiRequestConst.getSpSessionEnd(),  LiRequestConst.getUserProfilePrefs(), aContext);
        // Epoch seconds, the same unit as the stored end time, so the difference below is in
        // seconds.
        long currentStartTime = new GregorianCalendar().getTimeInMillis() / 1000L;
        long timeDiff = currentStartTime - endTime;

        // For example, with a stored end of 1000 and a start at 1030, timeDiff is 30; if that is
        // within the pause time, the session continues and the use count stays the same.
        // sessionEnd makes the same test with a strict less-than.
        if (endTime != 0 && timeDiff <= SESSION_MAX_DELTA) {
            // A continued session fires pause and then resume only for a profile used more than
            // once, and only if more than one second passed.
            if (ProfileData.getInstance().ProfileDataUseCount > 1 && timeDiff > 1) {
                LiEventManager.checkEvent(LiEventManager.EventActions.APP_PAUSE, promotionCallback);
                LiEventManager.checkEvent(LiEventManager.EventActions.APP_RESUME, promotionCallback);
            }
            LiLogger.logInfo(LiSessionManager.class.getSimpleName(), "Continue previous Session");
            // A continued session does not count as a new session in the analytics.
            instance.IncSession = 0;
        } else {
            // When didregister is set and the profile was used before, APP_STOP for the previous
            // session fires before APP_START for the new one.
            if (didregister) {
                if (ProfileData.getInstance().ProfileDataUseCount > 1) {
                    LiEventManager.checkEvent(LiEventManager.EventActions.APP_STOP, promotionCallback);
                }
            }
            LiLogger.logInfo(LiSessionManager.class.getSimpleName(), "Starts New Session");
            // The use count rises by one and is written to the profile preferences as a float
            // under the field's name.
            ProfileData.getInstance().ProfileDataUseCount += 1;
            IncSession = 1;
            getSharedPrefrences().putFloatValueToSharedPref(ProfileDataData.LiFieldProfileData.ProfileDataUseCount.
                    toString(), ProfileData.getInstance().ProfileDataUseCount, LiRequestConst.getUserProfilePrefs(), aContext);
            LiEventManager.checkEvent(LiEventManager.EventActions.APP_START, promotionCallback);
        }

        // Resets the running total and makes this start time the base that sessionEnd measures
        // from.
        AppTotalTime = 0;

        AppStartDate = currentStartTime;
        mStarting = false;
        mSessionStarted = true;
    }

    /**
     * Restarts the timing only: no checks, no events, and mSessionStarted is left as it was,
     * though it does create the instance that the game methods need.
     */
    public static void sessionResume(Context aContext) {
        if (instance == null) {
            instance = new LiSessionManager();
        }


        AppStartDate = new GregorianCalendar().getTimeInMillis() / 1000L;
        AppTotalTime = 0;
    }

    /**
     * Ends user's session
     */
    public static synchronized void sessionEnd(final Context aContext) {
        // Ends the session with no callback for when the analytics are sent.
        sessionEnd(aContext, null);
    }

    /**
     * Ends user's session
     * @param aFinishedSendingAnalytics implement it to know when the session analytics were sent.
     * if the session start date is not set the call is ignored
     */
    public static synchronized void  sessionEnd(final Context aContext,final FinishedSendingAnalyticsCallback aFinishedSendingAnalytics)
    {
        if(aContext == null)
        { LiLogger.logWarning("SessionEnd ", "Context is null"); return;}
        if (!isInitialized) {
            LiLogger.logError("LiSession", "Renbedor isn't initialize");
            return;
        }

        // A missing profile singleton is reloaded locally, because the code below reads and writes
        // ProfileData.getInstance().
        if (ProfileData.getInstance() == null) {
            LiLogger.logWarning("userProfileData: ", "null");
            LiSessionData.loadUserProfileLocaly();
        }

        // A zero start time means no start was recorded, so nothing is measured or written.
        if (AppStartDate == 0) {
            LiLogger.logWarning("AppStartDate: ", "value is 0");
            return;
        }

        AppEndDate = new GregorianCalendar().getTimeInMillis() / 1000L;

        // The end time that the previous sessionEnd stored, used to tell whether this session
        // continues the previous one.
        long endTime = getSharedPrefrences().getLongValueFromSharedPref(LiRequestConst.getSpSessionEnd(),  LiRequestConst.getUserProfilePrefs(), aContext);
        long PreviousSessionTotalTime;

        // For a continuation the stored sum is added: with a stored sum of 300, a start at 1000
        // and an end at 1060, AppTotalTime is 360 and AppDeltaTime is 60, and only the 60 goes
        // into the profile's use total.
        if (endTime != 0 && AppStartDate - endTime < SESSION_MAX_DELTA) {
            PreviousSessionTotalTime = getSharedPrefrences().getLongValueFromSharedPref(LiRequestConst.getSpSessionPauseSum(), LiObjRequest.getUserProfilePrefs(), aContext);
            AppTotalTime = (AppEndDate - AppStartDate) + PreviousSessionTotalTime;
            AppDeltaTime = AppEndDate - AppStartDate ;
            LiLogger.logInfo(LiSessionManager.class.getSimpleName(), "Ends previous ended Session");
            ProfileData.getInstance().ProfileDataUseTotal = ProfileData.getInstance().ProfileDataUseTotal + AppDeltaTime;
        } else {
            if (AppStartDate == 0) {
                LiLogger.logError("SessionEnd", "Can't end session that didn't started. (AppStartDate == 0)");
                getSharedPrefrences().putLongValueToSharedPref(LiRequestConst.getSpSessionEnd(), AppEndDate, LiObjRequest.getUserProfilePrefs(), aContext);
                AppStartDate = 0;
                AppEndDate = 0;
                instance.IncSession = 0;
                mSessionStarted = false;
                return;
            }

            // For a new session, the total is just this session's length.
            LiLogger.logInfo(LiSessionManager.class.getSimpleName(), "Ends Session");
            AppTotalTime = AppEndDate - AppStartDate;
            ProfileData.getInstance().ProfileDataUseTotal = ProfileData.getInstance().ProfileDataUseTotal + AppTotalTime;
        }

        // These two values are what the next sessionStart and sessionEnd read to decide on a
        // continuation and to carry the running total.
        getSharedPrefrences().putLongValueToSharedPref(LiRequestConst.getSpSessionEnd(), AppEndDate, LiObjRequest.getUserProfilePrefs(), aContext);
        getSharedPrefrences().putLongValueToSharedPref(LiRequestConst.getSpSessionPauseSum(), AppTotalTime, LiObjRequest.getUserProfilePrefs(), aContext);


        // The start moves to the end time rather than 0, so another sessionEnd without a new start
        // measures from here, and since that start equals the stored end it is taken as a
        // continuation.
        AppStartDate = AppEndDate;
        AppEndDate = 0;

        // Keeps the larger of the stored maximum and AppTotalTime, which for a continued session
        // includes the earlier stretches.
        ProfileData.getInstance().ProfileDataUseMax = ProfileData.getInstance().ProfileDataUseMax >
                AppTotalTime ? ProfileData.getInstance().ProfileDataUseMax : AppTotalTime;

        // The average is the total use time divided by the use count, for example 600 over 3 uses
        // gives 200.
        ProfileData.getInstance().ProfileDataUseAvg = ProfileData.getInstance().ProfileDataUseTotal /
                ProfileData.getInstance().ProfileDataUseCount;
        try {
            // Saves the usage to the database first; if that throws, the profile update and
            // analytics are both skipped, and mSessionStarted stays true.
            LiCoreManager.getDatasource().updateProfile(LiCoreDBmanager.ProfileType.PROFILE_USAGE);
            try {
                // A failure here is only logged, and the analytics below are still sent.
                ProfileData.updateProfileAsync();
            } catch (LiErrorHandler liErrorHandler) {
                LiLogger.logError(TAG, "failed updateProfile " + liErrorHandler.getMessage() ,liErrorHandler);
            } catch (LiJSONException e) {
                LiLogger.logError(TAG, "failed uupdateProfile " + e.getMessage() ,e);
            }
            try {
                // Sends the delta of a continued session, or the total when the delta is 0; the
                // flags are cleared only if this returns without an exception.
                AnAction.addAnalytics(IncSession, (AppDeltaTime != 0 ? AppDeltaTime : AppTotalTime),0,0, aFinishedSendingAnalytics);
                instance.IncSession = 0;
                mSessionStarted = false;
                AppDeltaTime = 0;
            } catch (LiJSONException e) {
                LiLogger.logError(TAG, "failed updating Session Analytics " + e.getMessage());
            }
        } catch (LiJSONException e) {
            LiLogger.logError(TAG, "failed updating user's Profile " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Always returns true.
     */
    public static boolean didFinishSending() {
        return true;
    }

    /**
     * End a session if one is running, and then start a new session
     */

    public static synchronized void handleLoginAndLogout(Context aContext) {
        // Acts only during a session; the restart reads the end time just stored, so timeDiff is
        // about 0 and it continues that session when the pause time allows.
        if (mSessionStarted) {
            sessionEnd(aContext);
            sessionStart(aContext);
        }
    }

    /**
     * start to log and measure game status
     * the session must be started before, using LiSession.SessionStart()
     * @param GameName - name of the game. if null is passed "" used. (will be concluded as same game)
     * @param promotionCallback - may be null
     * @throws LiErrorHandler - if called before session started
     */
    public static synchronized void gameStart(String GameName, LiPromotionCallback promotionCallback) throws LiErrorHandler {
        // This checks only that the instance exists, not mSessionStarted, so after sessionEnd a
        // game can still start.
        if (instance == null) {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.SESSION_NOT_INITIALIZE, "Session must be started before hand using LiSesson.SessionStart() call");
        }
        // A null name becomes "", so null and "" count as the same game.
        if(GameName == null)
            GameName = "";

        LiLogger.logInfo(LiSessionManager.class.getSimpleName(), "Game Start");
        // The same game started again while running or paused is first closed as EXIT, which
        // raises the lose and game counts.
        if ((instance.GameStarted && instance.LiSessionGame.equals(GameName)) || (instance.GamePaused && instance.LiSessionGame.equals(GameName))) {
            // The EXIT finish sends analytics and resets the timing; the game is then marked
            // running again under the same name and counters.
            gameFinished(LiGameResult.EXIT, 0, 0, 0, 0, promotionCallback);
            instance.GameStarted = true;
        } else {
            // An idle start of the last game's name only adds to the game count, while a new name
            // seeds the counters from the profile JSON, using 0 for a field that is missing or
            // unreadable.
            if (!instance.GameStarted && !instance.GamePaused) {
                if (instance.LiSessionGame.equals(GameName)) {
                    instance.GameStarted = true;
                    instance.LiSessionGameCount++;
                } else {
                    instance.LiSessionGame = GameName;
                    instance.GameStarted = true;

                    if (ProfileData.getInstance().ProfileDataJson.has(ProfileDataData.LiFieldProfileData.FailedCount)) {
                        try {
                            instance.LiSessionGameLoseCount =
                                    ProfileData.getInstance().ProfileDataJson.getInt(ProfileDataData.LiFieldProfileData.FailedCount);
                        } catch (LiJSONException e) {
                            instance.LiSessionGameLoseCount = 0;
                        }
                    } else {
                        instance.LiSessionGameLoseCount = 0;
                    }


                    if (ProfileData.getInstance().ProfileDataJson.has(ProfileDataData.LiFieldProfileData.WinCount)) {
                        try {
                            instance.LiSessionGameSucceedCount =
                                    ProfileData.getInstance().ProfileDataJson.getInt(ProfileDataData.LiFieldProfileData.WinCount);
                        } catch (LiJSONException e) {
                            instance.LiSessionGameSucceedCount = 0;
                        }
                    } else {
                        instance.LiSessionGameSucceedCount = 0;
                    }

                    // The game count is seeded from the stored wins plus losses, and WinCount and
                    // FailedCount continue from the stored values.
                    instance.LiSessionGameCount = instance.LiSessionGameSucceedCount + instance.LiSessionGameLoseCount;
                }
            } else {
                // A different game that is running or paused is closed as EXIT under its old name,
                // then every counter starts at 0 for the new game, without being seeded from the
                // profile.
                gameFinished(LiGameResult.EXIT, 0, 0, 0, 0, promotionCallback);
                instance.GameStarted = true;
                instance.LiSessionGame = GameName;
                instance.LiSessionGameCount = 0;
                instance.LiSessionGameLoseCount = 0;
                instance.LiSessionGameSucceedCount = 0;
            }
        }
        // The stretch start in seconds, which gamePause and gameFinished subtract from the current
        // time.
        instance.LiSessionGameStartDate = Calendar.getInstance().getTimeInMillis() / 1000L;
        // GAME_STARTED fires on every path, after the start time is set.
        LiEventManager.checkEvent(LiEventManager.EventActions.GAME_STARTED, promotionCallback);
    }

    /**
     * Must be called after a game started with gameStart has ended.
     * Calling it when no game was started or paused logs an ERROR.
     * @param result - the game result
     * @param MainCurrencyUsed - main currency that was used in game
     * @param SecondaryCurrencyUsed - secondary currency that was used
     * @param score - score (if exist else 0)
     * @param bonus - any plus or minus (if exist else 0)
     * @param promotionCallback - may be null
     * @throws LiErrorHandler - if called out of Session
     */
    public static synchronized void gameFinished(LiGameResult result, int MainCurrencyUsed, int SecondaryCurrencyUsed, int score, int bonus, LiPromotionCallback promotionCallback) throws LiErrorHandler {
        if (instance == null) {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.SESSION_NOT_INITIALIZE, "Can't Finish game, Session ended before hand");
        }
        // With no game running or paused, nothing is counted, sent or fired; the call only logs.
        if (!instance.GameStarted && !instance.GamePaused) {
            LiLogger.logError(LiSessionManager.class.getSimpleName(), "Can't end a game that wasen't started");
        } else {
            LiLogger.logInfo(LiSessionManager.class.getSimpleName(), "Game Finished");
            instance.LiSessionGameCount++;

            long endTime = Calendar.getInstance().getTimeInMillis() / 1000L;
            // This counts only the seconds since the last gameStart or gameResume, up to the pause
            // when paused; time before a pause is kept in LiSessionGamePauseTime.
            instance.LiSessionGameTotalTime = instance.GamePaused ? getSharedPrefrences().getLongValueFromSharedPref(LiRequestConst.getSpGamePauseSum(), LiRequestConst.getUserProfilePrefs()) - instance.LiSessionGamePauseTime : endTime - instance.LiSessionGameStartDate;


            // Both flags are cleared, so a running game and a paused one both end up idle.
            instance.GameStarted = false;
            instance.GamePaused = false;
            try {
                // WIN and LOSE write their counter to the profile JSON and fire an event; EXIT
                // only raises the in-memory lose count and fires nothing.
                switch (result) {
                    case WIN:
                        instance.LiSessionGameSucceedCount++;
                        ProfileData.getInstance().ProfileDataJson.put(ProfileDataData.LiFieldProfileData.WinCount, instance.LiSessionGameSucceedCount);
                        LiEventManager.checkEvent(LiEventManager.EventActions.GAME_WIN, promotionCallback);
                        break;
                    case LOSE:
                        instance.LiSessionGameLoseCount++;
                        ProfileData.getInstance().ProfileDataJson.put(ProfileDataData.LiFieldProfileData.FailedCount, instance.LiSessionGameLoseCount);
                        LiEventManager.checkEvent(LiEventManager.EventActions.GAME_LOSE, promotionCallback);
                        break;
                    case EXIT:
                        instance.LiSessionGameLoseCount++;
                        break;
                }
                // Name, bonus and score are written for every result; a JSON failure above skips
                // these writes, but the analytics below are still sent.
                ProfileData.getInstance().ProfileDataJson.put(ProfileDataData.LiFieldProfileData.GameName, instance.LiSessionGame);
                ProfileData.getInstance().ProfileDataJson.put(ProfileDataData.LiFieldProfileData.Bonus, bonus);
                ProfileData.getInstance().ProfileDataJson.put(ProfileDataData.LiFieldProfileData.Score, score);
            } catch (LiJSONException e) {
                LiLogger.logError(LiSessionManager.class.getSimpleName(), "Failed updating GameSession " + e.getMessage());
            }


            // The time sent is the current stretch plus the seconds carried from before pauses:
            // with 70 carried in by gameResume, a stretch from 200 to 220 sends 90, and a finish
            // while paused sends the stored sum itself.
            AnAction.addAnalytics(instance.LiSessionGame, result, 1, instance.LiSessionGameTotalTime + instance.LiSessionGamePauseTime, score, MainCurrencyUsed, SecondaryCurrencyUsed, bonus);

            // Zeroes the timing and the stored sum, so the next game starts counting from nothing.
            instance.LiSessionGameTotalTime = 0;
            instance.LiSessionGamePauseTime = 0;
            instance.LiSessionGameStartDate = 0;
            getSharedPrefrences().putLongValueToSharedPref(LiRequestConst.getSpGamePauseSum(), 0, LiRequestConst.getUserProfilePrefs());
        }
    }

    /**
     * Calling pause when game not started will result in ERROR
     * @throws LiErrorHandler - called out of Session
     */
    public static synchronized void gamePause() throws LiErrorHandler {

        if (instance == null) {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.SESSION_NOT_INITIALIZE, "Can't pause game, Session ended before hand ");
        }

        LiLogger.logInfo(LiSessionManager.class.getSimpleName(), "Game Pause");
        // Only a running game can be paused; pausing an idle or already paused game just logs.
        if (!instance.GameStarted) {
            LiLogger.logError(LiSessionManager.class.getSimpleName(), "Can't pause a game that wasen't started");
        } else {
            instance.GameStarted = false;
            instance.GamePaused = true;

            // The stored sum is normally 0 at this point, since gameResume and gameFinished both
            // zero it.
            instance.LiSessionGamePauseTime += getSharedPrefrences().getLongValueFromSharedPref(LiRequestConst.getSpGamePauseSum(),  LiRequestConst.getUserProfilePrefs());

            // This adds the current stretch to the played seconds moved in at the last resume and
            // the stored ones. For example, 40 with a start at 100 and a pause at 130 writes 70.
            long pauseSum = instance.LiSessionGamePauseTime + (Calendar.getInstance().getTimeInMillis() / 1000L - instance.LiSessionGameStartDate);
            getSharedPrefrences().putLongValueToSharedPref(LiRequestConst.getSpGamePauseSum(), pauseSum, LiRequestConst.getUserProfilePrefs());

            // GAME_PAUSE fires with no callback.
            LiEventManager.checkEvent(LiEventManager.EventActions.GAME_PAUSE);
        }
    }

    /**
     * Calling resume when game isn't paused does nothing
     * @throws LiErrorHandler - called out of Session
     */
    public static synchronized void gameResume() throws LiErrorHandler {
        if (instance == null) {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.SESSION_NOT_INITIALIZE, "Can't resume game before Starting session");
        }

        LiLogger.logInfo(LiSessionManager.class.getSimpleName(), "Game Resume");
        // Only a paused game resumes; in any other state the call just logs.
        if (!instance.GameStarted && instance.GamePaused) {
            // A new stretch starts now, so the paused time itself is never counted.
            instance.LiSessionGameStartDate = Calendar.getInstance().getTimeInMillis() / 1000L;

            instance.GameStarted = true;
            instance.GamePaused = false;

            // Moves the stored played seconds into memory and zeroes the stored sum, so a later
            // pause adds only the new stretch to them, as with the 70 in gamePause.
            instance.LiSessionGamePauseTime = getSharedPrefrences().getLongValueFromSharedPref(LiRequestConst.getSpGamePauseSum(),  LiRequestConst.getUserProfilePrefs());
            getSharedPrefrences().putLongValueToSharedPref(LiRequestConst.getSpGamePauseSum(), 0, LiRequestConst.getUserProfilePrefs());

            // GAME_RESUME fires with no callback.
            LiEventManager.checkEvent(LiEventManager.EventActions.GAME_RESUME);
        }
    }


    /**
     * Only the instance is dropped, so the game methods throw until sessionStart or sessionResume
     * makes a new one; the static session flags keep their values.
     */
    public static void resetSession() {
        instance = null;
    }

    /**
     * gameFinished switches on the constant itself to choose which counter to raise and which
     * event to fire.
     */
    public enum LiGameResult {
        WIN(0), LOSE(1), EXIT(2);

        public final int id;

        private LiGameResult(int value) {
            id = value;
        }

    }



    /**
     * Passed from sessionEnd to AnAction.addAnalytics, which decides when finishedSending is
     * called.
     */
    public interface FinishedSendingAnalyticsCallback {

        void finishedSending();

    }
}
