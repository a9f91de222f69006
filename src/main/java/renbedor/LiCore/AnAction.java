/*
 * Stores analytics events as rows of an AnAction table and uploads them in batches. Each row has
 * an id, a kind taken from the ordinal of the AnActions enum (promo, session or game), a local
 * time and a JSON object of counters. The addAnalytics overloads do their work on AsyncTask
 * background threads: each reads the rows matching its id and kind through LiFilters, adds their
 * counters to the new ones, deletes the old rows and writes one merged row with replace.
 * sendAnalytics tags unsent rows, whose udid is '0', with a fresh UUID and posts rows as a JSON
 * array. On success it deletes the tagged rows; otherwise it sets their udid back to '0' so a
 * later call retries them.
 */
package renbedor.LiCore;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

import renbedor.LiCore.communication.LiFilters;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.communication.LiUtility;
import renbedor.LiCore.promotion.sessions.LiSessionManager;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiCore.sqlDB.database.LiDbObject;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Row model for one analytics entry; the fields it fills are declared in AnActionData, and the
 * static methods below keep the merged counters for each id and kind in the AnAction table.
 */
public final class AnAction extends AnActionData {

    /**
     * Gives every field a neutral value: id "0", both times at epoch millisecond 0, kind 0 (the
     * NULL ordinal) and an empty parameter object.
     */
    public AnAction() {
        super();
        AnActionID = "0";
        AnActionLastUpdate = new GregorianCalendar();
        AnActionLastUpdate.setTimeInMillis(0);
        AnActionParameters = new LiJSONObject();
        AnActionKind = 0;
        AnActionLocalTime = new GregorianCalendar();
        AnActionLocalTime.setTimeInMillis(0);
    }
    
    /**
     * Sets only the id; unlike the no-argument constructor it does not initialise the times, kind
     * or parameters here.
     */
    public AnAction(String AnActionID) {
        this.AnActionID = AnActionID;
    }
	
    public AnAction(Cursor cursor) {
        initWithCursor(cursor);
    }
	
    /**
     * The header is prefixed to every column name, so a cursor whose columns carry a prefix can
     * still be read; see initWithCursor.
     */
    public AnAction(Cursor cursor, String header, int relationshipType) {
        initWithCursor(cursor, header, relationshipType);
    }
    
	
    /**
     * Builds one AnAction per row and closes the cursor on every path that receives one; a null or
     * empty cursor yields an empty list. Callers must not use the cursor afterwards.
     */
    static List<AnAction> buildAnActionFromCursor(Cursor newCursor) {
        List <AnAction> returnList = new ArrayList<AnAction>();
        if (newCursor == null || newCursor.getCount() == 0) {
            if (newCursor != null) {
                newCursor.close();
            }
            return returnList;
        }
        newCursor.moveToFirst();
        while (newCursor.isAfterLast() == false) {
            returnList.add(new AnAction(newCursor));
            newCursor.moveToNext();
        }
        newCursor.close();
        return returnList;
    }
	
