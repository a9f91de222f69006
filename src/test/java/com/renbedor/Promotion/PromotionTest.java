/*
 * Robolectric tests of the promotion side of the SDK, run against the backend that SdkTest starts.
 * Events such as a won game, a low balance, a custom event or a session start hand their eligible
 * promotions to a LiPromotionCallback; `listing` records each call in `listed`, and listedAfter
 * turns one event into one comparable string. Showing a promotion opens a LiSinglePromoDialog, and
 * its button reports through `result` into `results`, which press waits on. The tests also cover
 * view and use counts kept on the device and sent at session end, the daily view limit, and image
 * caching with failed downloads.
 */
package com.renbedor.Promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiFileCacher;
import renbedor.LiCore.LiURL;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.communication.LiCallback;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.promotion.sessions.LiEventManager;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback;
import renbedor.LiCore.promotion.sessions.LiSessionManager;
import renbedor.LiCore.promotion.sessions.ProfileData;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IAP;

import com.renbedor.R;
import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.RenbedorManager.LiSinglePromoDialog;

import backend.Backend;
import testsupport.SdkTest;

public class PromotionTest extends SdkTest {

	/** What onHasPromotionToDisplay listed, one line per call, and what result callbacks heard. */
	final List<String> listed = new ArrayList<>(), results = new ArrayList<>();
	/**
	 * Each call adds one entry with its promotion IDs joined by spaces, so a call with [promo-low,
	 * promo-tip] adds "promo-low promo-tip". An empty list adds "".
	 */
	final LiPromotionCallback listing = new LiPromotionCallback() {
		@Override
		public void onHasPromotionToDisplay(List<Promotion> promotions) {
			StringBuilder ids = new StringBuilder();
			for (Promotion p : promotions) {
				// The separator goes only between IDs, so an entry never starts with a space.
				ids.append(ids.length() > 0 ? " " : "").append(p.PromotionID);
			}
			listed.add(ids.toString());
		}
	};
	/**
	 * Adds "action kind info", for example "Succeded PromotionResultStringInfo " followed by the
	 * text. press matches these strings exactly.
	 */
	final LiPromotionCallback.LiPromotionResultCallback result = new LiPromotionCallback.LiPromotionResultCallback() {
		@Override
		public void onPromotionResultCallback(LiPromotionCallback.LiPromotionAction action, LiPromotionCallback.LiPromotionResult kind, Object info) {
			results.add(action + " " + kind + " " + info);
		}
	};

