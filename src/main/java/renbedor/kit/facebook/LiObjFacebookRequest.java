/*
 * Runs a server request that needs a Facebook access token, either a login or a friends fetch
 * chosen by the request's Action. It gets the token through a Facebook SDK Session and relays the
 * outcome to a caller-supplied callback. The object registers itself as kFBcallBack and as the
 * Session status callback, so SDK state changes arrive in call() and results and errors arrive in
 * its own onFBLoginResponse, onGetFriendsResponse and onFBError. Those forward to the stored user
 * callback on the UI thread of the supplied Activity or Fragment. Two static flags are shared by
 * all instances: isRunningRequest refuses a second start until a result or error clears it, and
 * isRedo allows one retry of token acquisition per request.
 */
package renbedor.kit.facebook;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Base64;

import renbedor.LiCore.LiConfigInner;
import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiErrorHandler.RenbedorResponse;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst.LiObjResponse;
import renbedor.kit.facebook.LiFacebookResponse.LiFacebookResponseGetFriends;
import renbedor.kit.facebook.LiFacebookResponse.LiFacebookResponseLogin;

import com.renbedor.User.User;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;

public class LiObjFacebookRequest extends LiObjRequest implements StatusCallback,LiFacebookResponseLogin,LiFacebookResponseGetFriends{
	
	/**
	 * User-facing callbacks that receive the forwarded results; each setFacebookCallback call
	 * fills at most one of the two.
	 */
	LiFacebookResponseLogin loginResponseCallback; 
	LiFacebookResponseGetFriends getFriendsResonseCallback;

	
	/**
	 * Static, so shared by every instance: set by doRedoGetAccessToken so token acquisition is
	 * retried at most once, and reset only by clear(). While true, call() sends whatever token an
	 * opened Session holds.
	 */
	private static boolean isRedo = false;
	/**
	 * Static guard against overlapping requests across all instances; set by the single-argument
	 * start methods and reset by clear() when a result or a non-retried error is forwarded.
	 */
	private static boolean isRunningRequest = false;
	
	/**
	 * Drive the sign-in UI and pick the UI thread for forwarded callbacks; the fragment's activity
	 * is preferred when attached. Both are nulled before each forwarded result or error.
	 */
	private Activity loginActivity;
	private Fragment loginFragment;
	
	private static LiObjFacebookRequest instance = null;
	private static Activity requestActivity;
	
	private static Handler mHandler;
	String ClassName = "";
	static String TAG = "LiObjFacebookRequest";
	