    public AnAction initWithCursor(Cursor cursor) {
        return initWithCursor(cursor, "", 0);
    }
    /**
     * Each field is read only when header plus its field name is a column of the cursor
     * (getColumnIndex is not -1), so a missing column leaves the field as it was. Both dates are
     * stored as millisecond longs and become GregorianCalendar objects. Returns this so it can be
     * chained after a constructor.
     */
    public AnAction initWithCursor(Cursor cursor, String header, int relationshipType) {
        int columnIndex;

        columnIndex = cursor.getColumnIndex(header + LiFieldAnAction.AnActionID.toString());
        if (columnIndex != -1) {
            this.AnActionID = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(header + LiFieldAnAction.AnActionLastUpdate.toString());
        if (columnIndex != -1) {
            long dateMillis = cursor.getLong(columnIndex);
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTimeInMillis(dateMillis);
            this.AnActionLastUpdate = gc;
        }
        columnIndex = cursor.getColumnIndex(header + LiFieldAnAction.AnActionUdid.toString());
        if (columnIndex != -1) {
            this.AnActionUdid = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(header + LiFieldAnAction.AnActionKind.toString());
        if (columnIndex != -1) {
            this.AnActionKind = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(header + LiFieldAnAction.AnActionLocalTime.toString());
        if (columnIndex != -1) {
            long dateMillis = cursor.getLong(columnIndex);
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTimeInMillis(dateMillis);
            this.AnActionLocalTime = gc;
        }
        // Parameters are kept as JSON text; text that does not parse is logged and the previous
        // parameter object stays in place.
        columnIndex = cursor.getColumnIndex(header + LiFieldAnAction.AnActionParameters.toString());
        if (columnIndex != -1) {
            try {
                this.AnActionParameters = new LiJSONObject(cursor.getString(columnIndex));
            } catch (LiJSONException e) {
                LiLogger.logError("AnAction", "Failed building Params "+cursor.getString(columnIndex));
            }
        }
        return this;
    }
    
    public boolean finishedUpdate = false;
    /**
     * Maps each field to its LiFieldAnAction key, with dates passed through LiUtility's dictionary
     * conversion. Any JSON failure becomes an LiErrorHandler with INPUT_VALUES_ERROR, which
     * sendAnalytics catches per row so one bad row does not stop the batch.
     */
    public LiJSONObject dictionaryRepresentation(boolean withFK) throws LiErrorHandler {
        try {
            LiJSONObject dictionary = new LiJSONObject();

            dictionary.put(LiFieldAnAction.AnActionID, this.AnActionID);
            dictionary.put(LiFieldAnAction.AnActionLastUpdate, LiUtility.convertDateToDictionaryRepresenataion(this.AnActionLastUpdate));
            dictionary.put(LiFieldAnAction.AnActionKind, this.AnActionKind);
            dictionary.put(LiFieldAnAction.AnActionLocalTime, LiUtility.convertDateToDictionaryRepresenataion(this.AnActionLocalTime));
            dictionary.put(LiFieldAnAction.AnActionParameters, this.AnActionParameters);
            dictionary.put(LiFieldAnAction.AnActionUdid, this.AnActionUdid);

            return dictionary;
        } catch (LiJSONException ex) {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, ex.getMessage());
        }
    }
 

    /**
     * Describes the AnAction table for the database layer: a class-name entry, then one entry per
     * field with its column type constant and a third value (-1 for the id primary key, 0 for kind
     * and dates, "{}" for parameters, "0" for udid). sendAnalytics treats a udid of '0' as not yet
     * sent.
     */
    public static LiDbObject createDB() throws LiJSONException {
        LiDbObject dbObject = new LiDbObject();
        dbObject.put("LiClassName" ,"AnAction");
        dbObject.put(LiFieldAnAction.AnActionID, LiCoreDBmanager.PRIMARY_KEY, -1);
        dbObject.put(LiFieldAnAction.AnActionLastUpdate, LiCoreDBmanager.DATE, 0);
        dbObject.put(LiFieldAnAction.AnActionKind, LiCoreDBmanager.INTEGER, 0);
        dbObject.put(LiFieldAnAction.AnActionLocalTime, LiCoreDBmanager.DATE, 0);
        dbObject.put (LiFieldAnAction.AnActionParameters, LiCoreDBmanager.TEXT, "{}");
        dbObject.put(LiFieldAnAction.AnActionUdid, LiCoreDBmanager.TEXT, "0");
        return dbObject;
    }
    
// --------------------Analytics-----------------------------------------------//
    private static final String Params_Identifier = "Identifier";
    /**
     * JSON keys inside AnActionParameters for promo rows; merging and rewriting both use these
     * same constants, so renaming one would stop old rows from being summed.
     */
    private static final String Params_Eligible = "Eligible";
    private static final String Params_View = "View";
    private static final String Params_Used = "Used";
    private static final String Params_Loc = "Loc";
    /**
     * Records promo counters for one promo id. The method returns as soon as the task is started,
     * so the class lock covers only starting the task, not the database work.
     */
    public static synchronized void addAnalytics(final String id, final String identifier, final int eligible, final int view,final int used) throws LiJSONException {
    	new AsyncTask<String, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(String... strParams) {
				int _eligible = eligible;
				int _view = view;
				int _used = used;
				LiJSONObject params = new LiJSONObject();
				// Selects rows with this id and kind PROMO; the kind is stored as the enum
				// ordinal, so reordering AnActions would change which rows match.
				LiFilters filterID = new LiFilters(LiFieldAnAction.AnActionID, LiFilters.Operation.EQUAL, id);
				LiFilters filterType = new LiFilters(LiFieldAnAction.AnActionKind, LiFilters.Operation.EQUAL, AnActions.PROMO.ordinal());
				LiFilters filter = new LiFilters(filterID, LiFilters.Condition.AND, filterType);
				Cursor cursor = LiCoreManager.getDatasource().getArrayByClassAndParamsArray("AnAction", filter.toString(), null,null, false);
				List<AnAction> list = buildAnActionFromCursor(cursor);
				// Example: a stored row has View 3 and Used 1, and the call passes view 1, used 0;
				// the rewritten row holds View 4 and Used 1. A row whose counters fail to read is
				// logged and skipped, and the loop goes on.
				if (list.size()>0)
				{
					Iterator<AnAction> iter = list.iterator();
					while (iter.hasNext()) {
						AnAction analytics = iter.next();
						try{
						if (analytics.AnActionParameters.has(Params_Eligible)) {
							_eligible += analytics.AnActionParameters.getInt(Params_Eligible);
						}
						if (analytics.AnActionParameters.has(Params_View)) {
							_view += analytics.AnActionParameters.getInt(Params_View);
						}
						if (analytics.AnActionParameters.has(Params_Used)) {
							_used += analytics.AnActionParameters.getInt(Params_Used);
						}
						} catch (LiJSONException e) {
							LiLogger.logError(AnAction.class.getSimpleName(), "Failed mergin Promo analytics action "+e.getMessage());
						} 
					}
					// The old rows are removed before the merged row is written, so the sums are
					// not counted twice on the next call. This delete filters on id alone, not on
					// kind.
					LiCoreManager.getDatasourceWriter().delete("AnAction", LiFieldAnAction.AnActionID.toString()+"= ?", new String[]{id});
				}
				ContentValues values = new ContentValues();
				values.put(LiFieldAnAction.AnActionID.toString(), id);
				values.put(LiFieldAnAction.AnActionKind.toString(), AnActions.PROMO.ordinal());
				values.put(LiFieldAnAction.AnActionLocalTime.toString(), GregorianCalendar.getInstance().getTimeInMillis());
				values.put(LiFieldAnAction.AnActionLocalTime.toString(), GregorianCalendar.getInstance().getTimeInMillis());
				try {
					// Identifier and the localized value from LiCoreManager are written as they
					// are on each call, not merged.
					params.put(Params_Identifier, identifier);
					params.put(Params_Eligible, _eligible);
					params.put(Params_View, _view);
					params.put(Params_Used, _used);
					params.put(Params_Loc, LiCoreManager.localized);
				} catch (LiJSONException e) {
					LiLogger.logError(AnAction.class.getSimpleName(), "Failed building Promo analytics action "+e.getMessage());
					return false;
				}
				values.put(LiFieldAnAction.AnActionParameters.toString(), params.toString());
				// replace writes the merged row; with the id as primary key, any row still holding
				// that id is overwritten rather than duplicated.
				LiCoreManager.getDatasourceWriter().replace("AnAction", null, values);
				return true;
			}
    	}.execute();
    }
    
    /**
     * Keys for game rows, one Succeed and one Failed key per metric, so wins and losses for a
     * level are summed separately in one row.
     */
    private static final String Params_CountSucceed = "CountSucceed";
    private static final String Params_TimeSucceed = "TimeSucceed";
    private static final String Params_ScoreSucceed = "ScoreSucceed";
    private static final String Params_MCSucceed = "MCSucceed";
    private static final String Params_SCSucceed = "SCSucceed";
    private static final String Params_BonusSucceed = "BonusSucceed";
    private static final String Params_CountFailed = "CountFailed";
    private static final String Params_TimeFailed = "TimeFailed";
    private static final String Params_ScoreFailed = "ScoreFailed";
    private static final String Params_MCFailed = "MCFailed";
    private static final String Params_SCFailed = "SCFailed";
    private static final String Params_BonusFailed = "BonusFailed";
    /**
     * Routes a game result for one level: WIN puts every metric into the Succeed slots, LOSE into
     * the Failed slots, with zeros elsewhere. Any other result writes nothing. The merge runs on a
     * background thread and takes the class lock there through the private synchronized overload.
     */
    public static synchronized void addAnalytics(final String level, final LiSessionManager.LiGameResult result, final int Count, final long Time, final int Score, final int MC, final int SC, final int Bonus) {
    	new AsyncTask<String, Void, Boolean>() {
    				@Override
    				protected Boolean doInBackground(String... strParams) {
    					switch (result) {
    					case WIN:
    						try {
								addAnalytics(level, Count, 0, Time, 0l, Score, 0, MC, 0, SC, 0, Bonus, 0);
							} catch (LiJSONException e) {
								LiLogger.logError(AnAction.class.getSimpleName(), "Failed Sending Game Success analytics "+e.getMessage());
							}
    						break;
    					case LOSE:
    						try {
								addAnalytics(level, 0, Count, 0l, Time, 0, Score, 0, MC, 0, SC, 0, Bonus);
							} catch (LiJSONException e) {
								LiLogger.logError(AnAction.class.getSimpleName(), "Failed Sending Game Faile analytics "+e.getMessage());
							}
    						break;
                        default:
                            break;
    					}
    					return true;
    				}
    	}.execute();
    }
    
    /**
     * Same read, sum, delete and replace cycle as the promo path, for kind GAME and id equal to
     * the level. Unlike the other paths, a JSON error while reading stored counters is not caught
     * here; it propagates to the caller, which logs it, and the row is then not rewritten.
     */
    private static synchronized void addAnalytics(final String level, int CountSucceed, int CountFailed, long TimeSucceed, long TimeFailed, int ScoreSucceed, int ScoreFailed, int MCSucceed, int MCFailed, int SCSucceed, int SCFailed, int BonusSucceed, int BonusFailed) throws LiJSONException {
    	Calendar date = Calendar.getInstance();
    	LiJSONObject params = new LiJSONObject();
    	LiFilters filterID = new LiFilters(LiFieldAnAction.AnActionID, LiFilters.Operation.EQUAL, level);
    	LiFilters filterType = new LiFilters(LiFieldAnAction.AnActionKind, LiFilters.Operation.EQUAL, AnActions.GAME.ordinal());
    	LiFilters filter = new LiFilters(filterID, LiFilters.Condition.AND, filterType);
    	Cursor cursor = LiCoreManager.getDatasource().getArrayByClassAndParamsArray("AnAction", filter.toString(), null,null, false);
    	List<AnAction> list = buildAnActionFromCursor(cursor);
    	// Example: the stored row for a level has CountSucceed 2 and ScoreSucceed 50, and a win
    	// passes Count 1 and Score 30; the new row holds CountSucceed 3 and ScoreSucceed 80, and
    	// the Failed keys stay absent.
    	if (list.size()>0)
    	{
    		Iterator<AnAction> iter = list.iterator();
    		while (iter.hasNext()) {
    			AnAction analytics = iter.next();
    			if (analytics.AnActionParameters.has(Params_CountSucceed)) {
    				CountSucceed += analytics.AnActionParameters.getInt(Params_CountSucceed);
    			}
    			if (analytics.AnActionParameters.has(Params_TimeSucceed)) {
    				TimeSucceed += analytics.AnActionParameters.getInt(Params_TimeSucceed);
    			}
    			if (analytics.AnActionParameters.has(Params_ScoreSucceed)) {
    				ScoreSucceed += analytics.AnActionParameters.getInt(Params_ScoreSucceed);
    			}
    			if (analytics.AnActionParameters.has(Params_MCSucceed)) {
    				MCSucceed += analytics.AnActionParameters.getInt(Params_MCSucceed);
    			}
    			if (analytics.AnActionParameters.has(Params_SCSucceed)) {
    				SCSucceed += analytics.AnActionParameters.getInt(Params_SCSucceed);
    			}
    			if (analytics.AnActionParameters.has(Params_BonusSucceed)) {
    				BonusSucceed += analytics.AnActionParameters.getInt(Params_BonusSucceed);
    			}
    			if (analytics.AnActionParameters.has(Params_CountFailed)) {
    				CountFailed += analytics.AnActionParameters.getInt(Params_CountFailed);
    			}
    			if (analytics.AnActionParameters.has(Params_TimeFailed)) {
    				TimeFailed += analytics.AnActionParameters.getInt(Params_TimeFailed);
    			}
    			if (analytics.AnActionParameters.has(Params_ScoreFailed)) {
    				ScoreFailed += analytics.AnActionParameters.getInt(Params_ScoreFailed);
    			}
    			if (analytics.AnActionParameters.has(Params_MCFailed)) {
    				MCFailed += analytics.AnActionParameters.getInt(Params_MCFailed);
    			}
    			if (analytics.AnActionParameters.has(Params_SCFailed)) {
    				SCFailed += analytics.AnActionParameters.getInt(Params_SCFailed);
    			}
    			if (analytics.AnActionParameters.has(Params_BonusFailed)) {
    				BonusFailed += analytics.AnActionParameters.getInt(Params_BonusFailed);
    			}
    		}
    		// This delete matches both kind and id, so rows of other kinds that share the level's
    		// id are kept.
    		LiCoreManager.getDatasourceWriter().delete("AnAction", LiFieldAnAction.AnActionKind.toString()+"= ? and " + LiFieldAnAction.AnActionID.toString()+"= ? ", new String[]{String.valueOf(AnActions.GAME.ordinal()), level});
    	}
    	ContentValues values = new ContentValues();
    	values.put(LiFieldAnAction.AnActionID.toString(), level);
    	values.put(LiFieldAnAction.AnActionKind.toString(), AnActions.GAME.ordinal());
    	values.put(LiFieldAnAction.AnActionLocalTime.toString(), date.getTimeInMillis());
    	values.put(LiFieldAnAction.AnActionLocalTime.toString(), date.getTimeInMillis());
    	// Only non-zero totals are written, so a level that never failed has no Failed keys. The
    	// has() checks above treat a missing key as zero.
    	if (CountSucceed != 0) {params.put(Params_CountSucceed, CountSucceed);}
    	if (TimeSucceed != 0) {params.put(Params_TimeSucceed, TimeSucceed);}
    	if (ScoreSucceed != 0) {params.put(Params_ScoreSucceed, ScoreSucceed);}
    	if (MCSucceed != 0) {params.put(Params_MCSucceed, MCSucceed);}
    	if (SCSucceed != 0) {params.put(Params_SCSucceed, SCSucceed);}
    	if (BonusSucceed != 0) {params.put(Params_BonusSucceed, BonusSucceed);}
    	if (CountFailed != 0) {params.put(Params_CountFailed, CountFailed);}
    	if (TimeFailed != 0) {params.put(Params_TimeFailed, TimeFailed);}
    	if (ScoreFailed != 0) {params.put(Params_ScoreFailed, ScoreFailed);}
    	if (MCFailed != 0) {params.put(Params_MCFailed, MCFailed);}
    	if (SCFailed != 0) {params.put(Params_SCFailed, SCFailed);}
    	if (BonusFailed != 0) {params.put(Params_BonusFailed, BonusFailed);}
    	
    	values.put(LiFieldAnAction.AnActionParameters.toString(), params.toString());
    	LiCoreManager.getDatasourceWriter().replace("AnAction", null, values);
	}
    
    /**
     * Keys for the daily session row.
     */
    private static final String Params_Count = "Count";
    private static final String Params_Sum = "Sum";
    private static final String Params_Unique = "Unique";
    private static final String Params_MAU = "MAU";

    /**
     * Only the ordinal of each constant is stored in the kind column, so the order of the
     * constants is part of the stored data: NULL 0, PROMO 1, SESSION 2, GAME 3.
     */
    private enum AnActions {
        NULL,
        PROMO,
        SESSION,
        GAME
    }

    /**
     * Same as the overload below with shouldSend true, so an upload is tried when the device is
     * online.
     */
    public static synchronized void addAnalytics(final int count, final long sum, final int unique, final int mau, final LiSessionManager.FinishedSendingAnalyticsCallback finishedSendingAnalytics) throws LiJSONException {
        AnAction.addAnalytics(count, sum, unique, mau, true, finishedSendingAnalytics);
    }

    /**
     * onPostExecute runs on the main thread after the background work and calls the callback
     * whatever insertSessionAnaylytics returned, including false.
     */
    public static synchronized void addAnalytics(final int count, final long sum, final int unique, final int mau, final boolean shouldSend, final LiSessionManager.FinishedSendingAnalyticsCallback finishedSendingAnalytics) throws LiJSONException {
        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected void onPostExecute(Boolean result) {
                if (finishedSendingAnalytics != null)
                    finishedSendingAnalytics.finishedSending();
            }

            @Override
            protected Boolean doInBackground(String... strParams) {
                return insertSessionAnaylytics(count, sum, unique, mau, shouldSend, finishedSendingAnalytics);
            }
        }.execute();
    }

