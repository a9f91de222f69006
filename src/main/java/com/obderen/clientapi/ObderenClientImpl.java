/*
 * Builds request URLs from the configs and fetches them with blocking GETs. Each URL is the base
 * plus the fixed pairs and then the ad's own parameters, all encoded by ObderenHttpApiParameters.
 * The static get opens a connection, hands it to readResponse, and always disconnects. Every
 * failure path returns null instead of throwing. readResponse is shared with
 * UserTrackingProviderImpl.
 */
package com.obderen.clientapi;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Requests to Obderen's servers over HTTP:
 * <ul>
 * <li>banner/interstitial markup: GET {adServerUrl}getAds?siteId=..&adType=..&width=..&height=..&{ad parameters}
 * <li>AppWall: {appWallUrl}?siteId=..&{ad parameters}
 * </ul>
 * Failed requests (no connection, a status other than 200) are logged and give null.
 */
public class ObderenClientImpl implements ObderenClient {

	private static final String TAG = "com.obderen.clientapi";
	/**
	 * Applied to connecting and to reading separately, so a stalled request can last about 30 s.
	 * UserTrackingProviderImpl uses the same value.
	 */
	static final int TIMEOUT_MS = 15000;

	@Override
	public String getBannerMarkup(GetAdsConfig getAdsConfig) {
		// The fixed pairs come first. The ad's own parameters are appended after them.
		ObderenHttpApiParameters parameters = new ObderenHttpApiParameters();
		parameters.addNameValuePair("siteId", "" + getAdsConfig.getSiteId());
		parameters.addNameValuePair("adType", "" + getAdsConfig.getAdTypeId());
		parameters.addNameValuePair("width", "" + getAdsConfig.getWidth());
		parameters.addNameValuePair("height", "" + getAdsConfig.getHeight());
		// Example: {base}getAds?siteId=5&adType=3&width=320&height=50&lang=en.
		String url = withParameters(getAdsConfig.getAdServerUrl() + "getAds", parameters, getAdsConfig.getParameters());
		return get(url);
	}

	@Override
	public String getAppWallRequestString(AppWallConfig appWallConfig) {
		ObderenHttpApiParameters parameters = new ObderenHttpApiParameters();
		parameters.addNameValuePair("siteId", "" + appWallConfig.getSiteId());
		return withParameters(appWallConfig.getAppWallUrl(), parameters, appWallConfig.getParameters());
	}

	@Override
	public String getAppWallMarkup(AppWallConfig appWallConfig) {
		// The same URL that getAppWallRequestString gives, fetched instead of returned.
		return get(getAppWallRequestString(appWallConfig));
	}

	private static String withParameters(String url, ObderenHttpApiParameters parameters, ObderenHttpApiParameters adParameters) {
		String query = parameters.toQueryString();
		String adQuery = adParameters.toQueryString();
		// When the ad has no parameters, no trailing "&" is added.
		if (adQuery.length() > 0) {
			query = query + "&" + adQuery;
		}
		// A URL that already has a query gets "&". For example, "wall?x=1" becomes
		// "wall?x=1&siteId=5".
		return url + (url.contains("?") ? "&" : "?") + query;
	}

	private static String get(String url) {
		HttpURLConnection connection = null;
		try {
			Log.d(TAG, "GET " + url);
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// A non-200 answer comes back as null from readResponse, not as an exception.
			return readResponse(connection);
		} catch (IOException e) {
			Log.e(TAG, "Request to " + url + " failed: " + e.getMessage());
			return null;
		} finally {
			if (connection != null) {
				// Runs after both success and failure, so no connection is left open.
				connection.disconnect();
			}
		}
	}

	/**
	 * @return the body of a 200 answer, otherwise null
	 */
	static String readResponse(HttpURLConnection connection) throws IOException {
		int status = connection.getResponseCode();
		// Any status other than 200, including other 2xx codes, gives null without reading the
		// body.
		if (status != HttpURLConnection.HTTP_OK) {
			Log.w(TAG, "Request to " + connection.getURL() + " answered HTTP " + status);
			return null;
		}
		InputStream in = connection.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// Decoded as UTF-8 whatever charset the server declares.
			return out.toString("UTF-8");
		} finally {
			// Closed even when reading fails. The IOException then reaches the caller, which logs
			// it.
			in.close();
		}
	}
}
