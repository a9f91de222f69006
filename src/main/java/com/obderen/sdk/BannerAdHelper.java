/*
 * Builds a banner ad view, fills its WebView with HTML markup and, for inline banners, refreshes
 * that markup every 30 seconds while it is on screen. getBannerAd makes a BannerAdView, wraps it
 * in a bordered frame for popups, then loadAdData takes markup from the constructor or from the
 * shared static cache manager, or asks that manager to fetch markup with this helper as delegate,
 * whose handleAdData(String) loads the result. One static Timer runs BannerTimerTask, which posts
 * refreshAdView to the UI thread, and that goes back through doRefreshCache. The nested
 * BannerAdView sizes the WebView and sets its initial zoom so the banner fits its space.
 */
package com.obderen.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.obderen.clientapi.ObderenClientImpl;
import com.obderen.clientapi.EmptyGetAdsException;
import com.obderen.clientapi.GetAdsConfig;

import java.util.Timer;
import java.util.TimerTask;

/**
 * As the cache manager's delegate, this helper is passed to cacheBannerAd and receives markup
 * through handleAdData(String).
 */
public class BannerAdHelper  implements BannerAdCacheMgr.DataRequestDelegate{
	public static final String TAG = "BannerAdHelper";

	//interval between banner refreshes
	private static final long AD_ROTATE_TIME_MS = 30000;


	ObderenWebView webView;
	/**
	 * Set by getBannerAd; each call replaces both views, so later refreshes and callbacks load
	 * into the newest WebView.
	 */
	ObderenAdView adView;
	ViewTreeObserver vto;
	private BannerAd bannerAd;

	private Context mContext;
	/**
	 * Static, so one timer is shared by every helper: starting refresh on one helper cancels a
	 * timer started by another, and the timer task sets this to null when it stops itself.
	 */
	private static Timer mRefreshTimer;
	private boolean mAdIsVisible = false;

	private int siteId;

	private String bannerAdUrl;

	/**
	 * Non-null only when loadAdData served markup from the cache; doRefreshCache then clears that
	 * size's entry before requesting new markup.
	 */
	private BannerAdCacheMgr.Tuple<String, BannerAdSize> cacheData;

	protected ObderenClientImpl obderenClient;
	protected GetAdsConfig getAdsConfig;

	private BannerAdMarkupCache bannerAdCache;

	private static final int VIEW_ID_TOP_LEVEL = 1;
	private static final int VIEW_ID_WEBVIEW_PLACEHOLDER = 2;

	private boolean cacheIndicatorEnabled = false;

	/**
	 * One cache manager shared by all helpers, set up once when the class loads with its own
	 * client and a callback that only logs whether caching a size succeeded.
	 */
	public static final BannerAdCacheMgr adCacheMgr = new BannerAdCacheMgr();
	static {
		adCacheMgr.setObderenClient(new ObderenClientImpl());
		adCacheMgr.setCallback(new CacheCallback() {
			public void onCacheComplete(BannerAdSize bannerAdSize, boolean success) {
				ObderenLogger.d(TAG, "Caching banner size " + bannerAdSize + (success ? " succeeded" : " failed"));
			}
		});
	}

	String markup;

	/**
	 * Posted to the UI thread by BannerTimerTask; does nothing until getBannerAd has created the
	 * WebView.
	 */
	public Runnable refreshAdView = new Runnable() {
		public void run() {
			if (webView != null){
			doRefreshCache();
			}
		}
	};
	/**
	 * The instance made here is discarded the first time startBannerRefresh runs.
	 */
	BannerTimerTask refreshTimerTask = new BannerTimerTask(this);

	public BannerAdHelper(Context context, BannerAd bannerAd) {
		this(context, bannerAd, null);
		
	}

	/**
	 * Markup given here is shown by getBannerAd without touching the cache; the ads config is
	 * built once here from the banner's ad type, so setBannerAd does not change it.
	 */
	public BannerAdHelper(Context context, BannerAd bannerAd, String markup) {
		this.markup = markup;
		this.bannerAd = bannerAd;
		mContext = context;
		obderenClient = new ObderenClientImpl();
		getAdsConfig = ConfigFactory.createGetAdsConfig(mContext, bannerAd, bannerAd.bannerAdSize.getAdTypeId());
	}

