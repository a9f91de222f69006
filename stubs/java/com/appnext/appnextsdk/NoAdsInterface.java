/*
 * Stand-in for Appnext's NoAdsInterface: the callback noAds().
 */
package com.appnext.appnextsdk;

public interface NoAdsInterface {

	void noAds();
}
