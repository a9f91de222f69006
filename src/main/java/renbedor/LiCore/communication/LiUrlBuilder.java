/*
 * Builds the full web-service URL for a request in three steps. The request's class name picks the
 * service page, and development mode plus the sandbox setting pick the host. A configured server
 * URL then replaces that host, and the action appends the method name. As a side effect, it marks
 * write actions on the request itself.
 */
package renbedor.LiCore.communication;

import renbedor.LiCore.LiConfigInner;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.Push.LiObjPushMessage;

class LiUrlBuilder extends LiRequestConst {
	/**
	 * Computed once when the class loads, so later schema-version changes are not seen; a schema
	 * version of 3 gives "V3", and URLs look like host/V3/Page.asmx/Method.
	 */
	protected static String serverVersion = ("V" + LiConfigInner.getSchemaVersion());

	protected static String buildURL(LiObjRequestInner request) {
		String URL = null;
		String kClassName = request.kClassName;
		RequestAction Action = request.Action;

		String classStr;
		// A null class name throws NullPointerException here; any name not matched below falls
		// through to ObjectWebService.asmx.
		if (kClassName.equals("User"))
			classStr = "UserWebService.asmx";
		else if (kClassName.equals("IAP")
				|| kClassName.equals("VirtualGood")
				|| kClassName.equals("IapAction")
				|| kClassName.equals("GET_STORE"))
			classStr = "IapWebService.asmx";
		else if (kClassName.equals("ProfileData")
				|| kClassName.equals("ProfileSettings")
				|| kClassName.equals("Promotion"))
			classStr = "PromotionWebService.asmx";
		else if (kClassName.equals("aws"))
			classStr = "FilesWebService.asmx";
		else if (kClassName.equals("AnAction"))
			classStr = "AnalyticsWebService.asmx";
		else if (kClassName.equals(LiObjPushMessage.kClassName))
			classStr = "PushWebService.asmx";
		else
			classStr = "ObjectWebService.asmx";

		String enviorment;
		// Development mode selects the stage hosts; inside each branch the sandbox setting chooses
		// sandbox over live.
		if (isDevelopmentMode) {
			if (LiConfigInner.isSandbox()) {
				enviorment = ("https://stagesandbox.api.example/"
						+ serverVersion + "/");
			} else
				enviorment = ("https://stagelive.api.example/" + serverVersion + "/");
		} else {
			if (LiConfigInner.isSandbox()) {
				enviorment = ("https://sandbox.api.example/"
						+ serverVersion + "/");
			} else
				enviorment = ("https://live.api.example/" + serverVersion + "/");
		}
		// A base URL set in the configuration replaces the hosts above.
		if (LiConfigInner.getServerUrl().length() > 0)
			enviorment = LiConfigInner.getServerUrl() + serverVersion + "/";

		// With a configured server URL, only the version and "/" are appended to it, so that URL
		// must end in "/" itself. A null action throws NullPointerException in this switch, and
		// any action without a case reaches default, which leaves URL null.
		switch (Action) {
		case RETURN_TO_ONTLINE:
			URL = enviorment + classStr + "/UpdateDatabase";
			break;
		case GET_ARRAY:
		case GET_ACTION:
		case GET_ARRAY_IN_RADIUS:
			URL = enviorment + classStr + "/GetData";
			break;
		case INIT_RENBEDOR:
			URL = enviorment + classStr + "/InitRenbedor";
			break;
		case ADD_ACTION:
		case DELETE_ACTION:
		case UPDATE_ACTION:
		case UPLOAD_FILE:
		case UPDATE_ACTION_BUNDLE_VERSION:
			// WriteAction is set only for these five actions. UPDATE_POSITION and
			// RETURN_TO_ONTLINE call the same UpdateDatabase method without setting it.
			request.WriteAction = true;
			URL = enviorment + classStr + "/UpdateDatabase";
			break;
		case REGISTER_DEVICE:
			URL = enviorment + classStr + "/RegisterDevice";
			break;
		case REGISTER_USER:
			URL = enviorment + classStr + "/RegisterUser";
			break;
		case UPDATE_USER_USERNAME:
			URL = enviorment + classStr + "/ChangeUserName";
			break;
		case UPDATE_USER_PASSWORD:
			URL = enviorment + classStr + "/ChangeUserPassword";
			break;
		case LOGOUT_USER:
			URL = enviorment + classStr + "/LogoutUser";
			break;
		case FORGOT_PASSWORD:
			URL = enviorment + classStr + "/ForgotPassword";
			break;
		case UPDATE_DEVICE:
			URL = enviorment + classStr + "/UpdateDevice";
			break;
		case LOGIN_USER:
			URL = enviorment + classStr + "/LoginUser";
			break;
		case UPDATE_POSITION:
			URL = enviorment + classStr + "/UpdateDatabase";
			break;
		case LOGIN_WITH_FB:
			URL = enviorment + classStr + "/LoginUserFacebook";
			break;
		case GET_FACEBOOK_FRIENDS:
			URL = enviorment + classStr + "/FindFriendsFacebook";
			break;
		case GET_PROFILE_SETTING:
			URL = enviorment + classStr + "/GetProfileSettings";
			break;
		case GET_PROFILE_DATA:
			URL = enviorment + classStr + "/GetProfileData";
			break;
		case UPDATE_PROFILE_DATA:
			URL = enviorment + classStr + "/UpdateProfileData";
			break;
		case DO_IAP_ACTION:
			URL = enviorment + classStr + "/DoIapAction";
			break;
		case GET_STORE:
			URL = enviorment + classStr + "/GetStore";
			break;
		case GET_PROMOTION:
			URL = enviorment + classStr + "/GetPromotion";
			break;
		case GET_THIRD_PARTY_ACTION:
			URL = enviorment + classStr + "/GetTPAction";
			break;
		case GET_INVENTORY:
			URL = enviorment + classStr + "/GetInventory";
			break;
		case UPDATE_VIRTUAL_GOOD_DATA:
			URL = enviorment + classStr + "/SaveForCurrentUser";
			break;
		case GET_DELETED_LIST:
			URL = enviorment + classStr + "/GetDeletedList";
			break;
		case SEND_PUSH:
			URL = enviorment + classStr + "/SendMessage";
			break;
		case GET_AMAZON_CREDENTIAL:
			URL = enviorment + classStr + "/GetAmazonCredentials";
			break;
		case SEND_ANALYTICS:
			URL = enviorment + classStr + "/UpdateAnalytics";
			break;
		case GET_SERVER_TIME:
			URL = enviorment + classStr + "/GetServerTime";
			break;
		default:
			break;
		}

        // The null URL from an unmatched action is logged and returned as is, so callers must
        // handle null.
        LiLogger.logDebug("URL:", URL);

		return URL;
	}
}