	public void startBannerRefresh(){
		//cancel the ad refresh timer if it already exists
		if (mRefreshTimer != null)
			mRefreshTimer.cancel();
		//a TimerTask can only be scheduled once, so recreate it before starting, refresh rate specified by AD_ROTATE_TIME_MS
		refreshTimerTask = new BannerTimerTask(this);
		mRefreshTimer = new Timer();
		// The first run comes a full 30000 ms after scheduling, then every 30000 ms, on the
		// Timer's own background thread.
		mRefreshTimer.schedule(refreshTimerTask, AD_ROTATE_TIME_MS, AD_ROTATE_TIME_MS);
	}

	public void stopBannerRefresh(){
		// Cancels the shared timer but leaves the field set; cancelling an already cancelled Timer
		// has no effect, so a later start is unaffected.
		if (mRefreshTimer != null)
			mRefreshTimer.cancel();
	}
	public void setBannerAd(BannerAd bannerAd) {
		this.bannerAd = bannerAd;
	}

	private FrameLayout createBannerLayout(Context context) {
		// Reads cacheIndicatorEnabled, so getBannerAd sets that field before building the layout:
		// a yellow border marks the cache indicator, black otherwise.
		final int validBorderColor = cacheIndicatorEnabled ? DrawingUtils.SHADE_OF_YELLOW : Color.BLACK;

		FrameLayout fl = new FrameLayout(context);
		fl.setId(VIEW_ID_TOP_LEVEL);
		fl.setBackgroundColor(Color.TRANSPARENT);
		fl.setClipChildren(false);
		fl.setClipToPadding(false);
		// add a linear layout which will hold the webview
		final LinearLayout l1 = new LinearLayout(context);
		// The placeholder is the frame's first child; getBannerAd finds it with getChildAt(0), so
		// it must stay the first view added.
		l1.setId(VIEW_ID_WEBVIEW_PLACEHOLDER);
		l1.setBackgroundDrawable(DrawingUtils.getBorder(validBorderColor));
		l1.setOrientation(LinearLayout.VERTICAL);
		// One pixel of padding keeps the border drawable visible around the ad view.
		l1.setPadding(1, 1, 1, 1);
		FrameLayout.LayoutParams l1LayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		l1LayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
		l1LayoutParams.setMargins(0, 0, 0, 0);

		fl.addView(l1, l1LayoutParams);

		return fl;
	}

	@SuppressLint("NewApi")
	public BannerAdResult getBannerAd(BannerAdSize bannerAdSize, boolean cacheIndicatorEnabled) {

		ObderenLogger.i(TAG, "Banner Size: " + bannerAdSize.getWidth() + " "+ bannerAdSize.getHeight());
		final BannerAdResult result = new BannerAdResult();
		this.cacheIndicatorEnabled = cacheIndicatorEnabled;

		// create new obderen ad view
		adView = new BannerAdView(mContext, bannerAdSize.getWidth(), bannerAdSize.getHeight());
		webView = adView.getWebView();

		LinearLayout.LayoutParams wvLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Popups get the bordered frame and no automatic refresh; inline banners return the ad
		// view itself and start the timer below.
		if (bannerAd.isPopup()) {
			// place the ad view into the bordered popup layout
			FrameLayout fl = createBannerLayout(mContext);
			result.setView(fl);
			final ViewGroup placeHolder = (ViewGroup)fl.getChildAt(0);
			placeHolder.addView(adView, wvLayoutParams);
		} else {
			result.setView(adView);
		}
		
		try {
			// Any exception means no markup could be found or requested, so the caller gets an
			// error result and no timer is started.
			loadAdData();
		} catch (Exception e) {
			// no ad available. return with an error
			result.setError(true);
			result.setErrorText("No banner ad available.");
			return result;
		}

		// we have an ad, perform the initialization
		handleAdData(webView, markup);

		// start the ad refresh timer for inline banners
		if (!bannerAd.isPopup()) {
			startBannerRefresh();
		}
		return result;
	}

