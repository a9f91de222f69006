/*
 * A mutable holder filled by the banner helper. error stays false and view stays null until they
 * are set. DisplayBannerActivity adds getView() straight to its layout.
 */
package com.obderen.sdk;

import android.view.View;

/**
 * The result of {@link Obderen#getBannerAd}: the banner view, or an error and its text.
 */
public class BannerAdResult {

	private View view;
	private boolean error = false;
	private String errorText;

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public String getErrorText() {
		return errorText;
	}

	public void setErrorText(String errorText) {
		this.errorText = errorText;
	}
}
