/*
 * Stores app objects in a shared SQLite database, one table per class, each named with the
 * LiCoreDBBuilder.TABLE prefix and keyed by a "<Class>ID" column with a "<Class>" active flag, and
 * keeps a signed log of pending changes. Add, update and soft-delete calls write the object row
 * and, when offline support is on, call updateActionTable, which merges older pending actions for
 * the same item, signs the JSON with MD5 then SHA-1 and inserts an action row. getUnSentAction and
 * getUnSentFileAction claim pending rows under a request ID, and deleteActionAndUpdateItem removes
 * a finished action, swapping a temporary "temp_" ID for the real one and re-signing file actions.
 * A gets table records when each class and parameter query was last fetched. Other members handle
 * in-app purchase rows re-signed through LiIapDoActions, spending and usage profile tiers, and
 * promotion queries, all through the lazily opened static database returned by getDatabase.
 */
package renbedor.LiCore.sqlDB.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import renbedor.LiCore.Renbedor;
import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiCryptography;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiGeoFilter;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiOrderBy;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.communication.LiUtility;
import renbedor.LiCore.promotion.sessions.ProfileData;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.Data.LiIapDoActions;

import com.renbedor.Promotion.PromotionData;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Inherits currentUser, isOnline, mContext, getAppContext, getDatasource, getDatasourceWriter,
 * getSharedPrefrences and GetSignature from LiCoreManager, since none of them is declared in this
 * class.
 */
public final class LiCoreDBmanager  extends LiCoreManager{
	private static final String TAG  = LiCoreDBmanager.class.getSimpleName();
	/**
	 * Column type tag strings; they are public and not final, so any caller can reassign them.
	 */
	public static String TEXT = "text";
	public static String INTEGER = "integer";
	public static String REAL = "real";
	public static String DATE = "datetime";
	public static String BOOL = "bool";
	public static String FOREIGN_KEY = "foreignKey";
	public static String PRIMARY_KEY = "primary";
	public static String PRIMARY_KEY_AUTO_INCREMENT = "primary_AutoIncrement";
	public static String LOCATION = "location";
	/**
	 * Kinds written to the action table's COL_KIND column; addFileToAction writes kind 4 and
	 * several queries filter on the literal "4", so kind 4 rows are file actions.
	 */
	public static final int ACTION_ADD = 1;
	public static final int ACTION_UPDATE = 2;
	public static final int ACTION_DELETE = 3;
	public static final int ACTION_GET = 4;
	/**
	 * Keys of the small JSON object that addFileToAction stores as the params of a file action.
	 */
	public static final String FieldName = "fieldName";
	public static final String FIlePath = "filePath";
	public static final int COLUMN_NOT_EXIST = -1;

	/**
	 * One connection shared by every instance and static method; openWritable, openReadable and
	 * setDatabase replace it for all callers at once.
	 */
	private static SQLiteDatabase database;
	private  static LiCoreDBmanager instance;
	/**
	 * Static helper, created by whichever factory runs first; the private constructor always
	 * builds a fresh one, so the first construction replaces any helper made just before it.
	 */
	protected static LiSQLiteHelper dbHelper;
	
	private LiCoreDBmanager(Context context){
		dbHelper = new LiSQLiteHelper(context);	
	}

	/**
	 * Creates the helper and the singleton on first use; later calls return the same instance and
	 * ignore the context passed in.
	 */
	public static LiCoreDBmanager getLiCoreDBmanager(Context context){
		if (dbHelper == null)
			dbHelper = new LiSQLiteHelper(context);	
		if (instance == null)
			instance =  new LiCoreDBmanager(context);
		return instance;
	}
	
	/**
	 * Same singleton as getLiCoreDBmanager, but takes its context from getAppContext() when no
	 * instance exists yet.
	 */
	public static LiCoreDBmanager getInstance(){
		if (instance == null)
			instance =  new LiCoreDBmanager(getAppContext());
		return instance;
		
	}

    /**
     * True if the connection is locked by the calling thread or by any other thread; getDatabase
     * may open the database first.
     */
    public boolean isLocked(){
        return (getDatabase().isDbLockedByCurrentThread() ||getDatabase().isDbLockedByOtherThreads());
    }

	/**
	 * Asks the helper for a writable connection and makes it the shared static one.
	 */
	public void openWritable() throws SQLException {		
		setDatabase(dbHelper.getWritableDatabase());	
	}
	
	public void openReadable() throws SQLException {		
		setDatabase(dbHelper.getReadableDatabase());		
	}

	/**
	 * Goes through getDatabase, so a closed-but-null connection is opened before the check when a
	 * context is available.
	 */
	public boolean isOpen()
	{
		return getDatabase().isOpen();
	}
		
	/**
	 * Upsert that checks first: a SELECT on "<table>ID" decides between update and insert. Returns
	 * the number of updated rows, or the new row ID (-1 if the insert fails). Adds keys to the
	 * caller's ContentValues.
	 */
	private synchronized long updateOnlyIfExist(
			String tableName, String id, ContentValues values) throws LiErrorHandler
	{
		
		String[] strArg = {id};
		Cursor cursor = getDatabase().rawQuery("SELECT * FROM " 
				+LiCoreDBBuilder.TABLE+tableName+ " WHERE "+tableName+"ID =? ", strArg);
		
		// The active flag is forced to true on both paths, so a soft-deleted row becomes active
		// again when it is written.
		values.put(tableName+LiCoreDBBuilder.COL_IS_ACTIVE, true);
		long row;
		
		if(cursor.getCount() != 0 ) {
			row = getDatabase().update(LiCoreDBBuilder.TABLE+tableName, values, tableName+"ID =? ", strArg);
		}
		else {		
			// The ID is added only for the insert; the update path matches on it in the WHERE
			// clause instead.
			values.put(tableName+"ID", id);
			row = getDatabase().insert(LiCoreDBBuilder.TABLE+ tableName, null, values);
		}
		
		cursor.close();
		return row;
	}
	
	public synchronized  long updateIfExist(
			String tableName, String id, LiJSONObject values, Cursor fieldName) throws LiErrorHandler
	{
	
			ContentValues contentValues = convertContentValueToJson(values, tableName, id, fieldName);
			return updateIfExist(tableName,id,contentValues);

	}
	
	/**
	 * Upsert without a pre-select: tries UPDATE first and inserts only when no row matched,
	 * returning either the updated row count or the new row ID.
	 */
	private synchronized long updateIfExist(
			String tableName, String id, ContentValues values)  throws LiErrorHandler
	{
		String[] strArg = {id};
		values.put(tableName+LiCoreDBBuilder.COL_IS_ACTIVE, true);
		
		long row = getDatabase().update(LiCoreDBBuilder.TABLE+tableName, values, 
				tableName+"ID =? ", strArg);
		
		if (row == 0) {
			 values.put(tableName+"ID", id);
			 row = getDatabase().insert(LiCoreDBBuilder.TABLE+tableName, null, values);
		}
		// Asks SQLite to free non-essential memory after each write.
		SQLiteDatabase.releaseMemory();
		return row;
	}
	/**
	 * Writes the row with SQLite REPLACE, which deletes any conflicting row and inserts a new one,
	 * so columns not in the JSON go back to their defaults. Returns a cursor on the stored row,
	 * already moved to its first row; the caller must close it.
	 */
	public synchronized Cursor updateIfExistAndReturnCursor(
			String tableName, String id, LiJSONObject values) throws LiErrorHandler
	{
		
		ContentValues contentValues = convertContentValueToJson(values, tableName, id);
		String[] strArg = {id};
		contentValues.put(tableName + "ID", id);
		contentValues.put(tableName +LiCoreDBBuilder.COL_IS_ACTIVE, true);
		long row = getDatabase().replace(LiCoreDBBuilder.TABLE+tableName, null, contentValues);
		
		// -1 means REPLACE failed; a plain insert is tried with the same values.
		if (row == -1) {
			 row = getDatabase().insert(LiCoreDBBuilder.TABLE+tableName, null, contentValues);
			}
		
		Cursor cursor = getDatabase().rawQuery("SELECT * FROM " 
				+LiCoreDBBuilder.TABLE+tableName+ " WHERE "+tableName+"ID =? ", strArg);
		
		cursor.moveToFirst();

		return cursor;
	}
	
	/**
	 * Writes the local row through updateOnlyIfExist (insert or update), then reuses the same JSON
	 * as the params of an update action. convertContentValueToJson removes the last-update,
	 * position, active, _t and CT keys from that JSON, so the logged action never carries them.
	 */
	public synchronized long  UpdateObjectByID(String tableName, String id,
			LiJSONObject values, boolean isOnline, LiRequestConst.RequestAction action, boolean  enableOffline, String requestId) throws LiErrorHandler, LiJSONException{
		System.out.println(LiCoreDBBuilder.TABLE+tableName
				+ " item updated with id: " + id);
		ContentValues contentValues = convertContentValueToJson(values, tableName, id);
		long count;

		count = updateOnlyIfExist(tableName, id, contentValues);

		// Any action other than UPDATE_VIRTUAL_GOOD_DATA logs the item's own ID. Virtual good data
		// is logged under the current user's ID and marked with the regular-action flag.
		if (action.compareTo(LiRequestConst.RequestAction.UPDATE_VIRTUAL_GOOD_DATA) !=0) {
			values.put(LiCoreDBBuilder.COL_ID, id);
		}
		else {
			values.put(LiCoreDBBuilder.COL_ID, currentUser.UserID);
			values.put(LiCoreDBBuilder.COL_REGULAR_ACTION, 1);
		}
		
		// Updates to the User table are also marked with the regular-action flag in the logged
		// JSON.
		if (tableName.compareTo("User") == 0) {
			values.put(LiCoreDBBuilder.COL_REGULAR_ACTION, 1);
		}
		if (enableOffline) {
			updateActionTable(tableName, ACTION_UPDATE, isOnline, values, id, requestId);
		}
		SQLiteDatabase.releaseMemory();
		return count;
	}
	
