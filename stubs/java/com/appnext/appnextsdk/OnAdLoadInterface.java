/*
 * Stand-in for Appnext's OnAdLoadInterface: the callback adLoaded().
 */
package com.appnext.appnextsdk;

public interface OnAdLoadInterface {

	void adLoaded();
}
