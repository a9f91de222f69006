/*
 * Shows one interstitial as a floating banner over a dimmed screen. onCreate sets a panel theme
 * before super, dims the window, builds the banner view from the intent's markup and size through
 * BannerAdHelper, and adds a close button that finishes the activity. Padding and negative margins
 * let the button sit half outside the banner's top right corner.
 */
package com.obderen.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Shows an interstitial as a dimmed floating popup banner with a close button over its top right
 * corner. The markup and size come from the intent extras set by DisplayInterstitialTask.
 */
public class DisplayBannerActivity extends Activity {

	/**
	 * These keys must match the ones the launching code puts into the intent.
	 */
	static final String MARKUP_EXTRA = "com.obderen.sdk.BANNER_AD_MARKUP_EXTRA";
	static final String SIZE_EXTRA = "com.obderen.sdk.BANNER_AD_SIZE_EXTRA";
	static final String CACHE_INDICATOR_ENABLED_EXTRA = "com.obderen.sdk.BANNER_AD_CACHE_INDICATOR_ENABLED";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate, or it does not apply to the window.
		setTheme(android.R.style.Theme_Panel);
		super.onCreate(savedInstanceState);

		// dim the screen behind so that it doesn't appear to be full-screen
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Dims what lies behind to 62.5% darkness.
		lp.dimAmount = 0.625f;
		getWindow().setAttributes(lp);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		BannerAd bannerAd = new BannerAd(true);
		// Enum.valueOf throws when the extra is missing (null) or names no constant, so the
		// activity fails to start.
		bannerAd.bannerAdSize = BannerAdSize.valueOf(getIntent().getStringExtra(SIZE_EXTRA));
		BannerAdHelper bannerAdHelper = new BannerAdHelper(this, bannerAd, getIntent().getStringExtra(MARKUP_EXTRA));
		BannerAdResult result = bannerAdHelper.getBannerAd(bannerAd.bannerAdSize,
				getIntent().getBooleanExtra(CACHE_INDICATOR_ENABLED_EXTRA, false));

		// create dismiss button
		Bitmap bm = DrawingUtils.getCloseButton(this);
		// Without a bitmap the sizes are 0: no extra padding and no offset.
		int bmW = (bm != null) ? bm.getWidth() : 0;
		int bmH = (bm != null) ? bm.getHeight() : 0;

		FrameLayout fl = new FrameLayout(this);
		fl.setBackgroundColor(Color.TRANSPARENT);
		// Clipping is off, so the part of the button outside the banner still draws.
		fl.setClipChildren(false);
		fl.setClipToPadding(false);
		// room for the close button, which sits halfway out of the banner's corner
		fl.setPadding(bmW, bmH, bmW, bmH);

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
		// Example: a 40x40 bitmap gets -20 top and -20 right margins, moving it half out of the
		// corner into the 40-pixel padding.
		cBLayoutParams.setMargins(0, -(bmH / 2), -(bmW / 2), 0);

		setContentView(fl);
		fl.addView(result.getView(), new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		// Added after the banner, so it draws on top of it.
		fl.addView(cb, cBLayoutParams);
	}
}