	/**
	 * Returns a cursor on the action row with that action ID; the caller must close it.
	 */
	public synchronized Cursor getActionById(long Id){

		String[] strArg = {String.valueOf(Id)};
		
		return getDatabase().rawQuery("SELECT * FROM " 
				+LiCoreDBBuilder.TABLE+LiCoreDBBuilder.TABLE_ACTION + " WHERE "+LiCoreDBBuilder.COL_ACTION_ID +"=? ", strArg);
	}
	
	/**
	 * Passes an empty ID so that the protected overload generates a temporary one.
	 */
	public synchronized NameValuePair addObject(String tableName,
			LiJSONObject values,boolean isOnline, boolean enableOffline, String requestId) throws LiErrorHandler, LiJSONException {
		return addObject(tableName, values, isOnline, "",  enableOffline,  requestId);

	}

	/**
	 * Inserts a new object row and, if the insert succeeds and offline support is on, logs an ADD
	 * action. Returns a pair of item ID and SQLite row ID; a row ID of -1 means nothing was stored
	 * or logged.
	 */
	protected synchronized NameValuePair  addObject(String tableName,
			LiJSONObject values, boolean isOnline, String id, boolean  enableOffline, String requestId) throws LiErrorHandler, LiJSONException
	{
		// Conversion runs before any ID is generated, so a "$inc" block in the JSON is resolved
		// against the ID as passed in.
		ContentValues contentValues = convertContentValueToJson(values, tableName, id);
		
		// A missing ID becomes "temp_" followed by the millisecond clock and a random long.
		// updateActionTable and deleteActionAndUpdateItem treat this prefix as an item the server
		// has not seen yet.
		if (id == "")
			id = "temp_" + String.valueOf(new Date().getTime())+ String.valueOf(new Random().nextLong());
		
		contentValues.put(tableName + "ID",id);
		
		long insertId = getDatabase().insert(LiCoreDBBuilder.TABLE+tableName, null,
				contentValues);
		if (insertId != -1  && enableOffline) {
			updateActionTable(tableName, ACTION_ADD, isOnline, values, id, requestId );
		}
		SQLiteDatabase.releaseMemory();
		return new BasicNameValuePair(id, String.valueOf(insertId));
	}	
	
	/**
	 * Soft delete: clears the active flag rather than removing the row, then logs a DELETE action
	 * whose JSON holds only the ID. The action is logged even when the update matched no row, in
	 * which case the returned count is 0.
	 */
	public synchronized int deleteObjectByID(String tableName, String id,
			boolean isOnline, boolean enableOffline, String requestId) throws LiErrorHandler, LiJSONException
	{		
		String[] strArgs = {id};
		LiJSONObject jValues = new LiJSONObject();
		ContentValues values = new ContentValues();
		values.put(tableName+LiCoreDBBuilder.COL_IS_ACTIVE, false);
	
		int count = getDatabase().update(LiCoreDBBuilder.TABLE+tableName, 
				values, tableName+"ID = ?" 
			, strArgs);
		
		jValues.put(LiCoreDBBuilder.COL_ID, id);
		if (enableOffline){
			updateActionTable(tableName, ACTION_DELETE, isOnline, jValues, id, requestId);
		}
		
		return count;		
	}	
	
	/**
	 * Lists the foreign-key rows whose child class is the given name;
	 * getArrayByClassAndParamsArray turns each one into a LEFT JOIN. The caller must close the
	 * cursor.
	 */
	public synchronized Cursor getForeignKeyByChild(String childClassName){

		String sql = "select * from "+ LiCoreDBBuilder.TABLE+ LiCoreDBBuilder.TABLE_FOREIGN_KEY + " where "
				+ LiCoreDBBuilder.COL_FK_CHLIDCLASS+"=?";

		return getDatabase().rawQuery(sql, new String[]{childClassName});
	}
	
	/**
	 * The stored params key is the parameter string with the action name appended, matching how
	 * UpdateGetsTable writes it.
	 */
	public synchronized Cursor getTableGetsByParametersArray(String parameterArray, String className, LiRequestConst.RequestAction action){

		String sql = "select * from "+ LiCoreDBBuilder.TABLE+ LiCoreDBBuilder.TABLE_GETS + " where "+
				LiCoreDBBuilder.COL_GETS_PARAMS_ARRAY +" =? and "+ 
				LiCoreDBBuilder.COL_GETS_CLASS+" =?";

		return getDatabase().rawQuery(sql, new String[] {parameterArray+action.toString(), className});
	}
	
	public synchronized Cursor getTableGetsByClassName(String className){

		String sql = "select * from "+  LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_GETS + " where " + 
				LiCoreDBBuilder.COL_GETS_CLASS+" =?" ;

		return getDatabase().rawQuery(sql, new String[] { className});
	}
	
	
	/**
	 * Upserts the fetch time for a class and parameter/action key. The SELECT picks the existing
	 * row's ID, and the update targets that ID directly; otherwise a new row is inserted.
	 */
	public synchronized void UpdateGetsTable(String className, String parameterArray, GregorianCalendar date,
			  LiRequestConst.RequestAction action){
		
		ContentValues values = new ContentValues();
		values.put(LiCoreDBBuilder.COL_GETS_CLASS, className);
		// The timestamp column is named TABLE_GETS plus COL_LAST_UPDATE and is stored as epoch
		// milliseconds.
		values.put(LiCoreDBBuilder.TABLE_GETS + LiCoreDBBuilder.COL_LAST_UPDATE, date.getTimeInMillis());
		values.put(LiCoreDBBuilder.COL_GETS_PARAMS_ARRAY, (parameterArray+action.toString()));

		String args[] = {className, parameterArray+action.toString()};
		Cursor cursor = getDatabase().rawQuery( "Select " + LiCoreDBBuilder.COL_GETS_ID + " From "+ LiCoreDBBuilder.TABLE +
						LiCoreDBBuilder.TABLE_GETS +" where "+LiCoreDBBuilder.COL_GETS_CLASS+"=?  and "+
						LiCoreDBBuilder.COL_GETS_PARAMS_ARRAY +"=? ",args );
		
		if (cursor.getCount() == 0)
			getDatabase().insert(LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_GETS, null, values);
		else{
			cursor.moveToFirst();
			getDatabase().update(LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_GETS , 
					values, LiCoreDBBuilder.COL_GETS_ID + 
					" = " + cursor.getInt(0), null);
				}	
        cursor.close();
	}	
	
	/**
	 * Removes every gets entry for the class, so its next query counts as never fetched.
	 */
	public synchronized void deleteGetsTable( String className){
		getDatabase().delete(LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_GETS, 
					LiCoreDBBuilder.COL_GETS_CLASS + "=?",new String[] {className});	
	}
	
	/**
	 * Deletes every row of the gets table, whatever its class, because the delete call is given no
	 * where clause.
	 */
	public synchronized void resetDBGetTable(){
		String whereClause = "( " + LiCoreDBBuilder.COL_GETS_CLASS + " = 'GET_STORE'"
				+ "OR " + LiCoreDBBuilder.COL_GETS_CLASS+" = 'IAP'" + "OR "+
				LiCoreDBBuilder.COL_GETS_CLASS + " = 'INIT_RENBEDOR'" +")";
			getDatabase().delete(LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_GETS, 
					null,	null);	
	}

	/**
	 * Finishes an action without collision details, so the returned JSON stays empty.
	 */
	public synchronized LiJSONObject deleteActionAndUpdateItem(long actionId, long timeStamp, String itemRealId){
		return deleteActionAndUpdateItem(actionId, timeStamp, itemRealId, false);
	}

