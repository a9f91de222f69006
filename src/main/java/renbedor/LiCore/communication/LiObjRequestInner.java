/*
 * Sends one request for a single RequestAction to the server, then applies the reply to the local
 * SQLite store, the shared preferences and the current user. StartRequest turns the inherited
 * parameter object into POST form values. For offline-capable writes it first stores the change
 * locally and queues it. makeConnection signs the body and posts it through one static HttpClient,
 * and postResponse unpacks the JSON envelope and runs the action's handler. startSync does all of
 * this on the calling thread, while startASync uses an AsyncTask whose onPostExecute calls the
 * callback type that matches the action; file uploads go to S3 with cached temporary credentials.
 */
package renbedor.LiCore.communication;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import renbedor.LiCore.Renbedor;
import renbedor.LiCore.LiConfigInner;
import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiCryptography;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiErrorHandler.RenbedorResponse;
import renbedor.LiCore.LiJson;
import renbedor.LiCore.LiLocation;
import renbedor.LiCore.LiLocationCallback;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.Push.LiCallbackPush;
import renbedor.LiCore.promotion.sessions.LiEventManager;
import renbedor.LiCore.promotion.sessions.ProfileData;
import renbedor.LiCore.promotion.sessions.ProfileDataData.LiFieldProfileData;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiCore.sqlDB.database.LiCoreDBInsert;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.managers.LiIAPmanagerInterface;
import renbedor.kit.Social.LiInitializerCallbacks;
import renbedor.kit.facebook.LiFacebookResponse;
import renbedor.kit.facebook.LiObjFacebookFriends;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.renbedor.ThirdParty.LiObjThirdPartyActionData;
import com.renbedor.User.User;
import com.renbedor.User.UserData.LiFieldUser;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Holds the state of a single request: the action, class name, parameters, query, requestID and
 * the response fields. A new instance is meant for each call, because init resets that state, and
 * most handlers read and overwrite the shared serverResponse, localResponse and cursor fields.
 */
public class LiObjRequestInner  extends LiRequestConst{
	
	
	private static String TAG = LiObjRequestInner.class.getSimpleName();
    /**
     * Shared by every instance and every thread. It is built once by initHttpParams, and each
     * request after that reuses its connection pool.
     */
    protected static HttpClient httpClient = null;
    /**
     * Set to true after the first client is built. Later constructors find it true and keep the
     * existing httpClient.
     */
    public static boolean buildHttpParams = false;
    /**
     * Read only by onPostExecute, which casts it to a Facebook response interface for
     * LOGIN_WITH_FB, for UPDATE_POSITION (through the fall-through) and for GET_FACEBOOK_FRIENDS.
     */
    protected Object kFBcallBack;
    private boolean isFBAction = false;
    /**
     * Row id that addFileToAction returns while a file uploads. doInBackground deletes that action
     * row once HandleUploadFile returns without throwing.
     */
    private long actionID;
    /**
     * Generated object name shared by generateUploadFileAmazonName, which puts it at the end of
     * the stored URL, and doUpload, which uses it in the S3 key. The two must stay in sync.
     */
    private String fileName;
    private Boolean Pager = true;
    /**
     * Set only by setOnlyCount. It is passed to both local query variants in doGetLocaly, so the
     * datasource can return a count instead of rows.
     */
    private boolean isCountOnly = false;
    /**
     * SQL fragment of the form AND <Class>ID IN(...), built from the ids the server returned for
     * one page. In PAGER mode doGetLocaly passes it to the datasource, so the local read is
     * limited to that page's rows.
     */
    private String pagerWhereQuery;
    private StringBuilder pagerWhereQueryBuilder;
    /**
     * Taken from the current user before a LOGOUT_USER request, because parseUserResponse replaces
     * the current user afterwards. callUserChangeCallback passes it to every hasNewUser listener.
     */
    private Boolean doesHavefb = false;
    /**
     * Filled by parseFBResponse for GET_FACEBOOK_FRIENDS and handed to onGetFriendsResponse. It is
     * rebuilt on each successful reply.
     */
    public List<LiObjFacebookFriends> friendsList;

    /**
     * Maps a requestID to the server's full id list for the requested class. A worker thread in
     * parseGetsResponse fills it, and DeleteUnlistedIds removes the entry. A concurrent map is
     * used because these writes come from background threads.
     */
    public static Map<String, ArrayList<String>> IdsMap = new ConcurrentHashMap<String, ArrayList<String> >();
    
    /**
     * Every instance gets fresh per-request state from init, but all instances share the static
     * client.
     */
    public LiObjRequestInner() {
        init();
        initHttpParams();
    }

    /**
     * Whatever is stored here, onPostExecute casts it to the interface that matches the Action,
     * for example RequestCallback for GET_ARRAY or LiCallback.LiCallbackUser for LOGIN_USER. A
     * callback of the wrong type therefore fails with a ClassCastException when the request
     * completes.
     */
    public void setCallback(Object callback) {
        kCallBack = callback;
    }
    
    /**
     * Resets the state so the instance can describe a new request. The parameter string starts as
     * "{}", which is what GET_AMAZON_CREDENTIAL sends when nothing else is set.
     */
    public void init() {
        parametersArrayList = new LiJSONObject();
        this.setStringParametersArray("{}");
        setRequestValues(new ArrayList<NameValuePair>());
        // The request id joins the current milliseconds and a random long as text: with millis
        // 1000 and random -42 it is "1000-42". That id keys IdsMap, the resetRequestID calls on
        // queued rows, and the ids passed to callbacks.
        this.requestID = String.valueOf(new Date().getTime()) + String.valueOf(new Random().nextLong());
        ids = new ArrayList<String>();
        serverResponse = new LiObjResponse();
        // FULL is the default query kind. LOCAL skips the network in startSync and startASync, and
        // PAGER switches doGetLocaly and parseGetsResponse to per-page handling.
        queryKind = QueryKind.FULL;
        isOnline();

    }

    /**
     * Builds the shared client once. The pool allows 100 connections in total and waits up to
     * 60000 ms to lease one. It speaks HTTP/1.1 over plain sockets on port 80 and TLS on port 443.
     * ThreadSafeClientConnManager lets async tasks on several threads run requests through the
     * same client at the same time.
     */
    public void initHttpParams() {
        if (!buildHttpParams) {
            HttpParams params = new BasicHttpParams();
            ConnManagerParams.setMaxTotalConnections(params, 100);
            ConnManagerParams.setTimeout(params, 60000);
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
            httpClient = new DefaultHttpClient(cm, params);
            buildHttpParams = true;
        }
    }
    
