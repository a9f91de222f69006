/*
 * Stand-in for the Facebook Android SDK 3.x Session (the old Session API), with only the members the
 * SDK calls. It signs nobody in anywhere: opening a session (openForRead, openForPublish,
 * openActiveSession) reads the access token that a run or test chooses from the Java system property
 * "facebook.accessToken" at that moment. A non-empty token opens the session (state OPENED, token
 * valid for one hour); none (unset or empty) refuses the login (state CLOSED_LOGIN_FAILED with an
 * exception). Every state change is delivered at once to the session's StatusCallback as
 * call(session, state, exception). No login screen is shown, so onActivityResult handles nothing,
 * and no token is cached, so openActiveSessionFromCache finds none.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.Date;
import java.util.List;

public class Session {

	public static final String ACCESS_TOKEN_PROPERTY = "facebook.accessToken";
	private static final long TOKEN_LIFETIME_MILLIS = 60 * 60 * 1000;

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private String accessToken = "";
	private Date expirationDate;
	private StatusCallback callback;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {

		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * The id is ignored here, unlike the real Builder, which sets the application id the
		 * session logs in with.
		 */
		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session(context);
		}
	}

	public static class OpenRequest {

		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest(Fragment fragment) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		/**
		 * The permissions are dropped, so an opened session asked the user for nothing, where the
		 * real request asks for these permissions at login.
		 */
		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}
	}

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * allowLoginUI is ignored, so the property alone decides the login, unlike the real SDK, which
	 * opens only a cached token when allowLoginUI is false.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		return openNewActiveSession(activity, callback);
	}

	public static Session openActiveSession(Context context, Fragment fragment, boolean allowLoginUI, StatusCallback callback) {
		return openNewActiveSession(context, callback);
	}

	public static Session openActiveSessionFromCache(Context context) {
		return null;
	}

	private static Session openNewActiveSession(Context context, StatusCallback callback) {
		Session session = new Session(context);
		setActiveSession(session);
		session.open(callback);
		return session;
	}

	public void openForRead(OpenRequest openRequest) {
		open(openRequest.callback);
	}

	public void openForPublish(OpenRequest openRequest) {
		open(openRequest.callback);
	}

	private void open(StatusCallback callback) {
		this.callback = callback;
		String token = System.getProperty(ACCESS_TOKEN_PROPERTY);
		if (token == null || token.isEmpty()) {
			changeState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Login refused: no access token was chosen ("
					+ ACCESS_TOKEN_PROPERTY + " is not set)"));
		} else {
			accessToken = token;
			expirationDate = new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS);
			changeState(SessionState.OPENED, null);
		}
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public void closeAndClearTokenInformation() {
		accessToken = "";
		expirationDate = null;
		changeState(SessionState.CLOSED, null);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public SessionState getState() {
		return state;
	}

	private void changeState(SessionState newState, Exception exception) {
		state = newState;
		if (callback != null) {
			callback.call(this, newState, exception);
		}
	}
}
