/*
 * Stand-in for SupersonicAds' BrandConnectParameters: what an initialised BrandConnect offers; the
 * SDK reads none of it.
 */
package com.supersonicads.sdk.android;

public class BrandConnectParameters {
}
