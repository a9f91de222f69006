package com.obderen.sdk;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;

import com.obderen.clientapi.ObderenClient;
import com.obderen.clientapi.GetAdsConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps at most one background markup task per BannerAdSize; a new request for a size cancels and
 * clears the old one.
 */
class BannerAdCacheMgr
{
	private static final String TAG = "com.obderen.sdk";
	
	private CacheCallback callback;
	private ObderenClient obderenClient;
	
    private final Map<BannerAdSize, AsyncInterstitialCache> cacheMap = new HashMap<BannerAdSize, AsyncInterstitialCache>();

	/**
	 * In getCache results, x is the markup and y is the size it was cached for.
	 */
	public class Tuple<X, Y> {
	  public final X x;
	  public final Y y;
	  public Tuple(X x, Y y) {
	    this.x = x;
	    this.y = y;
	  }
	}
    
    public interface DataRequestDelegate { void handleAdData(String data); }
    
    public BannerAdCacheMgr() { }
    
    /**
     * Caches an interstitial of the given size using a background task, replacing any existing one
     * @param context
     * @param bannerAdSize
     */
	public synchronized void cacheInterstitial(Context context, BannerAdSize bannerAdSize) { cacheBannerAd(context, null, bannerAdSize, null); }
	    
	/**
	 * Begins an AsyncTask to request an interstitial to be cached.
	 * @param context
	 * @param adParameters
	 * @param bannerAdSize
	 * @param dataRequestDelegate
	 */
	public synchronized void cacheBannerAd(Context context, AdParameters adParameters, BannerAdSize bannerAdSize, DataRequestDelegate dataRequestDelegate) {
		ObderenLogger.i(TAG, String.format("Caching interstitial for size w=%d h=%d", bannerAdSize.getWidth(), bannerAdSize.getHeight()));
    	
		// With no connection nothing is requested and any existing entry for the size is left in
		// place.
		if(!ConnectionManager.isActiveConnection(context)) { 
			ObderenLogger.d(TAG, "No internet connection to cache an interstitial");
		}
    	else
    	{
    		BannerAd ad = new BannerAd(true);
    		ad.setAdParameters(adParameters);
    		
    		GetAdsConfig adsConfig = ConfigFactory.createGetAdsConfig(context, ad, bannerAdSize.getAdTypeId());
    		BannerAdMarkupCache markupCache = new BannerAdMarkupCache();
    		markupCache.setAdsConfig(adsConfig);
    		markupCache.setBannerAdSize(bannerAdSize);
    		markupCache.setBannerAdCacheManager(this);
    		
    		cacheBannerAd(adsConfig, bannerAdSize, markupCache, dataRequestDelegate);
    	}
	}
	
	public synchronized void cacheBannerAd(GetAdsConfig adsConfig, BannerAdSize bannerAdSize, BannerAdMarkupCache markupCache, DataRequestDelegate dataRequestDelegate) {
		AsyncInterstitialCache cache;
		// Callback and client are taken as they are now, so setCallback and setObderenClient must
		// run before caching.
		cache = new AsyncInterstitialCache(markupCache, adsConfig, dataRequestDelegate, callback, obderenClient);
		// The old task is cancelled and its markup cleared before replacement, so a stale ad is
		// never served for this size.
		if(cacheMap.containsKey(bannerAdSize))
			clearCacheForSize(bannerAdSize);
		// Until the new task finishes, getCacheForSize returns null for this size.
		cache.execute();
		cacheMap.put(bannerAdSize, cache);
	}
	
    /**
     * Returns the cache for the requested size if there is one.
     * Otherwise, if matchAspectRatio is set, returns the best fit cache.
     * @param context
     * @param bannerAdSize
     * @return either NULL, or the HTML and size of the cached interstitial.
     */
    public Tuple<String, BannerAdSize> getCache(Context context, AdParameters adParameters, BannerAdSize bannerAdSize, boolean matchAspectRatio)
    {
    	Tuple<String, BannerAdSize> markupCache = null;
    	
    	//If the cache is empty, then just return null
    	if(!isCacheEmpty())
    	{
	    	String markup = getCacheForSize(bannerAdSize);
			if(markup != null)
				markupCache = new Tuple<String, BannerAdSize>(markup, bannerAdSize);
			else if(matchAspectRatio)
				markupCache = getBestFitInterstitialCache(context);
    	}

    	return markupCache;
    }

