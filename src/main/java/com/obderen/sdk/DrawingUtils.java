/*
 * Helpers for banner drawing: they read the default display's pixel size, choose which axis an
 * image should be scaled along to fit a screen, load the close-button bitmap from a classpath
 * folder picked by screen density, and build a two-pixel outlined rectangle. getCloseButton
 * resolves its image through urlForDrawableResource and closes the stream it opens. The other
 * methods stand alone and keep no state.
 */
package com.obderen.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

class DrawingUtils {

	private static final String DRAWABLE_RESOURCE_CLOSE_BUTTON = "close_active.png";
	private static final String RESOURCE_PATH = "/com/obderen/res";
	private static final String TAG = "com.obderen.sdk";
	/**
	 * Parsed once when the class loads; it is public and not final, so other code can reassign it.
	 */
	public static int SHADE_OF_YELLOW = Color.parseColor("#FFBB33");

	public static enum ScaleType {
		WIDTH, HEIGHT,
		NONE
	}

	/**
	 * Display.getSize exists only from API 13 (HONEYCOMB_MR2), so older devices fall back to
	 * getWidth and getHeight. That runtime check is why the NewApi lint warning is suppressed.
	 * Both paths give the default display's size in pixels.
	 */
	@SuppressLint("NewApi")
	public static Point getScreenSize(Context context) {
		int width = 0;
		int height = 0;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			wm.getDefaultDisplay().getSize(size);
			width = size.x;
			height = size.y;
		} else {
			Display d = wm.getDefaultDisplay();
			width = d.getWidth();
			height = d.getHeight();
		}
		ObderenLogger.v(TAG, String.format("Screen size: width=%d height=%d", width, height));
		return new Point(width, height);
	}

	/**
	 * NONE is returned only when the image is strictly smaller on both axes, so an image exactly
	 * the screen's size is still scaled. Otherwise the aspect ratios decide. An image of 300x1000
	 * on a 480x800 screen gives 0.3 < 0.6, so WIDTH. An image of 800x600 on the same screen gives
	 * 1.33 >= 0.6, so HEIGHT. A zero height leaves its ratio at 0 instead of dividing by zero.
	 */
	public static ScaleType getScaleType(int imageWidth, int imageHeight, int screenWidth, int screenHeight) {
		ScaleType type;
		if (screenWidth > imageWidth && screenHeight > imageHeight) {
			type = ScaleType.NONE;
		} else {
            float orig = 0;
            if (screenHeight > 0) {
                orig = (float) screenWidth / screenHeight;
            }
			float resized = 0;
            if (imageHeight > 0) {
                resized = (float) imageWidth / imageHeight;
            }
			if (resized < orig) {
				type = ScaleType.WIDTH;
			} else {
				type = ScaleType.HEIGHT;
			}
		}
		return type;
	}

	/**
	 * Densities other than high, xhigh and xxhigh fall back to /drawable/. Returns null and logs when
	 * no resource exists at that path.
	 */
	private static URL urlForDrawableResource(Activity activity, String drawableResource) {
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = activity.getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		String resourceFolder = "/drawable/";
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_HIGH:
			resourceFolder = "/drawable-hdpi/";
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			resourceFolder = "/drawable-xhdpi/";
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			resourceFolder = "/drawable-xxhdpi/";
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
		default:
			resourceFolder = "/drawable/";
			break;
		
		}
		// On an xhdpi display the close button resolves to
		// /com/obderen/res/drawable-xhdpi/close_active.png.
		String resourcePath = RESOURCE_PATH + resourceFolder + drawableResource;
		// The leading slash makes Class.getResource search from the classpath root rather than
		// relative to DisplayBannerActivity's package.
		URL result = DisplayBannerActivity.class.getResource(resourcePath);
		if (result == null) {
			ObderenLogger.e(TAG, "Cannot find resource " + drawableResource + " at path: " + resourcePath);
		}
		return result;
	}

	/**
	 * Returns null when the image is missing or reading fails; decodeStream also yields null for
	 * data it cannot decode.
	 */
	public static Bitmap getCloseButton(Activity activity) {
		Bitmap bm = null;
		InputStream is = null;
		try {
			URL url = DrawingUtils.urlForDrawableResource(activity, DRAWABLE_RESOURCE_CLOSE_BUTTON);
			if (url == null) {
				return null;
			}
			ObderenLogger.d(TAG, String.format("Use high res close button: %s", url.toString()));
			is = url.openStream();
			bm = BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			ObderenLogger.e(TAG, "Error loading close button resource: " + e.getMessage());
		} finally {
			// This also runs after the early null return, where is is still null. A failed close
			// is only logged, so a bitmap that was already decoded is still returned.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					ObderenLogger.w(TAG, "Error closing input stream. " + e.getMessage());
				}
			}
		}
		return bm;
	}
	/** 
	 * Creates a layer drawable with a rectangular outside border (unfilled). 
	 */
	public static LayerDrawable getBorder(int color) {
		RectShape rect = new RectShape(); 
		ShapeDrawable border = new ShapeDrawable(rect);
		border.getPaint().setColor(color);
		border.getPaint().setStyle(Paint.Style.STROKE);
		// Stroke style draws only the outline. The width is in raw canvas units, and no density
		// scaling is applied here.
		border.getPaint().setStrokeWidth(2.0f);
		return new LayerDrawable(new Drawable[] {border});
	}

}
