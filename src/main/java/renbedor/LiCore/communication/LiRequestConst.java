/*
 * Holds the shared vocabulary and per-request state that the request classes build on: the
 * RequestAction and QueryKind enums, JSON and shared-preference key strings, the callback
 * interfaces, and the LiObjResponse holder that results are returned in. A request is configured
 * through the setters (class name, record ID, action, query kind, offline flag). It fills
 * parametersArrayList through the addParametersArrayValue overloads, where each LiField overload
 * forwards its key's toString() to the matching String overload. Dates and calendars become a
 * tagged millisecond object through getDateObject, and locations become a longitude-first array.
 * The asyncRequest map and the conflict callback are static, so every instance shares them.
 */
package renbedor.LiCore.communication;

import android.database.Cursor;
import android.location.Location;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiErrorHandler.RenbedorResponse;
import renbedor.LiCore.LiField;
import renbedor.LiCore.LiLocation;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public class LiRequestConst extends LiCoreManager {

    /**
     * Enum holding all the request action types.
     */
    public enum RequestAction {

        /**
         * Declaration order fixes each constant's ordinal, so inserting a constant mid-list shifts
         * the ordinal of every constant after it; anything that relies on name() instead is
         * unaffected.
         */
        NONE, RETURN_TO_ONTLINE , GET_ARRAY, GET_ACTION, INIT_RENBEDOR, GET_ARRAY_IN_RADIUS, ADD_ACTION,
        DELETE_ACTION, UPDATE_ACTION, UPLOAD_FILE, REGISTER_DEVICE, REGISTER_USER, UPDATE_USER_USERNAME,
        UPDATE_USER_PASSWORD, LOGOUT_USER, FORGOT_PASSWORD, UPDATE_DEVICE, LOGIN_USER, UPDATE_POSITION,
        LOGIN_WITH_FB, GET_FACEBOOK_FRIENDS, GET_PROFILE_SETTING, GET_PROFILE_DATA, UPDATE_PROFILE_DATA,
        DO_IAP_ACTION, ADD_IAP_ACTION, UPDATE_IAP_ACTION, GET_STORE, GET_PROMOTION, GET_THIRD_PARTY_ACTION,
        GET_INVENTORY, UPDATE_INVENTORY, UPDATE_VIRTUAL_GOOD_DATA, GET_DELETED_LIST, SEND_PUSH, GET_AMAZON_CREDENTIAL,
        SEND_ANALYTICS, GET_SERVER_TIME,UPDATE_ACTION_BUNDLE_VERSION
    }

    ;
    protected static final String DO_LI_OBJ_TRANSACTION = "DoLiObjTransaction";
    protected static final String INIT_IAP = "InitIAP";
    protected static final String EXTANDED_CLASS = "LiObjTransaction";
    /**
     * The four-letter text "null", not a null reference; it compares equal only to that exact
     * string.
     */
    protected static final String NULL = "null";
    /**
     * Assigned only by setFileFieldName(LiField); the String overload of that setter leaves it
     * unchanged.
     */
    protected LiField LifieldName;

    protected static String getInitIap() {
        return INIT_IAP;
    }

    protected static String getDoLiObjTransaction() {
        return DO_LI_OBJ_TRANSACTION;
    }

    /**
     * Every callback receives the requestId it belongs to, so one implementation can serve several
     * requests at once. Results arrive as a Cursor for gets, as an LiObjResponse for actions, and
     * as an LiErrorHandler on failure.
     */
    public interface RequestCallback {
        void onCompleteGet(String requestId, Cursor dataCursor);

        void onCompleteAction(String requestId, LiObjResponse liObjResponse);

        void LiException(String requestId, LiErrorHandler exception);

        /**
         * Member interfaces are implicitly static, so these four can be implemented on their own
         * without implementing RequestCallback.
         */
        interface GetTPAction {
            void onCompleteGetTPAction(String requestId, LiObjResponse liObjResponse);
        }

        interface LiCallbackGetStoreCallback {
            void onCompleteGetStore();

            void onFailure(LiErrorHandler exception);
        }

        interface LiCallbackGetVirtualGoodInventory {
            void onCompleteGetInventory();

            void onFailure(LiErrorHandler exception);
        }


        interface LiCallbackGetPromotion {
            void onCompleteGetPromotion();

            void onFailure(LiErrorHandler exception);
        }
    }


    /**
     * Success and failure both receive an LiObjResponse, so a failure's details are read from its
     * LiRespType, LiRespMsg and exception fields.
     */
    public interface UpdateDeviceCallback {
        public void onSuccessfullResponse(LiObjResponse LiObjResponse);

        public void onFailureResponse(LiObjResponse LiObjResponse);
    }

    /**
     * The int constructors map the code through RenbedorResponse.fromInt, while the
     * RenbedorResponse constructors store the value unchanged. Without either, LiRespType stays
     * NON.
     */
    public static class LiObjResponse {
        public LiErrorHandler.RenbedorResponse LiRespType = LiErrorHandler.RenbedorResponse.NON;
        public String LiRespMsg;
        public LiJSONObject LiRespData;
        public Object addedObject;
        public String newObjID;

        public LiObjResponse() {
        }

        /**
         * Starts as an empty list rather than null, so callers can add to it or iterate it without
         * a null check.
         */
        public List<ActionResponse> actionResponseList = new ArrayList<>();
        public LiField field;
        public String className;
        public RequestAction action;
        public LiErrorHandler exception;

        //cursor response
        public Cursor cursor;
        /**
         * Set only by the two constructors that take a GregorianCalendar; every other constructor
         * leaves it null.
         */
        public GregorianCalendar LiRespTime;

        /**
         * The parameter LiRespType shadows both this class's field and the outer String constant
         * of the same name, which is why the field is written through this.LiRespType.
         */
        protected LiObjResponse(int LiRespType, String LiRespMsg, LiJSONObject jsonData) {
            this.LiRespType = LiErrorHandler.RenbedorResponse.fromInt(LiRespType);
            this.LiRespMsg = LiRespMsg;
            this.LiRespData = jsonData;
        }

        protected LiObjResponse(int LiRespType, String LiRespMsg, LiJSONObject jsonData, LiErrorHandler e) {
            this.LiRespType = LiErrorHandler.RenbedorResponse.fromInt(LiRespType);
            this.LiRespMsg = LiRespMsg;
            this.LiRespData = jsonData;
            this.exception = e;
        }

        protected LiObjResponse(int LiRespType, String LiRespMsg, LiJSONObject LiRespData, GregorianCalendar LiRespTime) {
            this.LiRespType = LiErrorHandler.RenbedorResponse.fromInt(LiRespType);
            this.LiRespMsg = LiRespMsg;
            this.LiRespData = LiRespData;
            this.LiRespTime = LiRespTime;
        }

        protected LiObjResponse(int LiRespType, String LiRespMsg, LiJSONObject LiRespData, GregorianCalendar LiRespTime, LiErrorHandler error) {
            this.LiRespType = LiErrorHandler.RenbedorResponse.fromInt(LiRespType);
            this.LiRespMsg = LiRespMsg;
            this.LiRespData = LiRespData;
            this.LiRespTime = LiRespTime;
            this.exception = error;
        }

        /**
         * The parameter named excption is stored as exception; LiRespData stays null here.
         */
        protected LiObjResponse(int LiRespType, String LiRespMsg, LiErrorHandler excption) {
            this.LiRespType = LiErrorHandler.RenbedorResponse.fromInt(LiRespType);
            this.LiRespMsg = LiRespMsg;
            this.exception = excption;
        }

        /**
         * Despite its name, renbedorException is a message string stored in LiRespMsg, and the
         * cursor is kept in the cursor field for cursor-based responses.
         */
        protected LiObjResponse(RenbedorResponse liRespType, String renbedorException, Cursor cursor) {
            this.LiRespType = liRespType;
            this.LiRespMsg = renbedorException;
            this.cursor = cursor;
        }

        protected LiObjResponse(RenbedorResponse liRespType, String renbedorException, LiErrorHandler exception) {
            this.LiRespType = liRespType;
            this.LiRespMsg = renbedorException;
            this.exception = exception;
        }

        /**
         * Records which class and action the response belongs to; the data, cursor and exception
         * fields stay null.
         */
        protected LiObjResponse(String className, RequestAction action, String liRespMsg, RenbedorResponse liRespType) {
            this.className = className;
            this.action = action;
            this.LiRespType = liRespType;
            this.LiRespMsg = liRespMsg;
        }
    }

    //Common Delete, Add, Update action response
    public static final float FLT_MIN = -2.1474836E9F;
    public static final int INT_MIN = Integer.MIN_VALUE;
    public static final String ActionRespID = "ActionRespID";
    public static final String ActionRespType = "ActionRespType";
    public static final String ActionRespMsg = "ActionRespMsg";
    public static final String ActionRespData = "ActionRespData";
    public static final String RenbedorID = "_id";
    public static final String LiActionResp = "ActionResp";
    /**
     * Inside LiObjResponse the simple name LiRespType refers to that class's field, not to this
     * key string, so nested code must write LiRequestConst.LiRespType to reach the key.
     */
    public static final String LiRespType = "LiRespType";
    public static final String LiRespMsg = "LiRespMsg";
    public static final String LiRespData = "LiRespData";
    public static final String LiRespTime = "LiRespTime";
    public static final String DateTag = "$date";
    public static final String IDTag = "$oid";
    public static final String INCTag = "$inc";


    /**
     * Not static, so each ActionResponse has to be created through an existing LiRequestConst
     * instance (for example outer.new ActionResponse()).
     */
    public class ActionResponse {
        public String objId;
        /**
         * Holds -1 until something assigns a kind.
         */
        public int ActionKind = -1;
        public LiErrorHandler.RenbedorResponse ActionResponse;
        public LiErrorHandler ActionError;
        public String actionClass;
        public String requestID;
        public LiJSONObject actionParams;
    }

    /*
     * Action values
     */
    protected static final String POST_RECORDID = "_id";
    /**
     * Has the same text as APP_REQUEST_TIMESTAMP, just as POST_RECORDID matches RenbedorID; these
     * pairs produce identical keys.
     */
    protected static final String POST_REQUEST_TIME_STAMP = "RequestTimeStamp";

    /**
     * Application delete 'key' values
     **/
    protected static final String DELETE_ACTION = "Delete";

    /**
     * Application update 'key' values
     **/
    protected static final String UPDATE_ACTION = "Update";

    /**
     * Application get 'key' values
     **/
    protected static final String GET_ALL_IN_RADIUS = "Get";
    /**
     * GET_ALL_IN_RADIUS, GET_ACTION and GET_ARRAY_ACTION all hold "Get", so the string alone
     * cannot tell these requests apart; the RequestAction value is what separates them.
     */
    protected static final String GET_ACTION = "Get";
    protected static final String GET_ARRAY_ACTION = "Get";
    protected static String DbGetClassName = "DbGetClassName";
    /**
     * Public and not final, so any code can reassign it, and the new key then applies to every
     * request in the process.
     */
    public static String DbGetParameters = "DbGetParameters";
    protected static String DbFKList = "DbFKList";

    protected static String DbGetKind = "DbGetKind";
    protected static String DbGetLastUpdate = "DbGetLastUpdate";

    /**
     * Application add 'key' values
     **/
    protected static final String ADD_ACTION = "Add";
    protected static String PERMISSION_INTERNET = "android.permission.INTERNET";
    protected static String PERMISSION_NETWORKSTATE = "android.permission.ACCESS_NETWORK_STATE";
    protected static String PERMISSION_ACCOUNTS = "android.permission.GET_ACCOUNTS";
    protected static String PERMISSION_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
    protected static final String CREATE_THUMBNAIL = "CreateThumbnail";
    protected static final String BASE_64_STRING = "CREATE_THUMBNAIL";
    protected static final String BATCH = "batch";
    protected static final String DOWNLOAD_FILE = "Download File";

    /**
     * Application file upload 'key' values
     **/
    protected static final String UPLOAD_FILE = "UploadFile";
    protected static final String FILE_TYPE = "FileType";

    /**
     * Application register device 'key' values
     **/
    public static String UserFacebookID = "UserFacebookID";
    /**
     * Same text as REGISTER_APP_USER, so device and user registration send the same word and
     * differ only in their RequestAction.
     */
    protected static final String REGISTER_DEVICE = "Register";
    protected static final String PUSH_REGISTRATION_ID = "PUSH_REGISTRATION_ID";
    protected static final String PUSH_NOTIFICATION_CLASS = "PUSH_NOTIFICATION_CLASS";

    /**
     * Application register User 'key' values
     **/
    protected static final String REGISTER_APP_USER = "Register";
    protected static final String LOGIN_WITH_FB = "LoginWithFacebook";
    protected static final String UPDATE_APP_USER_USERNAME = "UpdateUserName";
    protected static final String UPDATE_APP_USER_PASSWORD = "UpdatePassword";
    protected static String UserPassword = "UserFacebookID";

    protected static final String LOGIN_ACTION = "Login";
    protected static final String UPDATE_POSITION = "UpdatePosition";
    protected static final String REGISTER_WITH_FB = "RegisterWithFacebook";
    protected static final String GET_FACEBOOK_FRIENDS = "GetFacebookFriends";
    public static String DistanceFromCurrent = "DistanceFromCurrent";
    protected static String POS = "POS";
    protected static final String LOGOUT_APP_USER = "Logout";
    protected final static String MSG_ADD_OFFLINE = "Item was successfully ADDED to mobile DB";
    protected final static String MSG_UPDATE_OFFLINE = "Item was successfully UPDATED in mobile DB";
    protected final static String MSG_DELETE_OFFLINE = "Item was successfully DELETED from mobile DB";
    protected final static String MSG_UPDATE_INVENTORY = "Inventory updated";

    /**
     * Static, so one map keyed by String is shared by every instance of this class and its
     * subclasses; entries stay until some code removes them.
     */
    protected static HashMap<String, LiObjRequestInner> asyncRequest = new HashMap<String, LiObjRequestInner>();


    protected static final String TAG_APP_USER_ARRAY = "AppUsersArray";
    protected static final String TAG_APP_SERVER_POS = "AppServerPos";
    protected static final String TAG_RESONSE_TYPE = "RenbedorResponseType";
    protected static final String TAG_RESONSE_DATA = "RenbedorResponseData";
    protected static final String TAG_RESONSE_MSG = "RenbedorResponseMessage";
    protected static final String TAG_APP_URL_STRING = "AppUrlString";
    protected static final String TAG_SENDER_APP_USER_ID = "SenderAppUserID";
    protected static final String APP_REQUEST_TOKEN = "RequestToken";
    protected static final String APP_REQUEST_TIMESTAMP = "RequestTimeStamp";
    private static final String SP_RENBEDOR_USER_ID = "RENBEDOR_USER_ID";
    private static final String SP_RENBEDOR_USER_NAME = "UserName";
    protected static final String SP_FACEBOOK_TOKEN = "FACEBOOK_TOKEN";
    protected static final String SP_FACEBOOK_ID = "FACEBOOK_ID";


    protected static final String APP_USER = "AppUser";
    protected static final String APP_USER_ID = "AppUserID";
    protected static final String AWS_ACCESS_KEY_ID = "AWS_ACCESS_KEY_ID";
    protected static final String AWS_SECRET_ACCESS_KEY = "AWS_SECRET_ACCESS_KEY";
    protected static final String AWS_SESSION_TOKEN = "AWS_SESSION_TOKEN";
    protected static final String AWS_DATE = "AWS_DATE";

    protected static final String RENBEDOR_AUTH = "RENBEDOR_AUTH";
    protected static final String RENBEDOR_USER_NAME = "UserName";
    /**
     * RENBEDOR_USER_NAME, POST_USER_NAME and SP_RENBEDOR_USER_NAME all hold "UserName". Changing
     * one of them splits keys that now match.
     */
    public static final String POST_USER_NAME = "UserName";
    public static final String POST_USER_NAME_NEW = "NewUserName";
    public static final String POST_USER_PASS = "UserPassword";
    public static final String POST_USER_PASS_NEW = "NewUserPassword";
    private static final String PREFS_NAME = "RenbedorPrefFile";
    private static final String USER_PROFILE_PREFS = "UserProfilePrefFile";


/**
 * Returns the key name "DeviceToken", not a token value.
 */
public static String getDeviceToken(){
    return DEVICE_TOKEN;
}

    public static String getPrefsName() {
        return PREFS_NAME;
    }


    private static final String DEVICE_TOKEN = "DeviceToken";


    protected static final String POST_IAP_ACTION_DATA = "IapActionData";


    private static final String SP_UNIQUE_DEVICE_ID = "DEVICE_ID";
    private static final String SP_IS_NOT_FIRST_REGISTATION = "NOT_FIRST_REGISTATION";
    private static final String SP_DEVICE_DID_REGISTERED = "DEVICE_DID_REGISTERED";
    protected static final String SP_SESSION_START = "SP_SESSION_START";
    private static final String SP_SESSION_END = "SP_SESSION_END";
    private static final String SP_GAME_APP_VERSION = "SP_GAME_APP_VERSION";
    private static final String SP_DID_UNREGISTER_FROM_PUSH = "SP_DID_UNREGISTER_FROM_PUSH";
    private static final String SP_FIRST_SESSION_FOR_DAY = "SP_FIRST_SESSION_FOR_DAY";

    private static final String SP_SESSION_PAUSE_SUM = "SP_PAUSE_SUM";
    private static final String SP_GAME_PAUSE_SUM = "SP_GAME_PAUSE_SUM";
    private static final String SP_SESSION_DAY = "SP_SESSION_DAY";


    private static final String SP_SESSION_UDID = "SP_SESSION_UDID";

    private static final String SP_INNER_SCHEMA = "INNER_SCHEMA";
    private static final String SP_IS_TABLET = "isTablet";
    private static final String SP_LOCALIZED_LANG = "localizedLang";
    private static final String SP_REGISTER_DATE = "registerDate";
    private static final String SP_USER_MAIN_CURRENCY = "SP_USER_MAIN_CURRENCY";
    private static final String SP_USER_SECONDRY_CURRENCY = "SP_USER_SECONDRY_CURRENCY";

    private static final String DEVICE_NAME = "DeviceName";
    private static final String DEVICE_UDID = "DeviceUDID";
    private static final String DEVICE_SEND_PUSH = "DeviceSendPush";
    private static final String DEVICE_SYSTEM_VERSION = "DeviceSystemVersion";
    private static final String DEVICE_PLATFORM = "DevicePlatform";
    protected static final String DEVICE_MODEL = "DeviceModel";
    private static final String DEVICE_SDK_VERSION = "DeviceSDKVersion";
    private static final String DEVICE_FRAMEWORK_VERSION = "DeviceFrameworkVersion";
    private static final String DEVICE_LANGUAGE = "DeviceLang";
    protected static final String DEVICE_POS_LATITUDE = "DeviceLastPosLatitude";
    protected static final String DEVICE_POS_LOGTITUDE = "DeviceLastPosLongitude";
    protected static final String DEVICE_MULTI_TASKING = "DeviceMultitasking";
    protected static final String DEVICE_IS_SIMULATOR = "DeviceIsSimulator";
    public static final String kUserAppVersion = "UserAppVersion";
    public static final String kUserTimeZone = "TimeZone";

    protected static final String APP_Device_ID_Response = "AppDeviceID";

    protected static final String APP_TOKEN_Response = "AppToken";

    protected static final String APP_Device_User_ID_Response = "AppDeviceUserID";

    protected static final String APP_Device_User_Name_Response = "AppDeviceUserName";


/**
 * Defaults to false, so a request does not update local data after a server update unless a
 * subclass sets this.
 */
protected boolean updateLocalyAfterServerUpdate = false;

    /**
     * Array of id's to delete .
     */
    protected List<String> ids;
    /**
     * The cursor a get request produces; getCursor returns it as stored, with no copy.
     */
    protected Cursor cursor;
    protected LiJSONObject incrementedFields;
    public String requestID;
    protected Object addedObject;
    protected String filePath;
    protected String fieldName;
    protected String fileAwsUrlPath;
    protected LiObjResponse serverResponse;
    protected LiObjResponse localResponse;
    protected String getParamsArraySQL;
    protected LiJSONObject parametersArrayList;
    /**
     * Typed Object so it can hold any of the callback interfaces; the compiler checks none of
     * them, and the user must cast it back.
     */
    protected Object kCallBack;
    Location locationToUpdate;
    /**
     * getClass() is resolved at run time, so in a subclass this holds the subclass's simple name.
     */
    private String TAG = getClass().getSimpleName();
    /**
     * A new request defaults to a FULL query with offline support on and Action NONE, and it is
     * neither a write nor a batch until those fields are changed.
     */
    protected QueryKind queryKind = QueryKind.FULL;
    protected boolean enableOffline = true;
    protected RequestAction Action = RequestAction.NONE;
    /**
     * Stays at -1 until something assigns a value.
     */
    protected int getRequestID = -1;
    protected boolean WriteAction = false;
    protected LiQuery query = null;
    protected boolean batch = false;



    /**
     * This text form of the parameters is kept apart from the JSON object that the
     * addParametersArrayValue overloads build; nothing shown here copies one into the other.
     */
    protected String getStringParametersArray() {
        return paramatersArrayString;
    }

    protected void setStringParametersArray(String paramatersArray) {
        paramatersArrayString = paramatersArray;
    }

    /**
     * Starts as the text of an empty JSON object, so getStringParametersArray returns "{}" until
     * setStringParametersArray is called.
     */
    private String paramatersArrayString = "{}";
    protected String kClassName = "";
    protected String RecordID = "0";
    private String SignedData = "";

    public static String getPostParametersArrayTag() {
        return POST_PARAMETERS_ARRAY;
    }

    private static final String POST_PARAMETERS_ARRAY = "ParametersArray";

    public static String getDatetag() {
        return DateTag;
    }

    /**
     * These static getters return preference and field key names, not stored values; the constants
     * are private, so outside code can reach them only through these getters.
     */
    public static String getSpSessionUdid() {
        return SP_SESSION_UDID;
    }

    public static String getSpSessionDay() {
        return SP_SESSION_DAY;
    }

    public static String getSpDidUnregisterFromPush() {
        return SP_DID_UNREGISTER_FROM_PUSH;
    }

    public static String getSpFirstSessionForDay() {
        return SP_FIRST_SESSION_FOR_DAY;
    }

    public static String getSpIsTablet() {
        return SP_IS_TABLET;
    }

    public static String getSpLocalizedLang() {
        return SP_LOCALIZED_LANG;
    }

    public static String getDeviceName() {
        return DEVICE_NAME;
    }

    public static String getDeviceUdid() {
        return DEVICE_UDID;
    }

    public static String getDeviceSendPush() {
        return DEVICE_SEND_PUSH;
    }

    public static String getDeviceSystemVersion() {
        return DEVICE_SYSTEM_VERSION;
    }

    public static String getDevicePlatform() {
        return DEVICE_PLATFORM;
    }

    public static String getDeviceModel() {
        return DEVICE_MODEL;
    }

    public static String getDeviceSdkVersion() {
        return DEVICE_SDK_VERSION;
    }

    public static String getDeviceFrameworkVersion() {
        return DEVICE_FRAMEWORK_VERSION;
    }

    public static String getDeviceLanguage() {
        return DEVICE_LANGUAGE;
    }

    public static String getUserProfilePrefs() {
        return USER_PROFILE_PREFS;
    }

    public static String getSpSessionEnd() {
        return SP_SESSION_END;
    }

    public static String getSpSessionStart() {
        return SP_SESSION_START;
    }

    public static String getSpSessionPauseSum() {
        return SP_SESSION_PAUSE_SUM;
    }


    public static String getSpGamePauseSum() {
        return SP_GAME_PAUSE_SUM;
    }

    public static String getSpUserMainCurrency() {
        return SP_USER_MAIN_CURRENCY;
    }

    public static String getSpUserSecondryCurrency() {
        return SP_USER_SECONDRY_CURRENCY;
    }


    public static String gameAppVersion() {
        return SP_GAME_APP_VERSION;
    }

    public static String getSpInnerSchemaVersion() {
        return SP_INNER_SCHEMA;
    }

    public static String getSpUniqueDeviceId() {
        return SP_UNIQUE_DEVICE_ID;
    }

    public static String getSpRegisterDate() {
        return SP_REGISTER_DATE;
    }

    public static String getSpRenbedorUserId() {
        return SP_RENBEDOR_USER_ID;
    }

    public static String getSpRenbedorUserName() {
        return SP_RENBEDOR_USER_NAME;
    }

    /**
     * A single static slot: setting it replaces the callback for every request, and it stays null
     * until setConflictCallback is called.
     */
    private static LiCallback.LiCallbackConflict ConflictCallback;

    public static void setConflictCallback(LiCallback.LiCallbackConflict conflictCallback) {
        ConflictCallback = conflictCallback;
    }

    public static LiCallback.LiCallbackConflict getConflictCallback() {
        return ConflictCallback;
    }

    protected List<NameValuePair> getRequestValues() {
        return requestValues;
    }

    /**
     * Replaces the whole list reference; the caller's list is then shared with this request, not
     * copied.
     */
    protected void setRequestValues(List<NameValuePair> requestValues) {
        this.requestValues = requestValues;
    }

    private List<NameValuePair> requestValues = new ArrayList<NameValuePair>();

    /**
     * Despite its name this returns the preference key string, not a boolean.
     */
    public static String isNotFirstRegistration() {
        return SP_IS_NOT_FIRST_REGISTATION;
    }

    public static String getSpDeviceDidRegistered() {
        return SP_DEVICE_DID_REGISTERED;
    }


    /**
     * The explicit code differs from ordinal() for GET_DELETE_LIST: its ordinal is 4, but
     * response() returns 10. The codes 0 to 3 happen to match the ordinals of LOCAL to PAGER.
     */
    public enum QueryKind {
        LOCAL(0), FULL(1), LIGHT(2), PAGER(3), GET_DELETE_LIST(10);
        private final int Response;

        private QueryKind(int response) {
            this.Response = response;
        }


        /**
         * Returns the code given in the constant's declaration.
         */
        public int response() {
            return this.Response;
        }
    }


    ;

    protected void setEnableOffline(boolean enableOffline) {
        this.enableOffline = enableOffline;
    }

    protected void setAction(LiRequestConst.RequestAction action) {
        Action = action;
    }

    /**
     * Sets only queryKind; it does not change Action or any other field.
     */
    protected void setGet(QueryKind type) {

        queryKind = type;

    }

    protected Cursor getCursor() {

        return cursor;

    }

    protected void setClassName(String kClassName) {
        this.kClassName = kClassName;
    }

    protected void setRecordID(String RecordID) {
        this.RecordID = RecordID;
    }

    protected void setQueryToRequest(LiQuery liQueryRequest) {
        query = liQueryRequest;

    }

    /**
     * Builds a one-key object {INCTag: numInc} and stores it in incrementedFields under fieldName.
     * For example, ("Score", 5f) stores "Score" -> {"$inc": 5.0}, and a negative numInc expresses
     * a decrease. incrementedFields must already hold an object set by setIncrementedFields. A
     * LiJSONException is printed and swallowed, so the caller gets no sign of the failure.
     */
    protected void increaseOrDecrease(String fieldName, float numInc) {

        LiJSONObject innerObject = new LiJSONObject();
        try {
            innerObject.put(INCTag, numInc);
            incrementedFields.put(fieldName, innerObject);
        } catch (LiJSONException e) {
            e.printStackTrace();
        }


    }

    protected void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    protected void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Sets only the text name; any LiField stored earlier by the other overload stays in
     * LifieldName, so the two can disagree.
     */
    protected void setFileFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * Stores the LiField and its toString() text, so fieldName and LifieldName agree after this
     * call.
     */
    protected void setFileFieldName(LiField fieldname) {
        LifieldName = fieldname;
        this.fieldName = fieldname.toString();

    }

    protected void setIncrementedFields(LiJSONObject incrementedFields) {
        this.incrementedFields = incrementedFields;
    }

    protected LiJSONObject getParametersArray() {
        return parametersArrayList;
    }

    /**
     * Each overload writes into parametersArrayList, which must already hold an object before the
     * first call. Java picks the overload at compile time: a long argument resolves to the float
     * version, because widening is preferred over boxing. A bare null value does not compile
     * without a cast, because several reference overloads match equally.
     */
    protected void addParametersArrayValue(LiField key, int value) throws LiErrorHandler {
        addParametersArrayValue(key.toString(), value);
    }

    /**
     * A LiJSONException is rethrown as an LiErrorHandler with RESPONSE_ERROR. The detail is
     * appended with no separator, so a detail of "bad" gives "Json Object errorbad".
     */
    protected void addParametersArrayValue(String key, int value) throws LiErrorHandler {
        try {
            parametersArrayList.put(key, value);
        } catch (LiJSONException ex) {
            throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Json Object error" + ex.getMessage());
        }
    }

    /**
     * Copies the given entries into the existing object instead of replacing the reference, so the
     * object that the add overloads write to stays the same one and keys added earlier are kept
     * unless overwritten.
     */
    protected void setParametersArrayValue(LiJSONObject parametersArrayList) throws LiErrorHandler {
        this.parametersArrayList.putAll(parametersArrayList);
    }

    protected void addParametersArrayValue(LiField key, LiLocation value) throws LiErrorHandler {
        addParametersArrayValue(key.toString(), value);
    }

    /**
     * add location to parameters array
     *
     * @param key   -representing the field name
     * @param value -representing the location
     * @throws LiErrorHandler calls when there's a json object error
     */
    protected void addParametersArrayValue(String key, LiLocation value) throws LiErrorHandler {
        // Longitude is written before latitude. A location at latitude 32.1 and longitude 34.8 is
        // stored as [34.8, 32.1].
        try {
            LiJSONArray jarray = new LiJSONArray();
            jarray.put(value.getLongitude());
            jarray.put(value.getLatitude());
            parametersArrayList.put(key, jarray);
        } catch (LiJSONException ex) {
            throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Json Object error" + ex.getMessage());
        }
    }

    protected void addParametersArrayValue(LiField key, Object value) throws LiErrorHandler {
        addParametersArrayValue(key.toString(), value);
    }

    protected void addParametersArrayValue(String key, Object value) throws LiErrorHandler {
        try {
            parametersArrayList.put(key, value);
        } catch (LiJSONException ex) {
            throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Json Object error" + ex.getMessage());
        }
    }

    protected void addParametersArrayValue(LiField key, double value) throws LiErrorHandler {
        addParametersArrayValue(key.toString(), value);
    }

    protected void addParametersArrayValue(String key, double value) throws LiErrorHandler {
        try {
            parametersArrayList.put(key, value);
        } catch (LiJSONException ex) {
            throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Json Object error" + ex.getMessage());
        }
    }

    protected void addParametersArrayValue(LiField keyBundleVersion, Boolean value) throws LiErrorHandler {
        addParametersArrayValue(keyBundleVersion.toString(), value);
    }

    protected void addParametersArrayValue(String key, Boolean value) throws LiErrorHandler {
        try {
            parametersArrayList.put(key, value);
        } catch (LiJSONException ex) {
            throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Json Object error" + ex.getMessage());
        }
    }

    protected void addParametersArrayValue(LiField keyBundleVersion, String value) throws LiErrorHandler {
        addParametersArrayValue(keyBundleVersion.toString(), value);
    }

    protected void addParametersArrayValue(String key, String value) throws LiErrorHandler {
        try {
            parametersArrayList.put(key, value);
        } catch (LiJSONException ex) {
            throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Json Object error" + ex.getMessage());
        }
    }

    protected void addParametersArrayValue(LiField key, float value) throws LiErrorHandler {
        addParametersArrayValue(key.toString(), value);
    }

    protected void addParametersArrayValue(String key, float value) throws LiErrorHandler {
        try {
            parametersArrayList.put(key, value);
        } catch (LiJSONException ex) {
            throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Json Object error" + ex.getMessage());
        }
    }

    /**
     * Wraps the calendar's epoch milliseconds in a one-key object under the tag returned by
     * LiObjRequest.getDatetag(). A calendar set to the epoch gives {tag: 0}. Since only
     * milliseconds are kept, the calendar's time zone does not affect the result.
     */
    public static LiJSONObject getDateObject(GregorianCalendar calendar) throws LiJSONException{
        LiJSONObject dateObject = new LiJSONObject();
        dateObject.put(LiObjRequest.getDatetag(), calendar.getTimeInMillis());
        return dateObject;
    }
   protected void addParametersArrayValue(LiField key, Date value) throws LiErrorHandler {
       addParametersArrayValue(key.toString(), value);
   }

    /**
     * The Date is copied into a fresh GregorianCalendar so it can share getDateObject. Both carry
     * the same instant, so a Date and a calendar for the same moment produce the same object.
     */
    protected void addParametersArrayValue(String key, Date value) throws LiErrorHandler {
        try {
            GregorianCalendar date=new GregorianCalendar();
            date.setTime(value);
            parametersArrayList.put(key, getDateObject(date));
        } catch (LiJSONException ex) {
            throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Json Object error" + ex.getMessage());
        }
    }

    protected void addParametersArrayValue(LiField key, GregorianCalendar value) throws LiErrorHandler {
        addParametersArrayValue(key.toString(), value);
    }

    /**
     * Stores the tagged-milliseconds object from getDateObject, not the calendar itself.
     */
    protected void addParametersArrayValue(String key, GregorianCalendar value) throws LiErrorHandler {
        try {
            parametersArrayList.put(key, getDateObject(value));
        } catch (LiJSONException ex) {
            throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Json Object error" + ex.getMessage());
        }
    }

    protected String getSignedData() {
        return SignedData;
    }

    protected void setSignedData(String signedData) {
        SignedData = signedData;
    }


    /**
     * The deprecated constant comes first, so ASCENDING has ordinal 1 and DESCENDING ordinal 2;
     * removing the deprecated one would shift both.
     */
    public enum SortType {
        @Deprecated ASCESNDING, ASCENDING, DESCENDING
    }

    protected enum RegisterDevice {
        APP_TOKEN, APP_Device_User_ID, APP_Device_ID
    }
}
