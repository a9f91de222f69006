/*
 * Stores promotion records in a local database table and loads them back, builds JSON from them,
 * and controls how a promotion is chosen, shown and counted. Static finders run queries through
 * LiPromoManagerInner's reader and pass the cursor to BuildPromotionFromCursor, which builds one
 * object per row with initWithCursor. initWithCursor matches columns by name. Instance methods
 * write counters and the waiting-to-be-viewed flag back through the writer, keyed on PromotionID,
 * so an object must hold the ID of its row before any update. show clears that flag and then
 * either opens LiSinglePromoDialog or reports a cancellation through the callback. createDB
 * describes the table schema that all these reads and writes depend on.
 */
package com.renbedor.Promotion;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import renbedor.LiCore.AnAction;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.LiConfigInner;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiUtility;
import renbedor.LiCore.promotion.sessions.LiEventManager;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback;
import renbedor.LiCore.promotion.sessions.ProfileData;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiCore.sqlDB.database.LiDbObject;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import com.renbedor.RenbedorManager.LiSinglePromoDialog;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * All Promotion* state is inherited from PromotionData, and column names come from
 * LiFieldPromotion. A renamed field must therefore match in those places, in initWithCursor and in
 * createDB.
 */
public class Promotion extends PromotionData {
    private final String TAG = "PROMOTION";

    public enum PROMO_TYPE {ALL, ANNOUNCMENT, REWARD, DEAL, CHARTBOOST, MMEDIA, SPONSORPAY, SUPERSONIC, APPNEXT}

    //Basic Constructors
    protected Promotion() {
        // The defaults describe an empty promotion: every time at the epoch (0 ms), every counter
        // and limit at 0, both show flags true and action kind NULL, which show routes to the
        // plain dialog. A row stored with these limits never passes getArrayWithQuery, because
        // MaxPerDay 0 > ViewedToday 0 is false.
        PromotionID = "0";
        PromotionIdentifier = "";
        PromotionLastUpdate = new GregorianCalendar();
        PromotionLastUpdate.setTimeInMillis(0);
        PromotionName = "";
        PromotionAppEvent = null;
        PromotionMaxPerUser = 0;
        PromotionMaxPerDay = 0;
        PromotionViewedToday = 0;
        PromotionPriority = 0;
        PromotionShowImmediately = true;
        PromotionShowOnce = true;
        PromotionGender = 0;
        PromotionSpendProfile = null;
        PromotionUseProfile = null;
        PromotionCountry = "";
        PromotionAge = "";
        PromotionStartTime = new GregorianCalendar();
        PromotionStartTime.setTimeInMillis(0);
        PromotionEndTime = new GregorianCalendar();
        PromotionEndTime.setTimeInMillis(0);
        PromotionFilterParameters = null;
        PromotionType = "";
        PromotionActionKind = LiEventManager.Actionkind.NULL;
        PromotionActionData = new LiJSONObject();
        PromotionImage = "";
        PromotionButton = "";
        PromotionEligible = 0;
        PromotionViews = 0;
        PromotionUsed = 0;
        PromotionContentIdentifier = "";
        PromotionWaitingToBeViewed = false;
        PromotionAndroidBundleMin = 0;
        PromotionAndroidBundleMax = 0;
    }

    protected Promotion(Cursor cursor) {
        // The cursor must already be positioned on a row; BuildPromotionFromCursor moves it. Any
        // column the cursor lacks leaves the matching field as PromotionData initializes it.
        initWithCursor(cursor);
    }

    protected Promotion(Cursor cursor, String prefix, int opt) {
        // prefix is put before every column name, so prefixed aliases can be read. For example,
        // prefix "p_" makes the lookup use "p_PromotionID". opt is passed on as the option
        // argument.
        initWithCursor(cursor, prefix, opt);
    }