	/**
	 * Finishes a pending action once the server has answered. It stamps the item's local update
	 * time, optionally renames its ID to itemRealId, deletes the action row, and moves kind 4
	 * actions of the item to the new ID with a fresh signature. Returns the action's class, local
	 * ID, params and kind only when collision is true; otherwise it returns an empty object, and
	 * always does so if the action ID is not found.
	 */
	public synchronized LiJSONObject deleteActionAndUpdateItem(long actionId, long timeStamp, String itemRealId, boolean collision){
		LiJSONObject jObj = new LiJSONObject();
		int columnID;
		
		String[] strArgs = new String[1];
		strArgs[0] = String.valueOf(actionId);
		String sqlget = "SELECT * FROM " + LiCoreDBBuilder.TABLE + 
				LiCoreDBBuilder.TABLE_ACTION + " WHERE "+LiCoreDBBuilder.COL_ACTION_ID + "=?";
		
		Cursor cursor = getDatabase().rawQuery(sqlget, strArgs);
		cursor.moveToFirst();
		
		// isAfterLast right after moveToFirst means the action ID matched no row; then nothing is
		// changed.
		if (!cursor.isAfterLast()){
			columnID = cursor.getColumnIndex( LiCoreDBBuilder.COL_CLASS_NAME);
			String className = cursor.getString(columnID);
			columnID = cursor.getColumnIndex(LiCoreDBBuilder.COL_LOCAL_ID);
			String itemID = cursor.getString(columnID);
			
			ContentValues values = new ContentValues();
			values.put(className + LiCoreDBBuilder.COL_LAST_UPDATE_Local , timeStamp);
			String paramsArray;
			String actionKind;
			if (collision) {
				columnID = cursor.getColumnIndex(LiCoreDBBuilder.COL_PARAMS_ARRAY);
				paramsArray = cursor.getString(columnID);
				columnID = cursor.getColumnIndex(LiCoreDBBuilder.COL_KIND);
				actionKind = cursor.getString(columnID);
				try {
					jObj.put(LiCoreDBBuilder.COL_CLASS_NAME, className);
					jObj.put(LiCoreDBBuilder.COL_LOCAL_ID, itemID);
					jObj.put(LiCoreDBBuilder.COL_PARAMS_ARRAY, paramsArray);
					jObj.put(LiCoreDBBuilder.COL_KIND, actionKind);
				} catch (LiJSONException e) {
					LiLogger.logDebug(TAG, "Problem Building Json Object");
				}
			}
			// Closed early because every value needed from it has been read; the isClosed check at
			// the end covers the path where no row matched.
			cursor.close();
			
			// Renaming the ID goes into the same update as the timestamp; itemID, read from the
			// action row, still finds the row at that point.
			if (itemRealId  != null && itemRealId != ""){
				values.put(className + "ID", itemRealId);
			}
			
			getDatabase().delete(LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_ACTION, 
					LiCoreDBBuilder.COL_ACTION_ID + "=?", strArgs);	
			
			getDatabase().update(LiCoreDBBuilder.TABLE + className, 
					values, className + "ID=?", new String[] {itemID});	
			
			sqlget = "SELECT * FROM " + LiCoreDBBuilder.TABLE + 
					LiCoreDBBuilder.TABLE_ACTION + " WHERE "+LiCoreDBBuilder.COL_LOCAL_ID + 
					"=? AND "+LiCoreDBBuilder.COL_KIND+"=?";
			// Kind 4 actions of the same item still point at the old local ID and have to follow
			// the rename.
			Cursor cursorUpdate = getDatabase().rawQuery(sqlget, new String[]{itemID, "4"});
			
			int count = cursorUpdate.getCount();
			if (count>0 && itemID !=null && itemRealId !=null){
				Long date = new Date().getTime();
				ContentValues fileActionValues = new ContentValues();
				fileActionValues.put( LiCoreDBBuilder.COL_LOCAL_ID, itemRealId);
				fileActionValues.put( LiCoreDBBuilder.COL_LOCAL_DATE, date);
				// The new local ID and date are part of the signed string, so the update has to be
				// followed by re-signing or validateCursor would reject these rows.
				getDatabase().update(LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_ACTION, 
						fileActionValues, LiCoreDBBuilder.COL_LOCAL_ID + "=? AND "+LiCoreDBBuilder.COL_KIND+"=?"
						, new String[] {itemID, "4"});
				
				// cursorUpdate was read before the update, but it supplies only class, action ID,
				// params and kind; local ID and date come from the arguments, matching what was
				// just written.
				reSignActions(cursorUpdate, itemRealId, date);
			}
			cursorUpdate.close();
		}
		if (!cursor.isClosed()){
			cursor.close();
		}
		return jObj;	
	}
	

	/**
	 * Writes one signed action row and returns its row ID. DELETE first removes all pending
	 * actions of the item. UPDATE folds every pending non-file action of the item into the new
	 * values and deletes them, so each item keeps one merged pending row. The signed string is
	 * table name + kind + JSON + item ID + millis, the same order validateCursor rebuilds.
	 */
	public synchronized long updateActionTable(String tableName,  int action, boolean isOnline, 
			LiJSONObject values, String itemID, String requestId) throws LiErrorHandler, LiJSONException
	{
		String[] strArgs = new String[2];
		strArgs[0] = tableName;
		strArgs[1] = itemID;
		if (action == ACTION_DELETE){
			getDatabase().delete(LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_ACTION, 
					LiCoreDBBuilder.COL_CLASS_NAME + "=? AND "+LiCoreDBBuilder.COL_LOCAL_ID+"=?", strArgs);	
			
			// A temporary item was never sent, so the removed actions are enough and no DELETE is
			// logged; the method returns 0.
			if (itemID.startsWith("temp_"))
				return 0;
		}
		
		else if (action == ACTION_UPDATE) {
			// Updating an unsent temporary item is logged as an ADD without the ID field, because
			// the server has nothing to update yet.
			if (itemID.startsWith("temp_")){
				values.remove(LiCoreDBBuilder.COL_ID);
				action = ACTION_ADD;
			}

			String[] strArgs1 = new String[3];
			strArgs1[0] = tableName;
			strArgs1[1] = itemID;
			strArgs1[2] = "4";
			
		
			Cursor cursor = getDatabase().rawQuery( "SELECT * FROM " 
					+LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_ACTION+ " WHERE " 
					+LiCoreDBBuilder.COL_CLASS_NAME + "=? AND "
					+LiCoreDBBuilder.COL_LOCAL_ID + "=? AND not("+LiCoreDBBuilder.COL_KIND +" = ? )"
					, strArgs1 );
			
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				int index = cursor.getColumnIndex(LiCoreDBBuilder.COL_ACTION_ID);
				int id = cursor.getInt(index);
				// Only actions whose stored signature still checks out are merged; a failed one is
				// logged and then deleted like the rest.
				if (validateCursor(cursor)) {
					index = cursor.getColumnIndex(LiCoreDBBuilder.COL_PARAMS_ARRAY);
					String paramsArray = cursor.getString(index);
					LiJSONObject jObj = new LiJSONObject(paramsArray);
					String[] array = LiJSONObject.getNames(jObj);
					int len = array.length;
					// Older values fill only the fields the new update lacks; where both set a
					// field, the newer value wins.
					for (int i = 0 ; i < len ; i++) {
						String fieldName = array[i];
						if (!values.has(fieldName))
							values.put(fieldName,jObj.get(fieldName));
					}

					// Reached only when both JSON objects hold "$inc"; if only the old one does,
					// the copy loop above has already carried it over whole.
					if (values.has("$inc") && jObj.has("$inc")) {
						LiJSONObject newIncValues = values.getJSONObject("$inc");
						LiJSONObject OldIncrement = jObj.getJSONObject("$inc");

						if (OldIncrement.length() > 0) {
							array = LiJSONObject.getNames(OldIncrement);
							len = array.length;
							for (int i = 0; i < len; i++) {
								String fieldName = array[i];

								if (!newIncValues.has(fieldName)) {
									newIncValues.put(fieldName, OldIncrement.get(fieldName));
								} else {
									Object oldValue = OldIncrement.get(fieldName);
									Object newValue = newIncValues.remove(fieldName);

									// Increments on the same field are summed: Integer 2 and 3
									// give 5; Float plus Integer, such as 1.5 and 2, falls to the
									// Number branch and gives the double 3.5; if either is not a
									// number, the newer value is kept.
									if (oldValue instanceof Float && newValue instanceof Float) {
										newIncValues.put(fieldName, ((Float) oldValue).floatValue() + ((Float) newValue).floatValue());
									}

									else if (oldValue instanceof Integer && newValue instanceof Integer) {
										newIncValues.put(fieldName, ((Integer) oldValue).intValue() + ((Integer) newValue).intValue());
									}

									else if (oldValue instanceof Number && newValue instanceof Number) {
										newIncValues.put(fieldName, ((Number) oldValue).doubleValue() + ((Number) newValue).doubleValue());
									}

									else {
										newIncValues.put(fieldName, newValue);
									}

								}
							}
						}

					values.remove("$inc");
					values.put("$inc", newIncValues);
				}
				}
				else {
					LiLogger.logDebug(TAG, "***********************  Action failed verification");
				}
				// Every older action is deleted after it is handled, verified or not, so the
				// merged row below replaces them all.
				getDatabase().delete(LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_ACTION, 
						LiCoreDBBuilder.COL_ACTION_ID + "=?", new String[] {String.valueOf(id)});	
				cursor.moveToNext();
			}	
			cursor.close();
		}
																				   
		String strJson = values.toString();
		Long date = new Date().getTime();
		
