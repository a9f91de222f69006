/*
 * Turns a pending request object into the form-encoded pairs the server expects, and applies
 * writes to the local database. Write requests collect the request's unsent action rows into a
 * JSON array and discard rows that fail validation. Get requests assemble a JSON object with the
 * class name, a Mongo-style filter with sort field, sort type and paging, the foreign-key map, the
 * query kind and, when a matching earlier get is stored, its last-update date. Local writes
 * dispatch on the action, call the datasource writer and record a response object. Every method
 * works by mutating fields of the LiObjRequestInner it is given (ids, parametersArrayList,
 * getRequestID, localResponse, serverResponse, the stored parameter strings), so callers read
 * results from that object as well as from return values.
 */
package renbedor.LiCore.communication;

import android.database.Cursor;
import android.util.Log;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import com.renbedor.User.UserData;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Holds only static helpers; isOnline, getDatasource(), getSharedPrefrences(), RequestAction and
 * QueryKind are used unqualified and are not declared here, so they come through LiRequestConst.
 */
class LiRequestBuilder extends LiRequestConst {
    private static String TAG = LiRequestBuilder.class.getSimpleName();

    /**
     * Builds the array of unsent actions for objReq.requestID and objReq.kClassName. Each row
     * becomes an object with action ID, parameters, class name, local date, online flag and kind.
     * Rows that pass validateCursor are sent and their IDs appended to objReq.ids, and rows that
     * fail are deleted from the action table after the loop. A failed put anywhere in the loop
     * becomes a LiErrorHandler with RESPONSE_ERROR.
     */
    public static LiJSONArray getParametersArrayFromDB(LiObjRequestInner objReq) throws LiErrorHandler {
        Cursor actionCursor;

        // User and Inventory pass true as the second argument of getUnSentAction, and every other
        // class passes false; the writer decides what that flag selects.
        if (objReq.kClassName.compareTo("User") == 0
                || objReq.kClassName.compareTo("Inventory") == 0) {

            actionCursor = LiObjRequest.getDatasourceWriter().getUnSentAction(objReq.requestID, true, objReq.kClassName);
        } else {
            actionCursor = LiObjRequest.getDatasourceWriter().getUnSentAction(objReq.requestID, false, objReq.kClassName);
        }

        LiJSONArray jArray = new LiJSONArray();

        actionCursor.getCount();
        // On an empty cursor isAfterLast is already true, so the loop is skipped and an empty
        // array is returned with nothing deleted.
        actionCursor.moveToFirst();
        try {
            List<String> deleteID = new ArrayList<String>();
            while (actionCursor.isAfterLast() == false) {
                LiJSONObject jActionObject = new LiJSONObject();

                int columnID = actionCursor.getColumnIndex(LiCoreDBBuilder.COL_ACTION_ID);
                int actionID = actionCursor.getInt(columnID);

                columnID = actionCursor.getColumnIndex(LiCoreDBBuilder.COL_KIND);
                int actionKind = actionCursor.getInt(columnID);

                columnID = actionCursor.getColumnIndex(LiCoreDBBuilder.COL_PARAMS_ARRAY);

                // Starts as an empty object so a row whose stored parameters fail to parse is
                // still sent, with empty parameters, after the error is logged.
                LiJSONObject actionParam = new LiJSONObject();
                try {
                    actionParam = new LiJSONObject(actionCursor.getString(columnID));
                    // Strips the User fields listed in verifyJson before the parameters are sent.
                    actionParam = verifyJson(actionParam, objReq.kClassName);
                    // Kind 3 rows carry COL_ID taken from the request's RecordID, not from the
                    // row; it is put first and stays alongside the keys added below.
                    if (actionKind == 3) {
                        jActionObject.put(LiCoreDBBuilder.COL_ID, objReq.RecordID);
                    }
                } catch (LiJSONException e) {
                    LiLogger.logError(TAG, "Invalid values in " + LiCoreDBBuilder.COL_PARAMS_ARRAY);
                }

                columnID = actionCursor.getColumnIndex(LiCoreDBBuilder.COL_CLASS_NAME);
                String kClassName = actionCursor.getString(columnID);

                columnID = actionCursor.getColumnIndex(LiCoreDBBuilder.COL_LOCAL_DATE);
                // Defaults to the current time, so if reading the stored millis throws, the action
                // is sent with "now" as its local date.
                GregorianCalendar calendar = new GregorianCalendar();
                try {
                    calendar = new GregorianCalendar();
                    calendar.setTimeInMillis(actionCursor.getLong(columnID));
                } catch (Exception e) {
                    LiLogger.logError(TAG, "Invalid values in " + LiCoreDBBuilder.COL_LOCAL_DATE);
                }

                columnID = actionCursor.getColumnIndex(LiCoreDBBuilder.COL_IS_ONLINE);
                boolean isOnlineAction;
                // The flag is stored as an integer: 0 means false, and any other value, such as 1
                // or 2, means true.
                if (actionCursor.getInt(columnID) == 0) {
                    isOnlineAction = false;
                } else {
                    isOnlineAction = true;
                }

                // The datasource's check of the current row decides between sending the action and
                // queuing its ID for deletion.
                if (LiObjRequest.getDatasource().validateCursor(actionCursor)) {
                    // The ID is recorded here, on validation, before any decision about adding the
                    // object to jArray.
                    objReq.ids.add(String.valueOf(actionID));
                    jActionObject.put(LiCoreDBBuilder.COL_ACTION_ID, actionID);
                    jActionObject.put(LiCoreDBBuilder.COL_PARAMS_ARRAY, actionParam);
                    jActionObject.put(LiCoreDBBuilder.COL_CLASS_NAME, kClassName);
                    jActionObject.put(LiCoreDBBuilder.COL_LOCAL_DATE, LiRequestConst.getDateObject(calendar));
                    jActionObject.put(LiCoreDBBuilder.COL_IS_ONLINE, isOnlineAction);
                    jActionObject.put(LiCoreDBBuilder.COL_KIND, actionKind);
                    if (jActionObject.length() != 0) {
                        if (objReq.kClassName == "User") {
                            if (actionKind == 2
                                    && objReq.kClassName == "User") {
                                jArray.put(jActionObject);
                            }
                        } else
                            jArray.put(jActionObject);
                    }
                } else {
                    LiLogger.logDebug(TAG, "Action Failed Verification: ");
                    deleteID.add(String.valueOf(actionID));
                }

                actionCursor.moveToNext();
            }
            // Deletes all failed rows in one call; toArray fills strArg because it is sized to the
            // list exactly.
            if (!deleteID.isEmpty()) {
                LiLogger.logInfo(TAG, "DELETES UNVALIDATED REQUEST");
                String[] strArg = new String[deleteID.size()];
                LiObjRequest.getDatasourceWriter().deleteFromAction(deleteID.toArray(strArg));
            }
            actionCursor.close();

            return jArray;

        } catch (LiJSONException e) {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, "Invalid values ");
        }

    }

    /**
     * Marks the request as a write and returns two pairs: "batch" with "true" or "false", then the
     * parameters-array tag with the request's stored string. Non-batch requests refresh that
     * string from unsent actions first; batch requests send whatever string was already stored on
     * objReq.
     */
    protected static List<NameValuePair> BuildWriteRequest(final LiObjRequestInner objReq) throws LiErrorHandler {

        objReq.WriteAction = true;

        List<NameValuePair> nameValuePairs = new ArrayList<>();

        if (!objReq.batch) {
            LiJSONArray ParametersArray = getParametersArrayFromDB(objReq);
            objReq.setStringParametersArray(ParametersArray.toString());
        }
        nameValuePairs.add(new BasicNameValuePair("batch", Boolean.toString(objReq.batch)));
        nameValuePairs.add(new BasicNameValuePair(LiRequestConst.getPostParametersArrayTag(), objReq.getStringParametersArray()));
        return nameValuePairs;
    }

    /**
     * Stores the object locally; offline its add is queued too, to be sent before its file. The
     * <kClassName>ID key is dropped first, and the new ID comes back as the name of the returned pair.
     */
    protected static void addObjectToUploadFile(final LiObjRequestInner objReq) throws LiErrorHandler, LiJSONException {

        if (objReq.parametersArrayList.has(objReq.kClassName + "ID")) {
            objReq.parametersArrayList.remove(objReq.kClassName + "ID");
        }

        // The offline flag passed is the negation of isOnline, so offline the add is queued and
        // online it is not.
        NameValuePair nvps = LiObjRequest.getDatasourceWriter().addObject(objReq.kClassName, objReq.parametersArrayList
                , isOnline, !isOnline, objReq.requestID);

        if (nvps.getValue() != "-1") {
            LiJSONObject jObject = new LiJSONObject();
            jObject.put(LiCoreDBBuilder.COL_ID, nvps.getName());
            objReq.localResponse = new LiRequestConst.LiObjResponse(LiErrorHandler.RenbedorResponse.toInt(LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL)
                    , "Item was successfully ADDED to mobile DB", jObject);
            objReq.localResponse.newObjID = nvps.getName();
            objReq.localResponse.addedObject = objReq.addedObject;
        }

        // serverResponse is set even when the add returns "-1"; localResponse then keeps whatever
        // it held before this call.
        objReq.serverResponse = objReq.localResponse;

    }

    /**
     * Applies objReq.Action to the local database and records the outcome in localResponse, using
     * the caller's enableOffline rather than the online state for queuing. Success and failure are
     * judged by the writer's return value, usually rows affected. Actions not handled below leave
     * localResponse as it was, and it is still copied to serverResponse at the end.
     */
    protected static void doWriteRequestOnLocal(final LiObjRequestInner objReq, boolean enableOffline) throws LiErrorHandler, LiJSONException {
        LiJSONObject jObject = new LiJSONObject();
        switch (objReq.Action) {
            case ADD_ACTION:
                if (objReq.parametersArrayList.has(objReq.kClassName + "ID")) {
                    objReq.parametersArrayList.remove(objReq.kClassName + "ID");
                }

                // Same add as in addObjectToUploadFile, but whether it is queued for later sending
                // comes from enableOffline.
                NameValuePair nvps = LiObjRequest.getDatasourceWriter().addObject(objReq.kClassName, objReq.parametersArrayList
                        , isOnline, enableOffline, objReq.requestID);
                if (nvps.getValue() != "-1") {
                    jObject.put(LiCoreDBBuilder.COL_ID, nvps.getName());
                    objReq.localResponse = new LiRequestConst.LiObjResponse(LiErrorHandler.RenbedorResponse.toInt(LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL)
                            , "Item was successfully ADDED to mobile DB", jObject);
                    objReq.localResponse.newObjID = nvps.getName();
                    objReq.localResponse.addedObject = objReq.addedObject;
                } else {
                    // The failure response carries an empty data object, since COL_ID is only put
                    // on success.
                    objReq.localResponse = new LiRequestConst.LiObjResponse(LiErrorHandler.RenbedorResponse.toInt(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR)
                            , "Add operation failed, Verify input values correctness, and try again", jObject);
                }

                break;

            case DELETE_ACTION:
                // A positive row count means the record existed and was removed; both outcomes
                // report the requested RecordID under COL_ID.
                int countDeliteRowsAffected = LiObjRequest.getDatasourceWriter().deleteObjectByID(objReq.kClassName, objReq.RecordID,
                        isOnline, enableOffline, objReq.requestID);
                if (countDeliteRowsAffected > 0) {
                    jObject.put(LiCoreDBBuilder.COL_ID, objReq.RecordID);
                    objReq.localResponse =
                            new LiRequestConst.LiObjResponse(LiErrorHandler.RenbedorResponse.toInt(LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL)
                                    , "Item was successfully DELETED from mobile DB", jObject);
                } else {
                    jObject.put(LiCoreDBBuilder.COL_ID, objReq.RecordID);
                    objReq.localResponse =
                            new LiRequestConst.LiObjResponse(LiErrorHandler.RenbedorResponse.toInt(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR)
                                    , "Delete operation failed, Verify item ID correctness", jObject);
                }
                break;
            // The three update-like actions share one path; Action is passed to the writer so it
            // can treat them differently.
            case UPDATE_ACTION:
            case UPDATE_POSITION:
            case UPDATE_VIRTUAL_GOOD_DATA:
                Long countUpdateRowsAffected = LiObjRequest.getDatasourceWriter().UpdateObjectByID(objReq.kClassName, objReq.RecordID,
                        objReq.parametersArrayList, isOnline, objReq.Action, enableOffline, objReq.requestID);

                if (countUpdateRowsAffected > 0) {
                    jObject.put(LiCoreDBBuilder.COL_ID, objReq.RecordID);
                    objReq.localResponse = new LiRequestConst.LiObjResponse(LiErrorHandler.RenbedorResponse.toInt(LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL)
                            , "Item was successfully UPDATED in mobile DB", jObject);
                } else {
                    jObject.put(LiCoreDBBuilder.COL_ID, objReq.RecordID);
                    // On failure the attempted values are echoed under "Values" to show what was
                    // rejected.
                    jObject.put("Values", objReq.parametersArrayList);
                    objReq.localResponse = new LiRequestConst.LiObjResponse(LiErrorHandler.RenbedorResponse.toInt(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR)
                            , "Update operation failed, Verify input values correctness", jObject);
                }
                break;
            // Differs from an update only on success: a record ID starting with "temp_" is left
            // out of the data, so "temp_123" yields an empty object while "42" yields COL_ID "42".
            case UPLOAD_FILE:
                countUpdateRowsAffected = LiObjRequest.getDatasourceWriter().UpdateObjectByID(objReq.kClassName, objReq.RecordID,
                        objReq.parametersArrayList, isOnline, objReq.Action, enableOffline, objReq.requestID);

                if (countUpdateRowsAffected > 0) {
                    if (!objReq.RecordID.startsWith("temp_"))
                        jObject.put(LiCoreDBBuilder.COL_ID, objReq.RecordID);

                    objReq.localResponse = new LiRequestConst.LiObjResponse(LiErrorHandler.RenbedorResponse.toInt(LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL)
                            , "Item was successfully UPDATED in mobile DB", jObject);
                } else {
                    jObject.put(LiCoreDBBuilder.COL_ID, objReq.RecordID);
                    jObject.put("Values", objReq.parametersArrayList);
                    objReq.localResponse = new LiRequestConst.LiObjResponse(LiErrorHandler.RenbedorResponse.toInt(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR)
                            , "Update operation failed, Verify input values correctness", jObject);
                }
                break;
            // Always reports success; the writer's long result becomes newObjID as a decimal
            // string, for example 17 becomes "17".
            case ADD_IAP_ACTION:
                long newId = LiObjRequest.getDatasourceWriter().updateIAPActionifExist(objReq.kClassName, objReq.RecordID,
                        objReq.parametersArrayList);


                objReq.localResponse = new LiRequestConst.LiObjResponse(LiErrorHandler.RenbedorResponse.toInt(LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL)
                        , "Inventory updated", jObject);
                objReq.localResponse.newObjID = String.valueOf(newId);
                objReq.localResponse.addedObject = objReq.addedObject;
                break;
            case UPDATE_IAP_ACTION:
                long rows = LiObjRequest.getDatasourceWriter().updateIAPActionifExist(objReq.kClassName, objReq.RecordID,
                        objReq.parametersArrayList);
                // With zero rows updated no new response is built, so the previous localResponse
                // stands.
                if (rows > 0) {
                    jObject.put(LiCoreDBBuilder.COL_ID, objReq.RecordID);
                    objReq.localResponse = new LiRequestConst.LiObjResponse(LiErrorHandler.RenbedorResponse.toInt(LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL)
                            , "Item was successfully UPDATED in mobile DB", jObject);
                }
                break;
            case UPDATE_INVENTORY:
                String copyId = objReq.RecordID;
                if (objReq.RecordID == "0") {
                    copyId = "temp_" + new Date().getTime();
                }
                // The writer's result is not checked; the response is always success, with
                // newObjID set to the ID that was passed in.
                LiObjRequest.getDatasourceWriter().updateIAPifExist(objReq.kClassName, copyId,
                        objReq.parametersArrayList);

                objReq.localResponse = new LiRequestConst.LiObjResponse(LiErrorHandler.RenbedorResponse.toInt(LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL)
                        , "Inventory updated", jObject);
                objReq.localResponse.newObjID = copyId;
                objReq.localResponse.addedObject = objReq.addedObject;
                break;
        }
        // Both fields end up referring to the same response object.
        objReq.serverResponse = objReq.localResponse;
    }

    /**
     * Trims an update before sending: every field whose new value matches the stored row is
     * removed from parametersArrayList, then incremented fields are moved into a "$inc" object. If
     * no row matches RecordID, nothing is changed at all.
     */
    static void validateUpdateActionFields(final LiObjRequestInner objReq) throws LiJSONException {


        // Names are read once up front, and the loop removes from parametersArrayList by name as
        // matches are found.
        LiJSONArray jArray = objReq.parametersArrayList.names();
        // Table name is TABLE plus the class name, and the key column is the class name plus "ID",
        // so class "Item" queries column ItemID with RecordID bound as the only argument.
        Cursor updateRow = getDatasource().rawQuery("Select * From " + LiCoreDBBuilder.TABLE + objReq.kClassName
                + " where " + objReq.kClassName + "ID=?", new String[]{objReq.RecordID});
        updateRow.moveToFirst();
        String currentField;
        int countFields = jArray.length();
        // Only the first matching row is compared.
        if (updateRow.getCount() != 0) {
            boolean sameAsStored = false;
            for (int i = 0; i < countFields; i++) {
                currentField = jArray.getString(i);
                int index = updateRow.getColumnIndex(currentField);
                // Fields with no matching column are kept and sent unchanged.
                if (index != -1) {

                    Object fieldValue = objReq.parametersArrayList.get(currentField);
                    // Comparison follows the Java type of the new value. Strings and JSON arrays
                    // compare case-insensitively as text, so "Red" matches stored "red". Booleans
                    // match a stored 1 for true and anything else for false. JSON objects match
                    // only through their date tag, compared with the stored long.
                    if (fieldValue instanceof Integer) {
                        Integer IntegerValue = updateRow.getInt(index);
                        if (IntegerValue.equals(fieldValue)) {
                            sameAsStored = true;
                        }
                    } else if (fieldValue instanceof Float) {
                        Float FloatValue = updateRow.getFloat(index);
                        if (FloatValue.equals(fieldValue)) {
                            sameAsStored = true;
                        }

                    } else if (fieldValue instanceof Long) {
                        Long longValue = updateRow.getLong(index);
                        if (longValue.equals(fieldValue)) {
                            sameAsStored = true;
                        }
                    } else if (fieldValue instanceof String) {
                        String stringValue = updateRow.getString(index);
                        if (((String) fieldValue).equalsIgnoreCase(stringValue)) {
                            sameAsStored = true;
                        }
                    } else if (fieldValue instanceof Double) {
                        Double doubleValue = updateRow.getDouble(index);
                        if (doubleValue.equals(fieldValue)) {
                            sameAsStored = true;
                        }
                    } else if (fieldValue instanceof Boolean) {
                        if (fieldValue.equals((updateRow.getInt(index) == 1))) {
                            sameAsStored = true;
                        }
                    } else if (fieldValue instanceof LiJSONObject) {
                        if (((LiJSONObject) fieldValue).has(LiObjRequest.getDatetag())) {
                            Long givenDate = ((LiJSONObject) fieldValue).getLong(LiObjRequest.getDatetag());

                            if (givenDate == updateRow.getLong(index))
                                sameAsStored = true;
                        }
                    } else if (fieldValue instanceof LiJSONArray) {
                        String objString = ((LiJSONArray) fieldValue).toString();
                        String compareObjString = updateRow.getString(index);
                        if (objString.equalsIgnoreCase(compareObjString)) {
                            sameAsStored = true;
                        }
                    }

                    // The flag is reset for each field so one match doesn't remove the fields
                    // after it.
                    if (sameAsStored) {
                        objReq.parametersArrayList.remove(currentField);
                        sameAsStored = false;
                    }
                }

            }
            if (updateRow != null && !updateRow.isClosed()) {
                updateRow.close();
            }

            // Without increments the method ends after trimming.
            if (objReq.incrementedFields == null
                    || objReq.incrementedFields.length() == 0)
                return;

            jArray = objReq.incrementedFields.names();
            countFields = jArray.length();
            LiJSONObject incJson = new LiJSONObject();
            for (int i = 0; i < countFields; i++) {
                currentField = jArray.getString(i);
                // An increment replaces any plain value for the same field. For example, params
                // {score: 100, name: "a"} with increments {score: 5} become {name: "a", "$inc":
                // {score: 5}}.
                if (objReq.parametersArrayList.has(currentField))
                    objReq.parametersArrayList.remove(currentField);
                incJson.put(currentField, objReq.incrementedFields.get(currentField));
            }

            objReq.parametersArrayList.put("$inc", incJson);

        }

    }

    /**
     * Maps each parent field name to its parent class for every foreign-key row where this class
     * is the child. Rows missing either column are skipped, a later row with the same parent field
     * overwrites an earlier one, and a failed put is ignored. No rows gives an empty object.
     */
    static LiJSONObject getForeignKeysForGetRequest(final LiObjRequestInner objReq) {
        Cursor cursor = LiObjRequest.getDatasource().getForeignKeyByChild(objReq.kClassName);
        cursor.moveToFirst();

        LiJSONObject FK_JsonObject = new LiJSONObject();
        while (!cursor.isAfterLast()) {
            int paraentClassIndex = cursor.getColumnIndex(LiCoreDBBuilder.COL_FK_PARENT_CLASS);
            int paraentFieldNameIndex = cursor.getColumnIndex(LiCoreDBBuilder.COL_FK_PARENT_FIELD);
            if (paraentClassIndex > -1 && paraentFieldNameIndex > -1) {
                String paraentClass = cursor.getString(paraentClassIndex);
                String paraentField = cursor.getString(paraentFieldNameIndex);


                try {
                    FK_JsonObject.put(paraentField, paraentClass);
                } catch (LiJSONException ignored) {


                }


            }
            cursor.moveToNext();
        }

        cursor.close();
        return FK_JsonObject;
    }

    /**
     * Builds the get request JSON, sends it as the single parameters-array pair and stores it on
     * objReq in three forms. The last-update lookup runs after everything else is added, so a
     * stored get is matched on the request text without its date.
     */
    static List<NameValuePair> buildGetRequest(final LiObjRequestInner objReq) throws LiJSONException {
        boolean specialGet = objReq.Action == LiRequestConst.RequestAction.GET_PROFILE_SETTING || objReq.Action == LiRequestConst.RequestAction.GET_PROFILE_DATA;

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        LiJSONObject jObject = new LiJSONObject();

        jObject.put(LiObjRequest.DbGetClassName, objReq.kClassName);
        // Defaults used when no ordering is given: sort field "_id" and sort type 0.
        String SF = "_id";
        int ST = 0;


        LiJSONObject FK_JsonObject = getForeignKeysForGetRequest(objReq);
        if (objReq.query != null) {
            LiFilters filter = objReq.query.Lifilters;
            LiOrderBy orderBy = objReq.query.getOrderBy();
            LiGeoFilter geoFilter = objReq.query.getGeoFilter();

            // Profile gets ignore ordering, and only the first pair of the order list is used.
            if (orderBy != null && !specialGet) {
                if (orderBy != null && orderBy.list != null && !orderBy.list.isEmpty()) {
                    NameValuePair DbOrderBy = orderBy.list.get(0);
                    // Ordering by the class's own ID field, matched ignoring case (for class Item,
                    // "itemid"), is sent as "_id".
                    if (DbOrderBy.getName().equalsIgnoreCase(objReq.kClassName + "ID")) {
                        SF = "_id";
                    } else {
                        SF = DbOrderBy.getName();
                    }
                    String strOrderBy = DbOrderBy.getValue();
                    // ST is taken from the order of the first pair. It is 0 when that order is
                    // null or equals "ASC" ignoring case, and 1 otherwise.
                    if (strOrderBy != null && strOrderBy != "" && !strOrderBy.equalsIgnoreCase("ASC")) {
                        ST = 1;
                    } else {
                        ST = 0;
                    }
                }

            }

            // A geo filter is ANDed in front of an existing filter, or becomes the filter on its
            // own if there is none.
            if (geoFilter != null) {
                LiBasicExpression expr = geoFilter.getGeoBasicFilter();
                if (filter == null)
                    filter = expr;
                else
                    filter = new LiFilters(expr, LiFilters.Condition.AND, filter);

            }
            // With no filter, the query holds only SF and ST, plus PG and RC for paged requests.
            LiJSONObject mongoQuery = new LiJSONObject();
            if (filter != null)
                mongoQuery = filter.toMongoJsonObj(objReq.kClassName, FK_JsonObject);

            mongoQuery.put("SF", SF);
            mongoQuery.put("ST", ST);
            if (objReq.queryKind == QueryKind.PAGER || objReq.Action == RequestAction.GET_DELETED_LIST) { // the request sends the page and the number of records per page
                mongoQuery.put("PG", objReq.query.getPage());
                mongoQuery.put("RC", objReq.query.getRecsPerPage());
            }

            jObject.put(LiObjRequest.DbGetParameters, mongoQuery);

        }

        // Profile gets omit the foreign-key map and the query kind; a null queryKind is sent as
        // the ordinal of FULL.
        if (objReq.Action != LiRequestConst.RequestAction.GET_PROFILE_SETTING &&
                objReq.Action != LiRequestConst.RequestAction.GET_PROFILE_DATA) {
            jObject.put(LiObjRequest.DbFKList, FK_JsonObject);
            jObject.put(LiObjRequest.DbGetKind,
                    objReq.queryKind == null ? QueryKind.FULL.ordinal() : objReq.queryKind.ordinal());
        }

        // The date lookup is done only when the request asks for it, and it may replace jObject
        // with the returned object.
        if (objReq.shouldUpdateDbGetDate()) {
            jObject = addDateToRequest(objReq, jObject, specialGet);
        }


        // parametersArrayList is replaced by the whole request object, and getParamsArraySQL holds
        // the same text as the parameter string.
        objReq.parametersArrayList = jObject;
        objReq.getParamsArraySQL = jObject.toString();

        objReq.setStringParametersArray(jObject.toString());
        nameValuePairs.add(new BasicNameValuePair(LiObjRequest.getPostParametersArrayTag(), jObject.toString()));
        return nameValuePairs;
    }

    /**
     * Looks up the stored get row for this request, using the class name for profile gets and the
     * serialized request otherwise. Only the first row is used. If both columns exist,
     * getRequestID is set and DbGetLastUpdate {date tag: last update} is added. A deleted-list get
     * without such a row sends the register date instead (30 days ago when there is none).
     */
    private static LiJSONObject addDateToRequest(LiObjRequestInner objReq, LiJSONObject jObject, boolean specialGet) throws LiJSONException {
        Cursor cursor;
        if (specialGet) {
            cursor = LiObjRequest.getDatasource().getTableGetsByClassName(objReq.kClassName);
        } else {
            cursor = LiObjRequest.getDatasource().getTableGetsByParametersArray(
                    jObject.toString(), objReq.kClassName,
                    objReq.Action
            );
        }

        cursor.moveToFirst();
        LiJSONObject LU_JsonObject = new LiJSONObject();
        if (cursor.getCount() > 0) {
            LiLogger.logDebug(TAG + " BuildGetRequest", "Retreiving the date prior execution");

            // The last-update column name is TABLE_GETS joined to COL_LAST_UPDATE.
            int LUIndex = cursor.getColumnIndex(LiCoreDBBuilder.TABLE_GETS + LiCoreDBBuilder.COL_LAST_UPDATE);
            int IDIndex = cursor.getColumnIndex(LiCoreDBBuilder.COL_GETS_ID);
            if (LUIndex > -1 && IDIndex > -1) {
                objReq.getRequestID = cursor.getInt(IDIndex);
                long date = cursor.getLong(LUIndex);
                LU_JsonObject.put(LiObjRequest.getDatetag(), date);
            }

        }
        cursor.close();
        // A stored date always wins, so the register-date fallback applies only when no usable row
        // was found.
        if (LU_JsonObject.length() != 0) {
            jObject.put(LiObjRequest.DbGetLastUpdate, LU_JsonObject);
            LiLogger.logDebug(TAG + " BuildGetRequest", "DbGetLastUpdate " + LU_JsonObject.toString());
        } else if (objReq.Action == RequestAction.GET_DELETED_LIST) {
            // A result of 0 stands for no register date, and the fallback is then 2592000000 ms,
            // which is 30 × 24 × 3600 × 1000, before now.
            long timestamp = getSharedPrefrences().getLongValueFromSharedPref(LiRequestConst.getSpRegisterDate());

            if (timestamp == 0) {
                timestamp = (new Date().getTime()) - 2592000000L;
            }
            LU_JsonObject.put(LiObjRequest.getDatetag(), timestamp);
            jObject.put(LiObjRequest.DbGetLastUpdate, LU_JsonObject);
        }
        return jObject;
    }

    /**
     * Same lookup as addDateToRequest, keyed on parametersArrayList. INIT_RENBEDOR uses an empty
     * object and the name "INIT_RENBEDOR" as the key.
     */
    static LiJSONObject addLastGetDateRequestTime(LiJSONObject jObject, final LiObjRequestInner objReq) throws LiJSONException {

        Cursor cursor;
        // The lookup key is the request's current parametersArrayList text, which must already be
        // set when this is called.
        if (objReq.Action != LiRequestConst.RequestAction.INIT_RENBEDOR) {
            cursor = LiObjRequest.getDatasource().getTableGetsByParametersArray(
                    objReq.parametersArrayList.toString(), objReq.kClassName,
                    objReq.Action
            );
        } else {
            cursor = LiObjRequest.getDatasource().getTableGetsByParametersArray(
                    new LiJSONObject().toString(), "INIT_RENBEDOR",
                    objReq.Action
            );
        }

        cursor.moveToFirst();
        LiJSONObject LU_JsonObject = new LiJSONObject();
        if (cursor.getCount() > 0) {
            LiLogger.logDebug(TAG + " BuildGetRequest", "Retreiving the date prior execution");

            int LUIndex = cursor.getColumnIndex(LiCoreDBBuilder.TABLE_GETS + LiCoreDBBuilder.COL_LAST_UPDATE);
            int IDIndex = cursor.getColumnIndex(LiCoreDBBuilder.COL_GETS_ID);
            if (LUIndex > -1 && IDIndex > -1) {
                objReq.getRequestID = cursor.getInt(IDIndex);
                long date = cursor.getLong(LUIndex);
                LU_JsonObject.put(LiObjRequest.getDatetag(), date);
            }

        }
        cursor.close();
        // Unlike addDateToRequest there is no fallback, so with no stored row jObject comes back
        // unchanged; it is the same object passed in.
        if (LU_JsonObject.length() != 0) {
            jObject.put(LiObjRequest.DbGetLastUpdate, LU_JsonObject);
            LiLogger.logDebug(TAG + " BuildGetRequest", "DbGetLastUpdate " + LU_JsonObject.toString());
        }

        return jObject;
    }

    /**
     * Builds the init or store get: an optional last-update date, the query kind and
     * parametersArrayList under the parameters key. GET_INVENTORY skips the date lookup.
     * objReq.queryKind and parametersArrayList must be set beforehand.
     */
    static List<NameValuePair> BuildGetInitStoreRequest(final LiObjRequestInner objReq) throws LiJSONException {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        LiJSONObject jObject = new LiJSONObject();

        if (objReq.Action.compareTo(RequestAction.GET_INVENTORY) != 0) {
            jObject = addLastGetDateRequestTime(jObject, objReq);
        }
        jObject.put(LiObjRequest.DbGetKind, objReq.queryKind.ordinal());
        jObject.put(LiObjRequest.DbGetParameters, objReq.parametersArrayList);
        objReq.setStringParametersArray(jObject.toString());
        // Unlike buildGetRequest, the SQL string holds only the parameters, which matches the key
        // addLastGetDateRequestTime searches on.
        objReq.getParamsArraySQL = objReq.parametersArrayList.toString();
        nameValuePairs.add(new BasicNameValuePair(LiObjRequest.getPostParametersArrayTag(), objReq.getStringParametersArray()));
        return nameValuePairs;

    }

    /**
     * In the User branch, strips the user name, both currency balances, the registered flag, last
     * login and register date, each only if present. Other classes pass through untouched. The
     * object is changed in place and the same instance is returned.
     */
    private static LiJSONObject verifyJson(LiJSONObject jObj, String kClass) {
        if (kClass == "User") {
            if (jObj.has(UserData.LiFieldUser.UserName)) {
                jObj.remove(UserData.LiFieldUser.UserName);
            }
            if (jObj.has(UserData.LiFieldUser.UserMainCurrencyBalance)) {
                Log.d(TAG, "Removed balance from request");
                jObj.remove(UserData.LiFieldUser.UserMainCurrencyBalance);
            }

            if (jObj.has(UserData.LiFieldUser.UserSecondaryCurrencyBalance)) {
                Log.d(TAG, "Removed balance from request");
                jObj.remove(UserData.LiFieldUser.UserSecondaryCurrencyBalance);

            }
            if (jObj.has(UserData.LiFieldUser.UserIsRegistered)) {
                jObj.remove(UserData.LiFieldUser.UserIsRegistered);
            }
            if (jObj.has(UserData.LiFieldUser.UserLastLogin)) {
                jObj.remove(UserData.LiFieldUser.UserLastLogin);
            }
            if (jObj.has(UserData.LiFieldUser.UserRegisterDate)) {
                jObj.remove(UserData.LiFieldUser.UserRegisterDate);
            }
        }
        return jObj;
    }
}