	/** The promotion's screen, once it shows; its button pressed. */
	static LiSinglePromoDialog screen() throws Exception {
		// Waits until the latest dialog is a showing LiSinglePromoDialog, so the cast below cannot
		// meet a different or closed dialog.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof LiSinglePromoDialog && ShadowDialog.getLatestDialog().isShowing());
		return (LiSinglePromoDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Clicks the promotion's button, then blocks until the expected result string arrives, so the
	 * next assertion sees what the action did.
	 */
	void press(LiSinglePromoDialog screen, String heard) throws Exception {
		screen.findViewById(R.id.li_promo_button).performClick();
		waitUntil(() -> results.contains(heard));
	}

	/** A game won, with the promotion callback given to its finish. */
	final Runnable levelOneWon = () -> {
		// Runnable cannot throw the checked LiErrorHandler, so a failure becomes an AssertionError
		// that fails the test.
		try {
			LiSessionManager.gameStart("level 1", null);
			LiSessionManager.gameFinished(LiSessionManager.LiGameResult.WIN, 0, 0, 10, 0, listing);
		} catch (LiErrorHandler e) {
			throw new AssertionError(e);
		}
	};

	/** The list the event made (or "none"), then a clean slate. */
	String listedAfter(Runnable event) throws Exception {
		// Cleared first so the answer holds only what this event produced.
		listed.clear();
		event.run();
		// The short sleep and a wait whose condition is already true give work started by the
		// event time to deliver its callback before the list is read.
		Thread.sleep(100);
		waitUntil(() -> true);
		// Dismissed so that a promotion the event left open or pending does not carry into the
		// next event.
		LiPromoManager.dismissAllPromotion();
		// Several calls are joined with commas. "none" means the callback never ran; a call with
		// an empty list yields "" instead.
		return listed.isEmpty() ? "none" : String.join(",", listed);
	}

	@Test
	public void initAndGetPromotionStoreThePromotionsAndCacheTheirImages() throws Exception {
		LiConfig.EnableIAP = true; // the SDK caches the images of the store and the promotions
		assertEquals("complete", startSdk());
		final Promotion tip = Promotion.getPromotionByID("promo-tip");
		assertEquals(LiEventManager.Actionkind.STRING, tip.PromotionActionKind);
		// The variant is drawn on each fetch, so either content key may be the one stored.
		assertTrue(tip.PromotionIdentifier.equals("A") || tip.PromotionIdentifier.equals("B"));
		assertTrue(tip.PromotionImage, tip.PromotionImage.startsWith(backend.url() + "promotions/appsmaterials/TestGame/Promotion/640x960/"));
		// Waits until both the image and the button are cached, because caching runs after the
		// start completes.
		waitUntil(() -> LiFileCacher.getBitmapFromCache(tip.PromotionImage, 1) != null && LiFileCacher.getBitmapFromCache(tip.PromotionButton, 1) != null);
		assertEquals(24, LiFileCacher.getBitmapFromCache(tip.PromotionButton, 1).getHeight());

		// A copy of promo-tip under a new ID is added on the backend. The fetch below must bring
		// it in without a restart.
		backend.put("Promotion", new JSONObject(backend.get("Promotion", "promo-tip").toString()).put("_id", Backend.oid("promo-new")));
		// A one-element array, so the anonymous callback can set the flag that the wait reads.
		final boolean[] got = {false};
		LiPromoManager.getPromotions(new LiRequestConst.RequestCallback.LiCallbackGetPromotion() {
			@Override
			public void onCompleteGetPromotion() {
				got[0] = true;
			}

			@Override
			public void onFailure(LiErrorHandler error) {
			}
		});
		waitUntil(() -> got[0]);
		assertNotNull(Promotion.getPromotionByID("promo-new"));

		// the next start brings what the user did with the promotion's variant (PromoHistory); each
		// fetch draws the variant anew
		String variant = Promotion.getPromotionByID("promo-tip").PromotionIdentifier;
		// A history row for the variant now stored, with View 2 and Used 1. The restart below must
		// load these into the promotion's counts.
		backend.put("AnAction", new JSONObject().put("AnActionID", "promo-tip").put("AnActionKind", 1).put("AnActionUser", Renbedor.getRenbedorUserID())
				.put("AnActionParameters", new JSONObject().put("Identifier", variant).put("View", 2).put("Used", 1).put("Eligible", 3)));
		// Ends the SDK so that startSdk can start it again and fetch the history.
		Renbedor.onDestroy();
		assertEquals("complete", startSdk());
		assertEquals(2, Promotion.getPromotionByID("promo-tip").PromotionViews);
		assertEquals(1, Promotion.getPromotionByID("promo-tip").PromotionUsed);
	}

	@Test
	public void eventsListTheirPromotionsUpToTheirMaxPerDay() throws Exception {
		LiConfig.EnableIAP = true;
		assertEquals("complete", startSdk());
		// The potion must be loaded before buying it.
		waitUntil(() -> IAP.getVirtualGoodById("vg-potion") != null);
		// Registers `listing` as the callback that events report to.
		LiEventManager.setPromoCallback(listing);

		assertEquals("promo-win", listedAfter(levelOneWon));
		// a purchase beyond the balance (0) raises the low balance event
		assertEquals("promo-low", listedAfter(() -> IAP.buyVirtualGoods(IAP.getVirtualGoodById("vg-potion"), 1, IAP.LiCurrency.MainCurrency, null)));
		// An event no promotion answers never calls the callback, which gives "none".
		assertEquals("none", listedAfter(() -> LiPromoManager.raiseCustomEvent("no_such_event")));
		assertEquals("promo-tip", listedAfter(() -> LiPromoManager.raiseCustomEvent("level_failed")));

		// once viewed, the tip (one a day) is not offered again until the next day
		Promotion.getPromotionByID("promo-tip").show(activity, result);
		// Cancelling the screen still counts it as viewed today, which the wait below checks.
		screen().cancel();
		waitUntil(() -> Promotion.getPromotionByID("promo-tip").PromotionViewedToday == 1);
		assertEquals("none", listedAfter(() -> LiPromoManager.raiseCustomEvent("level_failed")));
		Renbedor.onDestroy();
		// With the SDK stopped, the stored session day is set to an old day, so the next start
		// sees a new day and the tip becomes eligible again.
		LiCoreManager.getSharedPrefrences().putStringValueToSharedPref(LiRequestConst.getSpSessionDay(), "2000/0/1");
		assertEquals("complete", startSdk());
		// Registered again for the new start.
		LiEventManager.setPromoCallback(listing);
		assertEquals("promo-tip", listedAfter(() -> LiPromoManager.raiseCustomEvent("level_failed")));
	}

	@Test
	public void theFirstSessionListsItsPromotion() throws Exception {
		// A copy of promo-win under another app event code, added before the start. The first
		// session must list it and nothing else.
		backend.put("Promotion", new JSONObject(backend.get("Promotion", "promo-win").toString()).put("_id", Backend.oid("promo-first")).put("PromotionAppEvent", 1200));
		// Registered before startSdk, so the listing made during the start is heard.
		LiEventManager.setPromoCallback(listing);
		assertEquals("complete", startSdk());
		waitUntil(() -> true);
		// A single call holding only promo-first.
		assertEquals("[promo-first]", listed.toString());
	}

	@Test
	public void aCallbackGivenToAGameOrSessionHearsTheirPromotions() throws Exception {
		assertEquals("complete", startSdk()); // no callback registered
		// Only the callback passed to gameFinished in levelOneWon can hear this.
		assertEquals("promo-win", listedAfter(levelOneWon));

		// a new session, with a promotion for returning users
		backend.put("Promotion", new JSONObject(backend.get("Promotion", "promo-win").toString()).put("_id", Backend.oid("promo-back")).put("PromotionAppEvent", 1201));
		// Refetches, so promo-back is known locally before the session ends.
		LiPromoManager.getPromotions();
		LiSessionManager.sessionEnd(activity);
		// The stored session end becomes 100 seconds in the past (the value is in seconds), so the
		// next start counts as a returning user's new session.
		LiCoreManager.getSharedPrefrences().putLongValueToSharedPref(LiRequestConst.getSpSessionEnd(), System.currentTimeMillis() / 1000 - 100, LiRequestConst.getUserProfilePrefs(), activity);
		assertEquals("promo-back", listedAfter(() -> LiSessionManager.sessionStart(activity, listing)));
	}

	@Test
	public void theScreensButtonActsAndCountsTheViewAndUse() throws Exception {
		LiConfig.EnableIAP = true;
		// A deal costing 25 of the main currency, which promo-low offers.
		backend.put("VirtualGood", new JSONObject().put("_id", Backend.oid("vg-potions-deal")).put("VirtualGoodTitle", "Potion deal")
				.put("VirtualGoodMainCurrency", 25).put("VirtualGoodQuantity", 1).put("VirtualGoodIsDeal", true).put("VirtualGoodMainCategory", "cat-potions"));
		assertEquals("complete", startSdk());
		waitUntil(() -> IAP.getVirtualGoodDealById("vg-potions-deal") != null);

		Promotion.getPromotionByID("promo-win").show(activity, result);
		// promo-win grants 50 of the main currency, so the balance goes from 0 to 50.
		press(screen(), "Succeded PromotionResultGiveMainCurrencyVirtualCurrency 50");
		assertEquals(50, IAP.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency));

		Promotion tip = Promotion.getPromotionByID("promo-tip");
		// The text the screen must show and the result must carry.
		String text = tip.PromotionActionData.getString("Text");
		tip.show(activity, result);
		LiSinglePromoDialog screen = screen();
		assertEquals(text, ((TextView) screen.findViewById(R.id.li_promo_text)).getText().toString());
		press(screen, "Succeded PromotionResultStringInfo " + text);

		Promotion.getPromotionByID("promo-low").show(activity, result);
		// Buying the deal spends 25 of the 50, which leaves 25, and adds one to the deal's
		// inventory.
		press(screen(), "Succeded PromotionResultDealVirtualGood vg-potions-deal");
		assertEquals(25, IAP.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency));
		assertEquals(1, IAP.getVirtualGoodDealById("vg-potions-deal").VirtualGoodUserInventory);

		// The use count is written after the result arrives, so it is awaited rather than read at
		// once.
		waitUntil(() -> Promotion.getPromotionByID("promo-low").PromotionUsed == 1);
		assertEquals(1, Promotion.getPromotionByID("promo-win").PromotionViews);
	}

