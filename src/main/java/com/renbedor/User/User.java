/*
 * Maps a game user between three forms: a local cursor row, the JSON dictionary sent to the
 * server, and the table schema handed to the core database manager. Lookups go through
 * LiObjRequest. getArrayWithQuery blocks on startSync and returns the list directly, while getByID
 * starts an asynchronous request and answers through its callback. Both paths pass the resulting
 * cursor to buildUsersFromCursor, which makes one User per row with the cursor constructor. That
 * constructor runs the no-arg constructor first, because initWithCursor updates the calendars in
 * place and keeps the defaults for any missing column.
 */
package com.renbedor.User;

import android.database.Cursor;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLocation;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiFilters;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiQuery;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.communication.LiUtility;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiCore.sqlDB.database.LiDbObject;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import com.renbedor.RenbedorManager.LiCallbackQuery;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * A user of the game: built from a row of tbl_User, read back from the server, or the current user
 * of this device (LiCoreManager.getCurrentUser()).
 */
public class User extends UserData {

	/**
	 * Tag for the debug line buildUsersFromCursor writes.
	 */
	private static final String TAG = "User";

	/** A user with no id yet and default values. */
	public User() {
		UserID = "0";
		UserName = "";
		UserMainCurrencyBalance = 0;
		UserSecondaryCurrencyBalance = 0;
		UserIsRegistered = false;
		UserIsRegisteredFacebook = false;
		// Both calendars are allocated here and set to epoch 0 because initWithCursor calls
		// setTimeInMillis on them rather than creating new ones. UserLocation stays null until
		// both coordinate columns hold values.
		UserLastLogin = new GregorianCalendar();
		UserLastLogin.setTimeInMillis(0);
		UserRegisterDate = new GregorianCalendar();
		UserRegisterDate.setTimeInMillis(0);
	}

	public User(Cursor cursor) {
		// this() must come first so the calendars exist and any column the cursor lacks keeps the
		// default set above.
		this();
		initWithCursor(cursor);
	}

	public static User getCurrentUser() {
		return LiCoreManager.getCurrentUser();
	}

	public String getUserID() {
		return UserID;
	}

	/**
	 * Reads the cursor's current row; a column that is missing, or a cursor with no row, leaves the
	 * field as it was.
	 */
	public User initWithCursor(Cursor cursor) {
		// A cursor that has not been moved yet counts as before the first row, so callers must
		// position it first, as buildUsersFromCursor does with moveToFirst.
		if (cursor == null || cursor.isBeforeFirst() || cursor.isAfterLast()) {
			return this;
		}
		int i = cursor.getColumnIndex(LiFieldUser.UserID.toString());
		if (i != -1)
			UserID = cursor.getString(i);
		i = cursor.getColumnIndex(LiFieldUser.UserName.toString());
		if (i != -1)
			UserName = cursor.getString(i);
		i = cursor.getColumnIndex(LiFieldUser.UserMainCurrencyBalance.toString());
		if (i != -1)
			UserMainCurrencyBalance = cursor.getInt(i);
		i = cursor.getColumnIndex(LiFieldUser.UserSecondaryCurrencyBalance.toString());
		if (i != -1)
			UserSecondaryCurrencyBalance = cursor.getInt(i);
		i = cursor.getColumnIndex(LiFieldUser.UserIsRegistered.toString());
		// Booleans are stored as integers, and only exactly 1 reads as true, so 0 or any other
		// value gives false.
		if (i != -1)
			UserIsRegistered = cursor.getInt(i) == 1;
		i = cursor.getColumnIndex(LiFieldUser.UserIsRegisteredFacebook.toString());
		if (i != -1)
			UserIsRegisteredFacebook = cursor.getInt(i) == 1;
		i = cursor.getColumnIndex(LiFieldUser.UserLastLogin.toString());
		// Dates are stored as epoch milliseconds and copied into the existing calendar.
		if (i != -1)
			UserLastLogin.setTimeInMillis(cursor.getLong(i));
		i = cursor.getColumnIndex(LiFieldUser.UserRegisterDate.toString());
		if (i != -1)
			UserRegisterDate.setTimeInMillis(cursor.getLong(i));
		// The location spans two columns, for example UserLocationLong and UserLocationLat. It is
		// built only when both exist and neither is NULL, with the Long value passed first.
		i = cursor.getColumnIndex(LiFieldUser.UserLocation.toString() + "Long");
		int j = cursor.getColumnIndex(LiFieldUser.UserLocation.toString() + "Lat");
		if (i != -1 && j != -1 && !cursor.isNull(i) && !cursor.isNull(j))
			UserLocation = new LiLocation(cursor.getDouble(i), cursor.getDouble(j));
		return this;
	}

