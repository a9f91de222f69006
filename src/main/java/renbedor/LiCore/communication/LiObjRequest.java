/*
 * Public request facade over LiObjRequestInner. It exposes setters for class name, action, query,
 * parameters, files and callback, plus startSync, startASync and doRequestLocaly, which return a
 * LiObjResponse. Nearly every instance method passes its arguments unchanged to the inherited
 * method of the same name, except that LiField keys are first turned into strings. The static
 * methods pass through to static LiObjRequestInner operations on local data: raw SQL cursors, bulk
 * deletes, inserts and postponing actions.
 */
package renbedor.LiCore.communication;

import android.database.Cursor;
import android.location.Location;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiField;
import renbedor.LiCore.LiLocation;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.NameValuePair;

public class LiObjRequest extends LiObjRequestInner {

	public void setLocation(Location location) {
		super.setLocation(location);

	}

	/**
	 * Static, so no request instance is involved; the user id goes straight to LiObjRequestInner.
	 */
	public static void loadCurrentUser(String UserObjID) {
		LiObjRequestInner.loadCurrentUser(UserObjID);

	}

	public LiRequestConst.LiObjResponse doRequestLocaly() throws LiErrorHandler {
		return super.doRequestLocaly();
	}

	public void setAddedObject(Object newObj) {
		super.setAddedObject(newObj);

	}

	public void setRequestID(final String requestID) {
		super.setRequestID(requestID);

	}

	public void GetWithRawQuery(String tableName, String sqlWhereClause, String[] sqlWhereParameters) {
		super.GetWithRawQuery(tableName, sqlWhereClause, sqlWhereParameters);
	}

	public Cursor getCursor() {
		return super.getCursor();
	}

	/**
	 * Declares LiErrorHandler as a checked exception; startASync below declares none, so callers
	 * of the asynchronous form need no try block.
	 */
	public LiRequestConst.LiObjResponse startSync() throws LiErrorHandler {
		return super.startSync();
	}

	public LiRequestConst.LiObjResponse startASync() {
		return super.startASync();
	}

	public void setAction(LiRequestConst.RequestAction action) {
		super.setAction(action);
	}

	/**
	 * May throw LiJSONException as well as LiErrorHandler while building the list of name-value
	 * pairs.
	 */
	public List<NameValuePair> BuildWriteRequest() throws LiErrorHandler, LiJSONException {
		return super.BuildWriteRequest();
	}

	public void setReceivedObject(LiJSONObject obj) {

	}

	public void setRecordID(String recordId) {
		super.setRecordID(recordId);

	}

	public void setIncrementedFields(LiJSONObject incrementedFields) {
		super.setIncrementedFields(incrementedFields);
	}

	public void setClassName(String kClassName) {
		super.setClassName(kClassName);
	}

	public void setCallback(Object callbackHandler) {
		super.setCallback(callbackHandler);
	}

	public void setEnableOffline(boolean enableOffline) {
		super.setEnableOffline(enableOffline);
	}

	public void setSignedData(String Signatures) {
		super.setSignedData(Signatures);
	}

	public void setParametersArrayValue(LiJSONObject RawArray) throws LiErrorHandler {

		super.setParametersArrayValue(RawArray);

	}

	public void setStringParametersArray(String dicionaryRepresentation) {

		super.setStringParametersArray(dicionaryRepresentation);
	}

	/**
	 * Initialization callback pair: one hook on completion and one that receives the
	 * LiErrorHandler on failure.
	 */
	public static interface LiCallbackInitialize {

		public void onCompleteInitialize();

		public void onFailure(LiErrorHandler lterror);
	}

	/**
	 * Save kinds passed to insertObject; NON stands apart from the add, update and delete actions.
	 */
	public enum SAVE_ACTIONS {
		NON, ACTION_ADD, ACTION_UPDATE, ACTION_DELETE
	}

	public void setQueryToRequest(LiQuery queryObj) {

		super.setQueryToRequest(queryObj);
	}

	public void setRequestValues(List<NameValuePair> requestValues) {
		super.setRequestValues(requestValues);
	}

	public void setFilePath(String path) {
		super.setFilePath(path);
	}

	public void setFileFieldName(String fileName) {
		super.setFileFieldName(fileName);
	}

	public void setGet(LiRequestConst.QueryKind queryKind) {
		super.setGet(queryKind);
	}

	/**
	 * Unlike the String overload, this one passes the LiField object on without converting it.
	 */
	public void setFileFieldName(LiField fileName) {
		super.setFileFieldName(fileName);
	}

	public void setOnlyCount() {
		super.setOnlyCount();
	}