    /**
     * Merges session counters into one row per calendar day and, if asked and online, uploads
     * right away on the same background thread. Returns false only when the merged parameters
     * cannot be built; nothing is written then.
     */
    protected static boolean insertSessionAnaylytics(int count, long sum, int unique, int mau, boolean shouldSend, final LiSessionManager.FinishedSendingAnalyticsCallback finishedSendingAnalytics) {
        Calendar date = Calendar.getInstance();
        // The day id is year/month/day from Calendar. Calendar.MONTH is zero-based, so January
        // gives a month part of 0.
        String _id = date.get(Calendar.YEAR) + "/" + date.get(Calendar.MONTH) + "/" + date.get(Calendar.DAY_OF_MONTH);
        LiJSONObject params = new LiJSONObject();
        // The lookup uses LIKE with % on both sides, while the delete below matches the id
        // exactly.
        LiFilters filterName = new LiFilters(LiFieldAnAction.AnActionID, LiFilters.Operation.LIKE, "%" + _id + "%");
        LiFilters filterType = new LiFilters(LiFieldAnAction.AnActionKind, LiFilters.Operation.EQUAL, AnActions.SESSION.ordinal());
        LiFilters filter = new LiFilters(filterName, LiFilters.Condition.AND, filterType);
        Cursor cursor = LiCoreManager.getDatasource().getArrayByClassAndParamsArray("AnAction", filter.toString(), null, null, false);
        List<AnAction> list = buildAnActionFromCursor(cursor);
        if (list.size() > 0) {
            Iterator<AnAction> iter = list.iterator();
            while (iter.hasNext()) {
                AnAction analytics = iter.next();
                // Example: today's row holds Count 4 and Sum 120, and the call passes count 1 and
                // sum 30; the rewritten row holds Count 5 and Sum 150. Unique and MAU are summed
                // the same way.
                try {
                    if (analytics.AnActionParameters.has(Params_Count)) {
                        count += analytics.AnActionParameters.getInt(Params_Count);
                    }
                    if (analytics.AnActionParameters.has(Params_Sum)) {
                        sum += analytics.AnActionParameters.getInt(Params_Sum);
                    }
                    if (analytics.AnActionParameters.has(Params_Unique)) {
                        unique += analytics.AnActionParameters.getInt(Params_Unique);
                    }
                    if (analytics.AnActionParameters.has(Params_MAU)) {
                        mau += analytics.AnActionParameters.getInt(Params_MAU);
                    }
                } catch (LiJSONException e) {
                    LiLogger.logError(AnAction.class.getSimpleName(), "Failed mergin Session analytics action " + e.getMessage());
                }
            }
            // Deletes only session rows whose id equals today's id.
            LiCoreManager.getDatasourceWriter().delete("AnAction", LiFieldAnAction.AnActionKind.toString() + "= ? and " + LiFieldAnAction.AnActionID.toString() + "= ? ", new String[]{String.valueOf(AnActions.SESSION.ordinal()), _id});
        }
        ContentValues values = new ContentValues();
        values.put(LiFieldAnAction.AnActionID.toString(), _id);
        values.put(LiFieldAnAction.AnActionKind.toString(), AnActions.SESSION.ordinal());
        values.put(LiFieldAnAction.AnActionLocalTime.toString(), date.getTimeInMillis());
        values.put(LiFieldAnAction.AnActionLocalTime.toString(), date.getTimeInMillis());
        try {
            params.put(Params_Count, count);
            params.put(Params_Sum, sum);
            params.put(Params_Unique, unique);
            params.put(Params_MAU, mau);
        } catch (LiJSONException e) {
            LiLogger.logError(AnAction.class.getSimpleName(), "Failed building session analytics action " + e.getMessage());
            return false;
        }
        values.put(LiFieldAnAction.AnActionParameters.toString(), params.toString());
        LiCoreManager.getDatasourceWriter().replace("AnAction", null, values);

        // sendAnalytics runs here, after the merged row is written, so the upload includes today's
        // totals.
        if (LiCoreManager.isOnline && shouldSend)
            sendAnalytics();

        return true;
    }

