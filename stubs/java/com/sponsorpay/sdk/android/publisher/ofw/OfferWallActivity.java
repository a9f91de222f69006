/*
 * Stand-in for SponsorPay's OfferWallActivity: a plain empty Activity, present so that the manifest
 * can declare it and the SDK's check finds it; the user leaves it with back.
 */
package com.sponsorpay.sdk.android.publisher.ofw;

import android.app.Activity;

public class OfferWallActivity extends Activity {
}
