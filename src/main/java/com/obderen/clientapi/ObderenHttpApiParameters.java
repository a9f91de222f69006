/*
 * Collects the request's name/value pairs in a list and encodes them into a query or form body.
 * ObderenClientImpl uses the result as a URL query, and UserTrackingProviderImpl uses it as a POST
 * body.
 */
package com.obderen.clientapi;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The name/value pairs of one request to Obderen's servers, in the order they were added.
 */
public class ObderenHttpApiParameters {

	/**
	 * Duplicates are kept, and pairs are emitted in insertion order.
	 */
	private final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

	public void addNameValuePair(String name, String value) {
		nameValuePairs.add(new BasicNameValuePair(name, value));
	}

	/**
	 * @return the pairs URL-encoded as "name1=value1&name2=value2"; a null value is sent empty
	 */
	public String toQueryString() {
		StringBuilder sb = new StringBuilder();
		try {
			for (NameValuePair pair : nameValuePairs) {
				// "&" goes only between pairs, so an empty list gives an empty string.
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(pair.getName(), "UTF-8"));
				sb.append('=');
				// URLEncoder uses form encoding, so a space becomes "+" and "&" becomes "%26".
				sb.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this only wraps the checked exception.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