    protected Promotion(Promotion promo) {
        // Each field is assigned by reference, so the calendars, JSON objects and arrays are
        // shared with promo. Changing the time inside PromotionStartTime on one object shows on
        // the other, while assigning a new value to a field affects only that object.
        PromotionID = promo.PromotionID;
        PromotionIdentifier = promo.PromotionIdentifier;
        PromotionLastUpdate = promo.PromotionLastUpdate;
        PromotionName = promo.PromotionName;
        PromotionAppEvent = promo.PromotionAppEvent;
        PromotionMaxPerUser = promo.PromotionMaxPerUser;
        PromotionMaxPerDay = promo.PromotionMaxPerDay;
        PromotionViewedToday = promo.PromotionViewedToday;
        PromotionPriority = promo.PromotionPriority;
        PromotionShowImmediately = promo.PromotionShowImmediately;
        PromotionShowOnce = promo.PromotionShowOnce;
        PromotionGender = promo.PromotionGender;
        PromotionSpendProfile = promo.PromotionSpendProfile;
        PromotionUseProfile = promo.PromotionUseProfile;
        PromotionCountry = promo.PromotionCountry;
        PromotionAge = promo.PromotionAge;
        PromotionStartTime = promo.PromotionStartTime;
        PromotionEndTime = promo.PromotionEndTime;
        PromotionFilterParameters = promo.PromotionFilterParameters;
        PromotionType = promo.PromotionType;
        PromotionActionKind = promo.PromotionActionKind;
        PromotionActionData = promo.PromotionActionData;
        PromotionImage = promo.PromotionImage;
        PromotionButton = promo.PromotionButton;
        PromotionEligible = promo.PromotionEligible;
        PromotionViews = promo.PromotionViews;
        PromotionUsed = promo.PromotionUsed;
        PromotionContentIdentifier = promo.PromotionContentIdentifier;
        PromotionWaitingToBeViewed = promo.PromotionWaitingToBeViewed;
        PromotionAndroidBundleMin = promo.PromotionAndroidBundleMin;
        PromotionAndroidBundleMax = promo.PromotionAndroidBundleMax;
    }

    protected Promotion(String promotionID) {
        // Only the ID is set, which is enough for the ID-keyed writes such as dismiss. Every other
        // field keeps what PromotionData gives it, so updateViewUseCount would add to those
        // starting values.
        PromotionID = promotionID;
    }

    //Custom Querys

    protected static List<Promotion> getArrayWithQuery(LiEventManager.EventActions promoEvent, Renbedor.LiSpendingProfile ProfileSpending, Renbedor.LiUsageProfile ProfileUsage) {

        // The same millisecond timestamp fills both time placeholders, so a row qualifies when
        // StartTime <= now <= EndTime. For example, with start 1000 and end 5000, now 3000 passes
        // and now 6000 fails.
        String TimeStamp = String.valueOf((new GregorianCalendar()).getTimeInMillis());
        String eventId = String.valueOf(promoEvent.getId());
        String strSQL = LiFieldPromotion.PromotionStartTime.toString() + "<=?";
        strSQL += " AND " + LiFieldPromotion.PromotionEndTime.toString() + ">=?";
        // The event is matched by the integer from promoEvent.getId(), the same form
        // initWithCursor turns back into an EventActions value.
        strSQL += " AND " + LiFieldPromotion.PromotionAppEvent.toString() + "=?";
        // Both caps compare two columns of the same row, not bound values. MaxPerDay 3 with
        // ViewedToday 2 passes, but ViewedToday 3 fails; a cap of 0 excludes the row entirely.
        strSQL += " AND " + LiFieldPromotion.PromotionMaxPerDay.toString() + " > " + LiFieldPromotion.PromotionViewedToday;
        strSQL += " AND " + LiFieldPromotion.PromotionMaxPerUser.toString() + " > " + LiFieldPromotion.PromotionViews;
        // These placeholders are bound to "0" and "1". Rows with ShowOnce 0 always pass this
        // clause, and rows with ShowOnce 1 pass only while Used is still 0.
        strSQL += " AND ( ( " + LiFieldPromotion.PromotionShowOnce.toString() + " =?) OR ";
        strSQL += "(" + LiFieldPromotion.PromotionShowOnce.toString() + " =? And " + LiFieldPromotion.PromotionUsed + "=0))";
        // Profiles are matched as text: the enum ordinal is spliced into a LIKE pattern. For usage
        // ordinal 2, a stored array whose text is [1,2] passes because it contains "2".
        strSQL += " AND (" + LiFieldPromotion.PromotionUseProfile.toString() + " LIKE '%" + ProfileUsage.ordinal() + "%')";
        strSQL += " AND (" + LiFieldPromotion.PromotionSpendProfile.toString() + " LIKE '%" + ProfileSpending.ordinal() + "%')";
        // Only rows whose PromotionAC column equals 1 are returned.
        strSQL += " AND (PromotionAC = 1)";
        // Arguments bind in placeholder order: timestamp, timestamp, event id, then "0" and "1"
        // for the ShowOnce clause. Reordering the clauses above means reordering this array too.
        Cursor cursor = LiPromoManagerInner.getDataSourceReader().rawQuery("Promotion", strSQL, new String[]{TimeStamp, TimeStamp, eventId, "0", "1"});
        return BuildPromotionFromCursor(cursor);

    }

