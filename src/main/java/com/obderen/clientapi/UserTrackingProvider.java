package com.obderen.clientapi;

/**
 * Sends usage tracking to Obderen's sdkdata servers.
 */
public interface UserTrackingProvider {

	/**
	 * Posts user data properties; blocking, except on the UI thread (see UserTrackingProviderImpl).
	 * @return the server's answer, or null when the request failed or was handed to a worker
	 */
	String sendUserData(String url, ObderenHttpApiParameters parameters);

	/**
	 * Posts a usage event; blocking, except on the UI thread (see UserTrackingProviderImpl).
	 * @return the server's answer, or null when the request failed or was handed to a worker
	 */
	String sendEventData(String url, ObderenHttpApiParameters parameters);
}
