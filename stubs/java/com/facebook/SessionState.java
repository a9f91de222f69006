/*
 * Stand-in for the Facebook Android SDK 3.x SessionState: the states the stand-in Session goes
 * through (CREATED, OPENED, CLOSED_LOGIN_FAILED, CLOSED) and the others the SDK names.
 */
package com.facebook;

public enum SessionState {
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