    /**
     * Uploads rows in a batch and removes them once the server accepts them. The UUID tag marks
     * which rows belong to this batch, so only those are deleted or reset.
     */
    public static synchronized void sendAnalytics() {
        // Counts rows whose udid is '0', that is, rows not yet tagged for an upload; with none,
        // nothing is sent.
        String sqlUserStatment = "SELECT COUNT(*) AS count FROM " + LiCoreDBBuilder.TABLE + "AnAction WHERE " + LiFieldAnAction.AnActionUdid.toString() + "='0'";
		Cursor c = LiObjRequest.GetRawSQL(sqlUserStatment, null);
		c.moveToFirst();
        int count = c.getInt(c.getColumnIndex("count"));
        c.close();
		if (count == 0) {
			return;
		}
		// Tags every untagged row with a new random UUID before the upload.
		String udid = UUID.randomUUID().toString();
		ContentValues values = new ContentValues();
		values.put(LiFieldAnAction.AnActionUdid.toString(), udid);
		LiCoreManager.getDatasourceWriter().update("AnAction", values, LiFieldAnAction.AnActionUdid + "=?", new String[] { "0" });

		LiObjRequest request = new LiObjRequest();
		request.setClassName("AnAction");
		request.setAction(LiRequestConst.RequestAction.SEND_ANALYTICS);
		// Reads AnAction rows with no filter, whatever their udid, and sends each as a
		// dictionaryRepresentation in one parameters array.
		Cursor cursor = LiCoreManager.getDatasource().getArrayByClassAndParamsArray("AnAction", null, null, null,false);
		List<AnAction> list = buildAnActionFromCursor(cursor);

		LiJSONArray ParametersArray = new LiJSONArray();
		if (list.size() > 0) {
			Iterator<AnAction> iter = list.iterator();
			while (iter.hasNext()) {
				try {
					AnAction anActionAnalytics = iter.next();
					ParametersArray.put(anActionAnalytics.dictionaryRepresentation(false));
				} catch (LiErrorHandler e) {
					LiLogger.logError("AnAction", "Unable to construct dictionaryRepresentation for object " + e.getMessage());
				}
			}
			request.setStringParametersArray(ParametersArray.toString());
			try {
				// startSync blocks until the response arrives, which is why this runs on
				// background threads.
				LiRequestConst.LiObjResponse response = request.startSync();
				if (response.LiRespType.equals(LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL)) {
					// On a successful response only the rows tagged with this udid are deleted.
					LiCoreManager.getDatasourceWriter().delete("AnAction", LiFieldAnAction.AnActionUdid.toString() + "= ?", new String[] { udid });
					return;
				}
			} catch (LiErrorHandler e) {
				LiLogger.logError("AnAction", "Failed sending analytics " + e.getMessage());
			}
			// Reached on a non-successful response or an LiErrorHandler: the batch's rows get udid
			// 0 again so the next sendAnalytics counts them and retries.
			ContentValues untagged = new ContentValues();
			untagged.put(LiFieldAnAction.AnActionUdid.toString(), 0);
			LiCoreManager.getDatasourceWriter().update("AnAction", untagged, LiFieldAnAction.AnActionUdid + "=?", new String[] { udid });

		}
    }
}