		String MD5 = "";
		String hash = "";
		try {
			// The kind signed here is the possibly changed one (ADD for a temporary item), which
			// is also the kind stored below, so the row can be checked later. With table "Score",
			// kind 2, JSON {"a":1}, item "x" and millis 5, the MD5 input is Score2{"a":1}x5.
			MD5 = LiCryptography.MD5(tableName+action+strJson + itemID + date);
			hash = LiCryptography.HashSHA1(MD5);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		ContentValues ActionValues = new ContentValues();
		
		ActionValues.put(LiCoreDBBuilder.COL_CLASS_NAME, tableName);
		ActionValues.put(LiCoreDBBuilder.COL_KIND, action);
		ActionValues.put(LiCoreDBBuilder.COL_PARAMS_ARRAY, strJson);
		ActionValues.put( LiCoreDBBuilder.COL_LOCAL_ID, itemID);
		ActionValues.put( LiCoreDBBuilder.COL_LOCAL_DATE, date);
		// Stored as the text "1" or "0".
		ActionValues.put( LiCoreDBBuilder.COL_IS_ONLINE, isOnline? "1":"0");
		ActionValues.put( LiCoreDBBuilder.COL_MD5, MD5);
		ActionValues.put( LiCoreDBBuilder.COL_HASH, hash);
		// requestId is stored as given; getUnSentAction claims only rows whose request ID is "0"
		// or empty.
		ActionValues.put(LiCoreDBBuilder.COL_REQUEST_ID, requestId);

		return getDatabase().insert(LiCoreDBBuilder.TABLE + 
				LiCoreDBBuilder.TABLE_ACTION, null, ActionValues);
	}
	
	/**
	 * Re-signs each action in the cursor using its stored class, kind and params with the new
	 * local ID and date, then updates that action row by ID. The cursor is moved from first to
	 * last, so callers must not depend on its position afterwards.
	 */
	private void reSignActions(Cursor cursorUpdate, String itemRealId, Long date) {
		int index;
		cursorUpdate.moveToFirst();
		while (!cursorUpdate.isAfterLast())
		{	
			index = cursorUpdate.getColumnIndex(LiCoreDBBuilder.COL_CLASS_NAME);
			String className = cursorUpdate.getString(index);
			index = cursorUpdate.getColumnIndex(LiCoreDBBuilder.COL_ACTION_ID);
			int actionID = cursorUpdate.getInt(index);
			index = cursorUpdate.getColumnIndex(LiCoreDBBuilder.COL_PARAMS_ARRAY);
			String strJson = cursorUpdate.getString(index);
			index = cursorUpdate.getColumnIndex(LiCoreDBBuilder.COL_KIND);
			int action = cursorUpdate.getInt(index);
			ContentValues values = new ContentValues();
			values =  getActionFileSignature(values, className+action+strJson + itemRealId + date);
			LiLogger.logDebug(TAG, "signing upload file action: " +className+action+strJson + itemRealId + date );
			getDatabase().update(LiCoreDBBuilder.TABLE + 
					LiCoreDBBuilder.TABLE_ACTION, values, LiCoreDBBuilder.COL_ACTION_ID + " =?", new String[]{String.valueOf(actionID)});	
			cursorUpdate.moveToNext();
		}
	}
	
