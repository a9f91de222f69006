/*
 * Holds the result of one wall request: the view, an error flag and the error text, all fixed by
 * the constructor and read through getters.
 */
package com.obderen.sdk;

import android.view.View;

/**
 * The result of {@link Obderen#getWall}: the AppWall view, or an error and its text.
 */
public class WallResult {

	private final View view;
	private final boolean error;
	private final String errorText;

	public WallResult(View view, boolean error, String errorText) {
		this.view = view;
		this.error = error;
		this.errorText = errorText;
	}

	public View getView() {
		return view;
	}

	public boolean isError() {
		return error;
	}

	public String getErrorText() {
		return errorText;
	}
}
