/*
 * Represents a checked exception that carries a response code from a fixed set of enum constants,
 * and can also carry a caller-supplied message, a separate Exception and the request action it
 * relates to. Int codes become constants through two static maps that the enum's static block
 * fills once; any code with no constant maps to NON. getMessage returns the caller's text when it
 * is non-empty, and otherwise falls back to a built-in string chosen by the type. Some types have
 * no built-in string, and for those the message is null or empty. setAction returns the same
 * object, so it can be chained onto a constructor before a throw.
 */
package renbedor.LiCore;

import renbedor.LiCore.communication.LiRequestConst;

import java.util.HashMap;
import java.util.Map;

/**
 * None of the constructors call super with a message or cause, so Throwable's own detail message
 * and cause stay unset. All message text comes from the getMessage override below, and getCause()
 * returns null unless initCause is called.
 */
public final class LiErrorHandler extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * These maps live in the outer class and are filled by the enum's static block. Touching them
     * from that block initializes LiErrorHandler first if needed, and this class's static
     * initializer does not refer to the enum, so the maps are already non-null when filled.
     */
    private static final Map<Integer, RenbedorResponse> intToTypeMap = new HashMap<Integer, RenbedorResponse>();

    /**
     * Keyed by constant, so it holds one entry per constant even where two constants share a code.
     * toInt therefore finds every non-null constant.
     */
    private static final Map<RenbedorResponse, Integer> renbedorResponseToInt = new HashMap<LiErrorHandler.RenbedorResponse, Integer>();

    /**
     * Public and mutable. It stays null until setAction is called or the field is assigned
     * directly.
     */
    public LiRequestConst.RequestAction action;
    @Deprecated
    public String ErrorMessage = "";
    /**
     * The two-argument and three-argument constructors overwrite this with whatever they are
     * given, null included.
     */
    public String errorMessage = "";
    /**
     * These per-instance final strings are the fallback texts that getMessage picks by type. Some
     * texts serve more than one type.
     */
    private final String RESPONSE_ERROR = "Error";
    private final String RESPONSE_ACCESS_DENIED = "Access Denied";
    private final String RESPONSE_ACCESS_NO_DATA = "ID does not exists";
    private final String RESPONSE_CANT_GET_VALID_TOKEN = "Cant Get a Valid Token";
    private final String APPLICATION_KEY_ERROR = "Application Key is not valid *** please check Application Key ***";
    private final String RESPONSE_SERVER_UNAVAILABLE = "Server UnavailAble \nCheck you're Internet Connction";
    private final String ERROR_PARSING_REQUEST_VALUES = "Error in Parsing Request Values \nVerify input validity";
    private final String ERROR_PARSING_RESPONSE_VALUES = "Error in Parsing server response Values";
    private final String COMMUNICATION_ERROR = "Communication Error \nVerify active internet connection";
    private final String INPUT_ERROR = "Error in Input values ";
    private final String RESPONSE_USER_NOT_EXIST = "User Not Exist";
    private final String RESPONSE_USER_EXIST = "User Name Exists";
    private final String RESPONSE_USER_NAME_NOT_VALID = "UserName Not Valid";
    private final String RESPONSE_USER_PASSWORD_NOT_VALID = "App User Password Not Valid";
    private final String RESPONSE_USER_NAME_NOT_MATCH = "App UserName Does Not Match";
    private final String RESPONSE_USER_PASSWORD_NOT_MATCH = "App User Password Does Not Match";
    private final String RESPONSE_USER_LOGOUT_FAILED = "AppUser Logout Failed";
    private final String NULL_ITEM = "Attemp to work on Null item";
    private final String NO_HASH_ALGO = "Can't locate HashMac algoritham to secure HTTP requests";
    private final String RESPONSE_HASH_DOESNT_MATCH = "Hash Does Not Match";
    private final String RESPONSE_MD5_DOESNT_MATCH = "MD5 Does Not Match";
    private final String RESPONSE_DEVICE_NOT_EXIST = "Application Device Not Exist";
    private final String RESPONSE_USER_NOT_REGISTER = "AppUser not registered";
    private final String CANT_GET_LOCATION = "Cant Get New Location";
    private final String MISSING_LOCATION_PERMISSION = "please add ACCESS_FINE_LOCATION  or ACCESS_COARSE_LOCATION permission";
    private final String RESPONSE_PLATFORM_NOT_VALID = "Platform Not Valid";
    private final String RESPONSE_FRAMEWORK_NOT_VALID = "Framework Not Valid";
    private final String RESPONSE_SDK_VERSION_NOT_VALID = "SDK Not Valid";
    private final String OUT_OF_MEMORY = "Out Of Memory, Try calling System.GC; if occured during UploadFile try compressing file Size";
    private final String RESPONSE_USER_IS_ALREADY_REGISTER = "AppUser Is Already Registered";
    private final String IAB_APP_TRANSACTION_RECEIPT_EXISTS = "App Transaction Receipt Exists";
    private final String IAB_APP_TRANSACTION_RECEIPT_NOT_VALID = "App Transaction Receipt Not Valid";
    private final String IAB_APP_VIRTUAL_CURRENCY_NOT_VALID = "Virtual currency Item Not Valid";
    private final String IAB_APP_VIRTUAL_GOOD_NOT_VALID = "Virtual Good item Not Valid";
    private final String IAB_APP_TRANSACTION_PARAMETERS_NOT_VALID = "App Transaction Parameter Not Valid";
    private final String IAB_USER_MAIN_CURRENCY_INSUFFICIENT = "User main currency Credit Balance Is Not Enough";
    private final String IAB_USER_SECONDARY_CURRENCY_INSUFFICIENT = "User secondary currency Credit Balance Is Not Enough";
    private final String IAB_USER_INVENTORY_INSUFFICIENT = "App Inventory Is Not Enough";
    private final String IAB_APP_TRANSACTION_RESPONSE_AUTHENTICATION_FAILED = "Server Response authentication failed";
    private static final String IAB_CANT_CONSUM_RELATED_PRODUCT = "Can't Consume Related Product";
    private static final String IAB_NOT_EXISTING_RELATED_PRODUCT = "Related product doesn't exist";


    /**
     * Public and reassignable. If it is null and errorMessage is null or empty, getMessage throws.
     */
    public RenbedorResponse errorType;
    /**
     * Held in its own field, apart from Throwable's cause chain, so standard stack-trace printing
     * does not show it.
     */
    public Exception exception;

    /**
     * An unknown code yields NON, e.g. new LiErrorHandler(999) has errorType NON. Code 2017 yields
     * ACTION_DONE_LOCALY.
     */
    public LiErrorHandler(int responseType) {
        errorType = RenbedorResponse.fromInt(responseType);
    }

    /**
     * A null or empty responseMessage here is what lets getMessage fall back to the per-type text.
     */
    public LiErrorHandler(int responseType, String responseMessage) {
        errorType = RenbedorResponse.fromInt(responseType);
        this.errorMessage = responseMessage;
    }

    /**
     * No null check is made here, so a null type is only noticed when getMessage reaches its
     * switch.
     */
    public LiErrorHandler(RenbedorResponse errorType) {
        this.errorType = errorType;
    }

    public LiErrorHandler(RenbedorResponse errorType, String errorMessage) {
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }

    /**
     * ex is stored in the exception field only. It is not passed to Exception's constructor.
     */
    public LiErrorHandler(RenbedorResponse errorType, String errorMessage, Exception ex) {
        this.errorType = errorType;
        this.errorMessage = errorMessage;
        this.exception = ex;
    }

    public RenbedorResponse getErrorType() {
        return errorType;
    }

    /**
     * Response codes, one int per constant. Lookups by int go through intToTypeMap and lookups by
     * constant go through renbedorResponseToInt.
     */
    public enum RenbedorResponse {
        /**
         * The codes are not contiguous. Any int in a gap, such as 13 through 19 or 44 through 199,
         * has no constant and comes back from fromInt as NON.
         */
        RESPONSE_ERROR(0),
        RESPONSE_SUCCESSFUL(1),
        RESPONSE_ACCESS_DENIED(2),
        RESPONSE_ACCESS_NO_DATA(3),
        RESPONSE_APP_USER_NOT_EXIST(4),
        RESPONSE_APP_USER_NAME_EXIST(5),
        RESPONSE_APP_USER_NAME_NOT_VALID(6),
        RESPONSE_APP_USER_PASSWORD_NOT_VALID(7),
        RESPONSE_APP_USER_NAME_DOES_NOT_MATCH(8),
        RESPONSE_APP_USER_PASSWORD_DOES_NOT_MATCH(9),
        RESPONSE_APP_USER_LOGOUT_FAILED(10),
        RESPONSE_APP_USER_NOT_REGISTERED(11),
        RESPONSE_APP_USER_IS_ALREADY_REGISTERED(12),
        RESPONSE_HASH_DOES_NOT_MATCH(20),
        RESPONSE_MD5_DOES_NOT_MATCH(21),
        RESPONSE_APP_DEVICE_NOT_EXIST(30),
        RESPONSE_FACEBOOK_TOKEN_EXPIRED(38),
        RESPONSE_PLATFORM_NOT_VALID(41),
        RESPONSE_Framework_NOT_VALID(42),
        RESPONSE_SDK_NOT_VALID(43),
        RESPONSE_APP_TRANSACTION_RECEIPT_NOT_VALID(200),
        RESPONSE_APP_TRANSACTION_RECEIPT_EXISTS(201),
        RESPONSE_APP_STORE_ITEM_NOT_VALID(202),
        RESPONSE_APP_PRODUCT_NOT_VALID(203),
        RESPONSE_APP_TRANSACTION_PARAMETERS_NOT_VALID(204),
        RESPONSE_APP_INVENTORY_IS_NOT_ENOUGH(205),
        /**
         * NON is what fromInt returns for any int not in intToTypeMap, including negatives.
         */
        NON(2000),
        User_ALREADY_REGISTERED(2001),
        CANT_GET_VALID_TOKEN(2002),
        APPLICATION_KEY_ERROR(2003),
        SERVER_UNAVILABLE(2004),
        ERROR_IN_PARSING_DEVICE_DATA(2005),
        ERROR_IN_PARSING_SERVER_RESPONSE_DATA(2006),
        COMMUNICATION_ERROR(2007),
        RENBEDOR_CONFIG_NOT_FOUND(2008),
        ERROR_PARSING_RENBEDOR_CONFIG_FILE(2009),
        INPUT_VALUES_ERROR(2010),
        NULL_ITEM(2011),
        NO_HASH_MAC_ALGOTITHAM(2012),
        CANT_GET_NEW_LOCATION(2013),
        MISSING_LOCATION_PERMISSION(2014),
        OUT_OF_MEMORY(2015),
        ACTION_DOES_NOT_EXIST(2016),
        COLLISION(2017),
        NO_AVAILABLE_WRITE_DB_CONNECTION(2018),
        SEMAPHORE_INTERRUPTED(2019),
        INVALID_RESPONSE_VALUES(2020),
        /**
         * toInt(COLLISION) still returns 2017, because the reverse map is keyed by constant and
         * not by code.
         */
        ACTION_DONE_LOCALY(2017),
        TIMEOUT(2100),
        INVALID_RESPONSE_FROM_SERVER(2201),
        INIT_FROM_HD(2300),
        INSUFFICIENT_MAIN_CURRENCY(2301),
        INSUFFICIENT_SECOND_CURRENCY(2302),
        INSUFFICIENT_INVENTORY_FROM_HD(2303),
        CANT_CONSUME_RELATED_PRODUCT(2304),
        RELATED_PRODUCT_DOES_NOT_EXIST(2305),
        SERVER_PURCHASE_VERIFICATION_FAILED(2306),
        PURCHASED_CANCELED(2307),
        AMOUNT_MUST_BE_POSITIVE(2308),
        QUANTITY_MUST_BE_POSITIVE(2309),
        LOCATION_FAILS(2400),
        SESSION_NOT_INITIALIZE(2500),
        FACEBOOK_FAILED(2600),
        CONFIGURATION_ERROR(2700);

        static {

            // values() returns the constants in declaration order, and that order decides which
            // constant the later put keeps for a shared code.
            final RenbedorResponse[] responses = RenbedorResponse.values();

            for (int i = 0; i < responses.length; i++) {

                // Two constants share a code (COLLISION and ACTION_DONE_LOCALY at 2017), so put()
                // overwrites and the constant declared later wins. fromInt(2017) yields
                // ACTION_DONE_LOCALY; COLLISION is never produced from an int.
                intToTypeMap.put(responses[i].Response, responses[i]);
                renbedorResponseToInt.put(responses[i], responses[i].Response);
            }
        }

        /**
         * Assigned once in the constructor and read both by response() and by the static block
         * that fills the maps.
         */
        private final int Response;

        RenbedorResponse(int response) {

            this.Response = response;
        }

        /**
         * Gives the same number as toInt but reads the field directly, so it needs no map lookup.
         */
        public int response() {
            return this.Response;
        }

        /**
         * i is autoboxed for the lookup. For example, fromInt(1) gives RESPONSE_SUCCESSFUL, while
         * fromInt(-1) finds nothing and gives NON.
         */
        public static RenbedorResponse fromInt(int i) {
            RenbedorResponse type = LiErrorHandler.intToTypeMap.get(i);
            if (type == null) {
                type = RenbedorResponse.NON;
            }
            return type;
        }

        /**
         * get returns an Integer that is unboxed to int here. For a null argument the lookup
         * yields null and the unboxing throws NullPointerException.
         */
        public static int toInt(RenbedorResponse response) {
            return LiErrorHandler.renbedorResponseToInt.get(response);
        }
    }

    /**
     * Overriding this also changes toString and printed stack traces, since Throwable builds those
     * from getLocalizedMessage, which calls getMessage.
     */
    @Override
    public String getMessage() {
        // result starts as errorMessage. Every type whose case sets nothing therefore returns this
        // same value.
        String result = errorMessage;

        // A null or empty errorMessage falls through to the per-type text. The field starts as
        // "", so the type-only constructors get the text chosen below.
        if (errorMessage != null && errorMessage.length() > 0) {
            result = errorMessage;
        } else {

            // Reached only when errorMessage is null or empty; a null errorType at that point
            // throws NullPointerException from the switch.
            switch (errorType) {
                // Types whose case sets nothing leave result as errorMessage (null or ""), so
                // getMessage returns that for them.
                case ACTION_DONE_LOCALY:
                    break;
                case ACTION_DOES_NOT_EXIST:
                    break;
                case AMOUNT_MUST_BE_POSITIVE:
                    break;
                case RENBEDOR_CONFIG_NOT_FOUND:
                    break;
                // In the case labels these names are enum constants, while on the right-hand side
                // the same simple names resolve to this class's String fields. For example,
                // APPLICATION_KEY_ERROR is the constant in the label and the text field in the
                // assignment.
                case APPLICATION_KEY_ERROR:
                    result = APPLICATION_KEY_ERROR;
                    break;
                case CANT_GET_NEW_LOCATION:
                    result = CANT_GET_LOCATION;
                    break;
                case CANT_GET_VALID_TOKEN:
                    result = RESPONSE_CANT_GET_VALID_TOKEN;
                    break;
                case COLLISION:
                    break;
                case COMMUNICATION_ERROR:
                    result = COMMUNICATION_ERROR;
                    break;

                case ERROR_IN_PARSING_DEVICE_DATA:
                    result = ERROR_PARSING_REQUEST_VALUES;
                    break;
                case ERROR_IN_PARSING_SERVER_RESPONSE_DATA:
                    result = ERROR_PARSING_RESPONSE_VALUES;
                    break;
                case ERROR_PARSING_RENBEDOR_CONFIG_FILE:
                    break;
                case INIT_FROM_HD:
                    break;
                case INPUT_VALUES_ERROR:
                    result = INPUT_ERROR;
                    break;
                case INSUFFICIENT_INVENTORY_FROM_HD:
                    result = IAB_USER_INVENTORY_INSUFFICIENT;
                    break;
                case INSUFFICIENT_MAIN_CURRENCY:
                    result = IAB_USER_MAIN_CURRENCY_INSUFFICIENT;
                    break;
                case INSUFFICIENT_SECOND_CURRENCY:
                    result = IAB_USER_SECONDARY_CURRENCY_INSUFFICIENT;
                    break;
                // INVALID_RESPONSE_FROM_SERVER reuses the transaction-authentication text rather
                // than a text of its own.
                case INVALID_RESPONSE_FROM_SERVER:
                    result = IAB_APP_TRANSACTION_RESPONSE_AUTHENTICATION_FAILED;
                    break;
                case INVALID_RESPONSE_VALUES:
                    break;
                case LOCATION_FAILS:
                    break;
                case MISSING_LOCATION_PERMISSION:
                    result = MISSING_LOCATION_PERMISSION;
                    break;
                case NON:
                    break;
                case NULL_ITEM:
                    result = NULL_ITEM;
                    break;
                case NO_AVAILABLE_WRITE_DB_CONNECTION:
                    break;
                case NO_HASH_MAC_ALGOTITHAM:
                    result = NO_HASH_ALGO;
                    break;
                case OUT_OF_MEMORY:
                    result = OUT_OF_MEMORY;
                    break;
                case PURCHASED_CANCELED:
                    break;
                case QUANTITY_MUST_BE_POSITIVE:
                    break;
                case RESPONSE_ACCESS_DENIED:
                    result = RESPONSE_ACCESS_DENIED;
                    break;
                case RESPONSE_ACCESS_NO_DATA:
                    result = RESPONSE_ACCESS_NO_DATA;
                    break;
                case RESPONSE_APP_DEVICE_NOT_EXIST:
                    result = RESPONSE_DEVICE_NOT_EXIST;
                    break;
                // This shares its text with INSUFFICIENT_INVENTORY_FROM_HD, so both inventory
                // types read the same.
                case RESPONSE_APP_INVENTORY_IS_NOT_ENOUGH:
                    result = IAB_USER_INVENTORY_INSUFFICIENT;
                    break;
                // A product type gets the virtual-good text, while the store-item case below gets
                // the virtual-currency text.
                case RESPONSE_APP_PRODUCT_NOT_VALID:
                    result = IAB_APP_VIRTUAL_GOOD_NOT_VALID;
                    break;
                case RESPONSE_APP_STORE_ITEM_NOT_VALID:
                    result = IAB_APP_VIRTUAL_CURRENCY_NOT_VALID;
                    break;
                case RESPONSE_APP_TRANSACTION_PARAMETERS_NOT_VALID:
                    result = IAB_APP_TRANSACTION_PARAMETERS_NOT_VALID;
                    break;
                case RESPONSE_APP_TRANSACTION_RECEIPT_EXISTS:
                    result = IAB_APP_TRANSACTION_RECEIPT_EXISTS;
                    break;
                case RESPONSE_APP_TRANSACTION_RECEIPT_NOT_VALID:
                    result = IAB_APP_TRANSACTION_RECEIPT_NOT_VALID;
                    break;
                case RESPONSE_APP_USER_IS_ALREADY_REGISTERED:
                    result = RESPONSE_USER_IS_ALREADY_REGISTER;
                    break;
                case RESPONSE_APP_USER_LOGOUT_FAILED:
                    result = RESPONSE_USER_LOGOUT_FAILED;
                    break;
                case RESPONSE_APP_USER_NAME_DOES_NOT_MATCH:
                    result = RESPONSE_USER_NAME_NOT_MATCH;
                    break;
                case RESPONSE_APP_USER_NAME_EXIST:
                    result = RESPONSE_USER_EXIST;
                    break;
                case RESPONSE_APP_USER_NAME_NOT_VALID:
                    result = RESPONSE_USER_NAME_NOT_VALID;
                    break;
                case RESPONSE_APP_USER_NOT_EXIST:
                    result = RESPONSE_USER_NOT_EXIST;
                    break;
                case RESPONSE_APP_USER_NOT_REGISTERED:
                    result = RESPONSE_USER_NOT_REGISTER;
                    break;
                case RESPONSE_APP_USER_PASSWORD_DOES_NOT_MATCH:
                    result = RESPONSE_USER_PASSWORD_NOT_MATCH;
                    break;
                case RESPONSE_APP_USER_PASSWORD_NOT_VALID:
                    result = RESPONSE_USER_PASSWORD_NOT_VALID;
                    break;
                // RESPONSE_ERROR, code 0, gets the plain generic text.
                case RESPONSE_ERROR:
                    result = RESPONSE_ERROR;
                    break;
                case RESPONSE_FACEBOOK_TOKEN_EXPIRED:
                    break;
                case RESPONSE_Framework_NOT_VALID:
                    result = RESPONSE_FRAMEWORK_NOT_VALID;
                    break;
                case RESPONSE_HASH_DOES_NOT_MATCH:
                    result = RESPONSE_HASH_DOESNT_MATCH;
                    break;
                case RESPONSE_MD5_DOES_NOT_MATCH:
                    result = RESPONSE_MD5_DOESNT_MATCH;
                    break;
                case RESPONSE_PLATFORM_NOT_VALID:
                    result = RESPONSE_PLATFORM_NOT_VALID;
                    break;
                case RESPONSE_SDK_NOT_VALID:
                    result = RESPONSE_SDK_VERSION_NOT_VALID;
                    break;
                // A success type built with the type-only constructor returns "" here, because its
                // case sets nothing and the field starts empty.
                case RESPONSE_SUCCESSFUL:
                    break;
                case SEMAPHORE_INTERRUPTED:
                    break;
                case SERVER_PURCHASE_VERIFICATION_FAILED:
                    break;
                case SERVER_UNAVILABLE:
                    result = RESPONSE_SERVER_UNAVAILABLE;
                    break;
                case SESSION_NOT_INITIALIZE:
                    break;
                case TIMEOUT:
                    break;
                case User_ALREADY_REGISTERED:
                    break;
                case CANT_CONSUME_RELATED_PRODUCT:
                    result = IAB_CANT_CONSUM_RELATED_PRODUCT;
                    break;
                case RELATED_PRODUCT_DOES_NOT_EXIST:
                    result = IAB_NOT_EXISTING_RELATED_PRODUCT;
                    break;
                // Of the declared constants, only FACEBOOK_FAILED and CONFIGURATION_ERROR have no
                // case of their own and reach here. So does any constant added later, and for all
                // of these the result stays errorMessage.
                default:
                    break;

            }
        }

        // The result is never null-checked, so callers can receive null when errorMessage is null
        // and the type has no built-in text.
        return result;
    }

    /**
     * Returns this, so new LiErrorHandler(type).setAction(a) can be thrown in one expression.
     * Calling it again replaces the earlier action.
     */
    public LiErrorHandler setAction(LiRequestConst.RequestAction action) {
        this.action = action;
        return this;
    }

}
