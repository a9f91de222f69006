/*
 * Exercises the ad SDK against a local backend. Before each test a properties file is written onto
 * the test class path, pointing the SDK at the backend's URL. Each test then reads the records the
 * backend stored (ObderenAdRequest, ObderenEvent, ObderenUserData) to check what was sent.
 * Banners, interstitials and the app wall are requested, cached and shown. Link clicks are routed
 * through a hidden web view to the store or a browser. Sessions send open events, and a promotion
 * shows the wall or an interstitial only once the needed permissions are granted. Background work
 * is awaited with waitUntil instead of fixed sleeps.
 */
package com.obderen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import renbedor.LiCore.promotion.sessions.LiEventManager;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback;
import renbedor.LiJson.LiJSONObject;

import com.renbedor.Obderen.LiObderenManager;
import com.renbedor.Promotion.Promotion;
import com.renbedor.RenbedorManager.LiConfig;

import backend.ObderenAds;
import testsupport.SdkTest;

public class ObderenTest extends SdkTest {

	/**
	 * Sent as siteId in every ad request and wall URL and as siteID in every event. Site 0 is
	 * refused by the wall calls.
	 */
	static final int SITE = 4711;

	private File config;
	private AdParameters params;

	/** The SDK's own override file, on the test class path, points it at this test's stand-in. */
	@Before
	public void pointObderenAtTheStandIn() throws Exception {
		// The directory holding robolectric.properties is a class path root. A file written
		// beneath it is therefore found as the class path resource
		// com/obderen/config/ObderenConfig.properties.
		File root = new File(getClass().getResource("/robolectric.properties").toURI()).getParentFile();
		config = new File(root, "com/obderen/config/ObderenConfig.properties");
		config.getParentFile().mkdirs();
		// Rewritten before every test with the backend's current URL; removeConfig deletes it
		// after each test.
		Files.write(config.toPath(), ObderenAds.config(backend.url()).getBytes(StandardCharsets.UTF_8));
		params = new AdParameters();
		params.getObderenParameters().put("placementId", "home");
		// These become placementId "home" and the encoded optionalParams "level=3" in each request
		// and wall URL built from params.
		params.getUserParameters().put("level", "3");
	}

	@After
	public void removeConfig() {
		config.delete();
	}

	private Obderen obderen() {
		Obderen obderen = Obderen.getObderen(activity);
		// The requests and URLs below all expect SITE, so it is set on every instance before use.
		obderen.setSiteId(SITE);
		return obderen;
	}

	private List<JSONObject> adRequests() {
		return backend.all("ObderenAdRequest");
	}

