/*
 * Stand-in for Appnext's AppnextPlugin (the network's Unity plugin). It shows nothing: showPopup
 * reports at once popupOpened and then popupClosed to the callbacks set, as the network does when
 * the user closes the popup. It always has an ad, so it never calls the ad-loaded or no-ads
 * interfaces.
 */
package com.appnext;

import com.appnext.appnextsdk.NoAdsInterface;
import com.appnext.appnextsdk.OnAdLoadInterface;
import com.appnext.appnextsdk.PopupClickedInterface;
import com.appnext.appnextsdk.PopupClosedInterface;
import com.appnext.appnextsdk.PopupOpenedInterface;

public class AppnextPlugin {

	private static AppnextPlugin instance;
	private PopupClosedInterface popupClosed;
	private PopupOpenedInterface popupOpened;

	public static AppnextPlugin instance() {
		if (instance == null) {
			instance = new AppnextPlugin();
		}
		return instance;
	}

	public void init(String placementId) {
	}

	public void showPopup() {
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
