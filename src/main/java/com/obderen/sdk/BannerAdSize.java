/*
 * Lists every banner size as width, height and server ad type id. ConfigFactory finds a size by
 * its ad type id, so the ids must be unique.
 */
package com.obderen.sdk;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

/**
 * All banner ad sizes. The first constants are the {@link InterstitialSize} sizes in the same
 * order, because an InterstitialSize is converted by its ordinal.
 * The ad type id names the size to the ad server, so each size has its own.
 */
public enum BannerAdSize {
	/**
	 * Only the position of the first two constants is tied to InterstitialSize. Reordering them
	 * changes which size an interstitial maps to.
	 */
	SIZE_768x1024(768, 1024, 1),
	SIZE_1024x768(1024, 768, 2),
	SIZE_320x50(320, 50, 3),
	SIZE_728x90(728, 90, 4);

	/**
	 * A read-only view of an EnumSet, so it iterates in declaration order.
	 */
	public static final Collection<BannerAdSize> ALL_SIZES = Collections.unmodifiableCollection(EnumSet.allOf(BannerAdSize.class));

	private final int width;
	private final int height;
	private final int adTypeId;

	private BannerAdSize(int width, int height, int adTypeId) {
		this.width = width;
		this.height = height;
		this.adTypeId = adTypeId;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getAdTypeId() {
		return adTypeId;
	}
}