    /**
     * Returns the cached markup of the widest size that fits the screen,
     * or of the last cached size found if none fits.
     * @param context
     * @return the markup and its size, or NULL
     */
    private synchronized Tuple<String, BannerAdSize> getBestFitInterstitialCache(Context context)
    {
    	Tuple<String, BannerAdSize> cacheMarkup = null;

    	// Walks every known size, not just cached ones; sizes with no entry yield null markup and
    	// are skipped.
    	List<BannerAdSize> cacheSizes = getSortedCacheSizes();
    	String markup;
    	for(BannerAdSize bannerAdSize : cacheSizes)
    	{
    		markup = getCacheForSize(bannerAdSize);
    		if(markup != null)
    		{
    			// Overwritten each time, so if nothing fits the screen the narrowest cached size
    			// found is returned. With 728x90 and 320x50 cached: a 480-wide screen gets 320x50,
    			// and a 300-wide screen also gets 320x50.
    			cacheMarkup = new Tuple<String, BannerAdSize>(markup, bannerAdSize);
    			//Sizes are sorted widest first, so the first one in range is the largest that fits
    			if(isBannerAdSizeInScreenRange(context, bannerAdSize))
    			{
    				ObderenLogger.d(TAG, String.format("Interstitial size (%s) is in screen range.", bannerAdSize));
    				break;
    			}
    		}
    	}
    	
    	if(cacheMarkup != null)
    		ObderenLogger.d(TAG, String.format("Returning interstitial size (%s) as best fit.", cacheMarkup.y));
    	
    	return cacheMarkup;
    }
    
    private synchronized String getCacheForSize(BannerAdSize bannerAdSize)
    {
    	String markup = null;
    	
    	//If it's not in the map, then we have nothing
    	if(!cacheMap.containsKey(bannerAdSize))
    		markup = null;
    	else
    	{
    		//Only use the cache for the size if it has completed
    		AsyncInterstitialCache cache = cacheMap.get(bannerAdSize);
    		// A pending or running task yields null.
    		if(cache.getStatus() == AsyncTask.Status.FINISHED || cache.isFinished())
    		{
    			try 
    			{
    				markup = cache.getMarkupCache().getMarkup();
    			} catch (ExpiredCacheException ex) {
    				ObderenLogger.w(TAG, String.format("Cache for interstitial (w=%d h=%d) has expired", bannerAdSize.getWidth(), bannerAdSize.getHeight()));
    				markup = null;
    			}
    		}
    	}
    	
    	return markup;
    }
    
	private static boolean isBannerAdSizeInScreenRange(Context context, BannerAdSize bannerAdSize) {
		Point p = DrawingUtils.getScreenSize(context);
		ObderenLogger.d(TAG, String.format("Screen size: Width=%d Height=%d", p.x, p.y));
		// Both dimensions must fit; an equal size counts as fitting.
		return bannerAdSize.getWidth() <= p.x && bannerAdSize.getHeight() <= p.y;
	}
    
    private List<BannerAdSize> getSortedCacheSizes()
    {
    	List<BannerAdSize> cacheSizes = new ArrayList<BannerAdSize>();
    	cacheSizes.addAll(BannerAdSize.ALL_SIZES);
    	//Widest first
    	Collections.sort(cacheSizes, new Comparator<BannerAdSize>() {
			@Override
			public int compare(BannerAdSize lhs, BannerAdSize rhs) {
				// Equal widths compare as 0, and Collections.sort is stable, so ties keep their
				// ALL_SIZES order.
				return lhs.getWidth() > rhs.getWidth() ? -1 : (lhs.getWidth() < rhs.getWidth() ) ? 1 : 0;
			}
		});

    	return cacheSizes;
    }
    
    private synchronized boolean isCacheEmpty()
    {
    	return cacheMap.size() == 0;
    }
    
    public synchronized void clearCache()
    {
    	AsyncInterstitialCache cache;
    	Iterator<Map.Entry<BannerAdSize, AsyncInterstitialCache>> i = cacheMap.entrySet().iterator();
    	while(i.hasNext())
    	{
    		cache = i.next().getValue();
    		finalizeCacheItem(cache);
    		// Removing through the iterator avoids a ConcurrentModificationException while walking
    		// the map.
    		i.remove();
    	}
    }
    
    public synchronized void clearCacheForSize(BannerAdSize bannerAdSize)
    {
    	if(cacheMap.containsKey(bannerAdSize))
    	{
    		AsyncInterstitialCache cache = cacheMap.get(bannerAdSize);
    		finalizeCacheItem(cache);
    		cacheMap.remove(bannerAdSize);
    	}
    }

	/**
	 * Cancelling alone would leave finished markup in place; clearing it as well means nothing
	 * from this entry can be served.
	 */
	private void finalizeCacheItem(AsyncInterstitialCache cacheItem) {
		//Make sure it's either already complete OR cancelled
		if(cacheItem.getStatus() != AsyncTask.Status.FINISHED)
			cacheItem.cancel(true);

		//Make sure it doesn't have any cache, so it can't be used
		cacheItem.getMarkupCache().clear();
	}
    
    /**
     * Affects only tasks started after this call.
     */
    void setCallback(CacheCallback callback) {this.callback = callback;}
    void setObderenClient(ObderenClient obderenClient) { this.obderenClient = obderenClient; }
}
