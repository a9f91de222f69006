package com.obderen.clientapi;

/**
 * Sends usage tracking to Obderen's sdkdata servers.
 */
public interface UserTrackingProvider {

	/**
	 * Posts user data properties. Blocking.
	 * @return the server's answer, or null when the request failed
	 */
	String sendUserData(String url, ObderenHttpApiParameters parameters);

	/**
	 * Posts a usage event. Blocking.
	 * @return the server's answer, or null when the request failed
	 */
	String sendEventData(String url, ObderenHttpApiParameters parameters);
}
