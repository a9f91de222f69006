/*
 * Stand-in for SponsorPay's SponsorPay (the network's SDK entry point). start keeps the app and
 * user as a credentials token, "appId:userId", and returns it; getAllCredentials (also looked up
 * by reflection) lists the tokens started so far.
 */
package com.sponsorpay.sdk.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class SponsorPay {

	private static final List<String> credentials = new ArrayList<String>();

	public static String start(String appId, String userId, String securityToken, Activity activity) {
		String token = appId + ":" + userId;
		if (!credentials.contains(token)) {
			credentials.add(token);
		}
		return token;
	}

	public static List<String> getAllCredentials() {
		return credentials;
	}
}
