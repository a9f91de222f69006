/*
 * Stand-in for Millennial Media's MMInterstitial. It shows nothing: fetch makes an ad available and
 * reports requestCompleted; display reports at once MMAdOverlayLaunched and then MMAdOverlayClosed
 * to the listener set, as the network does when the user closes the ad.
 */
package com.millennialmedia.android;

import android.content.Context;

public class MMInterstitial implements MMAd {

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
		listener.MMAdOverlayClosed(this);
	}
}