    /**
     * Runs the request on the calling thread and blocks until the reply has been applied. Online
     * requests that are not LOCAL go to the server. Otherwise, GET requests are answered from the
     * local database and write requests return a COMMUNICATION_ERROR response instead of throwing.
     */
    public LiObjResponse startSync() throws LiErrorHandler {
        try {
            // The return value is ignored here. StartRequest leaves its results in the request
            // values, the string parameters, localResponse and the local database, and the
            // branches below read those fields.
            StartRequest();
            if (isOnline() && queryKind != QueryKind.LOCAL) {
                makeConnection();
            } else {
                switch (Action) {
                    case GET_ARRAY:
                    case GET_ACTION:
                        // The offline GET path reads the local table into cursor. The success
                        // response wraps that cursor, so the caller reads it from serverResponse.
                        doGetLocaly(kClassName, false);
                        serverResponse = new LiObjResponse(RenbedorResponse.RESPONSE_SUCCESSFUL, "Successful",
                                cursor);
                        break;
                    // An IAP action that could not be sent has its queued IapAction rows reset,
                    // and serverResponse is left as init or StartRequest set it.
                    case DO_IAP_ACTION:
                        resetActionRequestID();
                        break;
                    // These write actions were already stored and queued locally by StartRequest.
                    // Resetting the request id on those rows releases them to be sent on a later
                    // attempt.
                    case ADD_ACTION:
                    case UPDATE_ACTION:
                    case DELETE_ACTION:
                        resetActionRequestID();
                        // falls through to the offline response
                    default:
                        serverResponse.action = Action;
                        serverResponse.className = kClassName;
                        // The operation is reported as a communication error but is not thrown, so
                        // the caller must check LiRespType to see that only local storage changed.
                        serverResponse.LiRespType = RenbedorResponse.COMMUNICATION_ERROR;
                        serverResponse.LiRespMsg = "No internet Connection, Operation Made On local Storage";
                        serverResponse.exception = new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR);
                        serverResponse.LiRespData = null;
                        break;
                }
            }
        } catch (LiErrorHandler error) {

            // The error is stored on serverResponse before it is rethrown, so code that keeps a
            // reference to the response also sees what failed.
            serverResponse.exception = error;
            throw error;
        }
        return serverResponse;
    }

    /**
     * The async path calls this when the request is LOCAL or the device is offline. GET variants
     * read the local table, and IAP add and update rerun StartRequest, which writes locally. For
     * every other action the result is serverResponse with only its action set.
     */
    public LiObjResponse doRequestLocaly() throws LiErrorHandler {
        if (serverResponse == null) serverResponse = new LiObjResponse();
        serverResponse.action = Action;
        switch (this.Action) {
            case GET_ARRAY:
            case GET_ACTION:
                doGetLocaly(kClassName, false);
                // The new response object replaces the one whose action was set above.
                // onPostExecute sets action again before any callback runs.
                serverResponse = new LiObjResponse(RenbedorResponse.RESPONSE_SUCCESSFUL, "Successful",
                        cursor);
                break;
            case GET_ARRAY_IN_RADIUS:
                doGetLocaly(kClassName, false);
                serverResponse = new LiObjResponse(RenbedorResponse.RESPONSE_SUCCESSFUL, "Successful",
                        cursor);
                break;
            case ADD_IAP_ACTION:
            case UPDATE_IAP_ACTION:
                // StartRequest returns localResponse, which holds the result of the local write
                // for these IAP actions.
                serverResponse = StartRequest();

                break;
            default:
                break;
        }
        return serverResponse;
    }

    /**
     * Runs the query's filter, ordering and geo filter against the local table for the class and
     * leaves the result in the cursor field. PAGER mode also needs the page, the rows per page and
     * pagerWhereQuery. Those query getters are called without a null check, so a PAGER request
     * must carry a query.
     */
    private void doGetLocaly(String kClassName, boolean isOnline) {
        LiFilters filter = null;
        LiOrderBy orderBy = null;
        LiGeoFilter geoFilter = null;
        String filterStr = "";
        if (query != null) {
            filter = query.Lifilters;
            orderBy = query.getOrderBy();
            geoFilter = query.getGeoFilter();
            if (filter != null)
                filterStr = filter.toString();
        }
        // PAGER mode depends on parseGetsResponse having built pagerWhereQuery first. Before any
        // server reply the fragment is null, and the datasource receives that null.
        if (queryKind != null && queryKind.compareTo(QueryKind.PAGER) == 0) {
            cursor = getDatasource().getArrayByClassAndParamsArray(kClassName, filterStr, orderBy, geoFilter,
					Pager, query.getPage(), query.getRecsPerPage(), isCountOnly, pagerWhereQuery);
        } else {
            cursor = getDatasource().getArrayByClassAndParamsArray(kClassName, filterStr, orderBy, geoFilter,
                    isCountOnly);
        }

        // The cursor is positioned on its first row so callers can read it without moving it. On
        // an empty result moveToFirst returns false and the logged count is 0.
        cursor.moveToFirst();
        LiLogger.logInfo(TAG, "Cursor row Count " + cursor.getCount());
    }

	/**
	 * When the app supports offline work and this request allows it, LiRequestBuilder builds the
	 * body from the queued local actions. Otherwise the request is sent as a one-item batch that
	 * has no local action row.
	 */
	public List<NameValuePair> BuildWriteRequest() throws LiErrorHandler, LiJSONException {
        if (LiConfigInner.isSupportOffline() && enableOffline) {
            return LiRequestBuilder.BuildWriteRequest(this);
        } else
            return buildWriteRequestDisableOffline();
    }

    /**
     * Wraps this request as a single action object. The action id is -1 because no local action
     * row exists, the local date holds the date tag mapped to 0, and kind is 1 for add, 3 for
     * delete and 2 for everything else. The object goes into a one-element array; for example, an
     * ADD on class Score sends [{action id -1, class Score, kind 1, params ...}] together with
     * batch=false.
     */
    private List<NameValuePair> buildWriteRequestDisableOffline() throws LiJSONException {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        LiJSONObject json = new LiJSONObject();
        json.put(LiCoreDBBuilder.COL_ACTION_ID, -1);
        json.put(LiCoreDBBuilder.COL_CLASS_NAME, this.kClassName);
        json.put(LiCoreDBBuilder.COL_LOCAL_DATE, new LiJSONObject().put(getDatetag(), 0));
        json.put(LiCoreDBBuilder.COL_IS_ONLINE, this.isOnline);
        if (Action == RequestAction.ADD_ACTION) {
            json.put(LiCoreDBBuilder.COL_PARAMS_ARRAY, this.getParametersArray());
            json.put(LiCoreDBBuilder.COL_KIND, 1);
        } else if (Action == RequestAction.DELETE_ACTION) {
            // A delete must carry the record id, so it is added to the parameters under the id
            // column before they are copied into the JSON.
            parametersArrayList.put(LiCoreDBBuilder.COL_ID, RecordID);
            json.put(LiCoreDBBuilder.COL_PARAMS_ARRAY, this.getParametersArray());
            json.put(LiCoreDBBuilder.COL_KIND, 3);
        } else {
            json.put(LiCoreDBBuilder.COL_PARAMS_ARRAY, this.getParametersArray());
            json.put(LiCoreDBBuilder.COL_KIND, 2);
        }
        list.add(new BasicNameValuePair("batch", Boolean.toString(this.batch)));
        LiJSONArray paramsArray = new LiJSONArray().put(json);
        list.add(new BasicNameValuePair(getPostParametersArrayTag(), paramsArray.toString()));
        // The string parameters must equal the JSON text sent in the body, because makeConnection
        // hashes getStringParametersArray into the ContentMD5 and Authorization headers.
        this.setStringParametersArray(paramsArray.toString());
        return list;
    }

    /**
     * Prepares the request for the action. It fills getRequestValues with the form fields and sets
     * the string parameters that makeConnection will sign. Offline-capable writes are also stored
     * locally first. The return value is localResponse, which stays null for most actions. JSON
     * failures are caught and attached to localResponse rather than thrown, but the online checks
     * and hashPassword do throw LiErrorHandler.
     */
    private LiObjResponse StartRequest() throws LiErrorHandler {
        if (this.isInitialized && getDatasourceWriter() != null) {
            getDatasource();
        }
        try {
            LiJSONObject DbGet;
            LiJSONObject parameres;
            switch (this.Action) {
                // The body nests the device parameters and a default User representation, without
                // server-owned fields and with the app version, under DbGetParameters. The
                // foreign-key list goes under DbFKList.
                case REGISTER_DEVICE:
                    DbGet = new LiJSONObject();
                    parameres = new LiJSONObject();
                    parameres.put("Device", this.parametersArrayList);
                    LiJSONObject userJson = new User().dictionaryRepresentation(false);
                    userJson = removeUserFieldsFromRequest(userJson);
                    userJson.put("UserAppVersion", kGameBundleVersionName);
                    parameres.put("User", userJson);
                    DbGet.put(DbGetParameters, parameres);
                    DbGet.put(DbFKList, LiRequestBuilder.getForeignKeysForGetRequest(this));
                    this.setStringParametersArray(DbGet.toString());
                    getRequestValues().add(new BasicNameValuePair(this.getPostParametersArrayTag(),
                            this.getStringParametersArray()));
                    break;

                // Registration needs the network. Passwords are hashed first, so the diff below
                // compares stored values against hashed ones.
                case REGISTER_USER:
                    if (!isOnline)
                        throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR,
                                "No Interent connection.\nUser operation require Internet Connection");
                    hashPassword();
                    // The loop removes from the parameters every key whose value equals the one in
                    // a default User's representation, so only the fields that differ are sent.
                    // For example, if both hold the same UserName, it is dropped; a password the
                    // caller set stays. Arrays and objects are compared by their JSON text.
                    LiJSONObject tempUser = new User().dictionaryRepresentation(false);
                    tempUser = removeUserFieldsFromRequest(tempUser);
                    Iterator<String> keys = tempUser.keys();
                    // The server-owned fields are stripped from the parameters before the diff, so
                    // they are never sent even when they differ.
                    removeUserFieldsFromRequest();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (tempUser.get(key) instanceof LiJSONArray) {
                            if (parametersArrayList.has(key) && tempUser.getJSONArray(key).toString()
                                    .equals(parametersArrayList.getJSONArray(key).toString()))
                                parametersArrayList.remove(key);
                        } else if (tempUser.get(key) instanceof LiJSONObject) {
                            if (parametersArrayList.has(key) && tempUser.getJSONObject(key).toString()
                                    .equals(parametersArrayList.getJSONObject(key).toString()))
                                parametersArrayList.remove(key);

                        } else if (this.parametersArrayList.has(key)
                                && tempUser.get(key).equals(this.parametersArrayList.get(key))) {
                            parametersArrayList.remove(key);
                        }
                    }
					// The user id is added after the diff, so the comparison cannot remove it.
					parametersArrayList.put("_id", currentUser.UserID);
                    DbGet = new LiJSONObject();
                    DbGet.put(DbGetParameters, this.parametersArrayList);
                    DbGet.put(DbFKList, LiRequestBuilder.getForeignKeysForGetRequest(this));
                    this.setStringParametersArray(DbGet.toString());
                    getRequestValues().add(new BasicNameValuePair(this.getPostParametersArrayTag(),
                            this.getStringParametersArray()));

                    break;

                // An update is validated first and then falls through to the shared write path
                // used by ADD_ACTION, DELETE_ACTION and UPDATE_POSITION.
                case UPDATE_ACTION:
                    LiRequestBuilder.validateUpdateActionFields(this);
                case ADD_ACTION:
                case DELETE_ACTION:

                case UPDATE_POSITION:
                    // Offline-capable writes go into the local table and the action queue before
                    // anything is sent, and a new object takes the id the local write produced.
                    // Otherwise updateLocalyAfterServerUpdate tells doInBackground to apply the
                    // change locally only after the server accepts it.
                    if (LiConfigInner.isSupportOffline() && enableOffline) {
                        LiRequestBuilder.doWriteRequestOnLocal(this, true);
                        if (RecordID == "0")
                            RecordID = localResponse.newObjID;
                    } else {
                        updateLocalyAfterServerUpdate = true;
                    }
                    // Offline, no form values are built. startSync and startASync then skip the
                    // network, and the queued action is sent on a later attempt.
                    if (isOnline)
                        setRequestValues(this.BuildWriteRequest());

                    break;

                // A username change sends the flat parameter object rather than the
                // DbGetParameters envelope. It carries the current UserName and _id, so the server
                // gets the old and new names together; postResponse later reads NewUserName from
                // the same parameters.
                case UPDATE_USER_USERNAME:
                    if (!isOnline)
                        throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR,
                                "No Interent connection.\nUser operation require Internet Connection");
                    removeUserFieldsFromRequest();
                    this.parametersArrayList.put("UserName", LiCoreManager.currentUser.UserName);
                    this.parametersArrayList.put("_id", currentUser.UserID);
                    hashPassword();
                    this.setStringParametersArray(this.parametersArrayList.toString());
                    getRequestValues().add(new BasicNameValuePair(this.getPostParametersArrayTag(),
                            this.getStringParametersArray()));
                    break;
                // Both UserPassword and NewUserPassword are hashed if present. hashPassword runs
                // exactly once for this action.
                case UPDATE_USER_PASSWORD:
                    if (!isOnline)
                        throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR,
                                "No Interent connection.\nUser operation require Internet Connection");
                    hashPassword();
                    this.parametersArrayList.put("UserName", LiCoreManager.currentUser.UserName);
					this.parametersArrayList.put("_id", currentUser.UserID);
                    removeUserFieldsFromRequest();
                    this.setStringParametersArray(this.parametersArrayList.toString());
                    getRequestValues().add(new BasicNameValuePair(this.getPostParametersArrayTag(),
                            this.getStringParametersArray()));
                    break;
                // Logout sends the user id, fresh device information and a default User
                // representation with the app version.
                case LOGOUT_USER:
                    if (!isOnline)
                        throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR,
                                "No Interent connection.\nUser operation require Internet Connection");
                    // The Facebook flag is read now, before parseUserResponse swaps the current
                    // user, and is later passed to the hasNewUser listeners.
                    doesHavefb = User.getCurrentUser().UserIsRegisteredFacebook;
                    DbGet = new LiJSONObject();
                    parameres = new LiJSONObject();
					parameres.put("_id", currentUser.UserID);
                    parameres.put("Device", AddDeviceInformationToRequest());
                    LiJSONObject user = new User().dictionaryRepresentation(false);
                    user = removeUserFieldsFromRequest(user);
                    user.put("UserAppVersion", kGameBundleVersionName);
                    parameres.put("User", user);
                    DbGet.put(DbGetParameters, parameres);
                    DbGet.put(DbFKList, LiRequestBuilder.getForeignKeysForGetRequest(this));
                    this.setStringParametersArray(DbGet.toString());
                    getRequestValues().add(new BasicNameValuePair(this.getPostParametersArrayTag(),
                            this.getStringParametersArray()));
                    break;

                // Sends the caller's parameters unchanged and, unlike the login actions, adds no
                // user id or device information.
                case FORGOT_PASSWORD:
                    if (!isOnline)
                        throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR,
                                "No Interent connection.\nUser operation require Internet Connection");
                    this.setStringParametersArray(parametersArrayList.toString());
                    getRequestValues().add(new BasicNameValuePair(this.getPostParametersArrayTag(),
                            this.getStringParametersArray()));
                    break;
                // No online check here: an offline UPDATE_DEVICE builds its body anyway, and
                // startSync then takes the offline branch.
                case UPDATE_DEVICE:
                    this.setStringParametersArray(parametersArrayList.toString());
                    getRequestValues().add(new BasicNameValuePair(this.getPostParametersArrayTag(),
                            this.getStringParametersArray()));
                    break;

                // LOCAL or offline reads need no form values, because the data comes from
                // doGetLocaly. Online reads get their body, including filters and paging, from
                // LiRequestBuilder.
                case GET_ARRAY:
                case GET_ACTION:
                case GET_ARRAY_IN_RADIUS:
                case GET_PROFILE_SETTING:
                case GET_PROFILE_DATA:
                case GET_DELETED_LIST:
                    if (queryKind == QueryKind.LOCAL || !isOnline)
                        break;
                    setRequestValues(LiRequestBuilder.buildGetRequest(this));
                    break;
                // Login is refused while the current user is registered, by email or by Facebook,
                // so the caller must send LOGOUT_USER first. The check throws before any password
                // is hashed.
                case LOGIN_USER:
                    if (!isOnline)
                        throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR,
                                "No Interent connection.\nUser operation require Internet Connection");
                    if (LiCoreManager.currentUser.UserIsRegistered || LiCoreManager.currentUser.UserIsRegisteredFacebook)
                        throw new LiErrorHandler(
                                RenbedorResponse.User_ALREADY_REGISTERED,
                                "Can't Login, User Is Already Registered. Logout First.");
                    hashPassword();
					parametersArrayList.put("_id", currentUser.UserID);
                    removeUserFieldsFromRequest();
                    DbGet = new LiJSONObject();
                    parameres = new LiJSONObject();
                    parameres.put("Device", AddDeviceInformationToRequest());
                    this.parametersArrayList.put("UserAppVersion", kGameBundleVersionName);
                    parameres.put("User", this.parametersArrayList);
                    DbGet.put(DbGetParameters, parameres);
                    DbGet.put(DbFKList, LiRequestBuilder.getForeignKeysForGetRequest(this));
                    this.setStringParametersArray(DbGet.toString());
                    getRequestValues().add(new BasicNameValuePair(this.getPostParametersArrayTag(),
                            this.getStringParametersArray()));

                    break;
                // Sends the caller's parameters plus the user id. postResponse turns the reply
                // into friendsList.
                case GET_FACEBOOK_FRIENDS:
                    if (!isOnline)
                        throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR,
                                "No Interent connection.\nUser operation require Internet Connection");
                    isFBAction = true;
					parametersArrayList.put("_id", currentUser.UserID);
                    this.setStringParametersArray(parametersArrayList.toString());
                    getRequestValues().add(new BasicNameValuePair(this.getPostParametersArrayTag(),
                            this.getStringParametersArray()));
                    break;
                // The Facebook login sends the parameters as given, without password hashing or
                // removal of server-owned fields, wrapped with fresh device information.
                case LOGIN_WITH_FB:
                    if (!isOnline)
                        throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR,
                                "No Interent connection.\nUser operation require Internet Connection");

                    DbGet = new LiJSONObject();
                    parameres = new LiJSONObject();
                    parameres.put("Device", AddDeviceInformationToRequest());
					parametersArrayList.put("_id", currentUser.UserID);
                    parameres.put("User", this.parametersArrayList);
                    DbGet.put(DbGetParameters, parameres);
                    DbGet.put(DbFKList, LiRequestBuilder.getForeignKeysForGetRequest(this));
                    this.setStringParametersArray(DbGet.toString());
                    getRequestValues().add(new BasicNameValuePair(this.getPostParametersArrayTag(),
                            this.getStringParametersArray()));
                    break;
                // Nothing is sent from here. doInBackground performs the upload through
                // HandleUploadFile, and returning serverResponse as localResponse gives that path
                // a response object to fill.
                case UPLOAD_FILE:
                    localResponse = serverResponse;
                    break;
                // These two actions always go as one-item batches, whatever the offline settings
                // are.
                case UPDATE_PROFILE_DATA:
                case UPDATE_ACTION_BUNDLE_VERSION:
                    setRequestValues(buildWriteRequestDisableOffline());
                    break;
                // Sends the string parameters exactly as the caller set them, together with the
                // signed purchase data under IapActionData.
                case DO_IAP_ACTION:
                    getRequestValues().add(new BasicNameValuePair(getPostParametersArrayTag(),
                            getStringParametersArray()));
                    getRequestValues().add(new BasicNameValuePair("IapActionData", getSignedData()));
                    break;
                // IAP and inventory writes are always stored locally, with or without
                // enableOffline. BuildWriteRequest then chooses the batch form or the one-item
                // form.
                case ADD_IAP_ACTION:
                case UPDATE_IAP_ACTION:
                case UPDATE_INVENTORY:
                case UPDATE_VIRTUAL_GOOD_DATA:
                    LiRequestBuilder.doWriteRequestOnLocal(this, true);
                    if (isOnline) {
                        setRequestValues(BuildWriteRequest());
                    }
                    break;
                // localResponse is preset to success. postResponse hands this same object back as
                // serverResponse for these actions, and offline callers see success because local
                // data is already in place.
                case GET_STORE:
                case GET_PROMOTION:
                case GET_INVENTORY:
                    if (isOnline) {
                        setRequestValues(LiRequestBuilder.BuildGetInitStoreRequest(this));
                    }
                    localResponse = new LiObjResponse();
                    localResponse.LiRespType = RenbedorResponse.RESPONSE_SUCCESSFUL;

                    break;
                // Only the current user's id is sent, under the third-party action's user field.
                case GET_THIRD_PARTY_ACTION:
                    if (!isOnline)
                        throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR,
                                "No Interent connection.\nTrialPay operation require Internet Connection");
                    DbGet = new LiJSONObject();
                    parameres = new LiJSONObject();
                    parameres.put(LiObjThirdPartyActionData.LiFieldTPAction.TPActionUser,
                            User.getCurrentUser().UserID);
                    DbGet.put(DbGetParameters, parameres);
                    this.setStringParametersArray(DbGet.toString());
                    getRequestValues().add(new BasicNameValuePair(this.getPostParametersArrayTag(),
                            this.getStringParametersArray()));

                    break;

                // Sends the parameter object as its JSON text and stores the same text, so the
                // signed hash matches the body.
                case SEND_PUSH:
                case GET_SERVER_TIME:
                    getRequestValues().add(
                            new BasicNameValuePair(this.getPostParametersArrayTag(), this.parametersArrayList.toString()));
                    this.setStringParametersArray(this.parametersArrayList.toString());
                    break;

                // The init body starts from the last get dates that LiRequestBuilder adds, then
                // merges in the caller's parameters. The server can then answer with changes only,
                // including the IdList arrays that parseGetsResponse and parseRenbedorInitResponse
                // compare against.
                case INIT_RENBEDOR:
                    DbGet = new LiJSONObject();
                    parameres = new LiJSONObject();
                    parameres = LiRequestBuilder.addLastGetDateRequestTime(parameres, this);
                    parameres.putAll(this.parametersArrayList);
                    DbGet.put(DbGetParameters, parameres);
                    DbGet.put(DbFKList, LiRequestBuilder.getForeignKeysForGetRequest(this));
                    this.setStringParametersArray(DbGet.toString());
                    getRequestValues().add(new BasicNameValuePair(this.getPostParametersArrayTag(),
                            this.getStringParametersArray()));
                    break;

                // With no parameters set, the body here is the "{}" that init stored.
                case GET_AMAZON_CREDENTIAL:
                    getRequestValues().add(
                            new BasicNameValuePair(this.getPostParametersArrayTag(), this.getStringParametersArray()));
                    break;
                case SEND_ANALYTICS:
                    setStringParametersArray(getStringParametersArray().toString());
                    getRequestValues().add(
                            new BasicNameValuePair(this.getPostParametersArrayTag(), this.getStringParametersArray()));
                    break;

                default:
                    break;
            }
        } catch (LiJSONException e) {

            // Any JSON failure while building the body ends up here. localResponse is created when
            // it is missing, so the caller of StartRequest always receives the error inside the
            // returned response.
            if (localResponse == null)
                localResponse = new LiObjResponse(RenbedorResponse.toInt(RenbedorResponse.RESPONSE_ERROR), "Failed to acquire Database writer "
                        + e.getMessage(), new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR,
                        "Failed to acquire Database writer ", e));
            else
                localResponse.exception = new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR,
                        "Failed to acquire Database writer ", e);
        }

        return localResponse;
    }

    /**
     * Removes the user id, both currency balances and both registered flags from the given object
     * and returns that same object. These are fields the server sends back and parseUserResponse
     * stores, and a request never carries them.
     */
    protected LiJSONObject removeUserFieldsFromRequest(LiJSONObject jObj) {
        jObj.remove(LiFieldUser.UserID);
        jObj.remove(LiFieldUser.UserMainCurrencyBalance);
        jObj.remove(LiFieldUser.UserSecondaryCurrencyBalance);
        jObj.remove(LiFieldUser.UserIsRegistered);
        jObj.remove(LiFieldUser.UserIsRegisteredFacebook);
        return jObj;
    }

    /**
     * Applies the same removal to the request's own parameters in place.
     */
    private void removeUserFieldsFromRequest() {
        parametersArrayList = removeUserFieldsFromRequest(this.parametersArrayList);

    }

    /**
     * Replaces UserPassword and NewUserPassword, when present, with their MD5 hex in place;
     * missing keys are skipped. It must run only once per request, because a second call would
     * hash the hash.
     */
    private void hashPassword() throws LiErrorHandler {
        try {
            String temp;
            if (parametersArrayList.has("NewUserPassword")) {
                temp = (String) parametersArrayList.remove("NewUserPassword");
                temp = LiCryptography.MD5(temp);
                parametersArrayList.put("NewUserPassword", temp);
            }
            if (parametersArrayList.has("UserPassword")) {
                temp = (String) parametersArrayList.remove("UserPassword");
                temp = LiCryptography.MD5(temp);
                parametersArrayList.put("UserPassword", temp);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "failed crypting password");
        } catch (LiJSONException e) {
            throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "failed crypting password");
        }
    }

    /**
     * Signs and posts the prepared form values. ContentMD5 is the MD5 of the string parameters,
     * and Authorization is the SHA-1 of that MD5 joined with the timestamp, the device UID and the
     * application id. The signature covers getStringParametersArray, so StartRequest must have set
     * that string to the text the body carries.
     */
    public void makeConnection() throws LiErrorHandler {
        HttpPost post = null;
        String TimeStamp = LiUtility.convertDateToString(new Date());
        try {
            String MD5result = LiCryptography.MD5(getStringParametersArray());
            String autorization = LiCryptography.HashSHA1(MD5result + TimeStamp + Renbedor.getDeviceUID()
                    + Renbedor.getApplicationID());
            // The URL comes from LiUrlBuilder for this request. Each crypto failure above is
            // rethrown as INVALID_RESPONSE_VALUES, so post is never used while still null.
            post = addHeaderToRequest(LiUrlBuilder.buildURL(this), TimeStamp, MD5result, autorization);

        } catch (InvalidKeyException e1) {
            throw new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES, "invalid Key Exception", e1);
        } catch (NoSuchAlgorithmException e1) {
            throw new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES, "No Such Algorithm Exception",
                    e1);
        } catch (UnsupportedEncodingException e1) {
            throw new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES, "Unsupported Encoding Exception",
                    e1);
        }
        try {
            LiLogger.logDebug(TAG + " Request params", getRequestValues().toString());
            // The form fields are URL-encoded as UTF-8. An encoding failure is reported like the
            // signing failures.
            post.setEntity(new UrlEncodedFormEntity(getRequestValues(), "UTF-8"));
            startConnection(post);
        } catch (UnsupportedEncodingException e) {
            throw new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES, "Unsupported Encoding Exception", e);
        }
    }

    /**
     * Adds the identity and signature headers, Platform fixed at 2, and the app bundle version. It
     * also adds five profile headers from the ProfileData singleton: the ordinals of the spend and
     * use profiles, then gender, country and age. The current user and ProfileData must both be
     * loaded before any request is sent.
     */
    protected HttpPost addHeaderToRequest(String uri, String TimeStamp, String MD5result, String autorization) {
        HttpPost post = new HttpPost(uri);
        post.addHeader("UserID", getCurrentUser().UserID);
        post.addHeader("AppDeviceID", Renbedor.getDeviceUID());
        post.addHeader("RequestDate", TimeStamp);
        post.addHeader("Authorization", autorization);
        post.addHeader("ContentMD5", MD5result);
        post.addHeader("AppID", Renbedor.getApplicationID());
        post.addHeader("Platform", String.valueOf(2));
        post.addHeader("BVersion", String.valueOf(LiCoreManager.kGameBundleVersionName));
        post.addHeader("SP", String.valueOf(ProfileData.getInstance().ProfileDataSpendProfile.ordinal()));
        post.addHeader("UP", String.valueOf(ProfileData.getInstance().ProfileDataUseProfile.ordinal()));
        post.addHeader("GE", String.valueOf(ProfileData.getInstance().ProfileDataGender));
        post.addHeader("CO", ProfileData.getInstance().ProfileDataCountry);
        post.addHeader("AG", String.valueOf(ProfileData.getInstance().ProfileDataAge));

        return post;
    }

    /**
     * Runs the post and hands the text of the reply to postResponse. BasicResponseHandler throws
     * an HttpResponseException, a ClientProtocolException, for any status of 300 or more, so a
     * rejected status becomes COMMUNICATION_ERROR. Other I/O failures become SERVER_UNAVILABLE,
     * and bad JSON becomes INPUT_VALUES_ERROR, all through handleError.
     */
    protected void startConnection(HttpPost post) throws LiErrorHandler {
        HttpContext httpContext = new BasicHttpContext();

        String result = null;
        try {
            LiLogger.logDebug(TAG, "Start " + Action.name() + " Request");
            if (isOnline) {
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // The reply body may be wrapped in XML, and LiJson strips it so that only the JSON
                // text reaches postResponse.
                result = new String(LiJson.removeXMLfromResult(httpClient.execute(post, responseHandler, httpContext)));

            } else {
                // When the request is offline by now, the queued rows are released and nothing is
                // parsed, because result stays null.
                resetActionRequestID();
            }
            if (result != null)
                postResponse(result, post, isOnline);
        } catch (ClientProtocolException e) {

            throw handleError(RenbedorResponse.COMMUNICATION_ERROR, "Protocol Exception", e);

        } catch (IOException e) {
            throw handleError(RenbedorResponse.SERVER_UNAVILABLE, "Server Unavailable", e);
            
        } catch (LiJSONException e) {
            throw handleError(RenbedorResponse.INPUT_VALUES_ERROR, "Unable to parse Json Response", e);
        }
    }

    /**
     * Builds the error for a failed connection without throwing it; the caller throws. Writes and
     * IAP actions have their queued rows released, and the request is marked offline. With
     * enableOffline the error type is ACTION_DONE_LOCALY, which onPostExecute treats as a
     * completed write.
     */
    private LiErrorHandler handleError(RenbedorResponse defaultResponse, String message, Exception e){
    	if (this.WriteAction || this.Action == RequestAction.DO_IAP_ACTION)
            resetActionRequestID();
        isOnline(false);
        if(enableOffline)
        	return new LiErrorHandler(
        			RenbedorResponse.ACTION_DONE_LOCALY, message, e);
    		
        return new LiErrorHandler(defaultResponse ,message, e);
    }
    
    /**
     * IAP actions live in the IapAction table, and all other writes in the general action table.
     * The writer resets the rows that carry this requestID and returns how many it changed.
     */
    private void resetActionRequestID(){
    	int count;
        if (this.Action == RequestAction.DO_IAP_ACTION)
        	count = getDatasourceWriter().resetRequestID(requestID, "IapAction");
        else
        	count = getDatasourceWriter().resetRequestID(requestID, LiCoreDBBuilder.TABLE_ACTION);
        
        LiLogger.logWarning(TAG, "AMOUNT OF RESETED ACTION ID: " + count);
    }
    
    /**
     * The reply is a JSON array whose first element is the envelope. That envelope becomes
     * serverResponse, and the action's handler then applies it. If the envelope is not successful,
     * ADD, UPDATE, DELETE and UPLOAD_FILE are downgraded to ACTION_DONE_LOCALY, because their
     * local copy stands. Every other action throws the error that parseResponse built.
     */
    private void postResponse(String result, HttpPost post, boolean isOnline) throws LiErrorHandler, LiJSONException {
        LiJSONObject jObject = null;
        if (result != null) {
            // the credentials response carries AWS secrets, so its body is not logged
            LiLogger.logDebug(TAG + " postResponse result of Action:" + this.Action.name(),
                    " className: " + this.kClassName + " "
                            + (this.Action == RequestAction.GET_AMAZON_CREDENTIAL ? "[credentials]" : result));
            try {
                // Only the first element of the array is read; any further elements are ignored.
                jObject = new LiJSONArray(result).getJSONObject(0);
            } catch (LiJSONException e1) {
                throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Failed Parsing Servers Response. Resonse =  "
                        + result);
            }
        }

        if (isOnline)
            serverResponse = parseResponse(jObject);
        if (serverResponse.LiRespType.compareTo(RenbedorResponse.RESPONSE_SUCCESSFUL) != 0) {

            if (this.Action == RequestAction.DELETE_ACTION || this.Action == RequestAction.UPDATE_ACTION
                    || this.Action == RequestAction.ADD_ACTION || this.Action == RequestAction.UPLOAD_FILE) {
                serverResponse.LiRespType = RenbedorResponse.ACTION_DONE_LOCALY;
                serverResponse.LiRespMsg = RenbedorResponse.ACTION_DONE_LOCALY.toString();

            } else {
                throw serverResponse.exception;
            }
        }
		LiJSONObject jUser;
		LiJSONObject jProfile;
        switch (this.Action) {
            // A batch of queued actions sent after reconnecting is answered per action, so only
            // the action list is parsed.
            case RETURN_TO_ONTLINE:
                this.parseActionResponse(jObject);

                break;
            case GET_ARRAY_IN_RADIUS:
            case GET_ARRAY:
            case GET_ACTION:
                // Online gets merge the server delta into the local tables, and parseGetsResponse
                // ends by reading the local table into cursor. Offline gets only read the local
                // table.
                if (isOnline)
                    parseGetsResponse(jObject);
                else
                    doGetLocaly(kClassName, false);
                break;

            // Init stores the user name in preferences and then applies the store and catalog data
            // before the user row. serverResponse.newObjID must be set from the User _id first,
            // because parseUserResponse loads the current user by it.
            case INIT_RENBEDOR:
                if (!isOnline)
                    throw new LiErrorHandler(serverResponse.LiRespType, serverResponse.LiRespMsg);
                if (serverResponse.LiRespType == RenbedorResponse.RESPONSE_SUCCESSFUL) {
                    jUser = serverResponse.LiRespData.getJSONObject("User");
                    jProfile = serverResponse.LiRespData.getJSONObject("ProfileData");
					// Server ids arrive as {"_id":{"$oid":"..."}}, and only the inner string is
					// kept.
					serverResponse.newObjID = jUser.getJSONObject("_id").getString("$oid");
                    getSharedPrefrences().putStringValueToSharedPref(
                            LiRequestConst.getSpRenbedorUserName(),
                            jUser.getString(LiFieldUser.UserName.toString()));
                    this.parseRenbedorInitResponse(jObject);
                    parseUserResponse(jUser, jProfile);
                }
                break;
            // When the server rejects the only action in the batch, that action's error is thrown.
            // For a longer batch the errors stay in actionResponseList, where onPostExecute passes
            // them to the conflict callback.
            case ADD_ACTION:
            case UPDATE_PROFILE_DATA:
            case DELETE_ACTION:
            case UPDATE_ACTION:
                if (isOnline) {
                    this.parseActionResponse(jObject);
                    if (serverResponse.actionResponseList.size() == 1
                            && serverResponse.actionResponseList.get(0).ActionError != null) {
                        throw serverResponse.actionResponseList.get(0).ActionError;
                    }
                }
                break;
            // For uploads, newObjID carries the file's URL and not a record id. onPostExecute sets
            // the same value again.
            case UPLOAD_FILE:
                this.parseActionResponse(jObject);
                serverResponse.newObjID = fileAwsUrlPath;
                break;
            // Device registration saves the user name from the reply and makes the returned user
            // current. Unlike the login and register cases, it does not notify user-change
            // listeners.
            case REGISTER_DEVICE:
                if (!isOnline)
                    throw new LiErrorHandler(serverResponse.LiRespType, serverResponse.LiRespMsg);
                if (serverResponse.LiRespType == RenbedorResponse.RESPONSE_SUCCESSFUL) {
                    jUser = serverResponse.LiRespData.getJSONObject("User");
                    jProfile = serverResponse.LiRespData.getJSONObject("ProfileData");
					serverResponse.newObjID = jUser.getJSONObject("_id").getString("$oid");
                    getSharedPrefrences().putStringValueToSharedPref(LiRequestConst.getSpRenbedorUserName(),
                            jUser.getString(LiFieldUser.UserName.toString()));
                    parseUserResponse(jUser, jProfile);
                }
                break;

            // After registration the returned user becomes current, the hasNewUser listeners run,
            // and the USER_REGISTER event is checked.
            case REGISTER_USER:
                if (!isOnline)
                    throw new LiErrorHandler(serverResponse.LiRespType, serverResponse.LiRespMsg);
                if (serverResponse.LiRespType == RenbedorResponse.RESPONSE_SUCCESSFUL) {
                    jUser = serverResponse.LiRespData.getJSONObject("User");
                    jProfile = serverResponse.LiRespData.getJSONObject("ProfileData");
					serverResponse.newObjID = jUser.getJSONObject("_id").getString("$oid");
                    getSharedPrefrences().putStringValueToSharedPref(LiRequestConst.getSpRenbedorUserName(),
                            jUser.getString(LiFieldUser.UserName));
                    parseUserResponse(jUser, jProfile);
                    callUserChangeCallback(Action);
                    LiEventManager.checkEvent(LiEventManager.EventActions.USER_REGISTER);
                }

                break;
            // The reply carries no user object. The new name from NewUserName is written to
            // preferences, to the response data and to the local User row, and the current user is
            // then reloaded from that row.
            case UPDATE_USER_USERNAME:
                if (!isOnline)
                    throw new LiErrorHandler(serverResponse.LiRespType, serverResponse.LiRespMsg);
                if (serverResponse.LiRespType == RenbedorResponse.RESPONSE_SUCCESSFUL) {
                    getSharedPrefrences().putStringValueToSharedPref(LiRequestConst.getSpRenbedorUserName(),
                            parametersArrayList.getString("NewUserName"));
                    serverResponse.LiRespData.put(LiFieldUser.UserName.toString(),
                            parametersArrayList.getString("NewUserName"));
                    serverResponse.newObjID = currentUser.UserID;
                    ContentValues values = new ContentValues();
                    values.put(LiFieldUser.UserName.toString(), parametersArrayList.getString("NewUserName"));

                    LiCoreDBmanager.getDatasourceWriter().update("User", values,
							"UserID = ?", new String[] { currentUser.UserID });
                    loadCurrentUser(currentUser.UserID);
                }
                break;
            // Logout drops the stored device token, clears the profile preferences and stores the
            // id of the user the server returned. parseUserResponse makes that user current and
            // reloads its profile.
            case LOGOUT_USER:
                if (!isOnline)
                    throw new LiErrorHandler(serverResponse.LiRespType, serverResponse.LiRespMsg);
                if (serverResponse.LiRespType == RenbedorResponse.RESPONSE_SUCCESSFUL) {
                    jUser = serverResponse.LiRespData.getJSONObject("User");
                    jProfile = serverResponse.LiRespData.getJSONObject("ProfileData");
					serverResponse.newObjID = jUser.getJSONObject("_id").getString("$oid");
                    List<String> remove = new ArrayList<String>();
                    remove.add(getDeviceToken());
                    getSharedPrefrences().removeFromSharedPref(remove);
                    getSharedPrefrences().putStringValueToSharedPref(LiRequestConst.getSpRenbedorUserName(),
                            jUser.getString(LiFieldUser.UserName.toString()));

                    LiLogger.logInfo(TAG + " LOGOUT", serverResponse.newObjID);
					getSharedPrefrences().putStringValueToSharedPref(LiRequestConst.getSpRenbedorUserId(),
                            serverResponse.newObjID);
                    getSharedPrefrences().clearValueToSharedPref(getUserProfilePrefs());
                    parseUserResponse(jUser, jProfile);
                    callUserChangeCallback(Action);
                    LiEventManager.checkEvent(LiEventManager.EventActions.USER_LOG_OUT);
                }

                break;
            case FORGOT_PASSWORD:
                break;
            // Both logins clear the profile preferences and store the returned user id. The
            // Facebook login also stores UserFacebookID under FACEBOOK_ID.
            case LOGIN_USER:
            case LOGIN_WITH_FB:
                if (!isOnline)
                    throw new LiErrorHandler(serverResponse.LiRespType, serverResponse.LiRespMsg);
                if (serverResponse.LiRespType == RenbedorResponse.RESPONSE_SUCCESSFUL) {
                    jUser = serverResponse.LiRespData.getJSONObject("User");
                    jProfile = serverResponse.LiRespData.getJSONObject("ProfileData");
					serverResponse.newObjID = jUser.getJSONObject("_id").getString("$oid");
                    getSharedPrefrences().clearValueToSharedPref(getUserProfilePrefs());
                    getSharedPrefrences().putStringValueToSharedPref(LiRequestConst.getSpRenbedorUserName(),
                            jUser.getString(LiFieldUser.UserName.toString()));
                    LiLogger.logDebug(TAG + "LOGIN", serverResponse.newObjID);
					getSharedPrefrences().putStringValueToSharedPref(LiRequestConst.getSpRenbedorUserId(),
                            serverResponse.newObjID);
                    if (Action == RequestAction.LOGIN_WITH_FB) {
                        getSharedPrefrences().putStringValueToSharedPref("FACEBOOK_ID",
                                jUser.getString("UserFacebookID"));
                        serverResponse.action = Action;
                    }
                    // The old id is read before parseUserResponse replaces the current user. If
                    // the id is unchanged, a USER_LOG_IN event follows. If the server returned
                    // another user, for example when a login moves from id a to id b, the
                    // USER_REGISTER event is checked instead.
                    String oldUserId = LiCoreManager.currentUser.UserID;
                    parseUserResponse(jUser, jProfile);
                    callUserChangeCallback(Action);
                    if (oldUserId.equals(LiCoreManager.currentUser.UserID)) {
                        LiEventManager.checkEvent(LiEventManager.EventActions.USER_LOG_IN);
                    } else {
                        LiEventManager.checkEvent(LiEventManager.EventActions.USER_REGISTER);
                    }
                }

                break;
            // After merging, serverResponse is swapped for localResponse. For store, promotion and
            // inventory that is the success response StartRequest preset, so onPostExecute sees
            // that object. GET_PROFILE_SETTING has no such preset here.
            case GET_PROFILE_SETTING:
            case GET_STORE:
            case GET_PROMOTION:
            case GET_INVENTORY:
                if (isOnline)
                    parseGetsResponse(jObject);
                serverResponse = localResponse;
                break;
            case GET_PROFILE_DATA:
                if (isOnline)
                    parseGetsProfileDataResponse(jObject);
                break;
            case DO_IAP_ACTION:
                if (isOnline)
                    parseIAPActionResponse(jObject);
                break;

            // The deleted-list handler builds the response that deleteItemsAccordingToClassName
            // reads, with the number of ids under "count".
            case GET_DELETED_LIST:
                serverResponse = parseGetsDeletedResponse(jObject);
                break;
            case GET_FACEBOOK_FRIENDS:
                if (!isOnline)
                    throw new LiErrorHandler(serverResponse.LiRespType, serverResponse.LiRespMsg);
                parseFBResponse();
                break;
            case GET_AMAZON_CREDENTIAL:
                // The temporary credentials go straight into the S3 fields that doUpload reads. A
                // background thread then saves them with AWS_DATE set to the server time in
                // milliseconds, which getCredentialAWS compares with the current time.
                S3_ACCESS_KEY = (String) serverResponse.LiRespData.getObject("AccessKeyId");
                S3_SECRET_KEY = (String) serverResponse.LiRespData.getObject("SecretAccessKey");
                S3_SESSION_TOKEN = (String) serverResponse.LiRespData.getObject("SessionToken");

                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        LiJSONObject S3CredentialObj = new LiJSONObject();

                        try {
                            S3CredentialObj.put("AWS_ACCESS_KEY_ID", S3_ACCESS_KEY);
                            S3CredentialObj.put("AWS_SECRET_ACCESS_KEY", S3_SECRET_KEY);
                            S3CredentialObj.put("AWS_SESSION_TOKEN", S3_SESSION_TOKEN);
                            S3CredentialObj.put("AWS_DATE", String.valueOf(serverResponse.LiRespTime.getTimeInMillis()));
                        } catch (LiJSONException e) {
                            LiLogger.logWarning(TAG + " PostResponse", "Failed Parsing AWS credentaial request");
                        }
                        getSharedPrefrences().putMapValueToSharedPref(S3CredentialObj);
                    }
                }).start();
                break;

            default:
                break;

        }

    }

    /**
     * Reads the envelope keys LiRespType, LiRespMsg, LiRespTime (an object mapping the date tag to
     * milliseconds) and, when the type is 1, LiRespData. A missing key returns an
     * INVALID_RESPONSE_VALUES error response instead of throwing. For example, type 1, message
     * "ok", time 1000 and data {"_id":{"$oid":"x"}} yield a success with LiRespTime at 1000 ms and
     * newObjID "x".
     */
    private LiObjResponse parseResponse(LiJSONObject response) {
        LiObjResponse responseObj;
        int RenbedorResponseType;
        try {
            RenbedorResponseType = response.getInt("LiRespType");
        } catch (LiJSONException e) {
            LiErrorHandler error = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES,
                    "Invalid Response From Server");
            return new LiObjResponse(RenbedorResponse.INVALID_RESPONSE_VALUES,
                    "Invalid LiRespType From Server", error);
        }
        String RenbedorResponseMessage;
        try {
            RenbedorResponseMessage = response.getString("LiRespMsg");
        } catch (LiJSONException e) {
            LiErrorHandler error = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES,
                    "Invalid Response From Server");
            return new LiObjResponse(RenbedorResponseType, "Invalid LiRespMsg From Server", error);
        }
        GregorianCalendar date;
        try {
            date = new GregorianCalendar();
            date.setTimeInMillis(response.getJSONObject("LiRespTime").getLong(this.getDatetag()));
        } catch (LiJSONException e) {
            LiErrorHandler error = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES,
                    "Invalid Response From Server");
            return new LiObjResponse(RenbedorResponseType, "Invalid LiRespTime From Server", error);
        }
        // Only type 1 carries data. Any other type becomes an error built from the matching
        // RenbedorResponse, with null data and the server's message.
        if (RenbedorResponseType == 1) {
            LiJSONObject jObj;
            try {
                jObj = response.getJSONObject("LiRespData");
            } catch (LiJSONException e) {
                LiErrorHandler error = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES,
                        "Cant Parse LiRespData from Json\n" + response);
                return new LiObjResponse(RenbedorResponseType, "Invalid Response From Server",
                        error);
            }
            responseObj = new LiObjResponse(RenbedorResponseType, RenbedorResponseMessage, jObj, date);
            // The new object id is optional, and a malformed _id is silently ignored.
            if (jObj.has("_id")) {
                try {
                    responseObj.newObjID = jObj.getJSONObject("_id").getString("$oid");
                } catch (LiJSONException e) {
                }
            }
        } else {
            LiErrorHandler error = new LiErrorHandler(RenbedorResponse.fromInt(RenbedorResponseType),
                    RenbedorResponseMessage);
            responseObj = new LiObjResponse(RenbedorResponseType, RenbedorResponseMessage, null, date,
                    error);
        }
        return responseObj;
    }

    /**
     * Turns each FacebookFriends entry into a LiObjFacebookFriends with name, id and picture. If
     * the entry carries a User, that user is first cleaned of ProfileID and AT and then written
     * through updateIfExistAndReturnCursor. Entries that fail to parse are skipped. If the array
     * is missing, the method returns before localResponse is set.
     */
    private void parseFBResponse() throws LiErrorHandler {
        if (serverResponse.LiRespType == RenbedorResponse.RESPONSE_SUCCESSFUL) {
            Cursor userCursor = null;
            LiJSONArray friendsArray = new LiJSONArray();
            friendsList = new ArrayList<LiObjFacebookFriends>();
            try {
                friendsArray = serverResponse.LiRespData.getJSONArray("FacebookFriends");
            } catch (LiJSONException e) {
                return;
            }
            for (int i = 0, length = friendsArray.length(); i < length; i++) {
                try {
                    User fbFriend = null;
                    LiJSONObject element = friendsArray.getJSONObject(i);
                    String FBname = (String) element.getObject("FacebookName");
                    String FBID = (String) element.getObject("FacebookID");
                    String FBURL = (String) element.getObject("FacebookPicture");
                    LiObjFacebookFriends fb = new LiObjFacebookFriends(FBname, FBID, FBURL);

                    if (element.has("User")) {
                        LiJSONObject user = element.getJSONObject("User");
                        if (user.has("ProfileID")) {
                            user.remove("ProfileID");
                        }
                        if (user.has("AT")) {
                            user.remove("AT");
                        }
                        userCursor = this.getDatasourceWriter().updateIfExistAndReturnCursor("User", user.getJSONObject(LiCoreDBBuilder.COL_ID).getString("$oid"), user);

                        // The friend counts as having an app user only when the writer's cursor
                        // returns a row, and the User is then built from that row.
                        fb.mHasRenbedorUser = false;
                        if (!userCursor.isAfterLast()) {
                            fbFriend = new User(userCursor);
                            fb.mHasRenbedorUser = true;
                        }
                        userCursor.close();
                    }
                    fb.user = fbFriend;
                    friendsList.add(fb);
                } catch (LiJSONException e) {

                }
            }
            // Each user cursor is closed inside the loop, so this check only covers a cursor left
            // open by an exception between the write and the close.
            if ((userCursor != null) && !userCursor.isClosed()){
                userCursor.close();
            }
        }
        localResponse = serverResponse;

    }

    /**
     * Stores the returned user row and writes both currency balances from it to preferences. The
     * profile update runs on a separate thread. The current user is then reloaded by
     * serverResponse.newObjID, so the caller must set that id before calling. Login and logout
     * also reload ProfileData from local storage and add 1 to its use count.
     */
    private void parseUserResponse(final LiJSONObject jUser, final LiJSONObject jProfile) throws LiErrorHandler {
        if (serverResponse.LiRespType == RenbedorResponse.RESPONSE_SUCCESSFUL) {
            try {
                if (jUser != null)
                    LiCoreDBInsert.InsertOrReplace("User", new LiJSONArray().put(jUser), Action);
                // Balances are kept in preferences rather than only in the User row;
                // loadCurrentUser reads them from there and overwrites the row values.
                if (jUser.has(LiFieldUser.UserMainCurrencyBalance))
                    try {
                        getSharedPrefrences().putIntValueToSharedPref(getSpUserMainCurrency(),
                                jUser.getInt(LiFieldUser.UserMainCurrencyBalance));
                    } catch (LiJSONException e1) {
                        LiLogger.logError(TAG + " parseUserResponse", "Error while updating User's balance "
                                + jUser.toString());

                    }
                if (jUser.has(LiFieldUser.UserSecondaryCurrencyBalance))
                    try {
                        getSharedPrefrences().putIntValueToSharedPref(getSpUserSecondryCurrency(),
                                jUser.getInt(LiFieldUser.UserSecondaryCurrencyBalance));
                    } catch (LiJSONException e1) {
                        LiLogger.logError(TAG + " parseUserResponse", "Error while updating User's balance "
                                + jUser.toString());

                    }

                // The profile update runs off this thread and can finish after this method, and
                // after the callbacks, have returned.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (jProfile != null) {

                            try {
                                parseGetsProfileDataResponse(jProfile);
                            } catch (LiJSONException e) {
                                LiLogger.logError(TAG + " parseUserResponse", "Error while updating ProfileData "
                                        + e.getMessage());
                            } catch (LiErrorHandler e) {
                                LiLogger.logError(TAG + " parseUserResponse", "Error while updating ProfileData "
                                        + e.getMessage());
                            }
                        }
                    }
                }).start();

            } catch (LiJSONException e1) {
                LiLogger.logError(TAG + " parseUserResponse", "Error while updating ProfileData " + jProfile.toString());

            }
            // Loads the user just stored by the id the caller took from the reply. loadCurrentUser
            // also reads the balances written above.
            loadCurrentUser(serverResponse.newObjID);
            if (this.Action == RequestAction.LOGIN_USER || this.Action == RequestAction.LOGIN_WITH_FB
                    || this.Action == RequestAction.LOGOUT_USER) {
                ProfileData.setInstance(loadUserProfileLocaly());
                // Every login and logout counts as one more use. The count is saved to the user
                // profile preferences as a float.
                ProfileData.getInstance().ProfileDataUseCount += 1;
                getSharedPrefrences().putFloatValueToSharedPref(LiFieldProfileData.ProfileDataUseCount.toString(),
                        ProfileData.getInstance().ProfileDataUseCount, LiRequestConst.getUserProfilePrefs(), mContext);
            }

        }
        localResponse = serverResponse;
    }

    /**
     * Marks local rows inactive for every id in "<Class>IdList" and reports the number of ids
     * received as {"count": n}. deleteItemsAccordingToClassName uses that count to decide whether
     * to fetch another page. Rows are changed in UPDATE statements of at most 30 ids each.
     */
    public LiObjResponse parseGetsDeletedResponse(LiJSONObject response) throws LiErrorHandler,
            LiJSONException {
        if (serverResponse.exception == null) {

            final LiJSONObject jObject = serverResponse.LiRespData;
            final GregorianCalendar date = serverResponse.LiRespTime;
            if (Action == RequestAction.GET_DELETED_LIST) {
                int deletedCount = 0;
                int totalResponseCount = 0;

                if (jObject.has(kClassName + "IdList")) {
                    LiJSONArray deleteArray = jObject.getJsonArray(kClassName + "IdList");
                    totalResponseCount = deleteArray.length();
                    int count = 0;
                    StringBuilder statement = new StringBuilder();
                    List<String> statementArgs = new ArrayList<String>();
                    ContentValues values = new ContentValues();
                    // Deleted objects are not removed: the column named <Class> plus the is-active
                    // suffix is set to false.
                    values.put(kClassName + LiCoreDBBuilder.COL_IS_ACTIVE, false);
                    LiJSONObject IdObject;
                    for (int i = 0; i < deleteArray.length(); i++) {
                        IdObject = deleteArray.getJSONObject(i);
                        IdObject = IdObject.getJSONObject(LiCoreDBBuilder.COL_ID);
                        statement.append("?,");
                        statementArgs.add(IdObject.getString("$oid"));
                        count++;
                        // Each batch is flushed when 30 placeholders are gathered or the last id
                        // is reached, and its trailing comma is cut off first. For example, 65 ids
                        // run as updates of 30, 30 and 5, and the counter returns to 0 after each
                        // flush.
                        if (count == 30 || i + 1 == deleteArray.length()) {
                            count = 0;
                            statement.deleteCharAt(statement.lastIndexOf(","));
                            String query = kClassName + "ID IN(" + statement.toString() + ")";
                            deletedCount += this.getDatasourceWriter().update(kClassName, values, query,
                                    statementArgs.toArray(new String[statementArgs.size()]));
                            statement = new StringBuilder();
                            statementArgs = new ArrayList<String>();
                        }

                    }

                    // The get table records this request's parameters without DbGetLastUpdate, so
                    // the same query matches its stored row again next time.
                    LiJSONObject temp = new LiJSONObject(this.parametersArrayList);
                    temp.remove(DbGetLastUpdate);
                    updateGetTableWithLastUpdateDate(kClassName, temp, date);
                }
                if (serverResponse == null)
                    serverResponse = new LiObjResponse();
                // deletedCount is the number of rows actually updated, while "count" is the number
                // of ids the server sent. The two differ when some ids have no local row.
                LiLogger.log(TAG + "parseGetsDeletedResponse", "deleted " + String.valueOf(deletedCount) + " items from "
                        + kClassName);
				LiJSONObject jObj = new LiJSONObject();
                jObj.put("count", totalResponseCount);
                serverResponse.LiRespData = jObj;
                serverResponse.LiRespType = RenbedorResponse.RESPONSE_SUCCESSFUL;
            }
        }

        return serverResponse;

    }

    /**
     * Merges a get reply into the local database. Store and init replies first delete local rows
     * missing from the four catalog id lists. Other gets collect the full id list of the class
     * into IdsMap on a worker thread. Each key in the data is then inserted into its table, a
     * PAGER query gets its id filter, GET variants read the local table, and the get date is
     * recorded. Before returning, the method waits for the id thread, so IdsMap is complete.
     */
    public void parseGetsResponse(LiJSONObject response) throws LiErrorHandler, LiJSONException {
        if (serverResponse.exception == null) {
            Thread t_ids = null;
            LiJSONObject jObject = serverResponse.LiRespData;
            final GregorianCalendar date = serverResponse.LiRespTime;

            if (Action == RequestAction.GET_STORE || Action == RequestAction.INIT_RENBEDOR) {
                deleteItemAccordingToGetsIdList("VirtualGoodCategory",
                        jObject.getJsonArray("VirtualGoodCategoryIdList"));
                deleteItemAccordingToGetsIdList("VirtualGood",
                        jObject.getJsonArray("VirtualGoodIdList"));
                deleteItemAccordingToGetsIdList("VirtualCurrency",
                        jObject.getJsonArray("VirtualCurrencyIdList"));
                deleteItemAccordingToGetsIdList("Promotion",
                        jObject.getJsonArray("PromotionIdList"));

            } else {
                if (jObject.has(kClassName + "IdList")) {
                    final LiJSONObject jobj = jObject;
                    t_ids = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                LiJSONArray jArray = jobj.getJsonArray(kClassName + "IdList");
                                ArrayList<String> idList = new ArrayList<String>();
                                for (int i = 0, size = jArray.length(); i < size; i++) {
                                    idList.add(jArray.getJSONObject(i).getJSONObject(LiCoreDBBuilder.COL_ID)
                                            .getString("$oid"));
                                }
                                // The id list is stored under this requestID, so the caller can
                                // later pass it to DeleteUnlistedIds to clean up local rows.
                                IdsMap.put(requestID, idList);

                            } catch (LiJSONException e) {
                                e.printStackTrace();
                            }
                        }

                    });
                    t_ids.start();
                }
            }

            try {
				Iterator<String> keys = jObject.keys();
                LiJSONArray jArray;
                String key;
                HashMap<String, String> fkMap = new HashMap<String, String>();
                while (keys.hasNext()) {

                    key = keys.next();
                    // && binds tighter than ||. Keys are therefore skipped when they are User or
                    // ProfileData on an init reply, or when they end with IdList on any reply; id
                    // lists were handled above.
                    if (Action == RequestAction.INIT_RENBEDOR
                            && (key.equalsIgnoreCase("User") || key.equalsIgnoreCase("ProfileData"))
                            || key.endsWith("IdList"))
                        continue;
                    else if ((key.equalsIgnoreCase("PromoHistory")
                            && Action == RequestAction.GET_INVENTORY)
                            || (key.equalsIgnoreCase("PromoHistory")
                            && Action == RequestAction.INIT_RENBEDOR)) {
                        // PromoHistory is one object, not an array, and is inserted as such only
                        // for inventory and init replies.
                        LiJSONObject promoHistory = jObject.getJSONObject("PromoHistory");
                        LiCoreDBInsert.InsertOrReplace(key, promoHistory, Action);
                        continue;
                    }
                    try {
                        jArray = jObject.getJSONArray(key);
                        // Balance is not a table row. Its first element updates both user balances
                        // through the IAP manager.
                        if (key.equalsIgnoreCase("Balance") && Action == RequestAction.GET_INVENTORY
                                || key.equalsIgnoreCase("Balance") && Action == RequestAction.INIT_RENBEDOR) {
                            LiJSONObject balanceObject = jArray.getJSONObject(0);
                            int mainBalance = balanceObject.getInt(LiFieldUser.UserMainCurrencyBalance);
                            int secondaryBalance = balanceObject.getInt(LiFieldUser.UserSecondaryCurrencyBalance);
                            LiIAPmanagerInterface.updateUserBalance(mainBalance, secondaryBalance);
                            continue;
                        }
                        // A key that is not the requested class is a related object field. Outside
                        // store, promotion and init replies it is mapped to the class it refers to
                        // through the datasource, and fkMap caches each lookup for the rest of
                        // this reply.
                        if (!(key.equalsIgnoreCase(kClassName) || Action == RequestAction.GET_STORE
                                || Action == RequestAction.GET_PROMOTION || Action == RequestAction.INIT_RENBEDOR)) {
                            String temp = key;
                            if (fkMap.containsKey(temp))
                                key = fkMap.get(key);
                            else {
                                key = getDatasource().getForiegnKeyClassByFieldName(key, this.kClassName);
                                fkMap.put(temp, key);
                            }

                        }

                        // Empty arrays are skipped. A key whose value is not an array throws
                        // inside getJSONArray and is logged, and the loop goes on with the next
                        // key.
                        if (jArray.length() != 0)
                            ProcessGetResponse(jArray, key, date);
                    } catch (LiJSONException e1) {
                        LiLogger.logError(TAG + "parseGetsResponse", new StringBuilder().append(
                                "Failed inserting data for key ").append(key).toString());
                    }
                }
                if (queryKind != null && queryKind.equals(QueryKind.PAGER)) {
                    jArray = jObject.getJSONArray(kClassName);
                    pagerWhereQueryBuilder = new StringBuilder();
                    pagerWhereQuery = "";
                    if (queryKind == QueryKind.PAGER) {
                        // an empty page matches no local row: its id list holds only NULL
                        if (jArray.length() == 0)
                            pagerWhereQueryBuilder.append("NULL,");
                        pagerWhereQuery = "AND " + kClassName + "ID IN( ";
                        for (int i = 0; i < jArray.length(); i++) {
                            LiJSONObject insetObj = jArray.getJSONObject(i);
                            // Each id is quoted by sqlEscapeString before it goes into the
                            // fragment, so an id containing a quote cannot break the SQL.
                            pagerWhereQueryBuilder.append(DatabaseUtils.sqlEscapeString(
									insetObj.getJSONObject(LiCoreDBBuilder.COL_ID).getString("$oid"))).append(",");
                        }
                        pagerWhereQuery = new String(pagerWhereQuery + pagerWhereQueryBuilder.toString());
                        // The last comma is cut off and the list is closed. For example, ids a and
                        // b on class Score give AND ScoreID IN( 'a','b').
                        pagerWhereQuery = new String(pagerWhereQuery.substring(0, pagerWhereQuery.length() - 1));
                        pagerWhereQuery = new String(pagerWhereQuery + ")");
                    }

                }

            } catch (LiJSONException e1) {
                LiLogger.logError(TAG + "parseGetsResponse", "Failed inserting data");
            }

            LiLogger.logDebug(TAG, "Completed Updating Delta's, StartDoGetLocal");
            if (Action == RequestAction.GET_ARRAY || Action == RequestAction.GET_ACTION
                    || Action == RequestAction.GET_ARRAY_IN_RADIUS) {
                // The local read runs after the merge, so the cursor returned to the caller holds
                // the rows the server just sent.
                doGetLocaly(kClassName, isOnline);
            }
            if (this.shouldUpdateDbGetDate()) {
                LiJSONObject temp = new LiJSONObject(this.parametersArrayList);
                temp.remove(DbGetLastUpdate);
                updateGetTableWithLastUpdateDate(kClassName, temp, date);
            }
            // The join runs only if the thread is still alive. In both cases IdsMap holds this
            // request's ids once the method returns.
            if (t_ids != null && t_ids.isAlive()) {
                try {
                    t_ids.join();
                } catch (InterruptedException e1) {
					LiLogger.logError("error", "joinig idsList therad");
                }

            }
        }

    }

    /**
     * Applies an init reply. It deletes local catalog rows missing from the four id lists, then
     * routes each key: Balance to the IAP manager, Inventory into VirtualGood, catalog arrays into
     * their tables, ProfileSettings into its table, and any other single object into the class its
     * field refers to. The reply date is recorded under the INIT_RENBEDOR name with empty
     * parameters.
     */
    public void parseRenbedorInitResponse(LiJSONObject response) throws LiErrorHandler, LiJSONException {
        if (serverResponse.exception == null) {

            LiJSONObject jObject = serverResponse.LiRespData;
            final GregorianCalendar date = serverResponse.LiRespTime;
            deleteItemAccordingToGetsIdList("VirtualGoodCategory",
                    jObject.getJsonArray("VirtualGoodCategoryIdList"));
            deleteItemAccordingToGetsIdList("VirtualGood",
                    jObject.getJsonArray("VirtualGoodIdList"));
            deleteItemAccordingToGetsIdList("VirtualCurrency",
                    jObject.getJsonArray("VirtualCurrencyIdList"));
            deleteItemAccordingToGetsIdList("Promotion",
                    jObject.getJsonArray("PromotionIdList"));

            Iterator<String> keys = jObject.keys();
            String key = "";
			HashMap<String, String> fkMap = new HashMap<String, String>();
			LiJSONArray jArray = null;

            while (keys.hasNext()) {
                try {
                    key = keys.next();
                    // User and ProfileData are applied afterwards by parseUserResponse, in the
                    // INIT_RENBEDOR branch of postResponse.
                    if (key.equalsIgnoreCase("User")
                            || key.equalsIgnoreCase("ProfileData"))
                        continue;
                    if (key.equalsIgnoreCase("PromoHistory")) {
                        LiJSONObject promoHistory = jObject.getJSONObject("PromoHistory");
                        LiCoreDBInsert.InsertOrReplace(key, promoHistory, Action);
                        continue;
                    }
                    if (key.equalsIgnoreCase("Balance")) {
                        jArray = jObject.getJSONArray(key);
                        LiJSONObject balanceObject = jArray.getJSONObject(0);
                        int mainBalance = balanceObject.getInt(LiFieldUser.UserMainCurrencyBalance);
                        int secondaryBalance = balanceObject.getInt(LiFieldUser.UserSecondaryCurrencyBalance);
                        LiIAPmanagerInterface.updateUserBalance(mainBalance, secondaryBalance);
                    } else if (key.equalsIgnoreCase("Inventory")) {
                        jArray = jObject.getJSONArray(key);
                        // Inventory items are inserted into the VirtualGood table in GET_INVENTORY
                        // mode, the same route ProcessGetResponse uses for inventory keys.
                        if (jArray.length() != 0)
							LiCoreDBInsert.InsertOrReplace("VirtualGood", jArray,
                                    RequestAction.GET_INVENTORY);
                    } else if (key.equalsIgnoreCase("VirtualGoodCategory")) {
                        jArray = jObject.getJSONArray(key);
                        if (jArray.length() != 0)
                            LiCoreDBInsert.InsertOrReplace(key, jArray, Action);
					} else if (key.equalsIgnoreCase("Promotion")
							|| key.equalsIgnoreCase("VirtualGood")
							|| key.equalsIgnoreCase("VirtualCurrency")) {

                        final LiJSONArray fJrray = jObject.getJSONArray(key);
                        final String fKey = key;

                        if (fJrray.length() != 0) {
                            Runnable _run = new Runnable() {

                                @Override
                                public void run() {
                                    // Promotions use GET_PROMOTION mode, and the goods and
                                    // currencies use GET_STORE mode, matching ProcessGetResponse.
                                    if (fKey.equalsIgnoreCase("Promotion")) {
                                        try {
                                            LiCoreDBInsert.InsertOrReplace(fKey, fJrray,
                                                    RequestAction.GET_PROMOTION);
                                        } catch (LiJSONException e) {
                                            LiLogger.logError(TAG, "Failed inserting promotions " + e.getMessage());
                                        }
                                    } else {
                                        try {
                                            LiCoreDBInsert.InsertOrReplace(fKey, fJrray,
                                                    RequestAction.GET_STORE);
                                        } catch (LiJSONException e) {
                                            LiLogger.logError(TAG, "Failed inserting store items " + e.getMessage());
                                        }
                                    }

                                }
                            };
                            Thread _t = new Thread(_run);
                            // Thread.run executes the Runnable on the calling thread and starts no
                            // new thread, so these inserts finish before the loop moves to the
                            // next key.
                            _t.run();
                        }
                    } else if (key.equalsIgnoreCase("ProfileSettings")) {
                        jArray = jObject.getJSONArray(key);
                        if (jArray.length() != 0)
                            LiCoreDBInsert.InsertOrReplace(key, jArray, Action);
                    } else if (!key.endsWith("IdList")) {
                        LiJSONObject obj = jObject.getJSONObject(key);
                        jArray = new LiJSONArray();
                        jArray.put(obj);
                        String temp = key;
                        // The field name is mapped to the class it refers to through the
                        // datasource, and fkMap keeps the mapping.
                        key = getDatasource().getForiegnKeyClassByFieldName(key, this.kClassName);
                        fkMap.put(temp, key);

                        // When the mapped class is VirtualGood, this single object is not
                        // inserted.
                        if (key.equalsIgnoreCase("VirtualGood")
                                && key.equalsIgnoreCase("VirtualGood"))
                            continue;
                        LiCoreDBInsert.InsertOrReplace(key, jArray, Action);

                    }
                } catch (LiJSONException e1) {
					LiLogger.logError(TAG + "parseGetsResponse", new StringBuilder().append(
							"Failed inserting data for key").append(key).toString());
                    continue;
                }
            }

            updateGetTableWithLastUpdateDate(RequestAction.INIT_RENBEDOR.name(), new LiJSONObject(), date);
        }

    }

    /**
     * Every action records its get date except GET_PROMOTION.
     */
    protected boolean shouldUpdateDbGetDate() {
        boolean flag = true;
        switch (Action) {
            case GET_PROMOTION:

                flag = false;
                break;

            default:
                flag = true;
                break;
        }
        return flag;
    }

    /**
     * Reads every id of the class from its local table and removes those that the server's list
     * lacks. Null ids and the id "0" are kept. For example, local a, b and 0 against a server list
     * of a delete only b. Deletions go out in groups of 30 placeholders, with a final call for the
     * remainder.
     */
    private void deleteItemAccordingToGetsIdList(String kClassName, LiJSONArray jArray) throws LiJSONException {
        String InStatement = "";
        String base = kClassName + "ID In(";
        Cursor cursor = getDatasource().rawQuery("select " + kClassName + "ID from " + LiCoreDBBuilder.TABLE + kClassName, null);
        cursor.moveToFirst();
        String ExistId;
        ArrayList<String> ids = new ArrayList<String>();

        for (int i = 0, size = jArray.length(); i < size; i++) {
            ids.add(jArray.getJSONObject(i).getJSONObject(LiCoreDBBuilder.COL_ID).getString("$oid"));
        }

        List<String> idsToDelete = new ArrayList<String>();
        while (!(cursor.isAfterLast())) {
            ExistId = cursor.getString(0);
            if (!ids.contains(ExistId) && ExistId != null && !ExistId.equalsIgnoreCase("0")) {
                idsToDelete.add(ExistId);
                InStatement += "?,";
                // A full group of 30 is flushed at once and both the id list and the placeholder
                // text start over.
                if (idsToDelete.size() == 30) {
                    String[] IdArray = new String[30];
                    idsToDelete.toArray(IdArray);
                    deleteAccordingToIdList(kClassName,
                            base + InStatement.substring(0, InStatement.length() - 1) + ")", IdArray);
                    idsToDelete = new ArrayList<String>();
                    InStatement = "";
                }
            }
            cursor.moveToNext();
        }
        // The remainder, fewer than 30 ids, is flushed after the scan, with its trailing comma cut
        // off in the same way.
        if (idsToDelete.size() > 0) {
            String[] IdArray = new String[idsToDelete.size()];
            idsToDelete.toArray(IdArray);
            deleteAccordingToIdList(kClassName,
                    base + InStatement.substring(0, InStatement.length() - 1) + ")", IdArray);
            idsToDelete = new ArrayList<String>();
        }
        cursor.close();
    }

    /**
     * The delete only happens for GET_ARRAY, GET_ACTION and GET_STORE. For an INIT_RENBEDOR reply
     * the ids are computed but nothing is removed.
     */
    private void deleteAccordingToIdList(String kClassName, String InStatement, String[] ids) {
        if (Action == RequestAction.GET_ARRAY || Action == RequestAction.GET_ACTION
                || Action == RequestAction.GET_STORE)
            getDatasourceWriter().deleteIfNotInIdList(kClassName, InStatement, ids);
    }

    /**
     * Applies a profile reply. For the User class it resets the ProfileData singleton from the
     * response and saves it to the profile preferences. Otherwise, if no error was recorded, it
     * either saves the profile and its purchase counters or only records the get date.
     */
    public void parseGetsProfileDataResponse(LiJSONObject response) throws LiErrorHandler, LiJSONException {
        if (kClassName.equals("User")) {
            ProfileData.init(response);
            LiJSONObject values = ProfileData.getInstance().dictionaryRepresentation();
            getSharedPrefrences().putMapValueToSharedPref(values, getUserProfilePrefs());
        } else {
            if (serverResponse.exception == null) {

                final GregorianCalendar date = serverResponse.LiRespTime;
                if (kClassName == "ProfileData") {
                    ProfileData.init(response);
                    LiJSONObject values = ProfileData.getInstance().dictionaryRepresentation();
                    getSharedPrefrences().putMapValueToSharedPref(values, getUserProfilePrefs());

                    // The counter is first saved with the singleton's value as it stands. The
                    // block below replaces it with the JSON value when the reply has one.
                    getSharedPrefrences().putIntValueToSharedPref(
                            LiFieldProfileData.ProfileDataVGBuyCounter.toString(),
                            ProfileData.getInstance().ProfileDataVGBuyCounter, getUserProfilePrefs());
                    if (ProfileData.getInstance().ProfileDataJson
                            .has(LiFieldProfileData.ProfileDataVGBuyCounter)) {
                        ProfileData.getInstance().ProfileDataVGBuyCounter = ProfileData.getInstance().ProfileDataJson
                                .getInt(LiFieldProfileData.ProfileDataVGBuyCounter);
                        getSharedPrefrences().putIntValueToSharedPref(
                                LiFieldProfileData.ProfileDataVGBuyCounter.toString(),
                                ProfileData.getInstance().ProfileDataVGBuyCounter, getUserProfilePrefs());

                    }
                    // The last purchased good and last purchased currency are copied from the
                    // profile JSON to preferences only when present, so an earlier value stays
                    // otherwise.
                    if (ProfileData.getInstance().ProfileDataJson
                            .has(LiFieldProfileData.ProfileDataLastPurchasedVG)) {
                        ProfileData.getInstance().ProfileDataLastPurchasedVG = ProfileData
                                .getInstance().ProfileDataJson
                                .getString(LiFieldProfileData.ProfileDataLastPurchasedVG);
                        getSharedPrefrences().putStringValueToSharedPref(
                                LiFieldProfileData.ProfileDataLastPurchasedVG.toString(),
                                ProfileData.getInstance().ProfileDataLastPurchasedVG, getUserProfilePrefs());

                    }
                    if (ProfileData.getInstance().ProfileDataJson
                            .has(LiFieldProfileData.ProfileDataLastPurchasedVC)) {
                        ProfileData.getInstance().ProfileDataLastPurchasedVC = ProfileData
                                .getInstance().ProfileDataJson
                                .getString(LiFieldProfileData.ProfileDataLastPurchasedVC);
                        getSharedPrefrences().putStringValueToSharedPref(
                                LiFieldProfileData.ProfileDataLastPurchasedVC.toString(),
                                ProfileData.getInstance().ProfileDataLastPurchasedVC, getUserProfilePrefs());

                    }
                } else {
                    LiJSONObject temp = new LiJSONObject(this.parametersArrayList);
                    temp.remove(DbGetLastUpdate);
                    updateGetTableWithLastUpdateDate(kClassName, temp, date);
                }
            }
        }

    }

    /**
     * Records the server time for this class and parameter set on a background thread, so the
     * caller does not wait for the write. Action is read when the thread runs, not when it starts.
     */
    public void updateGetTableWithLastUpdateDate(final String className, final LiJSONObject list,
                                                 final GregorianCalendar runnableDate) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                getDatasourceWriter().UpdateGetsTable(className, list.toString(), runnableDate, Action);
            }
        }).start();

    }

    /**
     * Chooses the table and insert mode. Inventory replies, and any Inventory key, go to
     * VirtualGood in GET_INVENTORY mode. VirtualCurrency and VirtualGood use GET_STORE mode,
     * Promotion uses GET_PROMOTION, and any other class is inserted with the request's own action.
     */
    private void ProcessGetResponse(LiJSONArray jArray, String className, GregorianCalendar LastUpdate)
            throws LiErrorHandler, LiJSONException {
        if (Action.compareTo(RequestAction.GET_INVENTORY) == 0 || className.equalsIgnoreCase("Inventory")) {
			LiCoreDBInsert.InsertOrReplace("VirtualGood", jArray, RequestAction.GET_INVENTORY);
        } else {
			if (className.equalsIgnoreCase("VirtualCurrency")
					|| className.equalsIgnoreCase("VirtualGood")) {
				LiCoreDBInsert.InsertOrReplace(className, jArray, RequestAction.GET_STORE);
			} else if (className.equalsIgnoreCase("Promotion")) {
				LiCoreDBInsert.InsertOrReplace(className, jArray, RequestAction.GET_PROMOTION);
			} else {
                LiCoreDBInsert.InsertOrReplace(className, jArray, Action);
            }
        }
    }

    /**
     * Reads the ActionResp array and processes one entry per queued action. isLast is true only
     * for the final entry, so at most one new serverResponse is built, after all entries. A
     * missing array becomes a single error entry, and the loop does not run.
     */
    public void parseActionResponse(LiJSONObject response) {
        GregorianCalendar date;
        LiJSONArray jArray = null;
        int len = 0;
        if (serverResponse.exception == null) {
            try {
                jArray = serverResponse.LiRespData.getJsonArray("ActionResp");
                len = jArray.length();
            } catch (LiJSONException e) {
                ActionResponse actionResp = new ActionResponse();
                actionResp.ActionError = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES,
                        "Can't parse Json Array LiActionResp\n" + serverResponse.LiRespData);
                serverResponse.actionResponseList.add(actionResp);
            }

            date = serverResponse.LiRespTime;
            // processActionResponse may put a new serverResponse in place: the answers are kept here
            List<ActionResponse> responses = serverResponse.actionResponseList;
            for (int i = 0; i < len; i++) {
                LiJSONObject jObj = new LiJSONObject();
                try {
                    jObj = jArray.getJSONObject(i);
                } catch (LiJSONException e) {
                    ActionResponse actionResp = new ActionResponse();
                    actionResp.ActionError = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES,
                            "Can't parse Json Object in JsonArray at position" + String.valueOf(i) + "\n" + jArray);
                    // On a parse failure an error entry is added and jObj stays empty.
                    // processActionResponse then fails on ActionRespID and adds a second error
                    // entry.
                    responses.add(actionResp);
                }

                ActionResponse actionResp = processActionResponse(jObj, date, i == len - 1);
                // Entries whose ActionKind is -1 are left out of the list.
                if (actionResp != null && actionResp.ActionKind != -1)
                    responses.add(actionResp);

            }
            // The list is attached to the current serverResponse, whether or not
            // processActionResponse has replaced it.
            serverResponse.actionResponseList = responses;
        }
    }

    /**
     * Turns one action answer, which needs ActionRespID, ActionRespData and ActionRespType, into
     * an ActionResponse; a missing key gives an error entry. With offline support, type 1 clears
     * the local action row and stamps the item with the server id and time, type 12 lets the
     * writer resolve a collision, and other types drop the row and report an error. Without
     * offline support only the response fields and the record id are updated.
     */
    private ActionResponse processActionResponse(LiJSONObject jObject, GregorianCalendar date, boolean isLast) {
        ActionResponse actionResp = new ActionResponse();
        long Actionid;
        LiJSONObject jInnerObject;
        int responseType;
        try {
            Actionid = jObject.getInt("ActionRespID");
        } catch (LiJSONException e) {
            actionResp.ActionError = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES,
                    "Can't process received response, Error parsing ActionRespID\n" + jObject.toString());
            return actionResp;
        }
        try {
            jInnerObject = jObject.getJSONObject("ActionRespData");
        } catch (LiJSONException e) {
            actionResp.ActionError = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES,
                    "Can't process received response, Error parsing ActionRespData\n" + jObject.toString());
            return actionResp;
        }
        try {
            responseType = jObject.getInt("ActionRespType");
        } catch (LiJSONException e) {
            actionResp.ActionError = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES,
                    "Can't process received response, Error parsing ActionRespType\n" + jObject.toString());
            return actionResp;
        }
        LiLogger.logDebug(TAG, "responseType " + String.valueOf(responseType) + " jInnerObject "
                + jInnerObject.toString() + " Actionid " + String.valueOf(Actionid));
        if (enableOffline && LiConfigInner.isSupportOffline()) {
            String id = null;
            Cursor cursor;
            // Type 1 with an _id answers an add. The new server id becomes RecordID and newObjID
            // before the local action row is looked up by Actionid.
            if (responseType == 1) {
                if (jInnerObject.has("_id")) {
                    try {
						id = jInnerObject.getJSONObject("_id").getString("$oid");
                    } catch (LiJSONException e) {
                        actionResp.ActionError = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES,
                                "Can't process received response, Error parsing Object Id\n"
                                        + jInnerObject.toString());
                        return actionResp;
                    }

                    RecordID = id;
                    serverResponse.newObjID = id;
                    cursor = getDatasource().getActionById(Actionid);
                    cursor.moveToFirst();
                    // Only when the queued action row still exists is it deleted and the item
                    // updated with the server time and id. An answer for a row already removed
                    // changes nothing and returns an entry that carries no data.
                    if (!cursor.isAfterLast()) {

                        getDatasourceWriter().deleteActionAndUpdateItem(Actionid, date.getTimeInMillis(), id);
                        if (isLast) {
                            serverResponse = new LiObjResponse(kClassName, Action, "Successful ",
                                    RenbedorResponse.RESPONSE_SUCCESSFUL);
                            serverResponse.newObjID = id;
                            serverResponse.addedObject = addedObject;
                            LiLogger.logDebug(TAG + " Server Response ClassName", serverResponse.className);
                            LiLogger.logDebug(TAG + " Server Response Resp Msg", serverResponse.LiRespMsg);
                        }
                        actionResp.actionClass = kClassName;
                        actionResp.ActionKind = Action.ordinal();
                        actionResp.actionParams = jInnerObject;
                        actionResp.requestID = requestID;
						if (jInnerObject.has("_id")) {
                            try {
								actionResp.objId = jInnerObject.getJSONObject("_id")
										.getString("$oid");
                            } catch (LiJSONException e) {
                                LiLogger.logError(TAG, "Couldn't extract ID, " + jInnerObject.toString());
                            }
                        }
						// The response type is used as an index into the enum, so type 1 maps to
						// the constant at position 1.
						actionResp.ActionResponse = RenbedorResponse.values()[responseType];
						cursor.close();
					} else
						cursor.close();

                } else {
                    // Type 1 without an _id answers an update or delete. The action row is cleared
                    // with a null id, so the item keeps its own id.
                    getDatasourceWriter().deleteActionAndUpdateItem(Actionid, date.getTimeInMillis(), id);
                    if (isLast) {
						serverResponse = new LiObjResponse(kClassName, Action, "Successful ",
								RenbedorResponse.RESPONSE_SUCCESSFUL);
						LiLogger.logDebug(TAG + " Server Response ClassName", serverResponse.className);
						LiLogger.logDebug(TAG + " Server Response Resp Msg", serverResponse.LiRespMsg);
					}
					actionResp.ActionResponse = RenbedorResponse.values()[responseType];
                    actionResp.actionClass = kClassName;
                    actionResp.ActionKind = Action.ordinal();
                    actionResp.actionParams = jInnerObject;
                    actionResp.requestID = requestID;
				}

            } else if (responseType == 12) {

                LiLogger.logInfo(TAG, "Conflicted Actionid" + String.valueOf(Actionid));
                // The writer resolves the collision for this action and returns the colliding
                // data. On the last entry that data becomes the response data, so the caller sees
                // what the server held.
                LiJSONObject collisedAction = getDatasourceWriter().deleteActionAndUpdateItem(Actionid, date.getTimeInMillis(), id,
                        true);
				if (isLast) {
					serverResponse = new LiObjResponse(kClassName, Action, "Collision Occured ",
							RenbedorResponse.COLLISION);
                    serverResponse.LiRespData = collisedAction;
                }
                actionResp.ActionKind = 12;
                actionResp.ActionResponse = RenbedorResponse.COLLISION;
                actionResp.ActionError = new LiErrorHandler(RenbedorResponse.COLLISION, "Collision Occured");
                actionResp.actionParams = collisedAction;
            } else {
                // Any other type drops the queued action and replaces serverResponse with an error
                // built from that type.
                getDatasourceWriter().deleteActionAndUpdateItem(Actionid, date.getTimeInMillis(), id);
                serverResponse = new LiObjResponse(kClassName, Action, "Response Error ",
                        RenbedorResponse.fromInt(responseType));
                actionResp.ActionError = new LiErrorHandler(RenbedorResponse.fromInt(responseType));
            }

        } else {

            if (responseType == 1) {
                if (jInnerObject.has("_id")) {
                    String id;
                    try {
						id = jInnerObject.getJSONObject("_id").getString("$oid");
                    } catch (LiJSONException e) {
                        actionResp.ActionError = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES,
                                "Can't process received response, Error parsing Object Id\n"
                                        + jInnerObject.toString());
                        return actionResp;
                    }
                    try {
                        RecordID = id;
                        serverResponse.newObjID = id;
                        serverResponse.addedObject = addedObject;
						// Without a local queue the new server id is written into the parameters
						// under <Class>ID. The parameters the caller holds then identify the
						// created record.
						this.addParametersArrayValue(kClassName + "ID", id);
					} catch (LiErrorHandler e) {
						e.printStackTrace();
					}

				}

            } else if (responseType == 12) {
                actionResp.ActionError = new LiErrorHandler(RenbedorResponse.COLLISION, "Collision Occured");
            } else {

                serverResponse = new LiObjResponse(kClassName, Action, "Response Error ",
                        RenbedorResponse.fromInt(responseType));
                actionResp.ActionError = new LiErrorHandler(RenbedorResponse.fromInt(responseType));
            }
        }
        return actionResp;
    }

    /**
     * Works like parseActionResponse but for IAP actions, with entries added directly to
     * serverResponse.actionResponseList. If processIapActionResponse replaces serverResponse
     * partway, later entries go to the new object's list.
     */
    public void parseIAPActionResponse(LiJSONObject response) {
        GregorianCalendar date;
        LiJSONArray jArray = null;
        int len = 0;
        if (serverResponse.exception == null) {
            try {
                jArray = serverResponse.LiRespData.getJsonArray("ActionResp");
                len = jArray.length();
            } catch (LiJSONException e) {
                ActionResponse actionResp = new ActionResponse();
                actionResp.ActionError = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES,
                        "Can't parse Json Array LiActionResp\n" + serverResponse.LiRespData);
                serverResponse.actionResponseList.add(actionResp);
            }

            date = serverResponse.LiRespTime;
            for (int i = 0; i < len; i++) {
                LiJSONObject jObj = new LiJSONObject();
                try {
                    jObj = jArray.getJSONObject(i);
                } catch (LiJSONException e) {
                    ActionResponse actionResp = new ActionResponse();
                    actionResp.ActionError = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES,
                            "Can't parse Json Object in JsonArray at position" + String.valueOf(i) + "\n" + jArray);
                    serverResponse.actionResponseList.add(actionResp);
                }

                ActionResponse actionResp = processIapActionResponse(jObj, date, i == len - 1);
                if (actionResp != null && actionResp.ActionKind != -1)
                    serverResponse.actionResponseList.add(actionResp);

            }
        }
    }

    /**
     * Handles one IAP action answer with the same three required keys. Type 1 deletes the row
     * Actionid from the class table and, on the last entry when the queued row still exists,
     * copies the new id, class and action into serverResponse. Type 12 is resolved as a collision
     * through the writer. Other types delete the row and report an error.
     */
    private ActionResponse processIapActionResponse(LiJSONObject jObject, GregorianCalendar date, boolean isLast) {
        ActionResponse actionResp = new ActionResponse();
        long Actionid;
        LiJSONObject jInnerObject;
        int responseType;
        try {
            Actionid = jObject.getInt("ActionRespID");
        } catch (LiJSONException e) {
            actionResp.ActionError = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES,
                    "Can't process received response, Error parsing ActionRespID\n" + jObject.toString());
            return actionResp;
        }
        try {
            jInnerObject = jObject.getJSONObject("ActionRespData");
        } catch (LiJSONException e) {
            actionResp.ActionError = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES,
                    "Can't process received response, Error parsing ActionRespData\n" + jObject.toString());
            return actionResp;
        }
        try {
            responseType = jObject.getInt("ActionRespType");
        } catch (LiJSONException e) {
            actionResp.ActionError = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES,
                    "Can't process received response, Error parsing ActionRespType\n" + jObject.toString());
            return actionResp;
        }
        String id = null;
        Cursor cursor;

        if (responseType == 1) {
            if (jInnerObject.has("_id")) {
                try {
					id = jInnerObject.getJSONObject("_id").getString("$oid");
                } catch (LiJSONException e) {
                    actionResp.ActionError = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES,
                            "Can't process received response, Error parsing Object Id\n" + jInnerObject.toString());
                    return actionResp;
                }

                cursor = getDatasource().getActionById(Actionid);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    if (isLast) {
                        serverResponse.newObjID = id;
                        serverResponse.className = kClassName;
                        serverResponse.action = Action;
                    }

                }
                cursor.close();
            }
            actionResp.ActionKind = 1;
            actionResp.actionParams = jInnerObject;
            actionResp.ActionResponse = RenbedorResponse.values()[responseType];

            // The IAP row is deleted by Actionid from the class table whether or not the row
            // lookup above found it.
            getDatasourceWriter().delete(kClassName, String.valueOf(Actionid));
        } else if (responseType == 12) {

            LiLogger.logInfo(TAG, "Conflicted Actionid" + String.valueOf(Actionid));
            LiJSONObject collisedAction = getDatasourceWriter().deleteActionAndUpdateItem(Actionid, date.getTimeInMillis(), id,
                    true);
            if (isLast) {
                serverResponse = new LiObjResponse(kClassName, Action, "Collision Occured ",
                        RenbedorResponse.COLLISION);
                serverResponse.LiRespData = collisedAction;
			}
			actionResp.ActionKind = 12;
            actionResp.ActionResponse = RenbedorResponse.COLLISION;
            actionResp.ActionError = new LiErrorHandler(RenbedorResponse.COLLISION, "Collision Occured");
            actionResp.actionParams = collisedAction;
        } else {
            getDatasourceWriter().delete(kClassName, String.valueOf(Actionid));
            serverResponse = new LiObjResponse(kClassName, Action, "Response Error ",
					RenbedorResponse.fromInt(responseType));
			actionResp.ActionError = new LiErrorHandler(RenbedorResponse.fromInt(responseType));
        }
        return actionResp;
    }

    /**
     * Starts the background task and returns at once. The returned value is whatever localResponse
     * holds at that moment, and the real result reaches the caller through the callback in
     * onPostExecute.
     */
    public LiObjResponse startASync() {
        serverResponse.action = Action;
        LiLogger.logDebug(TAG, "Start Operation " + this.Action.name());
        HttpReqAsync async = new HttpReqAsync();
        // httpReqAsync builds and runs a new task bound to this request. The async object here
        // only serves to create it.
        async.httpReqAsync(this);
        return localResponse;
    }

    /**
     * An inner task, so besides the request it was given it also reads the outer instance's fields
     * (RecordID, requestID, isOnline). startASync passes the same instance, so both refer to one
     * request.
     */
    private class HttpReqAsync extends AsyncTask<Object, Integer, LiAsyncTaskResult<LiObjRequestInner>> {
        LiObjRequestInner request;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected LiAsyncTaskResult<LiObjRequestInner> doInBackground(Object... urls) {
            try {
                request.serverResponse = StartRequest();
                if (request.Action == RequestAction.UPLOAD_FILE) {
                    // A new object without an id is first added locally so the upload has a record
                    // to attach the file to. The id the local write produced then becomes
                    // RecordID.
                    if (RecordID == "0" || RecordID == "") {
                        LiRequestBuilder.addObjectToUploadFile(request);
                        RecordID = RecordID != "0" ? RecordID : localResponse.newObjID;
                    }
                    // The file is registered as a pending action before the upload.
                    // HandleUploadFile throws on any failure, so the action row is removed only
                    // after a successful upload and stays queued otherwise.
                    actionID = getDatasourceWriter().addFileToAction(kClassName, RecordID, fieldName, filePath);
                    HandleUploadFile(request);
                    getDatasourceWriter().deleteFromAction(new String[] {String.valueOf(actionID)});
                }
                // Reads as (queryKind is LOCAL) or offline, because && binds tighter than ||. The
                // local path runs only when offline support is on; otherwise nothing is done here.
                if (queryKind != null && queryKind == QueryKind.LOCAL || !isOnline()) {
                    if (request.enableOffline && LiConfigInner.isSupportOffline()) {
                        request.doRequestLocaly();
                        LiObjRequestInner.this.resetActionRequestID();
                    }
                } else {
                    request.makeConnection();
                    // Without offline support the local copy changes only after makeConnection has
                    // returned without throwing, so a rejected write leaves the local table as it
                    // was.
                    if (request.updateLocalyAfterServerUpdate) {
                        Log.d(TAG + " Update item localy", "start updating");
                        try {
                            if (request.Action == RequestAction.ADD_ACTION
                                    || request.Action == RequestAction.UPDATE_ACTION) {
                                LiObjRequestInner.getDatasourceWriter().UpdateObjectByID(request.kClassName,
                                        request.RecordID, request.parametersArrayList, isOnline, request.Action,
                                        false,requestID);
                            } else if (request.Action == RequestAction.DELETE_ACTION) {
                                getDatasourceWriter().deleteObjectByID(request.kClassName, request.RecordID, isOnline,
                                        false,requestID);
                            }
                            Log.d(TAG + " Update item localy", "Updated successfully");
                        } catch (LiJSONException e) {
                            Log.w(TAG + " Update item localy", "failed updating with error " + e.getMessage());
                        }
                    }
                }

                LiLogger.logInfo(TAG + "Async Request", "Finished " + request.Action.name() + " Successfully");
                return new LiAsyncTaskResult<LiObjRequestInner>(request);
            } catch (LiErrorHandler e) {
                LiLogger.logInfo(TAG + "Async Request", "Finished " + request.Action.name() + " with exception "
                        + e.getMessage());
                e.getStackTrace();
                return new LiAsyncTaskResult<LiObjRequestInner>(e);
            } catch (LiJSONException e) {
                LiLogger.logInfo(TAG + "Async Request", "Finished " + request.Action.name() + " with exception "
                        + e.getMessage());
                e.getStackTrace();
                return new LiAsyncTaskResult<LiObjRequestInner>(e);
            }

        }

        @Override
        protected void onPostExecute(LiAsyncTaskResult<LiObjRequestInner> result) {
            LiLogger.logDebug(TAG + "Async Request", "Notifing Object item Listener of " + request.Action.name()
                    + " Completion");
            if (request.serverResponse == null)
                request.serverResponse = new LiObjResponse();
            request.serverResponse.action = request.Action;
            switch (request.Action) {
                case GET_ARRAY:
                case GET_ACTION:
                case GET_ARRAY_IN_RADIUS:
                    // onCompleteGet receives the live cursor, and the end of this method closes
                    // it. The callback must read the rows before returning.
                    if (request.kCallBack == null)
                        break;
                    if (result.error != null) {
                        ((RequestCallback) request.kCallBack).LiException(requestID, result.error);
                        return;
                    } else
                        ((RequestCallback) request.kCallBack).onCompleteGet(request.requestID, request.cursor);
                    break;
                case ADD_ACTION:
                case DELETE_ACTION:
                case UPDATE_ACTION:
                    request.serverResponse.newObjID = RecordID;
                    if (request.kCallBack != null) {
                        // ACTION_DONE_LOCALY counts as completion, because the write is stored
                        // locally and queued. Only other errors reach LiException.
                        if ((result.error == null)
                                || (result.error != null && result.error.errorType == RenbedorResponse.ACTION_DONE_LOCALY)) {
                            ((RequestCallback) request.kCallBack).onCompleteAction(request.requestID,
                                    request.serverResponse);
                        } else
                            ((RequestCallback) request.kCallBack).LiException(requestID, result.error);
                    }
                    break;
                case UPLOAD_FILE:
                    // The upload response carries the field name, the added object and the file's
                    // URL in newObjID.
                    request.serverResponse.field = LifieldName;
                    request.serverResponse.addedObject = addedObject;
                    request.serverResponse.newObjID = fileAwsUrlPath;
                    if (request.kCallBack != null) {
                        if ((result.error == null)
                                || (result.error != null && result.error.errorType == RenbedorResponse.ACTION_DONE_LOCALY)) {
                            ((RequestCallback) request.kCallBack).onCompleteAction(request.requestID,
                                    request.serverResponse);
                        } else
                            ((RequestCallback) request.kCallBack).LiException(requestID, result.error);
                    }
                    break;
                case REGISTER_USER:
                case UPDATE_USER_USERNAME:
                case UPDATE_USER_PASSWORD:
                case LOGOUT_USER:
                case FORGOT_PASSWORD:
                case LOGIN_USER:
                    if (request.kCallBack == null)
                        break;
                    if (result.error != null) {
                        // The failing action is recorded on the error before it is handed to the
                        // user callback.
                        result.error.action = request.Action;
                        ((LiCallback.LiCallbackUser) request.kCallBack).onFailure(request.Action, result.error);
                        return;
                    } else {
                        ((LiCallback.LiCallbackUser) request.kCallBack).onSuccessfull(request.Action);
                    }
                    break;
                case UPDATE_DEVICE:
                    if (request.kCallBack == null)
                        break;
                    if (result.error != null)
                        ((UpdateDeviceCallback) request.kCallBack).onFailureResponse(request.serverResponse);
                    else {
                        ((UpdateDeviceCallback) request.kCallBack).onSuccessfullResponse(request.serverResponse);
                    }
                    break;
                case UPDATE_POSITION:
                    // Location updates use the outer kCallBack and report the location only on a
                    // successful response, otherwise the response's exception.
                    if (kCallBack != null) {
                        if (request.serverResponse.LiRespType == RenbedorResponse.RESPONSE_SUCCESSFUL) {
                            ((LiLocationCallback) kCallBack).getLastBestUpdatedLocation(
                                    new LiLocation(request.locationToUpdate), true);
                        } else {
                            ((LiLocationCallback) kCallBack).onFailure(request.serverResponse.exception);
                        }
                    }
                    // falls through to the Facebook login callback
                case LOGIN_WITH_FB:
                    if (request.kFBcallBack == null)
                        break;
                    if (result.error != null) {
                        result.error.action = request.Action;
                        ((LiFacebookResponse.LiFacebookResponseLogin) request.kFBcallBack).onFBError(result.error);
                        return;
                    } else
                        ((LiFacebookResponse.LiFacebookResponseLogin) request.kFBcallBack)
                                .onFBLoginResponse(currentUser);
                    break;
                case GET_FACEBOOK_FRIENDS:
                    if (request.kFBcallBack == null)
                        break;
                    if (result.error != null) {
                        result.error.action = request.Action;
                        ((LiFacebookResponse.LiFacebookResponseGetFriends) request.kFBcallBack).onFBError(result.error);
                        return;
                    } else
                        ((LiFacebookResponse.LiFacebookResponseGetFriends) request.kFBcallBack).onGetFriendsResponse(
                                request.serverResponse, friendsList);
                    break;
                case GET_PROFILE_SETTING:
                case GET_PROFILE_DATA:
                    if (request.kCallBack == null)
                        break;
                    if (result.error != null) {
                        result.error.action = request.Action;
                        ((LiInitializerCallbacks.GetProfileCallBack) request.kCallBack).onFailure(result.error);
                        return;
                    } else
                        ((LiInitializerCallbacks.GetProfileCallBack) request.kCallBack).onComplete();
                    break;
                case GET_STORE:
                    if (request.kCallBack == null)
                        break;
                    if (result.error != null) {
                        result.error.action = request.Action;
                        ((RequestCallback.LiCallbackGetStoreCallback) request.kCallBack).onFailure(result.error);
                        return;
                    } else
                        ((RequestCallback.LiCallbackGetStoreCallback) request.kCallBack).onCompleteGetStore();
                    break;
                case GET_PROMOTION:
                    if (request.kCallBack == null)
                        break;
                    if (result.error != null) {
                        result.error.action = request.Action;
                        ((RequestCallback.LiCallbackGetPromotion) request.kCallBack).onFailure(result.error);
                        return;
                    } else
                        ((RequestCallback.LiCallbackGetPromotion) request.kCallBack).onCompleteGetPromotion();
                    break;
                case GET_INVENTORY:
                    if (request.kCallBack == null)
                        break;
                    if (result.error != null) {
                        result.error.action = request.Action;
                        ((RequestCallback.LiCallbackGetVirtualGoodInventory) request.kCallBack).onFailure(result.error);
                        return;
                    } else
                        ((RequestCallback.LiCallbackGetVirtualGoodInventory) request.kCallBack).onCompleteGetInventory();
                    break;
                case SEND_PUSH:
                    if (request.kCallBack == null)
                        break;
                    if (result.error != null) {
                        ((LiCallbackPush) request.kCallBack).onFailure(result.error);
                        return;
                    } else
                        ((LiCallbackPush) request.kCallBack).onComplete();
                    break;
                // Unlike the other cases, the third-party callback gets the response even when the
                // task failed, and the method returns without running the conflict callback.
                case GET_THIRD_PARTY_ACTION:
                    if (request.kCallBack == null)
                        break;
                    ((RequestCallback.GetTPAction) request.kCallBack).onCompleteGetTPAction(request.requestID, request.serverResponse);
                    return;
                default:
                    break;

            }
            // The conflict callback gets every action answer gathered for this request, not only
            // collisions, whenever the list is non-empty.
            if (getConflictCallback() != null && request.serverResponse.actionResponseList != null
                    && request.serverResponse.actionResponseList.size() > 0) {
                getConflictCallback().onReceivedConflict(request.serverResponse.actionResponseList);
            }
            if (request.cursor != null) {
                request.cursor.close();
                request.cursor = null;
            }
            request = null;
        }

        public void httpReqAsync(LiObjRequestInner request) {
            HttpReqAsync async = new HttpReqAsync();
            async.request = request;
            async.execute("");
        }
    }

    /**
     * Builds the public URL the uploaded file will have: the base, then the application id in
     * upper case, then a random UUID, the current milliseconds and the original extension. For
     * example, pic.jpg for app abc becomes <base>/ABC/<uuid><millis>.jpg. The URL is stored under
     * the file field, so the record saves it in place of the local path.
     */
    private boolean generateUploadFileAmazonName(String filePath) throws LiJSONException {
        String basic = "https://s3.amazonaws.com/appsmaterials";
        // a base URL set in the configuration also takes the files (see doUpload)
        if (LiConfigInner.getServerUrl().length() > 0)
            basic = LiConfigInner.getServerUrl() + "appsmaterials";
        String extension = "";
        if (filePath.contains("."))
            extension = filePath.substring(filePath.lastIndexOf("."));
        String app = "/" + LiConfigInner.getApplicationId().toUpperCase() + "/";
        fileName = UUID.randomUUID().toString() + String.valueOf(new Date().getTime()) + extension;
        fileAwsUrlPath = basic + app + fileName;
        parametersArrayList.put(fieldName.toString(), fileAwsUrlPath);
        return true;
    }

    /**
     * Uploads the request's file. When offline, it stores the local path in the record, releases
     * the queued add and throws. S3 credential errors clear the cached credentials and retry once.
     * Any other failure stores the local path and throws. After a successful upload the record
     * with its new URL is written locally, and the server write request is built.
     */
    public static void HandleUploadFile(LiObjRequestInner request) throws LiJSONException, LiErrorHandler {

        File f = new File(request.filePath);
        if (f.exists()) {
            request.generateUploadFileAmazonName(request.filePath);
            try {
                if (!isOnline) {
                    request.uploadFileOffline();
                    // a new object's queued add is released for sending, like any offline add
                    request.resetActionRequestID();
                    throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR, "Unable to upload File ").setAction(
                            request.Action);
                }
                request.doUpload();
            } catch (AmazonClientException ex) {
                // S3's own message: getMessage() adds the service, status code and request id to it
                String message = ex instanceof AmazonServiceException ? ((AmazonServiceException) ex).getErrorMessage()
                        : ex.getMessage();
                // These messages mean S3 rejected the credentials themselves, such as an expired
                // or malformed token or an unknown key. Only these trigger a refresh and one
                // retry.
                if (message.equalsIgnoreCase("The provided token is malformed or otherwise invalid.")
                        || message.equalsIgnoreCase("The provided token has expired.") || message
                        .equalsIgnoreCase(
                                "The request signature we calculated does not match the signature you provided. Check your key and signing method.")
                        || message
                        .equalsIgnoreCase(
                                "The request signature we calculated does not match the signature you provided. Check your key and signing method.")
                        || message.equalsIgnoreCase("The AWS Access Key Id you provided does not exist in our records.")) {
                    Log.i(TAG + " AWS", "Token expired, Refreshing Token and resending the file");
                    // Removing the stored credentials empties AWS_DATE, so the doUpload below
                    // makes getCredentialAWS request new ones.
                    RemoveAWScredentials();
                    try {
                        request.doUpload();
                    } catch (AmazonClientException ex1) {
                        request.uploadFileOffline();
                        throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR, "Unable to upload Image "
                                + ex1).setAction(request.Action);
                    }
                } else {
                    request.uploadFileOffline();
                    throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR, "Unable to upload Image " + ex)
                            .setAction(request.Action);
                }
            }
            try {
                // Once uploaded, the file URL is written into the local record and the request
                // body is built from it, and doInBackground then sends the write.
                LiRequestBuilder.doWriteRequestOnLocal(request, true);
                request.setRequestValues(request.BuildWriteRequest());
            } catch (LiJSONException e) {
                throw new LiErrorHandler(RenbedorResponse.INPUT_VALUES_ERROR, "Failed updating local database " + e)
                        .setAction(request.Action);
            }
        } else {
            LiLogger.logDebug(TAG, "Didnt locate the requested file " + request.filePath);
            throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR,
                    "Unable to upload File, File doesn't exist ").setAction(request.Action);
        }

    }

    private void uploadFileOffline() throws LiErrorHandler, LiJSONException {
        Cursor fieldsName = getDatasource().rawQuery(
                "PRAGMA table_info(" + LiCoreDBBuilder.TABLE + kClassName + ")", null);
        getDatasourceWriter().updateIfExist(kClassName, RecordID, new LiJSONObject().put(fieldName, filePath),
                fieldsName);
        fieldsName.close();
    }

    /**
     * Uploads to the appsmaterials bucket under the key <APPID>/<fileName>, the same path
     * generateUploadFileAmazonName put into the URL. When a server URL is configured, the client
     * is sent there and uses path-style addressing.
     */
    private void doUpload() throws AmazonClientException {
        PutObjectRequest por;
        String bucket = "appsmaterials";
        getCredentialAWS();
        BasicSessionCredentials basicSessionCredentials = new BasicSessionCredentials(S3_ACCESS_KEY, S3_SECRET_KEY,
                S3_SESSION_TOKEN);
        AmazonS3Client s3Client = new AmazonS3Client(basicSessionCredentials);
        if (LiConfigInner.getServerUrl().length() > 0) {
            s3Client.setEndpoint(LiConfigInner.getServerUrl());
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        por = new com.amazonaws.services.s3.model.PutObjectRequest(bucket,
                LiConfigInner.getApplicationId().toUpperCase() + "/" + fileName, new File(filePath));
        s3Client.putObject(por);
    }

    /**
     * Reuses the saved credentials while they are recent, or otherwise fetches new ones through a
     * synchronous GET_AMAZON_CREDENTIAL request, whose postResponse saves them. The age is counted
     * in whole hours, so a value saved 90 minutes ago gives 1. Failures of the fetch are only
     * printed.
     */
    private void getCredentialAWS() {
        String lastDate = getSharedPrefrences().getStringValueFromSharedPref("AWS_DATE");
        if (lastDate == null)
            lastDate = "0";
        long d = new Date().getTime();
        // A missing AWS_DATE is treated as "0", and that always leads to a new fetch.
        long l = Long.valueOf(lastDate);
        int diff = (int) ((d - l) / (1000 * 60 * 60));
        if (lastDate != "0" && diff <= (24 * 60)) {
            LiLogger.logInfo("getCredentialAWS()", "Credential Still valid");
            S3_ACCESS_KEY = getSharedPrefrences().getStringValueFromSharedPref("AWS_ACCESS_KEY_ID");
            S3_SECRET_KEY = getSharedPrefrences().getStringValueFromSharedPref("AWS_SECRET_ACCESS_KEY");
            S3_SESSION_TOKEN = getSharedPrefrences().getStringValueFromSharedPref("AWS_SESSION_TOKEN");
        } else {
            LiLogger.logInfo("getCredentialAWS()", "Getting Credentials");
            LiObjRequestInner request = new LiObjRequestInner();

            request.Action = RequestAction.GET_AMAZON_CREDENTIAL;
            request.setClassName("aws");
            try {
                request.startSync();
            } catch (LiErrorHandler e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * Clears all four saved credential values, so the next getCredentialAWS call fetches fresh
     * ones.
     */
    public static void RemoveAWScredentials() {
        List<String> remove = new ArrayList<String>();
        LiLogger.logDebug(TAG + " GetCredentialAWS()", "removing AWS Credentials");
        remove.add("AWS_ACCESS_KEY_ID");
        remove.add("AWS_DATE");
        remove.add("AWS_SECRET_ACCESS_KEY");
        remove.add("AWS_SESSION_TOKEN");
        getSharedPrefrences().removeFromSharedPref(remove);
    }

    /**
     * Runs a local query with the given where clause and hands the cursor to the RequestCallback,
     * then closes it. The callback must read the rows before it returns. VirtualGood queries are
     * limited to rows whose VirtualGoodIsDeal is 0.
     */
    public void GetWithRawQuery(String tableName, String whereClause, String[] args) {
        if (tableName == "VirtualGood") {
			if (whereClause == null) {
				whereClause = "";
			}
			whereClause = whereClause + "AND VirtualGoodIsDeal=0";
        }
        Cursor cursor = getDatasource().rawQueryLocaly(tableName, whereClause, args);
        if (kCallBack != null)
            ((RequestCallback) kCallBack).onCompleteGet(requestID, cursor);
        cursor.close();
    }

    public void setAddedObject(Object addedObj) {
        addedObject = addedObj;
    }

    /**
     * Makes the user with this id current by loading it from the local database. If the query
     * finds no user, or fails, the existing currentUser object is filled from a raw cursor on the
     * User table instead. The balances always come from preferences and override the stored row.
     */
    public static void loadCurrentUser(String userID) {
        LiQuery query = new LiQuery();
        query.setFilter(new LiFilters(LiFieldUser.UserID, LiFilters.Operation.EQUAL, userID));
        List<User> users;
        try {
            users = User.getArrayWithQuery(query, QueryKind.LOCAL);
            if (users.size() > 0) {
                LiCoreManager.currentUser = users.get(0);

            } else {
                throw new LiErrorHandler(RenbedorResponse.RESPONSE_ACCESS_NO_DATA);
            }
        } catch (LiErrorHandler e1) {
            String[] args = { userID };
            Cursor cursor = getDatasource().rawQuery("User",
					"UserID=?", args);
            cursor.moveToFirst();
            LiCoreManager.currentUser.initWithCursor(cursor);
            cursor.close();
        }
        LiCoreManager.currentUser.UserMainCurrencyBalance = getSharedPrefrences().getIntValueFromSharedPref(
                getSpUserMainCurrency());
        LiCoreManager.currentUser.UserSecondaryCurrencyBalance = getSharedPrefrences().getIntValueFromSharedPref(
                getSpUserSecondryCurrency());

    }

    public void setLocation(Location location) {
        locationToUpdate = location;
    }

    /**
     * Drops the request's IdsMap entry and asks the writer to delete the rows of the class whose
     * ids are not in the given list. It runs on a background thread, so the caller does not wait.
     * An empty list deletes nothing.
     */
    public static void DeleteUnlistedIds(final String kClassName, final String requestID,
                                         final ArrayList<String> idsToDelete) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                IdsMap.remove(requestID);
                String[] ids = new String[idsToDelete.size()];
                idsToDelete.toArray(ids);
                if (ids.length != 0) {
                    String Statement = kClassName + "ID IN (";
                    for (String s : idsToDelete) {
                        Statement += "?, ";
                    }
                    getDatasourceWriter().deleteUnlistedIds(kClassName, ids);
                }

            }
        }).start();

    }

    /**
     * Runs raw SQL on the shared datasource. The caller owns the returned cursor and must close
     * it.
     */
    public static Cursor GetRawSQL(String sqlStatement, String[] args) {
        return getDatasource().rawQuery(sqlStatement, args);
    }

    public void setOnlyCount() {
        isCountOnly = true;

    }

    /**
     * Counts and marks deleted rows of a class starting from page 1 with no filter. The methods
     * are static and synchronized, so only one such sweep runs at a time.
     */
    synchronized protected static int deleteItemsAccordingToClassName(String className) throws LiErrorHandler,
            LiJSONException {
        return deleteItemsAccordingToClassName(className, null, 1);
    }

    /**
     * Requests up to 1500 deleted ids per page through GET_DELETED_LIST, and fetches the next page
     * whenever a page is full. For example, 3200 deletions come back as 1500, 1500 and 200, for a
     * total of 3200. A failed first page returns -1.
     */
    synchronized protected static int deleteItemsAccordingToClassName(String className,
                                                                      LiFilters filter, int page) throws LiErrorHandler, LiJSONException {
        LiObjRequestInner request = new LiObjRequestInner();
        LiObjResponse response;
        request.Action = RequestAction.GET_DELETED_LIST;

        request.setClassName(className);
        LiQuery query = new LiQuery();
        if (filter != null) {
            query.Lifilters = filter;
        }
        query.setRecsPerPage(1500);
        query.setPage(page);
        request.setQueryToRequest(query);
        response = request.startSync();
        if (response.LiRespType == RenbedorResponse.RESPONSE_SUCCESSFUL) {
            int i = 0;
            if (response.LiRespData.has("count")) {
                i = response.LiRespData.getInt("count");
                if (i == 1500)
                    i += deleteItemsAccordingToClassName(className, filter, page + 1);
            }

            return i;
        } else
            return -1;
    }

    /**
     * Notifies every listener registered for user changes after a register, logout or login. The
     * Facebook flag passed along is the one captured before a logout and false otherwise. Other
     * actions notify nobody.
     */
    public void callUserChangeCallback(RequestAction action) {
        Iterator<LiInitializerCallbacks.LiCallbackHasNewUser> iter;
        switch (action) {
            case REGISTER_USER:
            case LOGOUT_USER:
            case LOGIN_USER:
            case LOGIN_WITH_FB:
                if (mHasNewUserCallbackLists != null) {
                    iter = mHasNewUserCallbackLists.iterator();
                    while (iter.hasNext()) {
                        iter.next().hasNewUser(action, doesHavefb);
                    }
                }
            default:
                break;
        }
    }

    /**
     * Sends a synchronous INIT_RENBEDOR for the User class after the user has changed. On success
     * it marks the device as registered and past its first registration, and stores the returned
     * user id in preferences.
     */
    public static void initRenbedorAfterUserChanged() throws LiErrorHandler {

        LiObjRequest request = new LiObjRequest();
        request.setAction(RequestAction.INIT_RENBEDOR);
        LiLogger.logDebug("Device ID Register Request",LiCoreManager.deviceUID);
        request.setClassName("User");
        LiObjResponse response = request.startSync();
        if (response.LiRespType == RenbedorResponse.RESPONSE_SUCCESSFUL) {
            LiJSONObject jsonMap = new LiJSONObject();
            try {
                jsonMap.put(LiRequestConst.isNotFirstRegistration(), true);
                jsonMap.put(LiRequestConst.getSpDeviceDidRegistered(), true);
                jsonMap.put(LiRequestConst.getSpRenbedorUserId(), response.newObjID);
            } catch (LiJSONException e) {
            }
            getSharedPrefrences().putMapValueToSharedPref(jsonMap);
        }
    }

    /**
     * Writes an object to its local table and queues it as an action. In the new-object branch a
     * temporary id temp_<millis><random> is generated and the row is inserted. An update replaces
     * the row, and a delete sets the row's is-active column to false. The action is queued only
     * when the write affected a row; it carries the real id, while temporary ids are left out of
     * the object's id field.
     */
    public static long insertObject(String tableName, LiJSONObject object,
                                    LiObjRequest.SAVE_ACTIONS action, String id) throws LiErrorHandler, LiJSONException {
        ContentValues contentValues = LiCoreDBmanager.convertContentValueToJson(object, tableName, id);
        long insertId = 0;
        if (id == "" || id == "0") {
            id = "temp_" + new Date().getTime() + new Random().nextLong();
            contentValues.put(tableName + "ID", id);
            insertId = LiCoreDBmanager.getInstance().insert(tableName, null, contentValues);
        } else {
            if (action == LiObjRequest.SAVE_ACTIONS.ACTION_UPDATE) {
                insertId = LiCoreDBmanager.getInstance().replace(tableName, null, contentValues);
            } else if (action == LiObjRequest.SAVE_ACTIONS.ACTION_DELETE) {
                String[] strArgs = { id };
                LiJSONObject jValues = new LiJSONObject();
                ContentValues values = new ContentValues();
                values.put(tableName + LiCoreDBBuilder.COL_IS_ACTIVE, false);
                insertId = LiCoreDBmanager.getInstance().update(tableName, values,
                        tableName + "ID = ?", strArgs);
                jValues.put(LiCoreDBBuilder.COL_ID, id);
            }
        }

        if (insertId > 0) {
            // The <table>ID key is removed from the object before it is queued, so only the id
            // column identifies the item in the action.
            object.remove(tableName + "ID");
            if (!id.startsWith("temp_")) {
                object.put(LiCoreDBBuilder.COL_ID, id);
            }
            // The queued action stores the save action's ordinal as its kind, together with the
            // object, its id and a request id of "0".
            LiCoreDBmanager.getInstance().updateActionTable(tableName, action.ordinal(), true, object, id, "0");
        }
        return insertId;
    }


}
