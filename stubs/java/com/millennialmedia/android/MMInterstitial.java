/*
 * Stand-in for Millennial Media's MMInterstitial. It shows nothing: fetch makes an ad available and
 * reports requestCompleted; display reports at once MMAdOverlayLaunched and then MMAdOverlayClosed
 * to the listener set, as the network does when the user closes the ad. When a run or test has set
 * userTaps, the user taps the ad before closing it: onSingleTap comes between the two.
 */
package com.millennialmedia.android;

import android.content.Context;

public class MMInterstitial implements MMAd {

	public static boolean userTaps = false;

	private RequestListener listener;
	private boolean adAvailable = false;

	public MMInterstitial(Context context) {
	}

	public void setApid(String apid) {
	}

	public void setMMRequest(MMRequest request) {
	}

	public void setListener(RequestListener listener) {
		this.listener = listener;
	}

	public boolean isAdAvailable() {
		return adAvailable;
	}

	public void fetch() {
		adAvailable = true;
		listener.requestCompleted(this);
	}

	public void display() {
		display(false);
	}

	public void display(boolean resumeSession) {
		adAvailable = false;
		listener.MMAdOverlayLaunched(this);
		if (userTaps) {
			listener.onSingleTap(this);
		}
		listener.MMAdOverlayClosed(this);
	}
}