	/**
	 * Rebuilds the MD5 and SHA-1 of the cursor's current row from class + kind + params + local ID
	 * + date and compares them with the stored pair. Returns false on any mismatch or hashing
	 * exception. The cursor must already be positioned on a row and is not moved.
	 */
	public synchronized boolean validateCursor(Cursor cursor) 
	{
			int index = cursor.getColumnIndex(LiCoreDBBuilder.COL_ACTION_ID
					);
			cursor.getInt(index);
			index = cursor.getColumnIndex(LiCoreDBBuilder.COL_PARAMS_ARRAY);
			String strJson = cursor.getString(index);
			index = cursor.getColumnIndex(LiCoreDBBuilder.COL_CLASS_NAME);
			String className = cursor.getString(index);
			index = cursor.getColumnIndex(LiCoreDBBuilder.COL_LOCAL_DATE);
			Long date = cursor.getLong(index);
			index = cursor.getColumnIndex( LiCoreDBBuilder.COL_LOCAL_ID);
			String localID = cursor.getString(index);
			index = cursor.getColumnIndex( LiCoreDBBuilder.COL_KIND);
			int action = cursor.getInt(index);
			index = cursor.getColumnIndex(LiCoreDBBuilder.COL_MD5);
			String oldMD5 = cursor.getString(index);
			index = cursor.getColumnIndex( LiCoreDBBuilder.COL_HASH);
			String oldHash = cursor.getString(index);

			try {
				String MD5 = LiCryptography.MD5(className + action + strJson + localID + date);
				String hash = LiCryptography.HashSHA1(MD5);
				if (MD5.compareTo(oldMD5) == 0 && hash.compareTo(oldHash) == 0){
					LiLogger.logDebug(TAG, "Action Succeeded Verification");
					return true;
				}
				
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (LiErrorHandler e) {
				e.printStackTrace();
			}
			LiLogger.logWarning(TAG,"Action Failed Verification and will be deleted");
			LiLogger.logWarning(TAG,className + action + strJson + localID + date);
		return false;
	}
	
	
	
	/**
	 * Claims pending ADD, UPDATE and DELETE actions: rows with COL_LAST_UPDATE "0" and a request
	 * ID of "0" or empty get reqID, optionally limited to one class. The SELECT then returns every
	 * row with COL_LAST_UPDATE "0" and that reqID; it has no kind filter. The caller must close
	 * the cursor.
	 */
	public synchronized Cursor getUnSentAction(String reqID,boolean isSpecialClass, String className) {
		String[] args = {"0", "0" , ""};
		String[] args1 = {"0", reqID};
		String whereUser = "";
		if(isSpecialClass){
			whereUser = " And "+LiCoreDBBuilder.COL_CLASS_NAME   + "=?"; 
			// For a single class, both argument arrays gain the class name to match the extra "
			// And <class>=?" clause.
			args = new String[] {"0", "0" , "", String.valueOf(className)};
			args1 = new String[] {"0", reqID, String.valueOf(className)};
		}
		ContentValues values = new ContentValues();
		values.put(LiCoreDBBuilder.COL_REQUEST_ID, reqID);
		getDatabase().update(LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_ACTION , values, 
				LiCoreDBBuilder.COL_LAST_UPDATE + "= ? "+ " AND ("+LiCoreDBBuilder.COL_REQUEST_ID+"= ? OR "+
						LiCoreDBBuilder.COL_REQUEST_ID + "= ? ) AND (" + 
				LiCoreDBBuilder.COL_KIND + " IN (" + ACTION_ADD + 
				"," + ACTION_UPDATE + ","+ACTION_DELETE+") ) "+whereUser, args);
		
		String sql = "SELECT * FROM " + LiCoreDBBuilder.TABLE +
				LiCoreDBBuilder.TABLE_ACTION + " where "+ LiCoreDBBuilder.COL_LAST_UPDATE + "= ? "+
				" AND "+ LiCoreDBBuilder.COL_REQUEST_ID + "= ? " + whereUser;
		return getDatabase().rawQuery(sql, args1);
	}	
	
	/**
	 * Queues a file action of kind 4 whose params JSON holds the field name and file path, signed
	 * the same way validateCursor checks. Returns the new action row ID, or -1 when the JSON
	 * cannot be built. No request ID is set.
	 */
	public synchronized long addFileToAction( String className, String localId,  String fieldName, String filePath){
		ContentValues values = new ContentValues();
		LiJSONObject json = new LiJSONObject();
		try {
			json.put(FieldName, fieldName);
			json.put(FIlePath, filePath);
			
		} catch (LiJSONException e) {
			LiLogger.log(TAG + " addFileToAction", "Failed creating params array");
			return -1;
		}

		Long date = new Date().getTime();
		String strJson = json.toString();
		
		values.put(LiCoreDBBuilder.COL_CLASS_NAME, className);
		values.put(LiCoreDBBuilder.COL_KIND, 4);
		values.put( LiCoreDBBuilder.COL_LOCAL_ID, localId);
		values.put(LiCoreDBBuilder.COL_PARAMS_ARRAY, strJson);
		values.put( LiCoreDBBuilder.COL_LOCAL_DATE, date);
		values =  getActionFileSignature(values, className+4+strJson+ localId +date);
		LiLogger.logDebug(TAG, "signing upload file action " +className+"4"+strJson+ localId +date );
		// isOnline is the inherited flag, not a parameter.
		values.put(LiCoreDBBuilder.COL_IS_ONLINE, isOnline ? "1" : "0");
		return getDatabase().insert(LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_ACTION, null, values);
	}

	/**
	 * Hashes toSign with MD5, then SHA-1 over the MD5 text, and adds both to the given
	 * ContentValues, which it also returns.
	 */
	private ContentValues getActionFileSignature(ContentValues values, String toSign){
		String MD5 = "";
		String hash = "";
		try{
			MD5 = LiCryptography.MD5(toSign);
			hash = LiCryptography.HashSHA1(MD5);
		}
		catch(NoSuchAlgorithmException e){
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (LiErrorHandler e) {
			e.printStackTrace();
		}
		values.put( LiCoreDBBuilder.COL_MD5, MD5);
		values.put( LiCoreDBBuilder.COL_HASH, hash);
		
		return values;
		
	}
	
	/**
	 * Claims unclaimed kind 4 file actions under reqID, then returns every COL_LAST_UPDATE "0" row
	 * carrying that reqID. The caller must close the cursor.
	 */
	public synchronized Cursor getUnSentFileAction(String reqID) {
		String[] args = {"0", "0" , "" , "4"};
		
		ContentValues values = new ContentValues();
		values.put(LiCoreDBBuilder.COL_REQUEST_ID, reqID);
		getDatabase().update(LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_ACTION , values, 
				LiCoreDBBuilder.COL_LAST_UPDATE + "= ? "+ " AND ("+LiCoreDBBuilder.COL_REQUEST_ID+"= ? OR "+
						LiCoreDBBuilder.COL_REQUEST_ID + "= ? ) AND (" + 
				LiCoreDBBuilder.COL_KIND + "=?)", args);
		
		String sql = "SELECT * FROM " + LiCoreDBBuilder.TABLE +
				LiCoreDBBuilder.TABLE_ACTION + " where "+ LiCoreDBBuilder.COL_LAST_UPDATE + "= ? "+
				" AND "+ LiCoreDBBuilder.COL_REQUEST_ID + "= ? ";
		String[] args1 = {"0", reqID};
		return getDatabase().rawQuery(sql, args1);
	}

	/**
	 * Counts actions with UT '0' and no request ID. For one class it counts all kinds; otherwise
	 * it leaves out file actions and rows whose regular-action column is '1'. The column names UT
	 * and DbActionRequestID are written literally here rather than through LiCoreDBBuilder
	 * constants. COUNT always yields one row, so getInt(0) is always available.
	 */
	public int countunSentAction(boolean isSpecialClass, String className){
		int size;
		String sqlUserStatment = "SELECT COUNT(" + 
				LiCoreDBBuilder.COL_ACTION_ID +") AS count"+" FROM " + 
				LiCoreDBBuilder.TABLE +LiCoreDBBuilder.TABLE_ACTION + " WHERE " 
						+LiCoreDBBuilder.COL_CLASS_NAME + "=? "+
						"and UT= '0'  AND (DbActionRequestID= '0' OR DbActionRequestID= '') ";
		
		String sqlStatment = "SELECT COUNT(" + 
				LiCoreDBBuilder.COL_ACTION_ID +") AS count"+" FROM " + 
				LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_ACTION + " WHERE NOT( " 
				+ LiCoreDBBuilder.COL_REGULAR_ACTION+"='1') And Not (" 
				+LiCoreDBBuilder.COL_KIND +"=4) and "
				+ "UT= '0'  AND (DbActionRequestID= '0' OR DbActionRequestID= '')";
		
		Cursor cursor;
		if(isSpecialClass) {
		cursor = getDatabase().rawQuery(sqlUserStatment, new String[] {String.valueOf(className)});
		}
		else {
			cursor = getDatabase().rawQuery(sqlStatment, null);
		}
		cursor.moveToFirst();
		size = cursor.getInt(0);
		cursor.close();
		return size;
	}	
	
	/**
	 * Sets the request ID back to "0" on every row of the given table that carries oldReqID, so
	 * that for the action table those rows can be claimed again. Returns the number of rows
	 * changed.
	 */
	public synchronized int resetRequestID(String oldReqID, String className){
		String[] args = {oldReqID};
		ContentValues values = new ContentValues();
		values.put(LiCoreDBBuilder.COL_REQUEST_ID, "0");
		return getDatabase().update(LiCoreDBBuilder.TABLE + className , values, 
				LiCoreDBBuilder.COL_REQUEST_ID + "= ? ", args);
	}
	
	/**
	 * Returns the parent class for a child's foreign-key field, or an empty string when there is
	 * no such mapping.
	 */
	public String getForiegnKeyClassByFieldName(String fieldName,
			String childClass){
		String str = "";
		Cursor cursor = getDatabase()
				.rawQuery("Select " + LiCoreDBBuilder.COL_FK_PARENT_CLASS + " From " 
		+ LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_FOREIGN_KEY + " where " 
		+ LiCoreDBBuilder.COL_FK_PARENT_FIELD+"=? and " 
		+ LiCoreDBBuilder.COL_FK_CHLIDCLASS + "=?",
	new String[] { fieldName, childClass} );
		cursor.moveToFirst();
		if(!cursor.isAfterLast()){
			str = cursor.getString(0);
		}
		cursor.close();
		return str;
	}	

	/**
	 * Unpaged form; the pager query is empty and page values are 0.
	 */
	public Cursor getArrayByClassAndParamsArray(String tableName,
			 String params, LiOrderBy order, LiGeoFilter locationFilter, boolean isCountOnly) {
		return getArrayByClassAndParamsArray(tableName, params, order, locationFilter, false, 0, 0, isCountOnly,"");
	}

	/**
	 * Builds and runs one SELECT over active rows of the class. Each foreign key adds a LEFT JOIN
	 * and aliased parent columns, params is raw SQL ANDed into the WHERE, and a location filter
	 * adds distance columns, a HAVING radius test and excludes the current user. isCountOnly
	 * counts rows with no joins, grouping or ordering; isPager either inserts the caller's
	 * pagerQuery when online or appends LIMIT offset, count when offline.
	 */
	public Cursor getArrayByClassAndParamsArray(String tableName,
											String params, LiOrderBy order, LiGeoFilter locationFilter,boolean isPager,
												int page, int RecsPerPage, boolean isCountOnly, String pagerQuery){
		String statmentInner = "";
		String foriegnKeys = "";
		String groupBy = "";

		Cursor cursor = getForeignKeyByChild(tableName);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			int index = cursor.getColumnIndex(LiCoreDBBuilder.COL_FK_PARENT_CLASS);
			String FKClasses = cursor.getString(index);
			index = cursor.getColumnIndex(LiCoreDBBuilder.COL_FK_PARENT_FIELD);
			String FKParentField = cursor.getString(index);
			
			if(FKClasses != "" && FKClasses != "0" &&  FKParentField != ""&& FKParentField != "0"){
				// For child Post with field Author pointing to User this adds " LEFT JOIN
				// <TABLE>User AS <TABLE>UserAuthor ON Author = <TABLE>UserAuthor.UserID". The
				// alias includes the field name, so two keys to the same parent do not clash.
				statmentInner += " LEFT JOIN "+ LiCoreDBBuilder.TABLE+FKClasses+" AS "+
						LiCoreDBBuilder.TABLE+FKClasses+FKParentField+" ON "+FKParentField+
						" = "+ LiCoreDBBuilder.TABLE+FKClasses+FKParentField+"." + FKClasses+"ID ";
				foriegnKeys += getForeginKeyFieldNames( FKClasses, FKParentField);
			}
			cursor.moveToNext();
		}
		cursor.close();
		
		StringBuilder orderByBuilder = new StringBuilder(" Order By ");
		String orderBy;

		if (order != null && order.list != null && order.list.size() > 0)
		{	
			for (NameValuePair nvps : order.list) 
			{
				String orderItem = nvps.getName();
				// "UT" is mapped to the class's local last-update column. Pairs
				// [("UT","DESC"),("Name","ASC")] become " Order By <table><COL_LAST_UPDATE_Local>
				// DESC, Name ASC" once the trailing ", " is cut.
				if (orderItem == "UT"){
					orderItem = tableName + LiCoreDBBuilder.COL_LAST_UPDATE_Local;
				}
				
				orderByBuilder.append(orderItem + " " +
						nvps.getValue()+ ", ");				
			}
			orderBy = orderByBuilder.substring(0, orderByBuilder.length() - 2);
		}

		else {
			orderBy = " Order By " +  tableName + "ID ASC ";
		}
			 
		String whereQuery = "";
		if (params != null && params != "")
			 whereQuery = "AND (" +params + ")";
		
		if (locationFilter != null){
			groupBy = " Group By " +  tableName + "ID Having " +
						"DistanceFromCurrent >=" + String.valueOf(LiUtility
							 .convertKmToPartialDistance(locationFilter.Radius)); 
			// The current user's ID is escaped with sqlEscapeString because it is put into the SQL
			// text rather than bound.
			whereQuery = new String( whereQuery + " AND (not " + 
						tableName + "ID = "+ DatabaseUtils.sqlEscapeString(String.valueOf(currentUser.UserID)) + ") ");
		}
		String str_locationFilter = "";
		if (locationFilter != null)
			str_locationFilter = locationFilter.toString();
		String sqlStatement = "SELECT " +LiCoreDBBuilder.TABLE + tableName +".* "+foriegnKeys + " "+
				str_locationFilter+ " FROM "+  LiCoreDBBuilder.TABLE + tableName 
						+ statmentInner
						+ " Where "+ LiCoreDBBuilder.TABLE + tableName+"."+tableName+ LiCoreDBBuilder.COL_IS_ACTIVE+"= 1 " + whereQuery + 
						groupBy + orderBy;
		
		if (isCountOnly){
			sqlStatement = "select Count(" + tableName + "ID) from " + LiCoreDBBuilder.TABLE + tableName 
					+ " Where "+ LiCoreDBBuilder.TABLE + tableName+"."+tableName+ LiCoreDBBuilder.COL_IS_ACTIVE+"= 1 " + whereQuery;
		}		

		if (isPager && isOnline) { //the query only get objects by page
			sqlStatement = "SELECT " + LiCoreDBBuilder.TABLE + tableName + ".* " + foriegnKeys + " " +
					str_locationFilter + " FROM " + LiCoreDBBuilder.TABLE + tableName
					+ statmentInner
					+ " Where " + LiCoreDBBuilder.TABLE + tableName + "." + tableName + LiCoreDBBuilder.COL_IS_ACTIVE + "= 1 " + whereQuery  + " "+
					pagerQuery + " " + groupBy + orderBy;
		}

		else if (isPager) {
			// page is 1-based: page 3 with 20 per page gives " Limit 40, 20". This is appended
			// even to a count query.
			sqlStatement += " Limit " + String.valueOf((page - 1) * RecsPerPage) + ", " + String.valueOf(RecsPerPage);
		}

		return getDatabase().rawQuery(sqlStatement, new String[0]);
	}

	/**
	 * Copies each ContentValues entry into a JSON object under the same key.
	 */
	public static synchronized LiJSONObject convertContentValueToJson(ContentValues values) throws LiJSONException{
		LiJSONObject json = new LiJSONObject();
		for (Map.Entry<String, Object> entry : values.valueSet()) {
			json.put(entry.getKey(), entry.getValue());
		}
		return json;
	}
	
	
	public synchronized static ContentValues convertContentValueToJson(LiJSONObject values, String className, String id) throws LiErrorHandler{

		return convertContentValueToJson(values,  className,  id, null);
	}
	
	public synchronized static ContentValues convertContentValueToJson(LiJSONObject values, String className, String id , Cursor fieldsName) 
			throws LiErrorHandler{
		
		boolean closeCursor = false;
		
		ContentValues contentValues = new ContentValues();
		if (values.has(LiCoreDBBuilder.COL_LAST_UPDATE)){
			try {
				// The last-update value is a nested object holding a long under the date tag; it
				// is stored in the class's local last-update column.
				LiJSONObject obj = (LiJSONObject) values.remove(LiCoreDBBuilder.COL_LAST_UPDATE);			
				contentValues.put(className + LiCoreDBBuilder.COL_LAST_UPDATE_Local, 
						(obj.getLong(LiObjRequest.getDatetag())));
			} catch (LiJSONException e) {
				e.printStackTrace();
			}
		}
		
		if (values.has(LiCoreDBBuilder.COL_POS)){
			contentValues.put(className  + LiCoreDBBuilder.COL_POS, 
					String.valueOf(values.remove(LiCoreDBBuilder.COL_POS)));
		}
		
		if (values.has(LiCoreDBBuilder.COL_IS_ACTIVE)){
			contentValues.put(className  + LiCoreDBBuilder.COL_IS_ACTIVE, 
					String.valueOf(values.remove(LiCoreDBBuilder.COL_IS_ACTIVE)));
		}
		if (values.has(LiCoreDBBuilder._t))
		{
			values.remove(LiCoreDBBuilder._t);
		}
		if (values.has(LiCoreDBBuilder.CT))
		{
			values.remove(LiCoreDBBuilder.CT);
		}
		
		if (fieldsName == null){
			closeCursor = true;
			 fieldsName = getDatabase().rawQuery(
				"PRAGMA table_info("+LiCoreDBBuilder.TABLE+className+")", null);
		}
		 
		 int index = 0;
		 if (fieldsName.moveToFirst())
		 {
			do
			 {
				String columnName = fieldsName.getString(index + 1);
				 if (values.has(columnName))
				 	{
					 try
					 {
						Object obj = values.get(columnName);
						if (obj instanceof LiJSONObject)
						{
							LiJSONObject jObj = values.getJSONObject(columnName);
							
							// Nested objects are stored as a long for a date, as the row's
							// "<class>ID" for an "$oid" (not under the column's own name), or
							// otherwise as JSON text.
							if (jObj.has(LiObjRequest.getDatetag()))
							{
								contentValues.put(columnName,jObj.getLong(LiObjRequest.getDatetag()));
							}
							else if (jObj.has("$oid"))
							{
								contentValues.put(className +"ID", jObj.getString("$oid"));
							}
							else 
							{
								contentValues.put(columnName, obj.toString());
							}
						}
						
						else if (obj instanceof LiJSONArray)
						{
							// A [longitude, latitude] array is split into separate columns plus
							// the cosine and sine of each in radians, so distance can be computed
							// in SQL. [0, 60] gives cos lng 1, sin lng 0, cos lat 0.5 and sin lat
							// about 0.866; the raw array text is also kept.
							double longitude = ((LiJSONArray)obj).getDouble(0);
							double latitude =  ((LiJSONArray)obj).getDouble(1);
							double coslat = Math.cos(LiUtility.deg2rad(latitude));
							double sinlat = Math.sin(LiUtility.deg2rad(latitude));
							double coslng = Math.cos(LiUtility.deg2rad(longitude));
							double sinlng = Math.sin(LiUtility.deg2rad(longitude));
							
							contentValues.put(columnName +LiCoreDBBuilder.COL_Longitude, longitude);
							contentValues.put(columnName +LiCoreDBBuilder.COL_Latitude, latitude);
							contentValues.put(columnName +LiCoreDBBuilder.COL_Longitude+"COS", coslng);
							contentValues.put(columnName +LiCoreDBBuilder.COL_Latitude+"COS", coslat);
							contentValues.put(columnName +LiCoreDBBuilder.COL_Longitude+"SIN", sinlng);
							contentValues.put(columnName +LiCoreDBBuilder.COL_Latitude+"SIN", sinlat);
							contentValues.put(columnName, obj.toString());
						}
						else if (obj instanceof String )
						{
							if (columnName != ( columnName +"ID") || values.getString(className+"ID") != "0"){
								contentValues.put(columnName,(String)obj);
							}
						}
						
						else if (obj instanceof Boolean)
						{
							contentValues.put(columnName, (Boolean)obj);
						}
						else 
						{
							contentValues.put(columnName,  values.getObject(columnName));
						}
					 }
					 catch (LiJSONException e)
					 {
					 }
				 }
			 }
			 
			while(fieldsName.moveToNext());
			
			// "$inc" is resolved against the stored row: each listed column is read by ID and the
			// increment is added, so stored 7 plus Integer 3 writes 10. A Float or Double
			// increment is added to getFloat as a double, and other increment types are ignored.
			if (values.has("$inc")){
				try {
					LiJSONObject increments = values.getJSONObject("$inc");
					
					int size =  increments.length();
					String[] args = new String[size];
					 increments.names().getList().toArray(args);
					 String str = "";
					for (int i = 0 ; i < size;i++)
					{
						str += " " + args[i]+", ";
					}
					Cursor value = getDatabase().rawQuery(" Select " 	+ str.substring(0,str.length() - 2) + " From " 
							+LiCoreDBBuilder.TABLE+ className+ " Where "+className + "ID=?",
							new String[] {String.valueOf(id)});
					
						value.moveToFirst();
						
						for(int i = 0; i < size; i++){
							Object inc = increments.get(args[i]);
							if (inc instanceof Integer){
								contentValues.put(args[i], ((Integer) inc).intValue() + value.getInt(i));
							}
							else if (inc instanceof Float || inc instanceof Double) {
								contentValues.put(args[i], ((Number) inc).doubleValue() + value.getFloat(i));
							} 
						}
					
				} catch (LiJSONException e) {
				}
			}
		}
		if(closeCursor){
			fieldsName.close();
		}
		return contentValues;
	}

	/**
	 * Thin wrappers that add the table prefix and pass everything else to SQLiteDatabase.query.
	 */
	public Cursor query(String table, String[] columns, String selection,
						String[] selectionArgs, String groupBy, String having,
						String orderBy) {
		return getDatabase().query(LiCoreDBBuilder.TABLE + table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}
	public Cursor query(String table, String[] columns, String selection,
						String[] selectionArgs, String groupBy, String having,
						String orderBy, String limit) {
		return getDatabase().query(LiCoreDBBuilder.TABLE + table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}
	public Cursor query(boolean distinct, String table, String[] columns, String selection,
						String[] selectionArgs, String groupBy, String having,
						String orderBy, String limit) {
		return getDatabase().query(distinct, LiCoreDBBuilder.TABLE + table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}
	
	/**
	 * whereClause is raw SQL after "where"; only selectionArgs are bound.
	 */
	public Cursor rawQuery(String table, String whereClause,
			String[] selectionArgs){
		return getDatabase().rawQuery("select * from " 
				+ LiCoreDBBuilder.TABLE + table + " where " +whereClause, selectionArgs );
	}
	
	/**
	 * Unlike rawQuery, no "where" is added; whereClause must bring its own keyword or be empty.
	 */
	public Cursor rawQueryLocaly(String table, String whereClause,
								 String[] selectionArgs){
		return getDatabase().rawQuery("select * from "
				+ LiCoreDBBuilder.TABLE + table +" "+whereClause, selectionArgs);
	}

	public Cursor rawQuery(String sqlStatement, String[] selectionArgs) {
		return getDatabase().rawQuery(sqlStatement, selectionArgs);
	}
	
	public void execSQL(String sqlStatement) {
		 getDatabase().execSQL(sqlStatement);
	}
	
	/**
	 * Hard-deletes the listed action IDs with one OR'ed clause: two IDs give "<id>=? OR <id>=? "
	 * after the last "OR " is cut. ids must be non-empty; with none, the substring call throws
	 * StringIndexOutOfBoundsException.
	 */
	public synchronized void deleteFromAction(String[] ids) 
	{
		LiLogger.logInfo(TAG,"DELETES UNVALIDATED REQUEST");
		String whereStatement = "";
		
		for (String s : ids) {
			whereStatement += LiCoreDBBuilder.COL_ACTION_ID + "=? OR ";
		}
		whereStatement = whereStatement.substring(0, whereStatement.length() - 3);
		
		getDatabase().delete(LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_ACTION, 
				whereStatement, ids);	

		return;
	}		
	
	/**
	 * Lists every column of the parent table under its join alias, such as ",
	 * <TABLE>UserAuthor.Name AS AuthorName", so joined fields cannot clash with the child's own
	 * columns.
	 */
	public String getForeginKeyFieldNames(String tableName, String child){
		String result = "";
	    Cursor ti = getDatabase().rawQuery("PRAGMA table_info("+LiCoreDBBuilder.TABLE+tableName+")", null);
	     if (ti.moveToFirst()) {
	        do {
	            String columnName = ti.getString(1);
				result += ", "+LiCoreDBBuilder.TABLE+tableName + child +"." + columnName +
						" AS "+ child+columnName;
	        } while (ti.moveToNext());
	     }
		ti.close();
	     return result;
	 }	
		
	public int delete(String table, String whereClause, String[] whereArgs) {
		return getDatabase().delete(LiCoreDBBuilder.TABLE + table, whereClause, whereArgs);
	}
	
	/**
	 * Hard delete by ID, unlike deleteObjectByID, which only clears the active flag and logs an
	 * action.
	 */
	public int delete(String table, String itemID) {
		return getDatabase().delete(LiCoreDBBuilder.TABLE + table, table+"ID=?", new String []{itemID});
	}	
	
	/**
	 * Removes one action row by its action ID with no signature check.
	 */
	public int deleteAction(String itemID){
		return getDatabase().delete(LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_ACTION, LiCoreDBBuilder.COL_ACTION_ID+"=?", new String []{itemID});
	}	
	
	public long insert(String table, String nullColumnHack, ContentValues values) {
		return getDatabase().insert(LiCoreDBBuilder.TABLE + table, nullColumnHack, values);
	}
	
	public long replace(String table, String nullColumnHack, ContentValues values) {
		return getDatabase().replace(LiCoreDBBuilder.TABLE + table, nullColumnHack, values);
	}
	
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return getDatabase().update(LiCoreDBBuilder.TABLE + table, values, whereClause, whereArgs);
	}	
	
	/**
	 * Applies the values to every VirtualGood row through getDatasource(); no where clause is
	 * given.
	 */
	public synchronized int resetInventory(
			ContentValues values) {
		return getDatasource().update("VirtualGood", values, null, null);
	}	
	
	/**
	 * Upserts a virtual good: update when a row exists and the ID is not "0", otherwise insert
	 * through the writer, where the ID comes only from values. The row is then read back and
	 * passed to LiIapDoActions.signObject.
	 */
	public synchronized  long updateIAPInventoryifExist(
			ContentValues values, String virtualGoodID) throws LiErrorHandler, LiJSONException
	{
		String[] strArg = {virtualGoodID};
		Cursor cursor = getDatasource().rawQuery("VirtualGood", "VirtualGoodID=? ", strArg);
		
		values.put("VirtualGood"+LiCoreDBBuilder.COL_IS_ACTIVE, true);
		long row;
		if(cursor.getCount() != 0 && virtualGoodID != "0") {
			row = getDatasource().update("VirtualGood", values, "VirtualGoodID=? ", strArg);
		}
		else {		
			row = getDatasourceWriter().insert("VirtualGood", null, values);
		}
		cursor.close();

		cursor = getDatasource().getArrayByClassAndParamsArray("VirtualGood", "VirtualGoodID ="+DatabaseUtils.sqlEscapeString(virtualGoodID), null, null, false);		
		cursor.moveToFirst();

		LiIapDoActions.signObject(cursor,"VirtualGood");		

		return row;
	}		
    /**
     * Stores the row with REPLACE, falling back to insert, then reads it back and signs it. For ID
     * "0" the SQLite row ID is used for the lookup, so a returned row 12 is looked up as ID '12'.
     */
    public synchronized  long updateIAPifExist(
            String tableName, String id, LiJSONObject jValues) throws LiErrorHandler
    {

        ContentValues values = convertContentValueToJson(jValues,tableName,id);
        values.put(tableName + "ID", id);
        values.put(tableName + LiCoreDBBuilder.COL_IS_ACTIVE, true);

        long row = getDatabase().replace(LiCoreDBBuilder.TABLE + tableName,null , values );

        if(row == -1){
            row = getDatabase().insert(LiCoreDBBuilder.TABLE + tableName, null,values);
        }

        String lookupId;
        Cursor cursor;

        if (id.equalsIgnoreCase("0")) lookupId = String.valueOf(row);
        else lookupId = id;

        cursor = getDatasource().getArrayByClassAndParamsArray (tableName, tableName + "ID =" + DatabaseUtils.sqlEscapeString(lookupId), null, null, false);
        cursor.moveToFirst();

        if (tableName != "VirtualGoodCategory")
            LiIapDoActions.signObject(cursor, tableName);

        return row;
    }

    /**
     * Update or insert like updateIAPInventoryifExist, except an ID of "0" is not written into the
     * ID column, so the lookup afterwards uses the returned row ID instead.
     */
    public synchronized  long updateIAPActionifExist(
			String tableName, String id, LiJSONObject jValues) throws LiErrorHandler
	{

		ContentValues values = convertContentValueToJson(jValues,tableName,id);
		String[] strArg = {id};
		Cursor cursor = getDatasource().rawQuery(tableName, tableName+"ID =?", strArg);

		values.put(tableName+LiCoreDBBuilder.COL_IS_ACTIVE, true);
		long row;
		if(cursor.getCount() != 0 && id != "0") {
			row = getDatasource().update(tableName, values, tableName+"ID =? ", strArg);
		}
		else {		
			if (id != "0"){
				values.put(tableName+"ID", id);
			}
				
			row = getDatasourceWriter().insert(tableName, null, values);
		}
		
		cursor.close();
		String lookupId;
		if (id.equalsIgnoreCase("0")){
			strArg = null;
			lookupId = String.valueOf(row);
		}
		else
			lookupId = id;

		cursor = getDatasource().getArrayByClassAndParamsArray (tableName, tableName + "ID =" + DatabaseUtils.sqlEscapeString(lookupId), null, null, false);		
		cursor.moveToFirst();
		
		if (tableName != "VirtualGoodCategory"){
			LiIapDoActions.signObject(cursor, tableName);
		}	
		
		if (!cursor.isClosed()){
			cursor.close();
		}
		return row;
	}		
	
	/**
	 * Picks the user's spending or usage tier. The query keeps settings rows of that type where at
	 * least one enabled threshold (flag "1") is at or below the user's metric and orders them by
	 * priority, highest first. With a spend total of 50 and total thresholds 10 at priority 1 and
	 * 40 at priority 2, both match and priority 2 is chosen. The profile is then signed and saved
	 * to shared preferences.
	 */
	public synchronized  void updateProfile(ProfileType profileType) throws LiJSONException{
		String sql = "Select " + LiCoreDBBuilder.COL_PROFILE_PRIORITY +" from " 
						+LiCoreDBBuilder.TABLE+LiCoreDBBuilder.TABLE_PROFILE_SETTING + " where "+
						LiCoreDBBuilder.COL_PROFILE_TYPE + "=? AND( (" +LiCoreDBBuilder.COL_PROFILE_COUNT+"<=?  AND "+
						LiCoreDBBuilder.COL_PROFILE_IS_COUNT+"=? ) OR ("+
						LiCoreDBBuilder.COL_PROFILE_TOTAL+"<=?  AND " + LiCoreDBBuilder.COL_PROFILE_IS_TOTAL+"=?) OR ("
						+LiCoreDBBuilder.COL_PROFILE_AVG+"<=?  AND " + LiCoreDBBuilder.COL_PROFILE_IS_AVG+"=?) OR( "
						+LiCoreDBBuilder.COL_PROFILE_MAX+"<=? AND "+ LiCoreDBBuilder.COL_PROFILE_IS_MAX+"=?)" +" )"+
						"Order By "+ LiCoreDBBuilder.COL_PROFILE_PRIORITY+" Desc ";
		LiJSONObject userProfile =  ProfileData.getInstance().dictionaryRepresentation();
		String[] selectionArgs = null;
		boolean isSpent = false;
		switch(profileType) {
		    case PROFILE_SPENT:
			isSpent = true;
			// Nine arguments for the nine placeholders: type, then each metric followed by "1" for
			// its enabled flag.
			selectionArgs = new String[]{profileType.getStr(),String.valueOf(userProfile.getFloat(LiCoreDBBuilder._ProfileDataSpendCount)), "1",
					String.valueOf(userProfile.getFloat(LiCoreDBBuilder._ProfileDataSpendTotal)), "1",
					String.valueOf(userProfile.getFloat(LiCoreDBBuilder._ProfileDataSpendAvg)), "1",
					String.valueOf(userProfile.getFloat(LiCoreDBBuilder._ProfileDataSpendMax)), "1"};
			break;
			case PROFILE_USAGE:
			selectionArgs = new String[]{profileType.getStr(),String.valueOf(userProfile.getFloat(LiCoreDBBuilder._ProfileDataUseCount)), "1",
					String.valueOf(userProfile.getFloat(LiCoreDBBuilder._ProfileDataUseTotal)), "1",
					String.valueOf(userProfile.getFloat(LiCoreDBBuilder._ProfileDataUseAvg)), "1",
					String.valueOf(userProfile.getFloat(LiCoreDBBuilder._ProfileDataUseMax)), "1"};
			break;
		}

		// If no connection is open, one is opened writable before the query.
		if (getDatabase() == null){
			LiLogger.logWarning(TAG, "reopen database");
			openWritable();
		}
		Cursor cursor = getDatabase().rawQuery(sql, selectionArgs);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			// The priority is used directly as an enum ordinal, so every stored priority must be a
			// valid index of the profile enum.
			int priority  = cursor.getInt(0);
			if (isSpent)
				ProfileData.getInstance().ProfileDataSpendProfile = Renbedor.LiSpendingProfile.values()[priority];
			else
				ProfileData.getInstance().ProfileDataUseProfile=Renbedor.LiUsageProfile.values()[priority];
		}
		cursor.close();

		// Read again after the tier change so the saved dictionary and its "HASH" signature
		// include the new tier.
		LiJSONObject dictionary = ProfileData.getInstance().dictionaryRepresentation();
		dictionary.put("HASH", GetSignature(dictionary));
		getSharedPrefrences().putMapValueToSharedPref(dictionary,
				LiRequestConst.getUserProfilePrefs());

	}

	/**
	 * Profile kinds; getStr() gives the text matched against the type column of the profile
	 * settings table.
	 */
	public enum ProfileType
	{
		PROFILE_SPENT(1),
		PROFILE_USAGE(2);
		private int type;
		ProfileType(int type) {
			this.type = type;
		}

		public String getStr() {
			return String.valueOf(type);
		}
		public int getNumericType(){
			return type;
		}
	}

	/**
	 * UNION removes duplicate URLs across both tables; rows with ID '0' are left out.
	 */
	public Cursor getIAPImageUrls() {
		String query= "select VirtualCurrencyImageA from tbl_VirtualCurrency where not VirtualCurrencyID ='0' union " +
		"select VirtualGoodImageA from tbl_VirtualGood where not VirtualGoodID ='0'";
		return getDatabase().rawQuery(query, null);
	}

	/**
	 * Returns image and button URLs in one column, immediate promotions first, then by ascending
	 * priority.
	 */
	public Cursor getPromotionUrls() {
		String query= "select PromotionImage, PromotionAppEvent, PromotionShowImmediately, PromotionPriority from tbl_Promotion where not PromotionID ='0'" +
		" union select PromotionButton, PromotionAppEvent, PromotionShowImmediately, PromotionPriority from tbl_Promotion where not PromotionID ='0' " +
		"order by PromotionShowImmediately DESC, PromotionPriority ASC" ;
		return getDatabase().rawQuery(query, null);
	}

	/**
	 * Hard-deletes promotions whose end time is earlier than now in epoch milliseconds; returns
	 * the count.
	 */
	public int deleteOldPromotions() {
		return getDatabase().delete(LiCoreDBBuilder.TABLE + "Promotion",
				"PromotionEndTime <?",
				new String[] {String.valueOf(new Date().getTime())});
	}

	/**
	 * Returns active promotions waiting to be viewed whose start is at or before now and whose end
	 * is at or after now. The profile filters are substring LIKE tests, so ordinal 1 matches any
	 * stored text that contains the digit 1.
	 */
	public Cursor getAvailablePromos(Renbedor.LiSpendingProfile sP, Renbedor.LiUsageProfile uP) {
		String timeStamp = String.valueOf(new GregorianCalendar().getTimeInMillis());
        String startTimeFilter = " AND " + PromotionData.LiFieldPromotion.PromotionStartTime.toString() + "<=?";
       String endTimeFilter = " AND " + PromotionData.LiFieldPromotion.PromotionEndTime.toString() + ">=?";
        String useProfileFilter = " AND (" + PromotionData.LiFieldPromotion.PromotionUseProfile.toString() + " LIKE '%"+uP.ordinal()+"%')";
		String spendProfileFilter = " AND (" + PromotionData.LiFieldPromotion.PromotionSpendProfile.toString() + " LIKE '%"+sP.ordinal()+"%')";

		return getDatabase().rawQuery(
                "select * from "+ LiCoreDBBuilder.TABLE + "Promotion"
                        +" where PromotionWaitingToBeViewed=1 and PromotionAC=1 "+startTimeFilter+endTimeFilter+useProfileFilter+spendProfileFilter                        +"  order by PromotionPriority ASC"
                , new String[]{timeStamp, timeStamp});
	}

	public Cursor getPromotionByID(String promotionId) {
		return getDatabase().rawQuery(
				"select * from "+LiCoreDBBuilder.TABLE + "Promotion"
						+" where PromotionID=? and PromotionAC=1 ",
				new String[]{promotionId});
	}
    /**
     * query is raw SQL placed right after the table name, and " And PromotionAC=1" is appended, so
     * query has to end inside a WHERE clause.
     */
    public Cursor getPromotions(String query) {
        return getDatabase().rawQuery(
                "select * from " + LiCoreDBBuilder.TABLE + "Promotion "+
                query +
                " And PromotionAC=1 " , null);
    }

	/**
	 * Opens the writable database on first use when a context is set; without one it can return
	 * null.
	 */
	public static SQLiteDatabase getDatabase() {
		if (database == null && mContext != null){
			getLiCoreDBmanager(mContext).openWritable();
		}
		return database;
	}

	public static void setDatabase(SQLiteDatabase database) {
		LiCoreDBmanager.database = database;
	}
	
	/**
	 * Soft-deletes in batches of at most 100 arguments: 250 IDs give passes of 100, 100 and 50.
	 * Statement is applied unchanged to every batch with that batch's IDs as its arguments. An
	 * empty array still makes one pass with no arguments.
	 */
	public synchronized int deleteIfNotInIdList(String tableName, String Statement, String[] ids){
		
		ContentValues values = new ContentValues();
		values.put(tableName + LiCoreDBBuilder.COL_IS_ACTIVE, false);
		int length = ids.length;
		final int MAX_ITEMS = 100;
		int startPos = 0;
		int count = 0;
		boolean finished = false;
		while (!finished){
			String[] deleteArray = new String[startPos + MAX_ITEMS < length ? MAX_ITEMS : length - startPos];
			System.arraycopy(ids, startPos, deleteArray, 0, deleteArray.length);
			count += getDatabase().update(LiCoreDBBuilder.TABLE + tableName, 
					values, Statement, deleteArray);
			if (startPos + MAX_ITEMS < ids.length)
				startPos = startPos + MAX_ITEMS ;
			else 
				finished = true;
		}
		
		return count;
	}
	
	
	
	/**
	 * Clears the active flag on rows whose ID is in the list, in batches of up to 100; three IDs
	 * build "<table>ID IN (?, ?, ?)". Returns the total number of rows changed.
	 */
	public synchronized int deleteUnlistedIds(String tableName,  String[] Ids){
		
		ContentValues values = new ContentValues();
		values.put(tableName + LiCoreDBBuilder.COL_IS_ACTIVE, false);
		int length = Ids.length;
		final int MAX_ITEMS = 100;
		int startPos = 0;
		int count = 0;
		boolean finished = false;
		while (!finished){
			String Statement = tableName+"ID IN (";
			int lengthRun = startPos + MAX_ITEMS < length ? MAX_ITEMS : length - startPos;

			 String[] deleteArray = new String[lengthRun];
			System.arraycopy(Ids, startPos, deleteArray, 0, deleteArray.length);
			for (int i = 0; i < lengthRun; i++){
				Statement+= "?, ";
			}
			count += getDatabase().update(LiCoreDBBuilder.TABLE + tableName, 
					values, Statement.substring(0, Statement.length() -2) + ")", deleteArray);
			if (startPos + MAX_ITEMS < Ids.length)
				startPos = startPos + MAX_ITEMS ;
			else 
				finished = true;
		}

		return count;
	}

	/**
	 * Sets the eligible, viewed-today, views and used counters to 0 on every promotion row.
	 */
	public void resetPromotion() {
		ContentValues values = new ContentValues();
		values.put(PromotionData.LiFieldPromotion.PromotionEligible.toString(), 0);
		values.put(PromotionData.LiFieldPromotion.PromotionViewedToday.toString(), 0);
		values.put(PromotionData.LiFieldPromotion.PromotionViews.toString(), 0);
		values.put(PromotionData.LiFieldPromotion.PromotionUsed.toString(), 0);
		getDatabase().update(LiCoreDBBuilder.TABLE + "Promotion",
				values, null, null);

	}

}
