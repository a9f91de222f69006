/*
 * A RelativeLayout that layers an ObderenWebView beneath a translucent full-size overlay holding
 * an indeterminate spinner; showProgress and hideProgress toggle only the overlay. All three
 * constructors pass through init, which builds the overlay, calls the overridable createWebView,
 * links the web view back to this container and adds both children.
 */
package com.obderen.sdk;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class ObderenAdView extends RelativeLayout {
	protected ObderenWebView mObderenWebView;
	private LinearLayout mProgressLayout;

	private Context mContext;

	/**
	 * The overlay starts visible, since views default to VISIBLE, so the spinner shows until
	 * hideProgress is called.
	 */
	public void showProgress() {
		mProgressLayout.setVisibility(View.VISIBLE);
	}

	public void hideProgress() {
		mProgressLayout.setVisibility(View.GONE);
	}

	public ObderenWebView getWebView() {
		return mObderenWebView;
	}

	public ObderenAdView(Context context) {
		super(context);
		init(context);
	}

	public ObderenAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ObderenAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Protected so that a subclass can supply its own web view; it is called from init during
	 * construction, before any subclass field initializers have run.
	 */
	protected void createWebView() {
		mObderenWebView = new ObderenWebView(mContext, this);
	}

	public void init(Context context) {
		mContext = context;

		setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mProgressLayout = new LinearLayout(mContext);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mProgressLayout.setLayoutParams(layoutParams);
		mProgressLayout.setBackgroundColor(Color.argb(192, 0, 0, 0)); // 75% opacity
		mProgressLayout.setGravity(Gravity.CENTER);

		ProgressBar spinner = new ProgressBar(mContext);
		spinner.setIndeterminate(true);
		RelativeLayout.LayoutParams spinnerLayoutParams = new RelativeLayout.LayoutParams(50, 50);
		spinner.setLayoutParams(spinnerLayoutParams);

		mProgressLayout.addView(spinner);

		createWebView();
		// Linked after createWebView, so a web view from an overriding method is attached to this
		// container as well.
		mObderenWebView.setAdViewContainer(this);

		RelativeLayout.LayoutParams wvLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		addView(mObderenWebView, wvLayoutParams);
		// Added after the web view so the overlay is drawn on top of it and covers it while
		// visible.
		addView(mProgressLayout, wvLayoutParams);
	}

}
