/*
 * Fills the whole screen with the ad view from DisplayAppWallBase. onCreate applies a fullscreen
 * theme, runs oneTimeSetup to make a vertical LinearLayout the content view, and then runs initUI
 * to place the ad view in that layout at full size. initUI uses the layout that oneTimeSetup
 * creates, so the setup call has to stay first.
 */
package com.obderen.sdk;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Shows the app wall over the whole screen; back closes it.
 */
public class DisplayFullscreenAppWallActivity extends DisplayAppWallBase {

	protected LinearLayout webViewPlaceholder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate, or it does not apply to the window.
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);
		oneTimeSetup();
		initUI();
	}

	@Override
	protected void oneTimeSetup() {
		super.oneTimeSetup();
		webViewPlaceholder = new LinearLayout(this);
		webViewPlaceholder.setOrientation(LinearLayout.VERTICAL);
		setContentView(webViewPlaceholder);
	}

	@Override
	protected void initUI() {
		LinearLayout.LayoutParams wvLayoutParams =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// A view that is already attached only gets new layout params.
		if (getAdView().getParent() == null) {
			// addView throws IllegalStateException for a child that already has a parent, which is
			// why the attached case only gets new params.
			webViewPlaceholder.addView(getAdView(), wvLayoutParams);
		} else {
			getAdView().setLayoutParams(wvLayoutParams);
		}
	}

	@Override
	protected ViewGroup getWebViewPlaceholder() {
		return webViewPlaceholder;
	}
}