	/** The user as the server takes it; a user has no foreign keys, so withFK changes nothing. */
	public LiJSONObject dictionaryRepresentation(boolean withFK) throws LiErrorHandler {
		// Keys are the LiFieldUser constants, and both dates go through LiUtility's conversion.
		// Any JSON failure comes back as INPUT_VALUES_ERROR carrying the original message.
		try {
			LiJSONObject dictionary = new LiJSONObject();
			dictionary.put(LiFieldUser.UserID, UserID);
			dictionary.put(LiFieldUser.UserName, UserName);
			dictionary.put(LiFieldUser.UserMainCurrencyBalance, UserMainCurrencyBalance);
			dictionary.put(LiFieldUser.UserSecondaryCurrencyBalance, UserSecondaryCurrencyBalance);
			dictionary.put(LiFieldUser.UserIsRegistered, UserIsRegistered);
			dictionary.put(LiFieldUser.UserIsRegisteredFacebook, UserIsRegisteredFacebook);
			dictionary.put(LiFieldUser.UserLastLogin, LiUtility.convertDateToDictionaryRepresenataion(UserLastLogin));
			dictionary.put(LiFieldUser.UserRegisterDate, LiUtility.convertDateToDictionaryRepresenataion(UserRegisterDate));
			// While the location is null, the key is left out altogether rather than written as
			// null.
			if (UserLocation != null)
				dictionary.put(LiFieldUser.UserLocation, UserLocation.getJsonArrayRepresentation());
			return dictionary;
		} catch (LiJSONException ex) {
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, ex.getMessage());
		}
	}

	/** The users the query finds, from the server and the local table, or from the table alone (LOCAL). */
	public static List<User> getArrayWithQuery(LiQuery query, LiRequestConst.QueryKind kind) throws LiErrorHandler {
		// Runs on the calling thread through startSync and hands the returned cursor to
		// buildUsersFromCursor, so a null cursor yields an empty list.
		LiObjRequest request = new LiObjRequest();
		request.setClassName(kClassName);
		request.setAction(LiRequestConst.RequestAction.GET_ARRAY);
		request.setQueryToRequest(query);
		request.setGet(kind);
		return buildUsersFromCursor(request.startSync().cursor);
	}

	/** Gets one user by id; the callback hears it on the main thread. */
	public static void getByID(String userID, LiRequestConst.QueryKind kind, final LiCallbackQuery.LiUserGetByIDCallback callback) {
		// Builds a single filter, UserID EQUAL userID, and sends it as GET_ACTION rather than the
		// GET_ARRAY that getArrayWithQuery uses.
		LiQuery query = new LiQuery();
		query.setFilter(new LiFilters(LiFieldUser.UserID, LiFilters.Operation.EQUAL, userID));
		LiObjRequest request = new LiObjRequest();
		request.setClassName(kClassName);
		request.setAction(LiRequestConst.RequestAction.GET_ACTION);
		request.setQueryToRequest(query);
		request.setGet(kind);
		request.setCallback(new LiRequestConst.RequestCallback() {
			@Override
			public void onCompleteGet(String requestId, Cursor dataCursor) {
				List<User> users = buildUsersFromCursor(dataCursor);
				// No matching row becomes a RESPONSE_ACCESS_NO_DATA failure. If several rows
				// match, only the first is reported.
				if (users.isEmpty())
					callback.onGetUserFailure(new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ACCESS_NO_DATA));
				else
					callback.onGetUserComplete(users.get(0));
			}

			// Nothing reaches the callback from this path.
			@Override
			public void onCompleteAction(String requestId, LiRequestConst.LiObjResponse liObjResponse) {
			}

			@Override
			public void LiException(String requestId, LiErrorHandler exception) {
				// Request errors are passed on to the caller unchanged.
				callback.onGetUserFailure(exception);
			}
		});
		// Returns at once, and the callback fires later.
		request.startASync();
	}

	private static List<User> buildUsersFromCursor(Cursor cursor) {
		List<User> users = new ArrayList<User>();
		if (cursor == null) {
			return users;
		}
		// Moving to the first row here makes the cursor's earlier position irrelevant. An empty
		// cursor is already after the last row, so the list comes back empty. Example: three rows
		// give three Users in row order and log "Users found 3".
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			users.add(new User(cursor));
			cursor.moveToNext();
		}
		LiLogger.logDebug(TAG, "Users found " + users.size());
		return users;
	}

	/**
	 * Each entry gives a column, its storage kind and its default. The DATE defaults of 0 match
	 * the epoch milliseconds initWithCursor reads. The single LOCATION entry is read back by
	 * initWithCursor from columns with Long and Lat suffixes.
	 */
	public static LiDbObject createDB() throws LiJSONException {
		LiDbObject result = new LiDbObject();
		result.put("LiClassName", kClassName);
		result.put(LiFieldUser.UserID, LiCoreDBmanager.PRIMARY_KEY, -1);
		result.put(LiFieldUser.UserName, LiCoreDBmanager.TEXT, "");
		result.put(LiFieldUser.UserMainCurrencyBalance, LiCoreDBmanager.INTEGER, 0);
		result.put(LiFieldUser.UserSecondaryCurrencyBalance, LiCoreDBmanager.INTEGER, 0);
		result.put(LiFieldUser.UserIsRegistered, LiCoreDBmanager.BOOL, false);
		result.put(LiFieldUser.UserIsRegisteredFacebook, LiCoreDBmanager.BOOL, false);
		result.put(LiFieldUser.UserLastLogin, LiCoreDBmanager.DATE, 0);
		result.put(LiFieldUser.UserRegisterDate, LiCoreDBmanager.DATE, 0);
		result.put(LiFieldUser.UserLocation, LiCoreDBmanager.LOCATION, "");
		return result;
	}
}
