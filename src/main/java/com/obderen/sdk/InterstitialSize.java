/*
 * Declares the two interstitial sizes; reordering them changes the ordinals that BannerAdSize must
 * match.
 */
package com.obderen.sdk;

/**
 * Interstitial sizes. Each one has the ordinal of the {@link BannerAdSize} of the same size.
 */
public enum InterstitialSize {
	SIZE_768x1024,
	SIZE_1024x768
}
