package com.obderen.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Map;

public class ObderenWebView extends WebView
{
	protected static final String TAG = "ObderenWebView";
	protected Context mContext;
	protected Activity mActivity;
	private ObderenAdView mAdViewContainer;
	/**
	 * Never added to a layout; it only loads click URLs so their redirects resolve off-screen.
	 */
	WebView fakeWebView;
	/** The hidden view's client: it sends the user on to the URL a click finished on. */
	private WebViewClient fakeWebViewClient;
	
	/**
	 * Zero means no forced size; both must be positive for onMeasure to use them.
	 */
	int actualWidth = 0;
	int actualHeight = 0;
	float lastScrollX = 0;

	//Some defaults which can be configured by the developer
	String errorMessage = "An error occured taking you to Google Play. Please try again.";
	public boolean showErrorToast = true;
	public boolean openBrowserForOtherLinks = true;
	public boolean expectingMarketLink = true;
	protected boolean loading = false;
	protected String baseUrl = "";
	
	public ObderenWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ObderenWebView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public ObderenWebView(Context context, ObderenAdView obderenAdView) {
		super(context);
		// Set before init so the hideProgress call in init reaches the container.
		setAdViewContainer(obderenAdView);
		init(context);
	}
	
	public void setAdViewContainer(ObderenAdView obderenAdView) {
		mAdViewContainer = obderenAdView;
	}

	public void showProgress() {
		if(mAdViewContainer != null)
			mAdViewContainer.showProgress();
	}
	
	public void hideProgress() {
		if(mAdViewContainer != null)
			mAdViewContainer.hideProgress();
	}
	public void init(Context context)
	{
		mContext = context;
		hideProgress();

		// mActivity stays null for a non-Activity context, so every progress bar call checks it
		// first.
		if(Activity.class.isInstance(mContext))
			mActivity = (Activity) mContext;

		fakeWebView = new WebView(mContext);
		fakeWebView.setWebViewClient(fakeWebViewClient = new WebViewClient(){
			public void onPageFinished(WebView view, String url) {
				
				Log.e("WebView", "Page finished: " + url);
				
				//Never show a progress bar after completing a page load
				if(mActivity != null)
					mActivity.setProgressBarIndeterminateVisibility(false);
				
				hideProgress();

				// Only the URL this hidden view finished on decides where the user goes.
				try {
					if(url.startsWith("market://"))
					{
						// Required by Android when the context is not an Activity.
						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
					else
					{
						//If it's not a market link and openBrowserForOtherLinks is set to false, don't open the browser
						if(openBrowserForOtherLinks == false)
							ObderenLogger.d(TAG, "Clicked non-market link. Not opening system browser for url: " + url);
						else
						{
							ObderenLogger.d(TAG, "Clicked non-market link. Opening system browser for url: " + url);
							Intent browserIntent = new Intent(Intent.ACTION_VIEW);
							browserIntent.setData(Uri.parse(url));
							browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							view.getContext().startActivity(browserIntent);
						}
					}
				} catch (ActivityNotFoundException e) {
					ObderenLogger.w(TAG, "No app can open url: " + url);
				}
            }
		});
		
		setWebViewClient(new ObderenWebViewClient(this));
		
		//Keeps the X coordinate of a touch pinned to where the touch started
		this.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		    	switch(event.getAction()) {
		    		case MotionEvent.ACTION_DOWN:
		    			lastScrollX = event.getX();
		    			break;
		    		case MotionEvent.ACTION_MOVE:
		    		case MotionEvent.ACTION_UP:
		    		case MotionEvent.ACTION_CANCEL:
		    			event.setLocation(lastScrollX, event.getY());
		    			break;
		    	}
		    	// Returning false passes the event, with its X already rewritten, on to the
		    	// WebView, so only vertical movement takes effect.
		    	return false;
		    }
		});
	}

	public synchronized void setLoading(boolean b)
	{
		this.loading = b;
	}
	
	@Override
	public void loadData(String data, String mimeType, String encoding) {
		// Each load override sets loading first; ObderenWebViewClient clears it on finish or error.
		this.loading = true;
		super.loadData(data, mimeType, encoding);
	}
	
	@Override
	public void loadDataWithBaseURL(String baseUrl, String data,
			String mimeType, String encoding, String historyUrl) {
		this.loading = true;
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}
	
	@Override
	public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		this.loading = true;
		super.loadUrl(url, additionalHttpHeaders);
	}

	@Override
	public void loadUrl(String url) {
		this.loading = true;
		super.loadUrl(url);
	}
	public boolean isLoading()
	{
		return this.loading;
	}

	//Forces the actual size when one has been set
	@Override
	public void onMeasure(int widthSpec, int heightSpec) {
		// With 320 and 50 set, the view measures exactly 320x50 whatever the parent asks.
		if(actualWidth > 0 && actualHeight > 0)
		{
			int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(actualWidth, MeasureSpec.EXACTLY);
			int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(actualHeight, MeasureSpec.EXACTLY);
			super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
		}
		else
			super.onMeasure(widthSpec, heightSpec);
	}

	/**
	 * Client for this visible view, not for the hidden one.
	 */
	public class ObderenWebViewClient extends WebViewClient
	{
		private final ObderenWebView wv;
	    public ObderenWebViewClient(ObderenWebView wv)
	    {
	        this.wv = wv;
	    }
	    
	    @Override
	    public void onLoadResource(WebView view, String url) {
	    	ObderenLogger.d(TAG, "Loading resource: " + url);
	    	super.onLoadResource(view, url);
	    }
	    
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingURL) {
	    	ObderenLogger.i(TAG, "Error received loading URL: code: " + errorCode + " description: " + description + " URL: " + failingURL);
	    	// Cleared before branching so both paths end with loading false.
	    	wv.setLoading(false);
	    	
	    	//If it's a market link that failed, then just proceed as if it finished loading
	    	if(expectingMarketLink == true && failingURL.startsWith("market://"))
	    	{
	    		ObderenLogger.w(TAG, "Got an error trying to load a URL, but it's a market link, so passing it to Google Play.");
	    		// The hidden view's client opens Google Play, so no error toast is shown on this
	    		// path.
	    		fakeWebViewClient.onPageFinished(fakeWebView, failingURL);
	    	}
	    	else
	    	{
		    	if(showErrorToast == true)
		    		Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
		    	
		    	//Never show a progress bar after a failed page load
				if(mActivity != null)
					mActivity.setProgressBarIndeterminateVisibility(false);
				
				hideProgress();
					
				super.onReceivedError(view, errorCode, description, failingURL);
	    	}
	    }
	    
	    @Override
	    public void onPageFinished(WebView view, String url) {
	    	ObderenLogger.d(TAG, "Page finished: " + url);
	    	wv.setLoading(false);
	    	super.onPageFinished(view, url);
	    }

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
	    	//Click URLs contain clickAd.jsp; they are loaded in the hidden web view
			boolean handled = false;
			// Returning true stops this view from navigating; any other URL returns false and
			// loads in place.
			if(url.contains("clickAd.jsp"))
			{
				//Show progress while the click URL loads
				if(mActivity != null)
					mActivity.setProgressBarIndeterminateVisibility(true);
				
		    	// The hidden view's onPageFinished hides this progress again.
		    	showProgress();

				fakeWebView.loadUrl(url);
				handled = true;
			}

			return handled;
		}
	}
}