	private Intent nextStarted() throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		// The wait only peeks; this call then removes the intent, so the next call sees only a
		// later start.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String cached(final BannerAdSize size) {
		// Looks up the cache by size alone. The tuple's x is the cached markup, and the result is
		// null when nothing is cached for that size.
		BannerAdCacheMgr.Tuple<String, BannerAdSize> cache = BannerAdHelper.adCacheMgr.getCache(null, null, size, false);
		return cache == null ? null : cache.x;
	}

	private static void waitForCache(final BannerAdSize size) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return cached(size) != null;
			}
		});
	}

	@Test
	public void bannerLoadsTheAdServersMarkupAndACachedBannerFirst() throws Exception {
		Obderen obderen = obderen();
		try {
			BannerAdResult result = obderen.getBannerAd(activity, params, BannerAdSize.SIZE_320x50);
			assertFalse(result.isError());
			final WebView banner = ((ObderenAdView) result.getView()).getWebView();
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					// the banner first loads no markup, then the markup of its cache refresh
					return shadowOf(banner).getLastLoadData().data != null;
				}
			});
			// The markup carries the click link and the 320x50 size as CSS, so it was built for
			// this request.
			assertTrue(shadowOf(banner).getLastLoadData().data.contains("clickAd.jsp?adId="));
			assertTrue(shadowOf(banner).getLastLoadData().data.contains("width:320px;height:50px"));
			// The first stored request is this banner's, carrying the site id, adType "3", and
			// placementId and user params taken from params.
			JSONObject request = adRequests().get(0);
			assertEquals(String.valueOf(SITE), request.getString("siteId"));
			assertEquals("3", request.getString("adType"));
			assertEquals("home", request.getString("placementId"));
			assertEquals("level=3", request.getString("optionalParams"));

			obderen.cacheBannerAd(activity, params, BannerAdSize.SIZE_728x90);
			waitForCache(BannerAdSize.SIZE_728x90);
			String markup = cached(BannerAdSize.SIZE_728x90);
			WebView second = ((ObderenAdView) obderen.getBannerAd(activity, params, BannerAdSize.SIZE_728x90).getView()).getWebView();
			// loaded at once from the cache, with no further request
			assertEquals(markup, shadowOf(second).getLastLoadData().data);
			// Two requests in all: the banner's refresh and the cache call. Showing the cached
			// 728x90 banner sent none.
			assertEquals(2, adRequests().size());
		} finally {
			// A fresh helper is enough to stop the refresh, so the refresh is not tied to the
			// banner's own helper.
			new BannerAdHelper(activity, new BannerAd(false)).stopBannerRefresh();
		}
	}

	@Test
	public void userParameterValuesReachTheAdServerEncoded() throws Exception {
		AdParameters p = new AdParameters();
		p.getUserParameters().put("name", "Anna & Bo=1");
		obderen().cacheBannerAd(activity, p, BannerAdSize.SIZE_320x50);
		waitForCache(BannerAdSize.SIZE_320x50);
		// Spaces become %20 rather than '+', and '&' and '=' are encoded so they cannot split the
		// parameter list: "Anna & Bo=1" becomes "Anna%20%26%20Bo%3D1".
		assertEquals("name=Anna%20%26%20Bo%3D1", adRequests().get(0).getString("optionalParams"));
	}

	@Test
	public void interstitialShowsTheCachedMarkupOnceThenDownloadsAndShowsNothingWithoutAnAd() throws Exception {
		Obderen obderen = obderen();
		obderen.cacheInterstitial(activity, params, InterstitialSize.SIZE_768x1024);
		// The InterstitialSize is cached under the BannerAdSize of the same dimensions, which is
		// where the test looks.
		waitForCache(BannerAdSize.SIZE_768x1024);
		String markup = cached(BannerAdSize.SIZE_768x1024);
		obderen.displayInterstitial(activity, params, BannerAdSize.SIZE_768x1024);
		Intent shown = nextStarted();
		assertEquals(DisplayBannerActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals(markup, shown.getStringExtra(DisplayBannerActivity.MARKUP_EXTRA));
		assertEquals(1, adRequests().size());
		// Showing from the cache sent no request and removed the entry, so the next display has to
		// download.
		assertNull("a cached interstitial is shown once", cached(BannerAdSize.SIZE_768x1024));
		DisplayBannerActivity popup = Robolectric.buildActivity(DisplayBannerActivity.class, shown).setup().get();
		assertEquals(markup, shadowOf(findWebView(popup.getWindow().getDecorView())).getLastLoadData().data);

		// no cache, and the ad server has no ad: nothing is shown
		Object ads = backend.seed.remove("ObderenAds");
		obderen.displayInterstitial(activity, params, BannerAdSize.SIZE_768x1024);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return adRequests().size() == 2;
			}
		});
		backend.seed.put("ObderenAds", ads);
		// no cache: downloaded, then shown (the tasks run in order, so the one before has ended)
		obderen.displayInterstitial(activity, params, BannerAdSize.SIZE_1024x768);
		shown = nextStarted();
		assertEquals(3, adRequests().size());
		// The third request carries adType "2", not the banner's "3".
		assertEquals("2", adRequests().get(2).getString("adType"));
		assertTrue(shown.getStringExtra(DisplayBannerActivity.MARKUP_EXTRA).contains("width:1024px;height:768px"));
		// The no-ad display started nothing, so no intent remains after the two already taken.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void interstitialShowsWhenItsDensityHasNoCloseButtonImage() throws Exception {
		File image = new File(DisplayBannerActivity.class.getResource("/com/obderen/res/drawable-hdpi/close_active.png").toURI());
		File aside = new File(image.getPath() + ".aside");
		// With the hdpi qualifier set, moving the hdpi close image aside leaves the activity no
		// image for its density. The finally moves it back so other tests still find it.
		assertTrue(image.renameTo(aside));
		try {
			Intent intent = new Intent(activity, DisplayBannerActivity.class)
					.putExtra(DisplayBannerActivity.MARKUP_EXTRA, "<html>ad</html>")
					.putExtra(DisplayBannerActivity.SIZE_EXTRA, BannerAdSize.SIZE_768x1024.name());
			DisplayBannerActivity popup = Robolectric.buildActivity(DisplayBannerActivity.class, intent).setup().get();
			assertEquals("<html>ad</html>", shadowOf(findWebView(popup.getWindow().getDecorView())).getLastLoadData().data);
		} finally {
			assertTrue(aside.renameTo(image));
		}
	}

	/**
	 * Depth-first search of the view tree, returning the first ObderenWebView found, or null when
	 * there is none.
	 */
	private static ObderenWebView findWebView(android.view.View view) {
		if (view instanceof ObderenWebView) {
			return (ObderenWebView) view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				ObderenWebView found = findWebView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void waitForWallCache(final Obderen obderen) throws Exception {
		// appWallCache is private, so it is read by reflection; the wait ends once its markup has
		// been fetched.
		final Field field = Obderen.class.getDeclaredField("appWallCache");
		field.setAccessible(true);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ((MarkupCache) field.get(obderen)).getMarkup() != null;
			}
		});
	}

	@Test
	public void appWallOpensAsPopupThenFullScreenFromTheCacheAndAsAViewButNotForSiteZero() throws Exception {
		Obderen obderen = obderen();
		// optionalParams holds the encoded "level=3", with %3D for '='; siteId comes before it and
		// placementId after it.
		String wallUrl = backend.url() + "obderen/wall?siteId=" + SITE + "&optionalParams=level%3D3&placementId=home";
		obderen.displayWall(activity, params, Obderen.WallDisplayType.POPUP);
		Intent popup = shadowOf(activity).getNextStartedActivity();
		assertEquals(DisplayAppWallActivity.class.getName(), popup.getComponent().getClassName());
		assertEquals(wallUrl, popup.getStringExtra("com.obderen.sdk.APP_WALL_URL_EXTRA"));
		DisplayAppWallActivity shown = Robolectric.buildActivity(DisplayAppWallActivity.class, popup).setup().get();
		// The popup loads the wall by URL, whereas the full-screen wall below loads cached markup
		// with a base URL.
		assertEquals(wallUrl, shadowOf(shown.getAdView().getWebView()).getLastLoadedUrl());

		// displayWall cached the wall again: the next one shows that markup
		waitForWallCache(obderen);
		obderen.displayWall(activity, params, Obderen.WallDisplayType.FULL_SCREEN);
		Intent full = shadowOf(activity).getNextStartedActivity();
		assertEquals(DisplayFullscreenAppWallActivity.class.getName(), full.getComponent().getClassName());
		DisplayFullscreenAppWallActivity fullShown = Robolectric.buildActivity(DisplayFullscreenAppWallActivity.class, full).setup().get();
		String markup = shadowOf(fullShown.getAdView().getWebView()).getLastLoadDataWithBaseURL().data;
		// Both entries of the backend's seeded wall appear in the cached markup.
		assertTrue(markup.contains("Puzzle Quest") && markup.contains("Daily News"));

		WallResult wall = obderen.getWall(activity);
		assertFalse(wall.isError());
		assertTrue(wall.getView() instanceof DisplayAppWallBase.AppWallView);

		// With site id 0, displayWall throws IllegalStateException while getWall reports an error
		// instead of throwing, and neither starts an activity.
		obderen.setSiteId(0);
		try {
			obderen.displayWall(activity, Obderen.WallDisplayType.POPUP);
			fail("site id 0 accepted");
		} catch (IllegalStateException expected) {
		}
		assertTrue(obderen.getWall(activity).isError());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void wallKeepsItsParametersAmendedAndSetBack() throws Exception {
		AppWall wall = obderen().createAppWall(activity, params);
		AdParameters amended = wall.getAdParameters();
		amended.getObderenParameters().put("placementId", "shop");
		// The object from getAdParameters is changed and set back. The URL then carries
		// placementId "shop" while siteId and optionalParams stay as before.
		wall.setAdParameters(amended);
		wall.appWallHelper.displayWall(activity, Obderen.WallDisplayType.POPUP);
		assertEquals(backend.url() + "obderen/wall?siteId=" + SITE + "&optionalParams=level%3D3&placementId=shop",
				shadowOf(activity).getNextStartedActivity().getStringExtra("com.obderen.sdk.APP_WALL_URL_EXTRA"));
	}

	@Test
	public void clickOpensTheStoreForAMarketLinkAndTheBrowserOtherwise() throws Exception {
		Obderen obderen = obderen();
		obderen.cacheAppWall(activity);
		waitForWallCache(obderen);
		ObderenWebView wall = ((ObderenAdView) obderen.getWall(activity).getView()).getWebView();
		// Each href in the wall markup is a backend click link that answers with a redirect to its
		// target.
		Matcher links = Pattern.compile("href=\"([^\"]+)\"").matcher(shadowOf(wall).getLastLoadDataWithBaseURL().data);
		List<String> opened = new ArrayList<>();
		WebViewClient client = shadowOf(wall).getWebViewClient();
		assertFalse("other links load in place", client.shouldOverrideUrlLoading(wall, backend.url() + "obderen/wall?siteId=1"));
		while (links.find()) {
			String click = links.group(1);
			assertTrue(client.shouldOverrideUrlLoading(wall, click));
			// A click is taken over, returning true, and loaded into the hidden fakeWebView
			// instead of the visible one.
			assertEquals(click, shadowOf(wall.fakeWebView).getLastLoadedUrl());
			// what the hidden web view does: follow the redirect and finish on its target
			HttpURLConnection connection = (HttpURLConnection) new URL(click).openConnection();
			// Redirects are not followed, so the test can take the Location header and pass it to
			// onPageFinished as the hidden view would.
			connection.setInstanceFollowRedirects(false);
			assertEquals(302, connection.getResponseCode());
			String target = connection.getHeaderField("Location");
			shadowOf(wall.fakeWebView).getWebViewClient().onPageFinished(wall.fakeWebView, target);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			opened.add(intent.getDataString());
		}
		// In markup order, the first link resolved to a store link and the second to a web page;
		// each was opened with ACTION_VIEW.
		assertEquals("[market://details?id=com.example.puzzle, https://news.example/daily]", opened.toString());
	}

	@Test
	public void clickFromANonActivityContextOpensTheStoreAndWithoutAnAppToOpenItNothing() throws Exception {
		Application app = activity.getApplication();
		// Built from the Application rather than an activity, so the intent is started from that
		// context.
		WebView fake = new ObderenAdView(app).getWebView().fakeWebView;
		WebViewClient client = shadowOf(fake).getWebViewClient();
		client.onPageFinished(fake, "market://details?id=com.example.puzzle");
		assertEquals("market://details?id=com.example.puzzle", shadowOf(app).getNextStartedActivity().getDataString());
		// With checkActivities(true), startActivity throws when no activity resolves the intent.
		// The calls below still return, and nothing is recorded as started.
		shadowOf(app).checkActivities(true); // no store and no browser on the device
		client.onPageFinished(fake, "market://details?id=com.example.puzzle");
		client.onPageFinished(fake, "https://news.example/daily");
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void storeLinkThatFailsToLoadInTheVisibleViewOpensTheStore() throws Exception {
		ObderenWebView view = new ObderenAdView(activity).getWebView();
		// An unsupported-scheme error for a store link in the visible view leads to a store intent
		// being started.
		shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_UNSUPPORTED_SCHEME,
				"unknown scheme", "market://details?id=com.example.puzzle");
		assertEquals("market://details?id=com.example.puzzle", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void startSessionSendsFirstOpenOnceThenOpenAndUserDataIsSent() throws Exception {
		Obderen obderen = obderen();
		obderen.startSession();
		obderen.startSession(); // within 2 s of the last open: nothing
		// first_open is not sent again after clear, so whatever records the first open outlives
		// this reset.
		Obderen.clear(); // as in a new process
		Obderen again = obderen();
		again.startSession();
		again.trackEvent("level_up");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The first session sends first_open and open, the second call sends nothing, and
				// after clear only open is sent, then level_up: four events.
				return backend.all("ObderenEvent").size() == 4;
			}
		});
		List<String> events = new ArrayList<>();
		for (JSONObject event : backend.all("ObderenEvent")) {
			events.add(event.getString("event"));
			assertEquals(String.valueOf(SITE), event.getString("siteID"));
		}
		assertEquals("[first_open, open, open, level_up]", events.toString());
		assertEquals(activity.getPackageName(), backend.all("ObderenEvent").get(0).getString("packageName"));

		// User data properties arrive as top-level fields next to packageName.
		UserData data = new UserData();
		data.setProperty("gender", "f");
		again.sendUserData(activity, data);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return backend.all("ObderenUserData").size() == 1;
			}
		});
		JSONObject sent = backend.all("ObderenUserData").get(0);
		assertEquals("f", sent.getString("gender"));
		assertEquals(activity.getPackageName(), sent.getString("packageName"));
	}

	@Test
	public void obderenPromotionShowsTheWallOrAnInterstitialWhenItsPermissionsAreGranted() throws Exception {
		LiConfig.Enable_OBDEREN = true;
		// Both are set before startSdk, so the promotion manager starts with the SDK enabled and
		// this site id.
		LiConfig.ObderenSiteID = SITE;
		assertEquals("complete", startSdk());
		final List<String> results = new ArrayList<>();
		LiPromotionCallback.LiPromotionResultCallback callback = new LiPromotionCallback.LiPromotionResultCallback() {
			@Override
			public void onPromotionResultCallback(LiPromotionCallback.LiPromotionAction action,
					LiPromotionCallback.LiPromotionResult result, Object info) {
				results.add(action + " " + result);
			}
		};
		Promotion wall = new Promotion() {
		};
		wall.PromotionActionKind = LiEventManager.Actionkind.OBDEREN;
		wall.PromotionActionData = new LiJSONObject("{\"Obderen_Android\":\"home\",\"Obderen_Type\":0}");

		LiObderenManager.getInstance().show(activity, wall, callback);
		// Without the phone-state and network permissions the promotion fails at once with the
		// Obderen result kind and shows nothing.
		assertEquals("[Failed PromotionResultObderen]", results.toString());
		assertNull(shadowOf(activity).getNextStartedActivity());

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
		LiObderenManager.getInstance().show(activity, wall, callback);
		Intent shown = shadowOf(activity).getNextStartedActivity();
		assertEquals(DisplayFullscreenAppWallActivity.class.getName(), shown.getComponent().getClassName());
		// No optionalParams here: the promotion passes only the placement taken from
		// Obderen_Android.
		assertTrue(shown.getStringExtra("com.obderen.sdk.APP_WALL_URL_EXTRA").endsWith("?siteId=" + SITE + "&placementId=home"));

		Promotion interstitial = new Promotion() {
		};
		interstitial.PromotionActionKind = LiEventManager.Actionkind.OBDEREN;
		// Obderen_Type 0 led to the wall above; 1 leads to an interstitial, shown at size
		// 768x1024.
		interstitial.PromotionActionData = new LiJSONObject("{\"Obderen_Android\":\"home\",\"Obderen_Type\":1}");
		LiObderenManager.getInstance().show(activity, interstitial, callback);
		// nextStarted waits, since the interstitial is downloaded before its activity starts.
		shown = nextStarted();
		assertEquals(DisplayBannerActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals("SIZE_768x1024", shown.getStringExtra(DisplayBannerActivity.SIZE_EXTRA));
		// One entry per show, in order: the refused first attempt, then a success for each
		// promotion that was shown.
		assertEquals("[Failed PromotionResultObderen, Succeded PromotionResultObderen, Succeded PromotionResultObderen]",
				results.toString());
	}
}