	@Test
	public void aCustomEventShowsItsPromotionWhoseCountsAreSent() throws Exception {
		assertEquals("complete", startSdk());
		// Passing an activity and a result callback makes the event show its promotion, instead of
		// only listing it.
		LiPromoManager.raiseCustomEvent("news", activity, result);
		Promotion news = Promotion.getPromotionByID("promo-news");
		String link = news.PromotionActionData.getString("Link");
		final LiSinglePromoDialog screen = screen();
		// The image loads after the screen appears, so the button is pressed only once it is set.
		waitUntil(() -> ((ImageView) screen.findViewById(R.id.li_promo_image)).getDrawable() != null);
		press(screen, "Succeded PromotionResultLinkOpened " + link);
		// The link action starts an ACTION_VIEW intent carrying the link.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(link, opened.getDataString());

		// counted (eligible, viewed, used) on the device, then sent when the session ends
		waitUntil(() -> {
			// Matches the stored parameters as text, so only rows whose JSON holds "Used":1 count.
			// The cursor is closed on every poll.
			Cursor rows = LiObjRequest.GetRawSQL("select * from tbl_AnAction where AnActionID='promo-news' and AnActionParameters like '%\"Used\":1%'", null);
			int n = rows.getCount();
			rows.close();
			return n == 1;
		});
		final boolean[] sent = {false};
		// The runnable signals that the counts have been sent.
		LiSessionManager.sessionEnd(activity, () -> sent[0] = true);
		waitUntil(() -> sent[0]);
		JSONObject counts = null;
		// Keeps the parameters of the last promo-news row on the backend.
		for (JSONObject row : backend.all("AnAction")) {
			counts = row.getString("AnActionID").equals("promo-news") ? row.getJSONObject("AnActionParameters") : counts;
		}
		// Read in the order Eligible, View, Used: each was counted once.
		assertEquals("1 1 1", counts.getInt("Eligible") + " " + counts.getInt("View") + " " + counts.getInt("Used"));

		LiPromoManager.raiseCustomEvent("no_such_event", activity, result);
		// With no promotion to show, the result callback still answers, as Cancelled with
		// PromotionResultNothing.
		assertEquals("Cancelled PromotionResultNothing No promotion for event no_such_event", results.get(results.size() - 1));
	}

