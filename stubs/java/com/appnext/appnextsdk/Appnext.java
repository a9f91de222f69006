/*
 * Stand-in for Appnext's Appnext view (the network's native SDK). It draws nothing: showBubble
 * reports at once popupOpened and then popupClosed to the callbacks set, as the network does when
 * the user closes the bubble. It always has an ad, so it never calls the ad-loaded or no-ads
 * interfaces.
 */
package com.appnext.appnextsdk;

import android.app.Activity;
import android.view.ViewGroup;

public class Appnext extends ViewGroup {

	private PopupClosedInterface popupClosed;
	private PopupOpenedInterface popupOpened;

	public Appnext(Activity activity) {
		super(activity);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	public void setAppID(String appId) {
	}

	public void showBubble() {
		if (popupOpened != null) {
			popupOpened.popupOpened();
		}
		if (popupClosed != null) {
			popupClosed.popupClosed();
		}
	}

	public void setAdLoadInterface(OnAdLoadInterface adLoad) {
	}

	public void setNoAdsInterface(NoAdsInterface noAds) {
	}

	public void setPopupClickedCallback(PopupClickedInterface popupClicked) {
	}

	public void setPopupClosedCallback(PopupClosedInterface popupClosed) {
		this.popupClosed = popupClosed;
	}

	public void setPopupOpenedInterface(PopupOpenedInterface popupOpened) {
		this.popupOpened = popupOpened;
	}
}
