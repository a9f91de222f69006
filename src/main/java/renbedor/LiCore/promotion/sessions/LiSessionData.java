/*
 * Holds the state of a play session as plain fields: the game name, counters, score, bonus,
 * timestamps, pause time and last result. It also has static app-wide start, end, total and delta
 * times shared by every instance. LiFieldLiSession names the session's fields as LiField keys.
 */
package renbedor.LiCore.promotion.sessions;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiField;

class LiSessionData extends LiCoreManager {

    public enum LiFieldLiSession implements LiField {
        LiSessionNone, LiSessionID, LiSessionLastUpdate, LiSessionStartDate, LiSessionEndDate, LiSessionLevel, LiSessionScore, LiSessionBonus, LiSessionTotalTime, LiSessionSuccess, LiSessionLevelResult
    }

    public final static String kClassName = "LiSession";
    protected static long AppStartDate = 0, AppEndDate = 0, AppTotalTime = 0,
            AppDeltaTime = 0;
    public String LiSessionTag;
    public String LiSessionGame = "default";
    public int LiSessionGameCount = 0;
    public long LiSessionGameStartDate = 0, LiSessionGameEndDate = 0,
            LiSessionGameTotalTime;
    public int LiSessionScore = 0;
    public int LiSessionGameLoseCount = 0, LiSessionGameSucceedCount = 0;
    public int LiSessionCount = 0, LiSessionBonus = 0;
    public long LiSessionGamePauseTime = 0;
    public LiSessionManager.LiGameResult LiSessionGameResult;

    /**
     * Both flags start false.
     */
    protected boolean GameStarted = false;
    protected boolean GamePaused = false;

}