	@Test
	public void theDevelopmentResetZeroesEachPromotionsViewsToday() throws Exception {
		assertEquals("complete", startSdk());
		// The reset runs in development mode.
		LiCoreManager.isDevelopmentMode = true;
		// Under PD, each promotion ID maps to its PVTD counter. Two promotions with nonzero counts
		// show that every entry is reset, not just one.
		ProfileData.getInstance().ProfileDataJson.put("PD", new LiJSONObject("{\"promo-win\":{\"PVTD\":2},\"promo-tip\":{\"PVTD\":1}}"));
		LiPromoManager.resetPromotionViewTodayCounter();
		LiJSONObject counters = ProfileData.getInstance().ProfileDataJson.getJSONObject("PD");
		assertEquals("0 0", counters.getJSONObject("promo-win").getInt("PVTD") + " " + counters.getJSONObject("promo-tip").getInt("PVTD"));
	}

	@Test
	public void aFailedImageDownloadIsReportedAndLeavesNoFile() throws Exception {
		assertEquals("complete", startSdk());
		final List<String> heard = new ArrayList<>();
		String gone = backend.url() + "promotions/appsmaterials/TestGame/Promotion/640x960/default/gone.png";
		// Records which of the three outcomes fired, in the order they arrive.
		LiCallback.LiCallbackGetCachedFile callback = new LiCallback.LiCallbackGetCachedFile() {
			@Override
			public void onSuccessfullBitmap(Bitmap bm) {
				heard.add("bitmap");
			}

			@Override
			public void onSuccessfull(InputStream is) {
				heard.add("file");
			}

			@Override
			public void onFailure(LiErrorHandler error) {
				heard.add("failure");
			}
		};
		// Both fetch forms are started for the same missing image, and each must fail.
		new LiURL(gone).getBitmapFile(callback);
		new LiURL(gone).getFile(callback);
		waitUntil(() -> heard.size() == 2);
		assertEquals("[failure, failure]", heard.toString());
		// The game's file folder must exist and be empty; a missing folder would print "null"
		// instead of "[]".
		assertEquals("[]", Arrays.toString(new File(activity.getFilesDir(), "TestGame").list()));
		// a relative path is no URL nor file
		new LiURL("images/tip.png").getBitmapFile(callback);
		waitUntil(() -> heard.size() == 3);

		// a cached image whose file is gone
		String image = Promotion.getPromotionByID("promo-tip").PromotionImage;
		// The cached image yields a bitmap, which is the fourth entry.
		new LiURL(image).getBitmapFile(callback);
		waitUntil(() -> heard.size() == 4);
		// Every cached file is deleted, while the cache's record of the image remains.
		for (File file : new File(activity.getFilesDir(), "TestGame").listFiles()) {
			assertTrue(file.delete());
		}
		// A record whose file is gone fails both forms, which gives the last two failures.
		new LiURL(image).getBitmapFile(callback);
		new LiURL(image).getFile(callback);
		waitUntil(() -> heard.size() == 6);
		assertEquals("[failure, failure, failure, bitmap, failure, failure]", heard.toString());
	}
}