	/**
	 * Markup passed to the constructor wins, then a cached entry, and only then an asynchronous
	 * refresh that reports back to this delegate; a refresh that fails to start throws.
	 */
	private void loadAdData() throws EmptyGetAdsException {
		if( markup != null){
			ObderenLogger.v(TAG, "loadAdData(): Markup provided, no need to download");
		}
		else {
			cacheData = getCacheData();
			if (cacheData != null) {
				ObderenLogger.i(TAG, "Using cached banner with size: " + cacheData.y);
				// The cached entry's size replaces the banner's size, so later refreshes request
				// and clear that size.
				bannerAd.bannerAdSize = cacheData.y;
				markup = cacheData.x;
				cacheIndicatorEnabled = isCacheIndicatorEnabled();
			} else {
				ObderenLogger.i(TAG, "Not using cached banner data!");
				// Only markup arriving later through handleAdData(String) comes from this request;
				// true here means cacheBannerAd returned without throwing.
				if (!doRefreshCache()) {
					throw new EmptyGetAdsException("Refreshing the banner cache failed");
				}
			}

		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void handleAdData(WebView webView, String markup){
		if( webView == null ){
			ObderenLogger.e(TAG, "initBannerAdUI() needs a webview");
		}
		else {
			LinearLayout.LayoutParams wvLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			wvLayoutParams.gravity = Gravity.CENTER;
			wvLayoutParams.weight = 1;
			wvLayoutParams.setMargins(0, 0, 0, 0);


			webView.getSettings().setJavaScriptEnabled(true);
			webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			webView.setPadding(0, 0, 0, 0);
			webView.setBackgroundColor(Color.BLACK);


			ObderenLogger.d(TAG, "Banner Ad Markup: " + markup);
			// loadData takes the markup as the page itself, as UTF-8 text/html with no base URL,
			// with JavaScript enabled above.
			webView.loadData(markup, "text/html", "utf-8");

		}
	}

	public String getBannerAdUrl(){
		return bannerAdUrl;
	}
	public void setBannerAdUrl(String bannerAdUrl){
		this.bannerAdUrl = bannerAdUrl;
	}

	private BannerAdCacheMgr.Tuple<String, BannerAdSize> getCacheData() {
		BannerAdCacheMgr.Tuple<String, BannerAdSize> cacheData = null;
		if (adCacheMgr != null) {
			// Looks up markup for this banner's ad parameters and current size; loadAdData treats
			// null as no cached entry.
			cacheData = adCacheMgr.getCache(mContext, bannerAd.getAdParameters(), bannerAd.bannerAdSize, false);
		}
		return cacheData;
	}

	/**
	 * Clears the cached entry only when this helper took one, so the same markup is not served
	 * again, then asks for new markup. Any exception is only logged, and false returned.
	 */
	protected boolean doRefreshCache() {
		try {
			if (cacheData != null) {
				adCacheMgr.clearCacheForSize(bannerAd.bannerAdSize);
			}
			adCacheMgr.cacheBannerAd(mContext, bannerAd.getAdParameters(), bannerAd.bannerAdSize, this);
			return true;
		}
		catch (Exception e)
		{
			ObderenLogger.d(TAG, "Exception refreshing cache: " + e.getMessage());
			return false;
		}
	}

	/**
	 * get the markup from the api. This must not take place in the UI thread
	 * @return the markup, or an empty string when called from the main thread
	 */
	public String downloadBannerMarkup(){
		String s = "";
		// Looper.myLooper() is null on a plain background thread, which still differs from the
		// main looper, so any non-main thread downloads.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			s = obderenClient.getBannerMarkup(getAdsConfig);
		} else {
			ObderenLogger.e(TAG, "Called downloadBannerMarkup() from main thread. This has to happen in a background thread.");
		}
		return s;
	}

	/**
	 * Runs on the Timer's background thread and hands the refresh itself to the UI thread through
	 * the activity.
	 */
	class BannerTimerTask extends TimerTask {
		Rect r = new Rect();
		BannerAdHelper mBannerAdHelper;
		public BannerTimerTask(BannerAdHelper bannerAdHelper){
			mBannerAdHelper = bannerAdHelper;
		}
		public void run() {
			Activity mActivity = null;
			// Only an Activity context can post to the UI thread here; any other context stops the
			// timer on its first run.
			if (Activity.class.isInstance(mContext)) {
				mActivity = ((Activity) mContext);
			}
			if ((mContext != null) && (mActivity != null) && (!mActivity.isFinishing())) {

				// check if the view is visible
				if (webView != null && webView.getLocalVisibleRect(r)) {
					mAdIsVisible = true;
				} else {
					mAdIsVisible = false;
				}

				// if the view is visible then refresh the banner markup
				if (mAdIsVisible) {
					mActivity.runOnUiThread(mBannerAdHelper.refreshAdView);

  				}


			} else {
				// Stops this task and the shared timer when the activity is finishing or absent;
				// refresh resumes only through another startBannerRefresh.
				cancel(); // stop the timer
				mRefreshTimer.cancel(); //deallocate the timer and timertask
				mRefreshTimer = null;
			}
		}
	}
	/**
	 * Measures itself from the banner's design size and the space offered, then sets the WebView's
	 * zoom so the markup fills that size.
	 */
	static class BannerAdView extends ObderenAdView {

		/**
		 * With these defaults width is always forced and height follows the banner ratio; the
		 * unforced branch of onMeasure runs only if mForceExactWidth is cleared and the width spec
		 * is not EXACTLY.
		 */
		public boolean mForceExactWidth = true;
		public boolean mForceExactHeight = false;
		public int bannerWidth = 0;
		public int bannerHeight = 0;
		/**
		 * Set only by the unforced branch of onMeasure and read by onSizeChanged; stays NONE
		 * otherwise.
		 */
		DrawingUtils.ScaleType scaleType = DrawingUtils.ScaleType.NONE;
	    /**
	     * Zero until onSizeChanged has set the initial scale; once non-zero, later size changes
	     * skip that work.
	     */
	    private int scaleSize = 0;

	    public BannerAdView(Context context, int bannerWidth, int bannerHeight)
	    {

	    	super(context);
	    	this.bannerWidth = bannerWidth;
	    	this.bannerHeight = bannerHeight;

	    }
		
		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			Double newWidthLD = 0D, newHeightLD = 0D;
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			if (height == 0) {
				// A zero height is derived from the width and banner ratio: 640 wide for a 320x50
				// banner gives 640 * 50 / 320 = 100.
				height = (int) (width * (bannerHeight / (float) bannerWidth));
			}

			Double scale = 0D;

			ObderenLogger.d(TAG, String.format("onMeasure() MeasureSpec width=%d (%s) height=%d (%s)",
					width, MeasureSpec.toString(widthMeasureSpec), height, MeasureSpec.toString(heightMeasureSpec)));
			boolean shouldForceWidth = mForceExactWidth || widthMode == MeasureSpec.EXACTLY;
			boolean shouldForceHeight = mForceExactHeight || heightMode == MeasureSpec.EXACTLY;
			if (shouldForceWidth && shouldForceHeight) {
	    		// scale to new width and height
	    			newWidthLD = (double) width;
	    			newHeightLD = (double) height;
					// Both sizes come from the specs, so the banner may be stretched to another
					// ratio; scale is still taken from width.
					scale = Double.valueOf(bannerWidth / Double.valueOf(width));
			}
			else if (shouldForceWidth) {
				newWidthLD = (double) width;
				// Height follows the banner ratio: a 320x50 banner offered 640 wide becomes
				// 640x100, with scale 320 / 640 = 0.5.
				newHeightLD = (bannerHeight / (Double.valueOf(bannerWidth) / newWidthLD));
				scale = Double.valueOf(bannerWidth / Double.valueOf(width));
			}
			else if (shouldForceHeight) {
				newHeightLD = (double) height;
				newWidthLD = (bannerWidth / (Double.valueOf(bannerHeight) / newHeightLD));				
				scale = Double.valueOf(bannerHeight / Double.valueOf(height));
			}
			else {
				// Neither dimension forced: the scale type picks which axis sets the starting
				// scale.
				scaleType = DrawingUtils.getScaleType(bannerWidth, bannerHeight, width, height);

				switch (scaleType) {
					case NONE:
						scale = 1D;
						break;
					case WIDTH:
						scale = Double.valueOf(bannerWidth) / Double.valueOf(width);
						break;
					case HEIGHT:
						scale = Double.valueOf(bannerHeight) / Double.valueOf(height);
						break;
					default:
						throw new UnsupportedOperationException("Unsupported scaleType: " + scaleType);
				}
				// Size is banner size divided by scale, so a scale above 1 shrinks the banner.
				newWidthLD = (bannerWidth / scale);
				newHeightLD = (bannerHeight / scale);
				// shrink until the banner fits into the available space
				while (newWidthLD > width || newHeightLD > height){
					scale = scale + .1;
					newWidthLD = (bannerWidth / scale);
					newHeightLD = (bannerHeight / scale);
				}
			}

			// calculate the measurespec for child view
			int newWidthMeasureSpec =
					MeasureSpec.makeMeasureSpec(Integer.valueOf(newWidthLD.intValue()), MeasureSpec.EXACTLY);
					// intValue truncates, so 100.9 becomes 100 pixels, and both sizes are passed
					// as EXACTLY.
					int newHeightMeasureSpec =
					MeasureSpec.makeMeasureSpec(Integer.valueOf(newHeightLD.intValue()), MeasureSpec.EXACTLY);
	
			// keep the scrollbars overlaid inside the view
			getWebView().setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			//keep the actual width and the height of the webview
			getWebView().actualWidth = newWidthLD.intValue();
			// actualWidth and actualHeight record the computed size on the WebView before the
			// superclass measures.
			getWebView().actualHeight = newHeightLD.intValue();			
			super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
			ObderenLogger.d(TAG, String.format("onMeasure() New Width=%d New Height=%d", getMeasuredWidth(), getMeasuredHeight()));
		}

		/**
		 * Sets the initial scale of the WebView once, from the first non-zero
		 * size of the view and the current scale type.
		 */
		@Override
		protected void onSizeChanged(int w, int h, int ow, int oh) {
			// A non-zero width with zero height only passes through and is retried next time; once
			// scaleSize is set, or whenever width is zero, the superclass is not called.
			if (scaleSize == 0 && w != 0) {
				if (h == 0) {
					ObderenLogger.d(TAG, "onSizeChanged() height of 0 supplied");
					super.onSizeChanged(w, h, ow, oh);
				}
				else {
					Double scale = 0D;

					switch (scaleType) {
						case NONE:
							scale = Double.valueOf(w) / Double.valueOf(bannerWidth);
							break;
						case WIDTH:
							scale = Double.valueOf(w) / Double.valueOf(bannerWidth);
							break;
						case HEIGHT:
							scale = Double.valueOf(h) / Double.valueOf(bannerHeight);
							break;
						default:
							throw new UnsupportedOperationException("Unsupported scaleType: " + scaleType);
					}

					// Scale becomes a percentage for setInitialScale: 640 wide for a 320-wide
					// banner gives 2.0, floored to 200.
					double size = scale * 100D;

					ObderenLogger.d(TAG,
							String.format("onSizeChanged() Current w/h: %d/%d  Old w/h: %d/%d  Setting WebView scale size: %d",
									w, h, ow, oh, (int) size));

					size = Math.floor(size);
					int newScale = (int) size;
					getWebView().setInitialScale(newScale);
					getWebView().getSettings().setLoadWithOverviewMode(true);
					getWebView().actualWidth = w;
					getWebView().actualHeight = h;
					
					// Makes the WebView re-measure and redraw at the new initial scale.
					getWebView().requestLayout();
					getWebView().invalidate();
					scaleSize = newScale;
					super.onSizeChanged(w, h, ow, oh);
				}
			}
		}
	}

	public boolean isCacheIndicatorEnabled() {
		return cacheIndicatorEnabled;
	}

	public MarkupCache getBannerAdCache() {
		return bannerAdCache;
	}

	public void setBannerAdCache(BannerAdMarkupCache bannerAdCache) {
		this.bannerAdCache = bannerAdCache;
	}

	@Override
	public void handleAdData(String markup) {
		// Keeps the delivered markup on this helper, then loads it into the current WebView;
		// before getBannerAd has run there is none, so only an error is logged.
		this.markup = markup;
		handleAdData(webView, markup);
	}
	public void setContext(Context context){
		// Views already built keep the old context; the timer task reads this field on each run
		// for its Activity check.
		mContext = context;
	}
}