    /**
     * Turns every row into a Promotion and closes the cursor both when it is empty and after the
     * last row is read. A null or empty result gives an empty list, not null, so callers can
     * iterate without checking.
     */
    private static List<Promotion> BuildPromotionFromCursor(Cursor cursor) {
        List<Promotion> returnList = new ArrayList<Promotion>();
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null)
                cursor.close();
            return returnList;
        }
        // moveToFirst is needed because a fresh cursor sits before its first row. Each constructor
        // reads the current row before moveToNext advances.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            returnList.add(new Promotion(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return returnList;
    }

    public static List<Promotion> getAvailablePromotions() {
        // The filtering itself happens in the reader's getAvailablePromos; this method only
        // supplies the spending and usage profiles held by the ProfileData singleton.
        Cursor cursor = LiPromoManagerInner.getDataSourceReader().getAvailablePromos(ProfileData.getInstance().ProfileDataSpendProfile, ProfileData.getInstance().ProfileDataUseProfile);
        return BuildPromotionFromCursor(cursor);
    }

    public static Promotion getPromotionByID(String promoID) {
        // Returns the first row the reader yields, or null when there is none; any extra rows are
        // built and then discarded.
        Cursor cursor = LiPromoManagerInner.getDataSourceReader().getPromotionByID(promoID);
        List<Promotion> returnList = BuildPromotionFromCursor(cursor);
        return (returnList != null && returnList.size() > 0) ? returnList.get(0) : null;
    }

    public static List<Promotion> getPromotions(String promoID) {
        // Returns every row the reader's getPromotions yields for promoID; the list may be empty.
        Cursor cursor = LiPromoManagerInner.getDataSourceReader().getPromotions(promoID);
        return BuildPromotionFromCursor(cursor);
    }

    protected static void updateWaitingAndEligbleStatus(String whereStatement) {
        // In one statement, sets the waiting flag on matching rows and adds one to their eligible
        // count, so Eligible 4 becomes 5. whereStatement is appended verbatim after the SET
        // clause, so it must be a complete clause such as a WHERE condition; an empty string
        // updates every row.
        String SQLStatement = "Update tbl_Promotion SET " + LiFieldPromotion.PromotionWaitingToBeViewed.toString() + " = '1', " + LiFieldPromotion.PromotionEligible.toString() + " = (" + LiFieldPromotion.PromotionEligible.toString() + "+1)  " + whereStatement;
        LiPromoManagerInner.getDataSourceWriter().execSQL(SQLStatement);
    }

    /**
     * Clears the flag only in the stored row matched on PromotionID; the in-memory
     * PromotionWaitingToBeViewed keeps its loaded value.
     */
    private void changeWaitingToBeViewedToFalse() {
        ContentValues content = new ContentValues();
        content.put(LiFieldPromotion.PromotionWaitingToBeViewed.toString(), false);
        String Query = LiFieldPromotion.PromotionID.toString() + "=?";
        LiPromoManagerInner.getDataSourceWriter().update("Promotion", content, Query, new String[]{PromotionID});
    }

    public void updateViewUseCount(final int incView, final int incUse) {
        // Counters are raised in memory first and then written as absolute values. Views 3,
        // ViewedToday 1 and Used 0 with incView 1 and incUse 0 store 4, 2 and 0. Stored counts
        // changed after this object was loaded are replaced, not added to.
        PromotionViews += incView;
        PromotionUsed += incUse;
        PromotionViewedToday += incView;
        ContentValues content = new ContentValues();
        content.put(LiFieldPromotion.PromotionViews.toString(), PromotionViews);
        content.put(LiFieldPromotion.PromotionUsed.toString(), PromotionUsed);
        content.put(LiFieldPromotion.PromotionViewedToday.toString(), PromotionViewedToday);
        // Recording a view or a use also clears the waiting flag, so the promotion no longer
        // counts as pending.
        content.put(LiFieldPromotion.PromotionWaitingToBeViewed.toString(), false);

        String Query = LiFieldPromotion.PromotionID.toString() + "=?";
        LiPromoManagerInner.getDataSourceWriter().update("Promotion", content, Query, new String[]{PromotionID});
        try {
            // Analytics are queued after the database write. A JSON failure is only logged, so the
            // stored counters stay updated even when the analytics entry is lost.
            AnAction.addAnalytics(PromotionID, PromotionIdentifier, 0, incView, incUse);
        } catch (LiJSONException e) {
            LiLogger.logError("Promotion", "Failed updating analytics Queue " + e.getMessage());
        }

    }

    /**
     * Runs the instance update on a new thread and returns at once, so the counts may not be
     * stored yet when this returns. A null promotion is ignored without starting a thread.
     */
    public static void updateViewUseCount(final Promotion promo, final int incView, final int incUse) {
        if(promo == null)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                promo.updateViewUseCount(incView, incUse);
            }
        }).start();
    }

    /**
     * Only clears the stored waiting flag; it makes no callback and changes no counter.
     */
    public void dismiss() {
        changeWaitingToBeViewedToFalse();
    }

    public static void dismissAllPromotion() {
        ContentValues content = new ContentValues();
        content.put(LiFieldPromotion.PromotionWaitingToBeViewed.toString(), false);
        // A null where clause and null arguments make the update apply to every row in the table.
        LiPromoManagerInner.getDataSourceWriter().update("Promotion", content, null, null);
    }


    //Presenting Promotion diaolg
    public void show(final Activity activity, LiPromotionCallback.LiPromotionResultCallback callback) {
        // The waiting flag is cleared before the kind is checked, so even a promotion that is
        // cancelled below is no longer waiting.
        changeWaitingToBeViewedToFalse();
        switch (PromotionActionKind) {
            // These kinds go straight to the built-in dialog with no network or SDK check.
            case NULL:
            case NOTHING:
            case LINK:
            case STRING:
            case GIVE_VC:
            case GIVE_VG:
            case DEAL_VC:
            case DEAL_VG:
            case TRIAL_PAY:
                new LiSinglePromoDialog(activity, this, callback).loadPromotion();
                break;
            // Each third-party case below checks being offline first, then the provider's switch
            // in LiConfigInner. Either failure logs and reports Cancelled with that provider's
            // result code, and the dialog opens only when both checks pass. A kind not listed in
            // this switch opens nothing and gets no callback.
            case CHARTBOOST:
                if (!Renbedor.isOnline()) {
                    LiLogger.logError("PROMOTION", "Cant display Chartboost Without Internet Connection");
                    dismissAndNotify(callback, LiPromotionCallback.LiPromotionResult.PromotionResultChartboost, "Cant display Chartboost Without Internet Connection");
                } else if (!LiConfigInner.isChartboostEnabled()) {
                    LiLogger.logError("PROMOTION", "Cant display Chartboost Without Chartboosts SDK");
                    dismissAndNotify(callback, LiPromotionCallback.LiPromotionResult.PromotionResultChartboost, "Cant display Chartboost Without Chartboost SDK");
                } else {
                    new LiSinglePromoDialog(activity, this, callback).loadPromotion();
                }
                break;
            case MMEDIA:
                if (!Renbedor.isOnline()) {
                    LiLogger.logError("PROMOTION", "Cant display MMedia Without Internet Connection");
                    dismissAndNotify(callback, LiPromotionCallback.LiPromotionResult.PromotionResultMMedia, "Cant display MMedia Without Internet Connection");
                } else if (!LiConfigInner.isMMediaEnabled()) {
                    LiLogger.logError("PROMOTION", "Cant display MMedia Without MMedia SDK");
                    dismissAndNotify(callback, LiPromotionCallback.LiPromotionResult.PromotionResultMMedia, "Cant display MMedia Without MMedia SDK");
                } else {
                    new LiSinglePromoDialog(activity, this, callback).loadPromotion();
                }
                break;
            case SPONSORPAY:
                if (!Renbedor.isOnline()) {
                    LiLogger.logError("PROMOTION", "Cant display SponsorPay Without Internet Connection");
                    dismissAndNotify(callback, LiPromotionCallback.LiPromotionResult.PromotionResultSponorPay, "Cant display SponsorPay Without Internet Connection");
                } else if (!LiConfigInner.isSponsorPayEnabled()) {
                    LiLogger.logError("PROMOTION", "Cant display SponsorPay Without SponsorPay SDK");
                    dismissAndNotify(callback, LiPromotionCallback.LiPromotionResult.PromotionResultSponorPay, "Cant display SponsorPay Without SponsorPay SDK");
                } else {
                    new LiSinglePromoDialog(activity, this, callback).loadPromotion();
                }
                break;
            case SUPERSONICADS:
                if (!Renbedor.isOnline()) {
                    LiLogger.logError("PROMOTION", "Cant display SupersonicAds Without Internet Connection");
                    dismissAndNotify(callback, LiPromotionCallback.LiPromotionResult.PromotionResultSuperSonic, "Cant display SupersonicAds Without Internet Connection");
                } else if (!LiConfigInner.isSupersonicAdsEnabled()) {
                    LiLogger.logError("PROMOTION", "Cant display SupersonicAds Without SupersonicAds SDK");
                    dismissAndNotify(callback, LiPromotionCallback.LiPromotionResult.PromotionResultSuperSonic, "Cant display SupersonicAds Without SupersonicAds SDK");
                } else {
                    new LiSinglePromoDialog(activity, this, callback).loadPromotion();
                }
                break;
            case APPNEXT:
                if (!Renbedor.isOnline()) {
                    LiLogger.logError("PROMOTION", "Cant display Appnext Without Internet Connection");
                    dismissAndNotify(callback, LiPromotionCallback.LiPromotionResult.PromotionResultAppnext, "Cant display Appnext Without Internet Connection");
                } else if (!LiConfigInner.isAppnextEnabled()) {
                    LiLogger.logError("PROMOTION", "Cant display Appnext Without Appnext SDK");
                    dismissAndNotify(callback, LiPromotionCallback.LiPromotionResult.PromotionResultAppnext, "Cant display Appnext Without Appnext SDK");
                } else {
                    new LiSinglePromoDialog(activity, this, callback).loadPromotion();
                }
                break;
            case AARKI:
                if (!Renbedor.isOnline()) {
                    LiLogger.logError("PROMOTION", "Cant display AARKI Without Internet Connection");
                    dismissAndNotify(callback, LiPromotionCallback.LiPromotionResult.PromotionResultAarki, "Cant display AARKI Without Internet Connection");
                } else if (!LiConfigInner.isAarkiEnabled()) {
                    LiLogger.logError("PROMOTION", "Cant display SupersonicAds Without AARKI SDK");
                    dismissAndNotify(callback, LiPromotionCallback.LiPromotionResult.PromotionResultAarki, "Cant display AARKI Without AARKI SDK");
                } else {
                    new LiSinglePromoDialog(activity, this, callback).loadPromotion();
                }
                break;
            case OBDEREN:
                if (!Renbedor.isOnline()) {
                    LiLogger.logError("PROMOTION", "Cant display OBDEREN Without Internet Connection");
                    dismissAndNotify(callback, LiPromotionCallback.LiPromotionResult.PromotionResultObderen, "Cant display OBDEREN Without Internet Connection");
                } else if (!LiConfigInner.isObderenEnabled()) {
                    LiLogger.logError("PROMOTION", "Cant display Chartboost Without OBDEREN SDK");
                    dismissAndNotify(callback, LiPromotionCallback.LiPromotionResult.PromotionResultObderen, "Cant display OBDEREN Without OBDEREN SDK");
                } else {
                    new LiSinglePromoDialog(activity, this, callback).loadPromotion();
                }
                break;

        }
    }

    /**
     * Reports rather than dismisses: it sends Cancelled with the given result and message, and
     * does nothing when callback is null. show has already cleared the waiting flag by the time
     * this runs.
     */
    void dismissAndNotify(LiPromotionCallback.LiPromotionResultCallback callback, LiPromotionCallback.LiPromotionResult error, String message) {

        if (callback != null) {
            callback.onPromotionResultCallback(LiPromotionCallback.LiPromotionAction.Cancelled, error, message);
        }
    }


    //Initialization from a database cursor
    protected Promotion initWithCursor(Cursor cursor) {
        // Same as the prefixed form with an empty prefix and option 0, so cursor column names must
        // match the LiFieldPromotion names exactly.
        initWithCursor(cursor, "", 0);
        return this;
    }

    protected Promotion initWithCursor(Cursor cursor, String prefix, int option) {
        // Each column is looked up by name, and a missing one (-1) leaves its field untouched. A
        // query that selects only some columns fills only those fields, and column order in the
        // cursor does not matter.
        int columnIndex = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionID.toString());

        if (columnIndex != -1)
            PromotionID = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionIdentifier.toString());
        if (columnIndex != -1)
            PromotionIdentifier = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionLastUpdate.toString());
        if (columnIndex != -1) {
            // Dates are stored as milliseconds since the epoch and rebuilt into a new calendar in
            // the device's default time zone.
            long millis = cursor.getLong(columnIndex);
            GregorianCalendar date = new GregorianCalendar();
            date.setTimeInMillis(millis);
            PromotionLastUpdate = date;
        }

        columnIndex = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionName.toString());
        if (columnIndex != -1)
            PromotionName = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionAppEvent.toString());
        if (columnIndex != -1)
            PromotionAppEvent = LiEventManager.EventActions.getEnum(cursor.getInt(columnIndex));

        columnIndex = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionContentIdentifier.toString());
        if (columnIndex != -1)
            PromotionContentIdentifier = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionMaxPerUser.toString());
        if (columnIndex != -1)
            PromotionMaxPerUser = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionMaxPerDay.toString());
        if (columnIndex != -1)
            PromotionMaxPerDay = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionViewedToday.toString());
        if (columnIndex != -1)
            PromotionViewedToday = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionPriority.toString());
        if (columnIndex != -1)
            PromotionPriority = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionShowImmediately.toString());
        if (columnIndex != -1)
            PromotionShowImmediately = cursor.getInt(columnIndex) == 1;

        columnIndex = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionShowOnce.toString());
        if (columnIndex != -1)
            PromotionShowOnce = cursor.getInt(columnIndex) == 1;

        columnIndex = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionWaitingToBeViewed.toString());
        if (columnIndex != -1)
            PromotionWaitingToBeViewed = cursor.getInt(columnIndex) == 1;

        columnIndex = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionGender.toString());
        if (columnIndex != -1)
            PromotionGender = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionSpendProfile.toString());
        if (columnIndex != -1)
            try {
                PromotionSpendProfile = new LiJSONArray(cursor.getString(columnIndex));
            } catch (LiJSONException e) {
                e.printStackTrace();
            }

        columnIndex = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionUseProfile.toString());
        if (columnIndex != -1)
            try {
                PromotionUseProfile = new LiJSONArray(cursor.getString(columnIndex));
            } catch (LiJSONException e) {
                e.printStackTrace();
            }

        columnIndex = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionCountry.toString());
        if (columnIndex != -1)
            PromotionCountry = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionAge.toString());
        if (columnIndex != -1)
            PromotionAge = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionStartTime.toString());
        if (columnIndex != -1) {
            long millis = cursor.getLong(columnIndex);
            GregorianCalendar date = new GregorianCalendar();
            date.setTimeInMillis(millis);
            PromotionStartTime = date;
        }

        columnIndex = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionEndTime.toString());
        if (columnIndex != -1) {
            long millis = cursor.getLong(columnIndex);
            GregorianCalendar date = new GregorianCalendar();
            date.setTimeInMillis(millis);
            PromotionEndTime = date;
        }

        columnIndex = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionFilterParameters.toString());
        if (columnIndex != -1)
            try {
                PromotionFilterParameters = new LiJSONObject(cursor.getString(columnIndex));
            } catch (LiJSONException e) {
                PromotionFilterParameters = new LiJSONObject();
            }

        columnIndex = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionType.toString());
        if (columnIndex != -1)
            PromotionType = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionActionKind.toString());
        if (columnIndex != -1)
            PromotionActionKind = LiEventManager.Actionkind.values()[cursor.getInt(columnIndex)];

        columnIndex = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionActionData.toString());
        if (columnIndex != -1)
            try {
                PromotionActionData = new LiJSONObject(cursor.getString(columnIndex));
            } catch (LiJSONException e) {
                PromotionActionData = new LiJSONObject();
            }

        columnIndex = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionImage.toString());
        if (columnIndex != -1)
            PromotionImage = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionButton.toString());
        if (columnIndex != -1)
            PromotionButton = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionEligible.toString());
        if (columnIndex != -1)
            PromotionEligible = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionViews.toString());
        if (columnIndex != -1)
            PromotionViews = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionAndroidBundleMax.toString());
        // The bundle bounds are read as floats to match the REAL columns declared in createDB.
        if (columnIndex != -1)
            PromotionAndroidBundleMax = cursor.getFloat(columnIndex);

        columnIndex = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionAndroidBundleMin.toString());
        if (columnIndex != -1)
            PromotionAndroidBundleMin = cursor.getFloat(columnIndex);

        columnIndex = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionUsed.toString());
        if (columnIndex != -1)
            PromotionUsed = cursor.getInt(columnIndex);

        return this;

    }


    //Json Representation
    public LiJSONObject dictionaryRepresentation(boolean callBack) throws LiErrorHandler {
        // Builds a JSON dictionary keyed by LiFieldPromotion. Any LiJSONException from a put is
        // rethrown as LiErrorHandler with INPUT_VALUES_ERROR, so callers get either the whole
        // dictionary or an exception.
        LiJSONObject dictionary = null;
        try {
            dictionary = new LiJSONObject();
            dictionary.put(LiFieldPromotion.PromotionID, PromotionID);
            dictionary.put(LiFieldPromotion.PromotionIdentifier, PromotionIdentifier);
            // Dates go through LiUtility's converter rather than being written as raw
            // milliseconds.
            dictionary.put(LiFieldPromotion.PromotionLastUpdate, LiUtility.convertDateToDictionaryRepresenataion(PromotionLastUpdate));
            dictionary.put(LiFieldPromotion.PromotionName, PromotionName);
            // A null app event is left out of the dictionary rather than written as an empty
            // value.
            if (this.PromotionAppEvent != null)
                dictionary.put(LiFieldPromotion.PromotionAppEvent, PromotionAppEvent.getId());
            dictionary.put(LiFieldPromotion.PromotionMaxPerUser, PromotionMaxPerUser);
            dictionary.put(LiFieldPromotion.PromotionMaxPerDay, PromotionMaxPerDay);
            dictionary.put(LiFieldPromotion.PromotionViewedToday, PromotionViewedToday);
            dictionary.put(LiFieldPromotion.PromotionPriority, PromotionPriority);
            dictionary.put(LiFieldPromotion.PromotionShowImmediately, PromotionShowImmediately);
            dictionary.put(LiFieldPromotion.PromotionShowOnce, PromotionShowOnce);
            dictionary.put(LiFieldPromotion.PromotionGender, PromotionGender);
            dictionary.put(LiFieldPromotion.PromotionContentIdentifier, PromotionContentIdentifier);

            // Null profiles and filter parameters become empty strings. The spend profile goes in
            // as its JSON text, while the use profile and filter parameters go in as JSON values,
            // so the two profile keys hold different value types.
            if (PromotionSpendProfile != null) {
                dictionary.put(LiFieldPromotion.PromotionSpendProfile, PromotionSpendProfile.toString());
            } else {
                dictionary.put(LiFieldPromotion.PromotionSpendProfile, "");
            }

            if (PromotionUseProfile != null) {
                dictionary.put(LiFieldPromotion.PromotionUseProfile, PromotionUseProfile);
            } else {
                dictionary.put(LiFieldPromotion.PromotionUseProfile, "");
            }

            dictionary.put(LiFieldPromotion.PromotionCountry, PromotionCountry);
            dictionary.put(LiFieldPromotion.PromotionAge, PromotionAge);
            dictionary.put(LiFieldPromotion.PromotionStartTime, LiUtility.convertDateToDictionaryRepresenataion(PromotionStartTime));
            dictionary.put(LiFieldPromotion.PromotionEndTime, LiUtility.convertDateToDictionaryRepresenataion(PromotionEndTime));


            if (PromotionFilterParameters != null) {
                dictionary.put(LiFieldPromotion.PromotionFilterParameters, PromotionFilterParameters);
            } else {
                dictionary.put(LiFieldPromotion.PromotionFilterParameters, "");
            }

            dictionary.put(LiFieldPromotion.PromotionType, PromotionType);
            // The action kind is put as the enum object itself, not as the ordinal stored in the
            // database.
            dictionary.put(LiFieldPromotion.PromotionActionKind, PromotionActionKind);
            dictionary.put(LiFieldPromotion.PromotionActionData, PromotionActionData);
            dictionary.put(LiFieldPromotion.PromotionImage, PromotionImage);
            dictionary.put(LiFieldPromotion.PromotionButton, PromotionButton);
            dictionary.put(LiFieldPromotion.PromotionEligible, PromotionEligible);
            dictionary.put(LiFieldPromotion.PromotionViews, PromotionViews);
            dictionary.put(LiFieldPromotion.PromotionUsed, PromotionUsed);
            dictionary.put(LiFieldPromotion.PromotionWaitingToBeViewed, PromotionWaitingToBeViewed);

            dictionary.put(LiFieldPromotion.PromotionAndroidBundleMax, PromotionAndroidBundleMax);

            dictionary.put(LiFieldPromotion.PromotionAndroidBundleMin, PromotionAndroidBundleMin);
        } catch (LiJSONException ex) {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, ex.getMessage());
        }

        return dictionary;
    }


    /**
     * Describes the table for LiCoreDBmanager: LiClassName names it, and each entry gives a
     * column's type and default. PromotionID is the primary key with a default of -1. The other
     * defaults match the default constructor, such as 0 for counters and true for both show flags.
     * The names here must match what initWithCursor and the queries look up.
     */
    public static LiDbObject createDB() throws LiJSONException {
        LiDbObject result = new LiDbObject();
        result.put("LiClassName", "Promotion");

        result.put(LiFieldPromotion.PromotionID, LiCoreDBmanager.PRIMARY_KEY, -1);
        result.put(LiFieldPromotion.PromotionLastUpdate, LiCoreDBmanager.DATE, 0);
        result.put(LiFieldPromotion.PromotionName, LiCoreDBmanager.TEXT, "");
        result.put(LiFieldPromotion.PromotionIdentifier, LiCoreDBmanager.TEXT, "");
        result.put(LiFieldPromotion.PromotionAppEvent, LiCoreDBmanager.INTEGER, 0);
        result.put(LiFieldPromotion.PromotionContentIdentifier, LiCoreDBmanager.TEXT, "");
        result.put(LiFieldPromotion.PromotionMaxPerUser, LiCoreDBmanager.INTEGER, 0);
        result.put(LiFieldPromotion.PromotionViewedToday, LiCoreDBmanager.INTEGER, 0);
        result.put(LiFieldPromotion.PromotionMaxPerDay, LiCoreDBmanager.INTEGER, 0);
        result.put(LiFieldPromotion.PromotionPriority, LiCoreDBmanager.INTEGER, 0);
        result.put(LiFieldPromotion.PromotionShowImmediately, LiCoreDBmanager.BOOL, true);
        result.put(LiFieldPromotion.PromotionShowOnce, LiCoreDBmanager.BOOL, true);
        result.put(LiFieldPromotion.PromotionWaitingToBeViewed, LiCoreDBmanager.BOOL, false);
        result.put(LiFieldPromotion.PromotionGender, LiCoreDBmanager.INTEGER, 0);
        result.put(LiFieldPromotion.PromotionSpendProfile, LiCoreDBmanager.TEXT, "");
        result.put(LiFieldPromotion.PromotionUseProfile, LiCoreDBmanager.TEXT, "");
        result.put(LiFieldPromotion.PromotionCountry, LiCoreDBmanager.TEXT, "");
        result.put(LiFieldPromotion.PromotionAge, LiCoreDBmanager.TEXT, "");
        result.put(LiFieldPromotion.PromotionStartTime, LiCoreDBmanager.DATE, 0);
        result.put(LiFieldPromotion.PromotionEndTime, LiCoreDBmanager.DATE, 0);
        result.put(LiFieldPromotion.PromotionFilterParameters, LiCoreDBmanager.TEXT, "");
        result.put(LiFieldPromotion.PromotionType, LiCoreDBmanager.TEXT, "");
        result.put(LiFieldPromotion.PromotionActionKind, LiCoreDBmanager.INTEGER, 0);
        result.put(LiFieldPromotion.PromotionActionData, LiCoreDBmanager.TEXT, "");
        result.put(LiFieldPromotion.PromotionImage, LiCoreDBmanager.TEXT, "");
        result.put(LiFieldPromotion.PromotionButton, LiCoreDBmanager.TEXT, "");
        result.put(LiFieldPromotion.PromotionEligible, LiCoreDBmanager.INTEGER, 0);
        result.put(LiFieldPromotion.PromotionViews, LiCoreDBmanager.INTEGER, 0);
        result.put(LiFieldPromotion.PromotionUsed, LiCoreDBmanager.INTEGER, 0);
        result.put(LiFieldPromotion.PromotionAndroidBundleMin, LiCoreDBmanager.REAL, 0);
        result.put(LiFieldPromotion.PromotionAndroidBundleMax, LiCoreDBmanager.REAL, 0);
        return result;

    }


}