	public LiObjFacebookRequest(){
		super();
		this.ClassName = "";
	}
	/**
	 * 
	 * generateKeyHash
	 *
	 * Generates the signed KeyHash that should be used to register to the Facebook project
	 * 
	 * @return string represent the Hash key for Facebook store
	 * */
	private static String generateKeyHash() {
		// Stays empty when mContext is null or the package lookup or digest fails; with several
		// signing certificates each hash is logged and only the last is returned.
		String strKeyHash = "";

		if (mContext != null) {
			// this code generates and prints the Key hash
			try {

				PackageInfo info = mContext.getPackageManager().getPackageInfo(
						mContext.getApplicationContext().getPackageName(),
						PackageManager.GET_SIGNATURES);
				LiLogger.logInfo(TAG,
						"Singined " + String.valueOf(info.signatures.length)
						+ " Key hash");
				// Each signature is hashed with SHA (SHA-1) and Base64-encoded; Base64.DEFAULT
				// wraps lines, so the string ends with a newline.
				for (Signature signature : info.signatures) {
					MessageDigest md = MessageDigest.getInstance("SHA");
					md.update(signature.toByteArray());
					strKeyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
					LiLogger.logDebug(TAG+ " Facebook keyHas", strKeyHash);
				}
			} catch (NameNotFoundException e) {
				LiLogger.logInfo(TAG, e.getMessage());
			} catch (NoSuchAlgorithmException e) {
				LiLogger.logInfo(TAG, e.getMessage());
			}

		} else {
			LiLogger.logInfo(TAG, "initalize renbedor before hashKey");
		}
		return strKeyHash;
	}
	/**
	 * set the callback for Facebook request form main Thread calling start Facebook
	 * */
	public void setFacebookCallback(Object obj) {
		// This request's kFBcallBack points at the request itself, which implements both response
		// interfaces. Error paths that test it therefore always take the LiFacebookResponseLogin
		// branch and land in this.onFBError, which then picks the user callback.
		this.kFBcallBack = this;
		// An object implementing both interfaces is stored only as the login callback because of
		// the else-if; an object implementing neither leaves both callbacks unchanged.
		if(obj instanceof LiFacebookResponseLogin){
			this.loginResponseCallback = (LiFacebookResponseLogin)obj;
		}
		else if(obj instanceof LiFacebookResponseGetFriends) {
			this.getFriendsResonseCallback = (LiFacebookResponseGetFriends)obj;
		}
	}
	/**
	 * Resets only the shared static flags; the per-instance callbacks and view references are
	 * untouched.
	 */
	private static void clear(){
		LiLogger.logDebug(TAG, "Clearing facebook request");
		isRedo = false;
		isRunningRequest = false;

	}
	/**
	 * startFacebookRequest
	 * 
	 * Initialize the request for GetAccessToken. 
	 * Starting the facebook API. 
	 * sending request to server <br/>
	 * 
	 * @param activity - Activity which will be used for visual sign in process
	 * */
	public void startFacebookRequest(Activity activity) {
		// The flag is set before delegating, so a start made while a request runs is refused here
		// and the running request keeps its flag.
		if(isRunningRequest){
			LiLogger.logError(TAG, "Alreay running Facebook request");
			sendError("Alreay running Facebook request");
		} else if(activity == null){
			LiLogger.logError(TAG, "Activity is null");
			sendError("Activity is null");
		} else {
			isRunningRequest = true;
			startFacebookRequest(activity, null);
		}
	}
	/**
	 * startFacebookRequest
	 * 
	 * Initialize the request for GetAccessToken. 
	 * Starting the facebook API.
	 * sending request to server <br/>
	 * 
	 * @param fragment - Fragment which will be used for visual sign in process
	 * */
	public void startFacebookRequest(Fragment fragment) {
		if(isRunningRequest){
			LiLogger.logError(TAG, "Alreay running Facebook request");
			sendError("Alreay running Facebook request");
		} else if(fragment == null){
			LiLogger.logError(TAG, "Fragment is null");
			sendError("Fragment is null");
		} else {
			isRunningRequest = true;
			startFacebookRequest(null, fragment);
		}
	}
	/**
	 * Errors are built as INPUT_VALUES_ERROR; the login callback wins when both are set, and with
	 * neither set nothing is reported beyond the caller's log line.
	 */
	private void sendError(String error) {
		// The refused start goes straight to the user callback: this.onFBError would clear the
		// flags and references of a request that is still running.
		if(loginResponseCallback != null) {
			loginResponseCallback
			.onFBError(new LiErrorHandler(RenbedorResponse.INPUT_VALUES_ERROR, error));
		} else if(getFriendsResonseCallback != null) {
			getFriendsResonseCallback
			.onFBError(new LiErrorHandler(RenbedorResponse.INPUT_VALUES_ERROR, error));
		}

	}
	/**
	 * startFacebookRequest
	 * 
	 * Initialize the request for GetAccessToken. 
	 * Starting the facebook API.
	 * sending request to server <br/>
	 * 
	 * @param fragment - Fragment which will be used for visual sign in process
	 * @param activity - Activity which will be used for visual sign in process
	 * */
	public void startFacebookRequest(Activity activity,
			Fragment fragment) {
		// Only the logging inside generateKeyHash matters here; its return value is not kept.
		generateKeyHash();

		// Stored before any check so the status callback, the result methods and
		// doRedoGetAccessToken can find the UI later.
		this.loginFragment = fragment;
		this.loginActivity = activity;

		if(fragment!=null && fragment.getActivity()!=null){
			requestActivity = fragment.getActivity();
		}
		else{
			requestActivity = activity;
		}




		// Both the Facebook manager and the config switch must be on, otherwise a
		// CONFIGURATION_ERROR is reported. When kFBcallBack is this object, each error branch
		// below reaches this.onFBError, which forwards the error and clears the shared state.
		if (LiCoreManager.fbManager !=null && LiConfigInner.isFacebookEnabled()) { // if facebook is in use
			// Reachable only when this three-argument method is called directly, since the
			// single-argument overloads reject null first.
			if (activity == null && fragment == null) {
				if(kFBcallBack != null){
					if(kFBcallBack instanceof LiFacebookResponseLogin) {
						((LiFacebookResponseLogin)kFBcallBack).onFBError(new LiErrorHandler(RenbedorResponse.INPUT_VALUES_ERROR, " Must supply Activity Or Fragment "));
					}
					else if(kFBcallBack instanceof LiFacebookResponseGetFriends) {
						((LiFacebookResponseGetFriends)kFBcallBack).onFBError(new LiErrorHandler(RenbedorResponse.INPUT_VALUES_ERROR, " Must supply Activity Or Fragment "));
					}
				}

			}
			else if (!isOnline()) {

				// COMMUNICATION_ERROR when isOnline() reports no connection; nothing is sent to
				// Facebook.
				if(kFBcallBack != null){
					LiErrorHandler error = new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR, "No Interent connection.\nUser operation require Internet Connection");
					if(kFBcallBack instanceof LiFacebookResponseLogin) {
						((LiFacebookResponseLogin)kFBcallBack).onFBError(error);
					}
					else if(kFBcallBack instanceof LiFacebookResponseGetFriends) {
						((LiFacebookResponseGetFriends)kFBcallBack).onFBError(error);
					}
				}
			}
			else {
				// Login opens a new Session through handleLogin and the token is sent once call()
				// sees it opened; the friends fetch reuses or creates the active Session and sends
				// its current token at once.
				switch (Action) {

				/** handle Facebook token request */
				case LOGIN_WITH_FB:
					handleLogin(activity, fragment);
					break;
				case GET_FACEBOOK_FRIENDS:

					// The activity wins over the fragment; with a null activity the fragment is
					// non-null here because of the first branch. getSession may hand back a
					// Session that has not been opened.
					Session session = getSession(activity==null? fragment.getActivity() : activity);

					String facebookToken = session.getAccessToken();
					// Only the empty string counts as a missing token, which yields an
					// INPUT_VALUES_ERROR asking for a login first.
					if(!"".equals(facebookToken)){
						makeRequest(facebookToken);
					}
					else {
						if(kFBcallBack != null){

							// This object implements LiFacebookResponseGetFriends, so when it is
							// kFBcallBack the error takes this branch.
							if(kFBcallBack instanceof LiFacebookResponseGetFriends) {
								LiErrorHandler error = new LiErrorHandler(RenbedorResponse.INPUT_VALUES_ERROR, "No facebook access Token, Please Login first");
								((LiFacebookResponseGetFriends)kFBcallBack).onFBError(error);
							}

						}
					}
					break;
				// Other actions make no request and no callback, and the running flag stays set.
				default:
					break;
				}
			}

		} else {
			LiLogger.logInfo(TAG, "To Use Facebook, Please enable Facebook in LiConfigInner.EnableFacebook and add Facebook library");
			LiErrorHandler error = new LiErrorHandler(RenbedorResponse.CONFIGURATION_ERROR, "To Use Facebook, Please enable Facebook in LiConfigInner.EnableFacebook and add Facebook library");
			if(kFBcallBack != null){

				if(kFBcallBack instanceof LiFacebookResponseLogin) {
					((LiFacebookResponseLogin)kFBcallBack).onFBError(error);
				}
				else if(kFBcallBack instanceof LiFacebookResponseGetFriends) {
					((LiFacebookResponseGetFriends)kFBcallBack).onFBError(error);
				}
			}

		}
	}
	/** Open a new Facebook {@link Session} if needed */
	private Session getSession(Activity ctx) {

		// An existing active Session is returned whatever its state. Without one, a key still
		// starting with the placeholder text opens a Session through openActiveSession with login
		// UI allowed and this as callback; a real key builds a Session for that application id and
		// makes it active without opening it.
		Session session = Session.getActiveSession();
		if (session == null) {
			if (LiConfigInner.getFbApplicationKey().startsWith( "<FB_APPLICATION_KEY>" )) {
				session = Session.openActiveSession(ctx, true, this);
			}
			else {
				session = new Session.Builder(ctx).setApplicationId(LiConfigInner.getFbApplicationKey()).build();
				Session.setActiveSession(session);
			}
		}
		return session;
	}
	/**handle Facebook login */
	private void handleLogin(Activity activity, Fragment fragment) {

		// When disabled only a log line is written and no callback fires.
		if (LiConfigInner.isFacebookEnabled()) {
			// Adds raw server responses to the SDK log output; the setting is global to the SDK
			// and is added again on every login.
			Settings.addLoggingBehavior( LoggingBehavior.INCLUDE_RAW_RESPONSES );
			/** Create a {@link Session} for the current ActiveSession if needed, and initialize the access token */
			Session currentSession = Session.getActiveSession();
			// Closing and clearing the previous Session's token makes each login acquire a fresh
			// token instead of reusing a cached one.
			if (currentSession != null){
				currentSession.closeAndClearTokenInformation();			
			}
			// Same placeholder test as getSession. The new Session is made active so getSession
			// and doRedoGetAccessToken find it.
			if (LiConfigInner.getFbApplicationKey().startsWith( "<FB_APPLICATION_KEY>" )) {
				currentSession = new Session(mContext);
			}
			else {
				currentSession = new Session.Builder(mContext).setApplicationId(LiConfigInner.getFbApplicationKey()).build();	
			}
			    	    	  
			Session.setActiveSession(currentSession);
			// The activity takes precedence when both views are supplied.
			if(activity!=null){
				handleActivityLogin(activity, currentSession);
			}
			else{
				handleFragmentLogin(fragment, currentSession);
			}
		} else {
			LiLogger.logInfo(TAG, "To Use Facebook, Please enable Facebook in LiConfigInner.EnableFacebook");
		}
	}
	private void handleFragmentLogin(Fragment fragment, Session currentSession) {
		loginFragment = fragment;
		// A fresh Session is neither opened nor closed, so this branch is the usual one after
		// handleLogin. A non-empty permission list from LiFBmanager opens for publish with those
		// permissions, otherwise the Session opens for read; either way call() gets the outcome.
		if (!currentSession.isOpened() && !currentSession.isClosed()) {
			List<String> permissions = LiFBmanager.getInstance().getPermissions();
			if(!permissions.isEmpty()){
				currentSession.openForPublish(new Session.OpenRequest(fragment)
				.setCallback(this)
				.setPermissions(LiFBmanager.getInstance().getPermissions()));
			}
			else{
				currentSession.openForRead(new Session.OpenRequest(fragment).setCallback(this));
			}
		} else {
			// Any other state reopens through the SDK's active-session helper, with the fragment
			// driving the login UI.
			Session.openActiveSession(mContext, fragment, true, this);
		}
	}

	private void handleActivityLogin(Activity activity, Session currentSession) {
		loginActivity = activity;
		if (!currentSession.isOpened() && !currentSession.isClosed()) {
			List<String> permissions = LiFBmanager.getInstance().getPermissions();
			if(!permissions.isEmpty()){
				currentSession.openForPublish(new Session.OpenRequest(activity)
				.setCallback(this)
				.setPermissions(LiFBmanager.getInstance().getPermissions()));
			}
			else{
				currentSession.openForRead( new Session.OpenRequest(activity).setCallback(this) );
			}
		} else if (!currentSession.isOpened() && currentSession.getState() != SessionState.CREATED_TOKEN_LOADED) {
			Session.openActiveSession(activity, true, this);
		} else {
			// An already opened Session skips login and sends its current token straight away.
			makeRequest(currentSession.getAccessToken());
		}
	}
	/**
	 * Adds the token as the FacebookAccessToken parameter and starts the async send. A
	 * LiErrorHandler thrown meanwhile goes to onFBError, which retries on a first expired-token
	 * error or else forwards the error.
	 */
	protected void makeRequest(String facebookToken) {
		LiLogger.logDebug(TAG, "Received Token, Running Request");

		try {
			addParametersArrayValue("FacebookAccessToken", facebookToken);
			startASync();
		} catch (LiErrorHandler e) {
			e.printStackTrace();
			onFBError(e);
		}
	}

	@Override
	public void call(Session activeSession, SessionState state, Exception exception) {
		// The SDK invokes this on each state change of a Session opened with this callback; states
		// not listed below are ignored.
		LiLogger.logInfo(TAG, "Fb StatusCallback "+state.toString());
		switch (state) {
		case OPENED:
		case OPENED_TOKEN_UPDATED:

			String fbToken = activeSession.getAccessToken();

			// && binds tighter than ||, so this reads (non-empty and unexpired) or isRedo. For
			// example an expired token on the first pass triggers one redo, and on the redo pass
			// the token is sent regardless, so the loop stops after one retry.
			if (!"".equals(fbToken) && isSessionTokenValid(activeSession) || isRedo) {
				makeRequest(fbToken);
			} else {
				LiLogger.logInfo(TAG+" Fb StatusCallback", " Running Facebook request again" );
				doRedoGetAccessToken();
			}
			break;

			//sessions where the login failed 
		case CLOSED_LOGIN_FAILED:

			// The exception and its message are used before any null test, so this branch relies
			// on the SDK supplying both for CLOSED_LOGIN_FAILED.
			LiLogger.logInfo(TAG, exception.getMessage());

			// A failure other than the user cancelling retries once on the first pass; a cancel,
			// or any failure during the retry, is reported as FACEBOOK_FAILED.
			if (!isRedo && !exception.getMessage().equalsIgnoreCase("User canceled log in.")) {
				LiLogger.logInfo(TAG+" Fb StatusCallback", " Running Facebook request again" );
				doRedoGetAccessToken();
			} else {
				if(exception!=null && kFBcallBack!=null){
					LiLogger.logError(TAG + " fb exception", exception.getMessage());
					if(kFBcallBack instanceof LiFacebookResponseLogin) {
						((LiFacebookResponseLogin)kFBcallBack).onFBError(new LiErrorHandler(RenbedorResponse.FACEBOOK_FAILED, exception.getMessage(), exception));
					}
					else if(kFBcallBack instanceof LiFacebookResponseGetFriends) {
						((LiFacebookResponseGetFriends)kFBcallBack).onFBError(new LiErrorHandler(RenbedorResponse.FACEBOOK_FAILED, exception.getMessage(), exception));
					}
				}
			}
			break;

		case CLOSED:

			// A plain close is reported only when it carries an exception; a close without one
			// produces no callback.
			if(exception != null && kFBcallBack != null){
				LiLogger.logError(TAG + " fb exception", exception.getMessage());
				if(kFBcallBack instanceof LiFacebookResponseLogin) {
					((LiFacebookResponseLogin)kFBcallBack).onFBError(new LiErrorHandler(RenbedorResponse.FACEBOOK_FAILED, exception.getMessage(), exception));
				}
				else if(kFBcallBack instanceof LiFacebookResponseGetFriends) {
					((LiFacebookResponseGetFriends)kFBcallBack).onFBError(new LiErrorHandler(RenbedorResponse.FACEBOOK_FAILED, exception.getMessage(), exception));
				}
			}

			break;
		default:  
			break;
		}
	}
	private boolean isSessionTokenValid(Session activeSession) {
		boolean result = false;
		// A Session with no expiration date counts as invalid, so call() retries once; otherwise
		// the token is valid while the current time is before expiry.
		if(activeSession.getExpirationDate() !=null){
			Date expirationDate = activeSession.getExpirationDate();
			Date currentDate = new Date();
			result = currentDate.before(expirationDate);
		}
		return result;
	}
	@Override
	public void onGetFriendsResponse(
			final LiObjResponse finalRequestResponse,
			final List<LiObjFacebookFriends> finalFriendsList) {
		Activity responseActivity = null;
		// Callback and target activity are captured before the references are nulled and clear()
		// runs, so the flags are already reset when the user callback executes.
		final LiFacebookResponseGetFriends getFriendsResonseCallbackInstance = getFriendsResonseCallback;

		if(loginFragment!=null && loginFragment.getActivity()!=null){
			responseActivity = loginFragment.getActivity();
		}
		else{
			responseActivity = loginActivity;
		}
		this.loginActivity = null;
		this.loginFragment = null;
		clear();
		// Posted to the activity's UI thread when one is known, else called on the current thread;
		// with no user callback the result is dropped though the state is still cleared.
		if(getFriendsResonseCallbackInstance!= null && responseActivity != null){
			responseActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					getFriendsResonseCallbackInstance.onGetFriendsResponse(finalRequestResponse, finalFriendsList);
				}
			});

		}else if (getFriendsResonseCallbackInstance != null){
			getFriendsResonseCallbackInstance.onGetFriendsResponse(finalRequestResponse, finalFriendsList);
		}

	}
	

	@Override
	public void onFBLoginResponse(final User CurrentUser) {
		// Same hand-off as onGetFriendsResponse, for the login result carrying the signed-in User.
		Activity responseActivity = null;
		final LiFacebookResponseLogin loginResponseCallbackInstance = loginResponseCallback;
		if(loginFragment!=null && loginFragment.getActivity()!=null){
			responseActivity = loginFragment.getActivity();
		}
		else{
			responseActivity = loginActivity;
		}
		this.loginActivity = null;
		this.loginFragment = null;
		clear();
		if(loginResponseCallbackInstance!= null && responseActivity != null){
			responseActivity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					loginResponseCallbackInstance.onFBLoginResponse(CurrentUser);
					
				}
				
			});
			
		}
		else if (loginResponseCallbackInstance != null){
			loginResponseCallbackInstance.onFBLoginResponse(CurrentUser);
		}
		
	}
	@Override
	public void onFBError(final LiErrorHandler error) {
		LiLogger.logWarning(TAG, "Inside onFBError.........");
		// A first expired-token error restarts token acquisition with no callback and leaves the
		// flags set. If neither user callback is set, the error goes nowhere and nothing is
		// cleared.
		if(error.errorType == RenbedorResponse.RESPONSE_FACEBOOK_TOKEN_EXPIRED && !isRedo){
			doRedoGetAccessToken();

		} else if(getFriendsResonseCallback != null){
			// The friends callback takes precedence over the login callback; the hand-off matches
			// the result methods: capture, null the views, clear flags, then post to the UI thread
			// when an activity is known.
			final LiFacebookResponseGetFriends getFriendsResonseCallbackInstance = getFriendsResonseCallback;
			Activity responseActivity = null;
			if(loginFragment!=null && loginFragment.getActivity()!=null){
				responseActivity = loginFragment.getActivity();
			}
			else{
				responseActivity = loginActivity;
			}
			this.loginActivity = null;
			this.loginFragment = null;
			clear();
			if(responseActivity!=null){

				responseActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						getFriendsResonseCallbackInstance.onFBError(error);
					}
				});
			}
			else{
				getFriendsResonseCallbackInstance.onFBError(error);
			}
		}else if(loginResponseCallback != null){
			final LiFacebookResponseLogin loginResponseCallbackInstance = loginResponseCallback;
			Activity responseActivity = null;
			if(loginFragment!=null && loginFragment.getActivity()!=null){
				responseActivity = loginFragment.getActivity();
			}
			else{
				responseActivity = loginActivity;
			}
			this.loginActivity = null;
			this.loginFragment = null;
			clear();
			if(responseActivity!=null){

				responseActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						loginResponseCallbackInstance.onFBError(error);
					}
				});
			}
			else{
				loginResponseCallbackInstance.onFBError(error);
			}
		}

	}
	private void doRedoGetAccessToken() {
		try {
			LiLogger.logError(TAG+ "doRedoGetAccessToken", "entered.  is redoing process?  " + String.valueOf(!isRedo));
			
			// isRedo makes this a one-shot per request; only clear() re-arms it.
			if (isRedo) return;

			isRedo = true;
			init();

			// With an active Session, openActiveSession reopens it, driven by the activity if set,
			// else the fragment; with neither set nothing opens and no callback fires.
			if (Session.getActiveSession() != null)
			{
				if (loginActivity !=null) {
					Session.openActiveSession(loginActivity, true, this);
					return;
				}
				else if(loginFragment !=null){
					Session.openActiveSession(mContext, loginFragment, true, this);
				}
			}
			else {

				// Without an active Session, getSession supplies one and it is opened for read
				// with this as callback; if both views are null, loginFragment.getActivity()
				// throws and the catch below reports it.
				Session session;

				if (loginActivity != null)
					session = getSession(loginActivity);
				else
					session = getSession(loginFragment.getActivity());

				if (loginActivity != null)
					session.openForRead(new Session.OpenRequest(loginActivity).setCallback(this));
				else
					session.openForRead(new Session.OpenRequest(loginFragment.getActivity()).setCallback(this));
			}
		} catch (NullPointerException exception) {
			
			// The NullPointerException is reported as FACEBOOK_FAILED through kFBcallBack, and
			// isRedo stays true.
			if(kFBcallBack instanceof LiFacebookResponseLogin) {
				((LiFacebookResponseLogin)kFBcallBack).onFBError(new LiErrorHandler(RenbedorResponse.FACEBOOK_FAILED, exception.getMessage(), exception));
			}
			else if(kFBcallBack instanceof LiFacebookResponseGetFriends) {
				((LiFacebookResponseGetFriends)kFBcallBack).onFBError(new LiErrorHandler(RenbedorResponse.FACEBOOK_FAILED, exception.getMessage(), exception));
			}
		}
	}


	/**
	 * Skips the Session and login steps and sends the given token directly; isRunningRequest is
	 * neither checked nor set here.
	 */
	public void startFacebookRequestWithToken(String facebookToken) {
		makeRequest(facebookToken);
	}
}
