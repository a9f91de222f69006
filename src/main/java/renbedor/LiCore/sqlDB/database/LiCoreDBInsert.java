/*
 * Writes arrays of server JSON objects into the local SQLite table named from a class name, and
 * applies promotion usage history to stored promotion rows. The first InsertOrReplace reads the
 * table's columns into a name-to-bind-index map and then picks a path by action. Promotions go
 * through handlePromotion, which chooses one content variant per promotion and builds its image
 * URLs. Inventory only updates quantities, and other data goes through insert, which binds fields
 * through addToInsertHelper. For store, promotion and inventory data the stored rows are then
 * passed to LiIapDoActions.signObject. The second InsertOrReplace writes the per-variant
 * Used/View/Eligible counters, which handlePromotion leaves out of its own writes.
 */
package renbedor.LiCore.sqlDB.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import renbedor.LiCore.LiConfigInner;
import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.communication.LiUtility;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.Data.LiIapDoActions;

import com.renbedor.Promotion.PromotionData;
import com.renbedor.VirtualGood.VirtualGoodData;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

/**
 * The Class LiCoreDBInsert.
 */
public final class LiCoreDBInsert extends LiCoreManager {

    static final String TAG = LiCoreDBInsert.class.getSimpleName();

    /**
     * Insert or replace.
     *
     * @param className the class name
     * @param values    the values
     * @param action    the action
     * @throws LiJSONException the LiJSON exception
     */
    public static void InsertOrReplace(final String className, LiJSONArray values, LiRequestConst.RequestAction action) throws LiJSONException {


        // An empty class name would give the bare table prefix as a table name, so the call ends
        // here without touching the database.
        if (className.equals("")) {
            return;
        }

        // The helper is built before dispatch but only the generic insert path uses it; that path
        // also closes it.
        final DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(LiCoreDBmanager.getDatabase(), LiCoreDBBuilder.TABLE + className);

        // Map each column name of the table to its 1-based bind index
        Cursor fields = getDatasource().rawQuery("PRAGMA table_info(" + LiCoreDBBuilder.TABLE + className + ")", null);

        LiJSONObject fieldsJson = new LiJSONObject();

        fields.moveToFirst();

        int column = 1;

        while (!fields.isAfterLast()) {
            fieldsJson.put(fields.getString(1), column);

            fields.moveToNext();

            column++;
        }
        fields.close();

        switch (action) {
            case GET_PROMOTION:
            case GET_STORE:
                // Because the switch only reaches here for these two actions, the test is true for
                // every GET_PROMOTION call and for a GET_STORE call whose class is "Promotion";
                // any other store class uses the generic insert.
                if (action.compareTo(LiRequestConst.RequestAction.GET_PROMOTION) == 0 || className.equals("Promotion")) {
                    handlePromotion(action, className, values, fieldsJson);
                } else {
                    insert(action, className, values, fieldsJson, ih);
                }
                break;
            case GET_INVENTORY:
                // Inventory entries never create rows: each one only rewrites the user-inventory
                // column of the row whose VirtualGoodID matches InventoryVirtualGood, so goods not
                // yet stored are left out.
                int length = values.length();
                if (length > 0) {
                    // All updates share one transaction, so an exception on any entry skips
                    // setTransactionSuccessful and endTransaction rolls back every update in the
                    // batch, not just the failing one.
                    LiCoreDBmanager.getDatabase().beginTransaction();
                    try {
                        for (int i = 0; i < length; i++) {

                            LiJSONObject insertObj = values.getJSONObject(i);
                            String virtualGoodID = insertObj.getString("InventoryVirtualGood");
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("VirtualGoodID", virtualGoodID);
                            int quantity = insertObj.getInt("InventoryQuantity");
                            contentValues.put(VirtualGoodData.LiFieldVirtualGood.VirtualGoodUserInventory.toString(), quantity);
                            StringBuilder sb = new StringBuilder();
                            // The quantity is written into the SQL text as a number, while the
                            // good's ID is passed as a bound argument to execSQL.
                            sb.append("Update ").append(LiCoreDBBuilder.TABLE).append(className).append(" SET ").append(VirtualGoodData.LiFieldVirtualGood.VirtualGoodUserInventory.toString());
                            sb.append("=").append(String.valueOf(quantity)).append(" where ").append("VirtualGood").append("ID=?");
                            LiCoreDBmanager.getDatabase().execSQL(sb.toString(), new Object[]{virtualGoodID});
                        }
                        LiCoreDBmanager.getDatabase().setTransactionSuccessful();
                    } catch (Exception e) {
                        LiLogger.logError(TAG, "Error Updating " + className + " " + e.getMessage());
                    } finally {
                        LiCoreDBmanager.getDatabase().endTransaction();
                    }
                }
                break;
            default:
                insert(action, className, values, fieldsJson, ih);
                break;
        }
        // Signing runs after the data is written so it sees the new rows; the VirtualGoodCategory
        // class is left out even for these actions.
        if ((action.compareTo(LiRequestConst.RequestAction.GET_STORE) == 0 || action.compareTo(LiRequestConst.RequestAction.GET_PROMOTION) == 0

                || action.compareTo(LiRequestConst.RequestAction.GET_INVENTORY) == 0) && !className.equals("VirtualGoodCategory")) {

            // The Runnable's run() is called directly on the Thread object, so the loop runs on
            // the calling thread and finishes before releaseMemory.
            new Thread(new Runnable() {

                @Override
                public void run() {

                    Cursor cursor = getDatasource().getArrayByClassAndParamsArray(className, null, null, null, false);

                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {

                        LiIapDoActions.signObject(cursor, className);
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
            }).run();
        }
        // Asks SQLite to free what memory it can once all writes and signing are done.
        SQLiteDatabase.releaseMemory();
    }

    /**
     * Insert.
     *
     * @param action     the action
     * @param className  the class name
     * @param values     the values
     * @param fieldsJson the fields json
     * @param ih         the ih
     */
    private static void insert(LiRequestConst.RequestAction action, String className, LiJSONArray values, LiJSONObject fieldsJson, DatabaseUtils.InsertHelper ih) {
        // Every row of the batch is written in one transaction; a row whose JSON lookups fail is
        // logged and skipped while the others still commit.
        LiCoreDBmanager.getDatabase().beginTransaction();
        try {

            int length = values.length();

            // Removing the ID and local last-update columns from the map binds them once per row
            // below and keeps the key loop from touching them again. This changes fieldsJson for
            // the caller too, and it expects both column names to be in the table.
            int id = (int) fieldsJson.remove(className + "ID");
            int lastUpdate = (int) fieldsJson.remove(className + LiCoreDBBuilder.COL_LAST_UPDATE_Local);

            for (int i = 0; i < length; i++) {
                try {
                    LiJSONObject insertObj = values.getJSONObject(i);
                    // Replace mode makes a row with an existing primary key overwrite the stored
                    // one instead of failing. Preparing clears earlier bindings, so a column that
                    // gets no value for this row is written as NULL.
                    ih.prepareForReplace();
                    ih.bind(id, insertObj.getJSONObject(LiCoreDBBuilder.COL_ID).getString("$oid"));
                    ih.bind(lastUpdate, insertObj.getJSONObject(LiCoreDBBuilder.COL_LAST_UPDATE).getLong(LiObjRequest.getDatetag()));
                    // Walks every remaining table column, not every JSON key, so JSON keys with no
                    // matching column are ignored.
                    Iterator<String> iter = fieldsJson.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        ih = addToInsertHelper(key, insertObj, fieldsJson, ih, className);
                    }
                    ih.execute();
                } catch (LiJSONException e) {
                    LiLogger.logError(TAG, "Error Updating " + className + " " + e.getMessage());
                }
            }

            // Reached even when single rows failed, since their LiJSONException is caught inside
            // the loop.
            LiCoreDBmanager.getDatabase().setTransactionSuccessful();
        } finally {
            ih.close();
            LiCoreDBmanager.getDatabase().endTransaction();
        }
    }

    /**
     * Handle promotion.
     *
     * @param action     the action
     * @param className  the class name
     * @param values     the values
     * @param fieldsJson the fields json
     */
    private static void handlePromotion(LiRequestConst.RequestAction action, String className, LiJSONArray values, LiJSONObject fieldsJson) {
        // Builds a flattened copy of each promotion in newValues, then writes them with
        // update-or-insert instead of REPLACE.
        Random mRandom = new Random();
        LiJSONArray newValues = new LiJSONArray();
        int length = values.length();
        for (int i = 0; i < length; i++) {
            try {

                LiJSONObject promotion = values.getJSONObject(i);

                // The content map is taken out of the promotion, so it is not stored itself; only
                // the fields of the chosen variant are copied onto the promotion below.
                LiJSONObject PromotionContent = (LiJSONObject) promotion.remove("PromotionContent");
                Iterator<String> iter = PromotionContent.keys();
                int BiggerThan = 0, SmallerThan = 0;
                LiJSONObject params = null;
                // Pick one content variant according to its probability weight
                int Rand = mRandom.nextInt(100) + 1;
                while (iter.hasNext()) {
                    String key = iter.next();
                    params = PromotionContent.getJSONObject(key);
                    // Each content variant owns a band of width equal to its probability, from
                    // BiggerThan (exclusive) to SmallerThan (inclusive). With weights 30 and 70, the
                    // bands are 1..30 and 31..100, so Rand 45 picks the second variant. The variant's
                    // key is stored as PromotionIdentifier. If no band matches (weights adding to
                    // less than 100), params keeps the last variant and gets no identifier.
                    int probability = params.getInt("PromotionContentProbability");
                    SmallerThan += probability;
                    if (BiggerThan < Rand && Rand <= SmallerThan) {
                        params.put(PromotionData.LiFieldPromotion.PromotionIdentifier, key);
                        break;
                    }
                    BiggerThan += probability;
                }
                // params stays null only when the content map has no entries; such a promotion is
                // not added to newValues and is never stored.
                if (params != null) {
                    Iterator<String> iter1 = params.keys();
                    while (iter1.hasNext()) {
                        String key = iter1.next();
                        // Image and button entries are turned into URL strings; every other
                        // variant field, including PromotionIdentifier when a band matched, is
                        // copied onto the promotion as it is.
                        if (key.equals("PromotionImage") || key.equals("PromotionButton")) {
                            String deviceSize = getDeviceSize();
                            LiJSONObject jPic = params.getJSONObject(key);
                            String imageBase = jPic.getString("PromotionImageBase");
                            if (imageBase != null && !imageBase.equals("")) {
                                // The URL keeps everything up to and including "appsmaterials/",
                                // adds the application id and "/Promotion", and keeps the file
                                // name after the last slash. For "base/appsmaterials/x/pic.png"
                                // with device size L and the inherited localized value en, the
                                // result is "base/appsmaterials/<app id>/Promotion/L/en/pic.png".
                                String prefix = imageBase.substring(0, imageBase.indexOf("appsmaterials/") + "appsmaterials/".length());
                                prefix += LiConfigInner.getApplicationId() + "/Promotion";
                                String suffix = imageBase.substring(imageBase.lastIndexOf("/") + 1);
                                LiJSONObject jImageOption = jPic.getJSONObject("PromotionImageOptions");
                                // When the options list the current device size, the localized
                                // folder is used if that size lists it, otherwise the "default"
                                // folder.
                                if (jImageOption.has(deviceSize)) {

                                    if (jImageOption.getJSONArray(deviceSize).getList().contains(localized)) {
                                        promotion.put(key, prefix + "/" + deviceSize + "/" + localized + "/" + suffix);
                                    } else {
                                        promotion.put(key, prefix + "/" + deviceSize + "/default/" + suffix);
                                    }
                                } else {
                                    // Without an entry for the current size, the image's default
                                    // phone or tablet size is used instead, chosen by the
                                    // inherited isTablet flag; with no default size or no options
                                    // at all, the stored base URL is kept.
                                    if (isTablet) {
                                        deviceSize = jPic.getString("PromotionImageDefaultTablet");
                                    } else {
                                        deviceSize = jPic.getString("PromotionImageDefaultPhone");
                                    }

                                    if (deviceSize != null && !deviceSize.equals("") && jImageOption.length() != 0) {

                                        if (jImageOption.getJsonArray(deviceSize).getList().contains(localized)) {
                                            promotion.put(key, prefix + "/" + deviceSize + "/" + jImageOption.getJsonArray(deviceSize).getString(0) + "/" + suffix);
                                        } else {
                                            promotion.put(key, prefix + "/" + deviceSize + "/default/" + suffix);
                                        }
                                    } else promotion.put(key, imageBase);
                                }

                            }
                        } else promotion.put(key, params.get(key));
                    }
                    // The promotion object itself now carries the chosen variant's fields, so
                    // newValues holds modified originals from values.
                    newValues.put(promotion);
                }
            } catch (LiJSONException e) {
                LiLogger.logError(TAG, " Failed Building Promotion: " + i + " " + e.getMessage());
                e.printStackTrace();
            }
        }

        // Existing IDs decide below between UPDATE and INSERT for each promotion.
        Cursor promotions = getDatasource().rawQuery("select PromotionID from tbl_Promotion", null);

        HashSet<String> existingPromotionIds = new HashSet<>();

        promotions.moveToFirst();
        while (!promotions.isAfterLast()) {
            existingPromotionIds.add(promotions.getString(0));
            promotions.moveToNext();
        }
        promotions.close();

        ContentValues contentValues;
        try {

            // Promotions are written in one transaction; a bad field or a bad promotion is logged
            // and skipped and the rest still commit.
            LiCoreDBmanager.getDatabase().beginTransaction();

            for (int i = 0; i < newValues.length(); i++) {
                try {
                    LiJSONObject jobj = newValues.getJSONObject(i);
                    String promotionId = jobj.getJSONObject(LiCoreDBBuilder.COL_ID).getString("$oid");
                    contentValues = new ContentValues();
                    contentValues.put(className + "ID", promotionId);
                    contentValues.put(className + LiCoreDBBuilder.COL_LAST_UPDATE_Local, jobj.getJSONObject(LiCoreDBBuilder.COL_LAST_UPDATE).getLong(LiObjRequest.getDatetag()));

                    Iterator<String> keys = fieldsJson.keys();
                    while (keys.hasNext()) {
                        try {
                            String key = keys.next();
                            // Only table columns present in the JSON are written, and the three
                            // usage counters are never taken from server data, so updating an
                            // existing row keeps the counters stored by the history
                            // InsertOrReplace.
                            if (jobj.has(key) && !key.equals("PromotionEligible") && !key.equals("PromotionViews") && !key.equals("PromotionUsed")) {
                                Object obj = jobj.get(key);
                                // Date-tag objects become their long value and other objects
                                // become JSON text; Booleans are put as Booleans and anything else
                                // as its raw value.
                                if (obj instanceof LiJSONObject) {
                                    if (((LiJSONObject) obj).has(LiObjRequest.getDatetag())) {
                                        contentValues.put(key, ((LiJSONObject) obj).getLong(LiObjRequest.getDatetag()));
                                    } else if (((LiJSONObject) obj).has("$oid")) {
                                        contentValues.put(key, ((LiJSONObject) obj).getLong("$oid"));
                                    } else {
                                        contentValues.put(key, obj.toString());
                                    }
                                } else if (obj instanceof Boolean) {
                                    contentValues.put(key, (Boolean) obj);
                                } else {
                                    contentValues.put(key, jobj.getObject(key));
                                }
                            }
                        } catch (LiJSONException e) {
                            LiLogger.logError(TAG, " Failed adding Promo: " + i + " " + e.getMessage());
                        }
                    }
                    // Update keeps the columns that contentValues does not name, such as the usage
                    // counters, which a replace would reset.
                    if (existingPromotionIds.contains(promotionId)) {
                        LiCoreDBmanager.getDatabase().update(LiCoreDBBuilder.TABLE + "Promotion", contentValues, " PromotionID=?", new String[]{promotionId});
                    } else {
                        LiCoreDBmanager.getDatabase().insert(LiCoreDBBuilder.TABLE + "Promotion", null, contentValues);
                    }
                } catch (LiJSONException e) {
                    LiLogger.logError(TAG, " Failed adding Promo: " + i + " " + e.getMessage());
                }
            }
            LiCoreDBmanager.getDatabase().setTransactionSuccessful();

        } finally {
            LiCoreDBmanager.getDatabase().endTransaction();
        }
    }

    /**
     * Adds the to insert helper.
     *
     * @param key        the key
     * @param insertObj   the insert obj
     * @param fieldsJson the fields json
     * @param ih         the ih
     * @param className  the class name
     * @return the insert helper
     * @throws LiJSONException the LiJSON exception
     */
    private static DatabaseUtils.InsertHelper addToInsertHelper(String key, LiJSONObject insertObj, LiJSONObject fieldsJson, DatabaseUtils.InsertHelper ih, String className) throws LiJSONException {
        // For columns missing from the JSON, NULL is bound at the column's index. JSON nulls fall
        // through each case below unbound, which also gives NULL after prepareForReplace.
        if (!insertObj.has(key)) {
            ih.bindNull(fieldsJson.getInt(key));
        } else if (insertObj.has(key)) {
            LiJSONObject.ObjectType type = insertObj.getType(key);

            if (type != null) {
                switch (type) {
                    // Booleans are stored as the strings "1" and "0".
                    case BOOLEAN:
                        if (!insertObj.isNull(key)) {
                            ih.bind(fieldsJson.getInt(key), insertObj.getBoolean(key) ? "1" : "0");
                        }
                        break;
                    case DOUBLE:
                        if (!insertObj.isNull(key)) {
                            ih.bind(fieldsJson.getInt(key), insertObj.getDouble(key));
                        }
                        break;
                    case FLOAT:
                        if (!insertObj.isNull(key)) {
                            ih.bind(fieldsJson.getInt(key), insertObj.getFloat(key));
                        }
                        break;
                    case INT:
                        if (!insertObj.isNull(key)) {
                            ih.bind(fieldsJson.getInt(key), insertObj.getInt(key));
                        }
                        break;
                    case STRING:
                        if (!insertObj.isNull(key)) {
                            ih.bind(fieldsJson.getInt(key), insertObj.getString(key));
                        }
                        break;
                    case LONG:
                        if (!insertObj.isNull(key)) {
                            ih.bind(fieldsJson.getInt(key), insertObj.getLong(key));
                        }
                        break;
                    case JSON_ARRAY:
                        if (!insertObj.isNull(key)) {
                            LiJSONArray obj = insertObj.getJSONArray(key);
                            // The spend and use profile arrays are stored as their JSON text.
                            if (key.equals(PromotionData.LiFieldPromotion.PromotionSpendProfile.toString()) || key.equals(PromotionData.LiFieldPromotion.PromotionUseProfile.toString())) {
                                ih.bind(fieldsJson.getInt(key), obj.toString());
                            } else {

                                // A two-element array is a location: store it with precomputed trigonometry
                                if (obj.length() == 2) {
                                    // The array is read as [longitude, latitude]. The six derived
                                    // columns are named by appending the longitude or latitude
                                    // suffix and then COS or SIN to the key; for [0, 90] they get
                                    // longitude 0, latitude 90, cos longitude 1, cos latitude
                                    // about 0, sin longitude 0 and sin latitude 1. Arrays of any
                                    // other length are not bound at all.
                                    double longitude = obj.getDouble(0);
                                    double latitude = obj.getDouble(1);

                                    double coslat = Math.cos(LiUtility.deg2rad(latitude));
                                    double sinlat = Math.sin(LiUtility.deg2rad(latitude));

                                    double coslng = Math.cos(LiUtility.deg2rad(longitude));
                                    double sinlng = Math.sin(LiUtility.deg2rad(longitude));
                                    ih.bind(fieldsJson.getInt(key + LiCoreDBBuilder.COL_Longitude), longitude);
                                    ih.bind(fieldsJson.getInt(key + LiCoreDBBuilder.COL_Latitude), latitude);
                                    ih.bind(fieldsJson.getInt(key + LiCoreDBBuilder.COL_Longitude + "COS"), coslng);
                                    ih.bind(fieldsJson.getInt(key + LiCoreDBBuilder.COL_Latitude + "COS"), coslat);
                                    ih.bind(fieldsJson.getInt(key + LiCoreDBBuilder.COL_Longitude + "SIN"), sinlng);
                                    ih.bind(fieldsJson.getInt(key + LiCoreDBBuilder.COL_Latitude + "SIN"), sinlat);
                                    ih.bind(fieldsJson.getInt(key), obj.toString());
                                }
                            }
                        }
                        break;
                    // An object with the date tag is stored as its long value, one with "$oid" is
                    // bound to the class ID column rather than to this key, and any other object
                    // is stored as JSON text.
                    case JSON_OBJECT:
                        if (!insertObj.isNull(key)) {
                            LiJSONObject jObj = insertObj.getJSONObject(key);
                            if (jObj.has(LiObjRequest.getDatetag())) {
                                ih.bind(fieldsJson.getInt(key), jObj.getLong(LiObjRequest.getDatetag()));
                            } else if (jObj.has("$oid")) {
                                ih.bind(fieldsJson.getInt(className + "ID"), jObj.getString("$oid"));
                            } else {
                                ih.bind(fieldsJson.getInt(key), jObj.toString());
                            }
                        }
                        break;
                    default:
                        break;

                }
            }
        }
        // The same helper instance is returned, so the caller's reassignment keeps pointing at it.
        return ih;
    }

    /**
     * Insert or replace.
     *
     * @param key          the key
     * @param promoHistory the promotion history
     * @param action       the action
     */
    public static void InsertOrReplace(String key, LiJSONObject promoHistory, LiRequestConst.RequestAction action) {
        // The history object is keyed by promotion ID; each value may hold entries "A" and "B",
        // matched against the PromotionIdentifier that handlePromotion stores from the chosen
        // variant's key.
        Iterator iterator = promoHistory.keys();
        try {

            LiCoreDBmanager.getDatabase().beginTransaction();
            while (iterator.hasNext()) {
                String id = (String) iterator.next();
                try {
                    LiJSONObject itemHistory = promoHistory.getJSONObject(id);
                    // Only the row with this ID and identifier "A" is updated; if none exists,
                    // nothing is written and no row is created. A missing Used, View or Eligible
                    // value skips this variant only.
                    if (itemHistory.has("A")) {
                        ContentValues values = new ContentValues();
                        try {
                            LiJSONObject itemHistoryA = itemHistory.getJSONObject("A");

                            int use = itemHistoryA.getInt("Used");
                            int view = itemHistoryA.getInt("View");
                            int eligible = itemHistoryA.getInt("Eligible");
                            values.put(PromotionData.LiFieldPromotion.PromotionUsed.toString(), use);
                            values.put(PromotionData.LiFieldPromotion.PromotionViews.toString(), view);
                            values.put(PromotionData.LiFieldPromotion.PromotionEligible.toString(), eligible);

                            LiCoreDBmanager.getDatabase().update("tbl_Promotion", values, "PromotionID = ? and PromotionIdentifier= ?", new String[]{id, "A"});

                        } catch (LiJSONException e) {
                            LiLogger.logError(TAG, "Failed Updating Promotion History", e);
                        }
                    }
                    // Same update for variant "B", done independently of "A", so one variant
                    // failing does not block the other.
                    if (itemHistory.has("B")) {
                        ContentValues values = new ContentValues();
                        try {
                            LiJSONObject itemHistoryB = itemHistory.getJSONObject("B");

                            int use = itemHistoryB.getInt("Used");
                            int view = itemHistoryB.getInt("View");
                            int eligible = itemHistoryB.getInt("Eligible");
                            values.put(PromotionData.LiFieldPromotion.PromotionUsed.toString(), use);
                            values.put(PromotionData.LiFieldPromotion.PromotionViews.toString(), view);
                            values.put(PromotionData.LiFieldPromotion.PromotionEligible.toString(), eligible);

                            LiCoreDBmanager.getDatabase().update("tbl_Promotion", values, "PromotionID = ? and PromotionIdentifier= ?", new String[]{id, "B"});

                        } catch (LiJSONException e) {
                            LiLogger.logError(TAG, "Failed Updating Promotion History", e);
                        }
                    }
                } catch (LiJSONException e) {
                    LiLogger.logError(TAG, "Failed Updating Promotion History", e);
                }
            }
            // Commits every counter update that succeeded; entries that failed to parse were only
            // logged.
            LiCoreDBmanager.getDatabase().setTransactionSuccessful();
        } finally {
            LiCoreDBmanager.getDatabase().endTransaction();
        }
    }
}
