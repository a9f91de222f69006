/*
 * Shows the app wall ad as a dimmed, panel-themed dialog with a bordered frame and a close button
 * overhanging its top-right corner. oneTimeSetup builds the frame and sets it as content view;
 * initUI then finds the placeholder by its id and puts the base class's ad view in it, so
 * oneTimeSetup must run first. getWebViewPlaceholder hands that placeholder back to the base
 * class.
 */
package com.obderen.sdk;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

@SuppressLint("SetJavaScriptEnabled")
public class DisplayAppWallActivity extends DisplayAppWallBase {
	private static final int VIEW_ID_TOP_LEVEL = 1;
	private static final int VIEW_ID_WEBVIEW_PLACEHOLDER = 2;
	
	protected LinearLayout webViewPlaceholder;
	private int borderColor;

	/** Called when the activity is first created. */
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the window is created with it.
		setTheme(android.R.style.Theme_Panel);
		super.onCreate(savedInstanceState);
		oneTimeSetup();
		initUI();
	}

	@Override
	protected void oneTimeSetup() {
		super.oneTimeSetup();
		// An intent flag picks a yellow border as the cache indicator, black otherwise.
		borderColor =
				getIntent().getBooleanExtra("com.obderen.sdk.APP_WALL_CACHE_INDICATOR_ENABLED", false) ? DrawingUtils.SHADE_OF_YELLOW : Color.BLACK;

		// dim the screen behind so that it doesn't appear to be full-screen
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.dimAmount = 0.625f;
		this.getWindow().setAttributes(lp);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// create dismiss button
		Bitmap bm = DrawingUtils.getCloseButton(this);
		int bmW = (bm != null) ? bm.getWidth() : 0;
		int bmH = (bm != null) ? bm.getHeight() : 0;

		FrameLayout fl = new FrameLayout(this);
		fl.setId(VIEW_ID_TOP_LEVEL);
		fl.setBackgroundColor(Color.TRANSPARENT);
		fl.setClipChildren(false);
		fl.setClipToPadding(false);
		// Padding equal to the close button's size leaves room inside the frame for the button to
		// stick out past the border.
		fl.setPadding(bmW, bmH, bmW, bmH);
		// add a linear layout which will hold the webview
		final LinearLayout l1 = new LinearLayout(this);
		l1.setId(VIEW_ID_WEBVIEW_PLACEHOLDER);
		l1.setBackgroundDrawable(DrawingUtils.getBorder(borderColor));
		l1.setOrientation(LinearLayout.VERTICAL);
		l1.setPadding(1, 1, 1, 1);
		FrameLayout.LayoutParams l1LayoutParams =
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		l1LayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		l1LayoutParams.setMargins(0, 0, 0, 0);

		ImageView cb = new ImageView(this);
		cb.setImageBitmap(bm);
		cb.setPadding(0, 0, 0, 0);
		cb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		FrameLayout.LayoutParams cBLayoutParams =
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		cBLayoutParams.gravity = Gravity.RIGHT;
		// Negative margins shift the button up and right by half its size: a 40x40 bitmap moves 20
		// pixels each way, straddling the border's top-right corner within the 40-pixel padding.
		cBLayoutParams.setMargins(0, -(bmH / 2), -(bmW / 2), 0);

		// The content view is set before the children are added, and initUI needs both in place to
		// find the placeholder by id.
		setContentView(fl);
		fl.addView(l1, l1LayoutParams);
		fl.addView(cb, cBLayoutParams);
	}
	
	@Override
	protected void initUI() {
		webViewPlaceholder = (LinearLayout) this.findViewById(VIEW_ID_WEBVIEW_PLACEHOLDER);
		LinearLayout.LayoutParams wvLayoutParams =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		wvLayoutParams.gravity = Gravity.CENTER;
		wvLayoutParams.weight = 1;
		wvLayoutParams.setMargins(0, 0, 0, 0);
		// A view that already has a parent would throw if added again, so it only gets new layout
		// params.
		if (getAdView().getParent() == null){
			webViewPlaceholder.addView(getAdView(), wvLayoutParams);
		}
		else {
			getAdView().setLayoutParams(wvLayoutParams);
		}
	}

	@Override
	protected ViewGroup getWebViewPlaceholder() {
		return webViewPlaceholder;
	}
}
