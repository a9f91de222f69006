/*
 * Stand-in for SponsorPay's SPBrandEngageActivity: a plain empty Activity, present so that the
 * manifest can declare it and the SDK's check finds it; the user leaves it with back.
 */
package com.sponsorpay.sdk.android.publisher.mbe;

import android.app.Activity;

public class SPBrandEngageActivity extends Activity {
}
