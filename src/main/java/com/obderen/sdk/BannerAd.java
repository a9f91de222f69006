/*
 * Holds a banner ad's size, 320x50 by default, and a popup flag fixed at construction.
 */
package com.obderen.sdk;

public class BannerAd extends Ad
{
	private boolean mIsPopup = false;
	
	public BannerAdSize bannerAdSize = BannerAdSize.SIZE_320x50;
	
	public BannerAd(boolean isPopup)
	{
		this.mIsPopup = isPopup;
	}
	
	public boolean isPopup()
	{
		return mIsPopup;
	}
}