	/**
	 * LiField overloads call key.toString() here, so a null key throws NullPointerException before
	 * the inner request is reached.
	 */
	public void addParametersArrayValue(LiField key, LiLocation value) throws LiErrorHandler {
		super.addParametersArrayValue(key.toString(), value);

	}

	/**
	 * Java prefers the more specific overloads when the argument's static type fits them. An int
	 * argument widens to float and lands on the float overload, because float is more specific
	 * than double.
	 */
	public void addParametersArrayValue(LiField key, Object value) throws LiErrorHandler {

		super.addParametersArrayValue(key.toString(), value);
	}

	public void addParametersArrayValue(String key, Object value) throws LiErrorHandler {
		super.addParametersArrayValue(key, value);
	}

	public void addParametersArrayValue(LiField key, double value) throws LiErrorHandler {

		super.addParametersArrayValue(key.toString(), value);
	}

	public void addParametersArrayValue(String key, double value) throws LiErrorHandler {

		super.addParametersArrayValue(key, value);
	}

	public void addParametersArrayValue(LiField key, Boolean value) throws LiErrorHandler {

		super.addParametersArrayValue(key.toString(), value);
	}

	public void addParametersArrayValue(String key, Boolean value) throws LiErrorHandler {

		super.addParametersArrayValue(key, value);
	}

	public void addParametersArrayValue(LiField key, String value) throws LiErrorHandler {

		super.addParametersArrayValue(key.toString(), value);
	}

	public void addParametersArrayValue(String key, String value) throws LiErrorHandler {

		super.addParametersArrayValue(key, value);
	}

	public void addParametersArrayValue(LiField key, float value) throws LiErrorHandler {

		super.addParametersArrayValue(key.toString(), value);
	}

	public void addParametersArrayValue(String key, float value) throws LiErrorHandler {

		super.addParametersArrayValue(key, value);
	}

	public void addParametersArrayValue(LiField key, Date value) throws LiErrorHandler {

		super.addParametersArrayValue(key.toString(), value);
	}

	public void addParametersArrayValue(String key, Date value) throws LiErrorHandler {

		super.addParametersArrayValue(key, value);
	}

	public void addParametersArrayValue(LiField key, GregorianCalendar value) throws LiErrorHandler {

		super.addParametersArrayValue(key.toString(), value);
	}

	public void addParametersArrayValue(String key, GregorianCalendar value) throws LiErrorHandler {

		super.addParametersArrayValue(key, value);
	}

	public static void DeleteUnlistedIds(String kClassName, String fldName, ArrayList<String> IDsToBeKept) {
		LiObjRequestInner.DeleteUnlistedIds(kClassName, fldName, IDsToBeKept);
	}

	public static Cursor GetRawSQL(String sqlStatement, String[] whereClauseArgs) {
		return LiObjRequestInner.GetRawSQL(sqlStatement, whereClauseArgs);
	}

	public static void RemoveAWScredentials() {
		LiObjRequestInner.RemoveAWScredentials();
	}

	/**
	 * Both overloads are static synchronized, so they run one at a time under the LiObjRequest
	 * class lock. Direct calls to LiObjRequestInner do not take this lock.
	 */
	public static synchronized int deleteItemsAccordingToClassName(String kClassName) throws LiErrorHandler, LiJSONException {

		return LiObjRequestInner.deleteItemsAccordingToClassName(kClassName);
	}

	public static synchronized int deleteItemsAccordingToClassName(String kClassName, LiFilters liFilters) throws LiErrorHandler, LiJSONException {

		// Always passes 1 as the inner call's third argument.
		return LiObjRequestInner.deleteItemsAccordingToClassName(kClassName, liFilters, 1);
	}
	
	/**
	 * releaseActions is the counterpart that clears this flag.
	 */
	public static void postponeActions()
	{
		LiObjRequestInner.setPostponeActions(true);
	}
	
	public static void releaseActions()
	{
		// Clears the flag first, so the postpone flag is already false when
		// LiCoreManager.returnToOnline runs.
		LiObjRequestInner.setPostponeActions(false);
		LiCoreManager.returnToOnline();
	}

	public LiJSONObject removeUserFieldsFromRequest(LiJSONObject request_object) {
		return super.removeUserFieldsFromRequest(request_object);
	}

	
	/**
	 * Needs no request instance; the SAVE_ACTIONS value and urlObjectId pass through unchanged.
	 */
	public static long insertObject(String kClassName,LiJSONObject object,SAVE_ACTIONS action,String urlObjectId) throws LiErrorHandler,LiJSONException
	{
		return LiObjRequestInner.insertObject(kClassName,object, action,urlObjectId);
	}
}
