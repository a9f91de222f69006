/*
 * Robolectric tests of the ad network integrations. enableNetworks turns on each network's config
 * flag and grants its permissions before the SDK starts; a manager counts as started once its
 * static `instance` is set. Promotions are written straight into the local Promotion table by
 * `promotion`, one content of the given action kind, then shown through `show`. Some networks
 * report inside show, and the string comes back at once; others start an activity, and
 * launchStarted must create it before the report reaches `result`. The last test follows
 * network-credited rewards from the backend through getTPAction into the store.
 */
package com.renbedor.ThirdParty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import renbedor.LiCore.LiConfigInner;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.promotion.sessions.LiEventManager.Actionkind;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback.LiPromotionAction;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback.LiPromotionResult;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback.LiPromotionResultCallback;
import renbedor.LiCore.sqlDB.database.LiCoreDBInsert;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IAP;

import com.millennialmedia.android.MMInterstitial;
import com.obderen.sdk.DisplayFullscreenAppWallActivity;
import com.renbedor.Aarki.LiAarkiManager;
import com.renbedor.Appnext.LiAppnextManager;
import com.renbedor.Chartboost.LiChartboostManager;
import com.renbedor.MMedia.LiMMediaManager;
import com.renbedor.Promotion.Promotion;
import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.SponsorPay.LiSponsorPayManager;
import com.renbedor.SupersonicAds.LiSupersonicAdsManager;
import com.renbedor.TrialPay.TrialPayManager;
import com.sponsorpay.sdk.android.publisher.ofw.OfferWallActivity;
import com.supersonicads.sdk.android.SupersonicAdsPublisherAgent;
import com.supersonicads.sdk.android.listeners.OnBrandConnectStateChangedListener;

import backend.Backend;
import backend.ObderenAds;
import backend.ThirdParty;
import testsupport.SdkTest;

public class AdNetworksTest extends SdkTest {

	/**
	 * The six network managers that a normal start must leave running.
	 */
	private static final Class<?>[] MANAGERS = { LiChartboostManager.class, LiAarkiManager.class, LiAppnextManager.class,
			LiMMediaManager.class, LiSponsorPayManager.class, LiSupersonicAdsManager.class };

	/** What the last promotion reported: "action result". */
	private String result;

	/**
	 * Must run before the SDK or ThirdPartyManager starts, since the flags and permissions are
	 * read then.
	 */
	private void enableNetworks() {
		LiConfig.EnableChartboost = true;
		LiConfig.EnableAarki = true;
		LiConfig.EnableAppNext = true;
		LiConfig.EnableMMedia = true;
		LiConfig.EnableSponsorPay = true;
		LiConfig.EnableSuperSonic = true;
		shadowOf(activity.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE",
				"android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE");
	}

	/**
	 * Reads the private static `instance` by reflection; null means the manager was not started.
	 */
	private static Object started(Class<?> manager) {
		return ReflectionHelpers.getStaticField(manager, "instance");
	}

	/** ThirdPartyManager as a game built without Aarki's SDK loads it: com.aarki.* cannot be found. */
	private static class WithoutAarki extends ClassLoader {
		WithoutAarki(ClassLoader parent) {
			super(parent);
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (name.startsWith("com.aarki.")) {
				throw new ClassNotFoundException(name);
			}
			if (!name.equals(ThirdPartyManager.class.getName())) {
				return super.loadClass(name, resolve);
			}
			// Holding the loading lock and checking findLoadedClass first keeps defineClass from
			// running twice for one name, which would throw.
			synchronized (getClassLoadingLock(name)) {
				Class<?> loaded = findLoadedClass(name);
				if (loaded == null) {
					// The bytes are the parent's own compiled class, so this copy behaves like the
					// real ThirdPartyManager.
					try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
						byte[] bytes = Backend.readAll(in);
						loaded = defineClass(name, bytes, 0, bytes.length);
					} catch (java.io.IOException e) {
						throw new ClassNotFoundException(name, e);
					}
				}
				return loaded;
			}
		}
	}

	@Test
	public void enabledNetworksStartAndOneWithoutItsSdkIsSkipped() throws Exception {
		enableNetworks();
		// initializeAll is static, hence the null receiver.
		new WithoutAarki(ThirdPartyManager.class.getClassLoader()).loadClass(ThirdPartyManager.class.getName())
				.getMethod("initializeAll").invoke(null);
		assertNull(started(LiAarkiManager.class));
		assertNotNull(started(LiChartboostManager.class));

		// A normal start, with Aarki's SDK present, then starts all six.
		assertEquals("complete", startSdk());
		for (Class<?> manager : MANAGERS) {
			assertNotNull(manager.getSimpleName(), started(manager));
		}
	}

	private Promotion promotion(String id, Actionkind kind, String actionData) throws Exception {
		// One content, "A", at probability 100, so it is always the variant drawn. actionData is
		// spliced in raw and must be valid JSON.
		LiJSONObject content = new LiJSONObject("{\"PromotionContentProbability\":100,\"PromotionActionData\":" + actionData + "}");
		content.put("PromotionActionKind", kind.ordinal());
		// as the backend sends one: started, and ending in the future (the SDK deletes ended ones)
		LiJSONObject row = new LiJSONObject("{\"_id\":{\"$oid\":\"" + id + "\"},\"UT\":{\"$date\":1},"
				+ "\"PromotionStartTime\":{\"$date\":0},\"PromotionEndTime\":{\"$date\":" + (System.currentTimeMillis() + 86400000L) + "}}");
		row.put("PromotionContent", new LiJSONObject().put("A", content));
		// Stored as if a GET_PROMOTION response had brought it, then read back as a Promotion.
		LiCoreDBInsert.InsertOrReplace("Promotion", new LiJSONArray().put(row), LiRequestConst.RequestAction.GET_PROMOTION);
		return Promotion.getPromotionByID(id);
	}

	private String show(Promotion promotion) {
		// Reset first, so null means the network had not reported by the time show returned.
		result = null;
		promotion.show(activity, new LiPromotionResultCallback() {
			@Override
			public void onPromotionResultCallback(LiPromotionAction action, LiPromotionResult kind, Object info) {
				result = action + " " + kind;
			}
		});
		return result;
	}

	/** The activity the SDK started, as the system creates it. */
	private Activity launchStarted() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Creates the started activity so its onCreate runs, as the system would do.
		return Robolectric.buildActivity(intentClass(intent), intent).create().get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> intentClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void eachNetworkShowsItsPromotionAndReportsWhatItAnswered() throws Exception {
		enableNetworks();
		assertEquals("complete", startSdk());

		// An empty Chartboost ID is reported as Cancelled.
		assertEquals("Cancelled PromotionResultChartboost", show(promotion("cb", Actionkind.CHARTBOOST, "{\"CB_Android\":\"\"}")));
		assertEquals("Succeded PromotionResultAarki", show(promotion("aa", Actionkind.AARKI, "{\"Aarki_Android\":\"p\",\"Aarki_Type\":1}")));
		assertEquals("Succeded PromotionResultAppnext", show(promotion("an", Actionkind.APPNEXT, "{\"PID_Android\":\"p\"}")));
		assertEquals("Succeded PromotionResultSuperSonic", show(promotion("ss", Actionkind.SUPERSONICADS, "{\"SSA_Type\":1}")));
		// the network then tells it has no more offers: released, nothing more reported
		result = null;
		((OnBrandConnectStateChangedListener) ReflectionHelpers.getField(SupersonicAdsPublisherAgent.getInstance(), "brandConnectListener")).noMoreOffers();
		assertNull(ReflectionHelpers.getField(SupersonicAdsPublisherAgent.getInstance(), "brandConnectListener"));
		assertNull(result);

		// Millennial Media reports only from its activity. Without a tap, that activity reports
		// Cancelled.
		assertNull(show(promotion("mm", Actionkind.MMEDIA, "{\"MMedia_Android\":\"p\"}")));
		launchStarted();
		assertEquals("Cancelled PromotionResultMMedia", result);

		assertNull(show(promotion("sp", Actionkind.SPONSORPAY, "{\"SP_Type\":0}")));
		Activity sponsorPay = launchStarted();
		// The SponsorPay activity opens the wall for a result. Returning RESULT_CANCELED still
		// reports Succeded.
		Intent wall = shadowOf(sponsorPay).getNextStartedActivityForResult().intent;
		shadowOf(sponsorPay).receiveResult(wall, Activity.RESULT_CANCELED, null);
		assertEquals("Succeded PromotionResultSponorPay", result);

		// a network the game did not enable, or no connection: cancelled without showing
		LiConfig.EnableSponsorPay = false;
		LiConfig.EnableAarki = false;
		assertEquals("Cancelled PromotionResultSponorPay", show(Promotion.getPromotionByID("sp")));
		assertEquals("Cancelled PromotionResultAarki", show(Promotion.getPromotionByID("aa")));
		// With no active network, even an enabled network is cancelled.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("Cancelled PromotionResultChartboost", show(Promotion.getPromotionByID("cb")));
	}

	@Test
	public void aTapOnAMillennialMediaAdIsReportedAsAClick() throws Exception {
		enableNetworks();
		assertEquals("complete", startSdk());
		// Set before the show, so the interstitial counts as tapped, which is reported as
		// Succeded.
		MMInterstitial.userTaps = true;
		assertNull(show(promotion("mm", Actionkind.MMEDIA, "{\"MMedia_Android\":\"p\"}")));
		launchStarted();
		assertEquals("Succeded PromotionResultMMedia", result);
	}

	@Test
	public void aPromotionWithNoKnownTypeShowsTheNetworksDefaultKind() throws Exception {
		enableNetworks();
		assertEquals("complete", startSdk());
		// No Aarki_Type at all still succeeds.
		assertEquals("Succeded PromotionResultAarki", show(promotion("aa", Actionkind.AARKI, "{\"Aarki_Android\":\"p\"}")));
		// With no SP_Type, and with SP_Type 2 below, the SponsorPay activity opens the offer wall.
		assertNull(show(promotion("sp", Actionkind.SPONSORPAY, "{}")));
		assertEquals(OfferWallActivity.class.getName(), shadowOf(launchStarted()).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// a type beyond the network's kinds shows its default kind too
		assertNull(show(promotion("sp2", Actionkind.SPONSORPAY, "{\"SP_Type\":2}")));
		assertEquals(OfferWallActivity.class.getName(), shadowOf(launchStarted()).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals("Succeded PromotionResultSuperSonic", show(promotion("ss", Actionkind.SUPERSONICADS, "{\"SSA_Type\":2}")));

		// Obderen's wall, its ad servers pointed at the stand-in by the SDK's own override file
		LiConfig.Enable_OBDEREN = true;
		LiConfig.ObderenSiteID = 4711;
		shadowOf(activity.getApplication()).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_WIFI_STATE",
				"android.permission.ACCESS_NETWORK_STATE");
		// The SDK reads this file from the classpath folder that holds robolectric.properties,
		// which points its ad servers at the test backend.
		File config = new File(new File(getClass().getResource("/robolectric.properties").toURI()).getParentFile(),
				"com/obderen/config/ObderenConfig.properties");
		config.getParentFile().mkdirs();
		Files.write(config.toPath(), ObderenAds.config(backend.url()).getBytes(StandardCharsets.UTF_8));
		try {
			assertEquals("Succeded PromotionResultObderen", show(promotion("ob", Actionkind.OBDEREN, "{\"Obderen_Android\":\"home\"}")));
			assertEquals(DisplayFullscreenAppWallActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		} finally {
			config.delete();
		}
	}

	@Test
	public void aUnityGamesAppnextPopupCountsOneView() throws Exception {
		assertEquals("complete", startSdk());
		// as a Unity game's start sets it (StartTest), before the Appnext manager is first used
		LiConfigInner.isUnity = true;
		// Threads alive before the show. Any later one is counted as the SDK's.
		final Set<Thread> before = Thread.getAllStackTraces().keySet();
		// Called on the manager directly, after isUnity is set.
		LiAppnextManager.getInstance().show(activity, promotion("an", Actionkind.APPNEXT, "{\"PID_Android\":\"p\"}"), new LiPromotionResultCallback() {
			@Override
			public void onPromotionResultCallback(LiPromotionAction action, LiPromotionResult kind, Object info) {
				result = action + " " + kind;
			}
		});
		assertEquals("Succeded PromotionResultAppnext", result);
		// the count is written on threads of its own
		waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> !before.contains(t) && t.getName().startsWith("Thread-")));
		assertEquals(1, Promotion.getPromotionByID("an").PromotionViews);
	}

	/** What the last getTPAction answered: the granted rewards or the error type. */
	private Object rewards;

	private Object getTPAction() throws Exception {
		// Cleared, so the wait below ends only with this call's answer.
		rewards = null;
		ThirdPartyManager.getTPAction(new TrialPayManager.LiTPActionResultCallback() {
			@Override
			public void onComplete(List<LiObjThirdPartyAction> actions, LiErrorHandler error) {
				// An error becomes the name of its type; otherwise the list of actions is kept.
				rewards = error != null ? (Object) String.valueOf(error.getErrorType()) : actions;
			}
		});
		waitUntil(() -> rewards != null);
		return rewards;
	}

	@Test
	public void rewardsANetworkCreditedAreGrantedOnceAndSentToTheStore() throws Exception {
		LiConfig.EnableIAP = true;
		assertEquals("complete", startSdk());
		waitUntil(() -> IAP.getVirtualGoodById("vg-potion") != null);
		String user = Renbedor.getRenbedorUserID();
		// A TrialPay promotion, whose use the rewards count.
		promotion("tp", Actionkind.TRIAL_PAY, "{}");
		// a network's server credits coins the way networks do; a test may also credit directly
		String coins = new String(Backend.readAll(new URL(backend.url() + "tp/credit?user=" + user
				+ "&quantity=30&currency=1&promotion=tp").openStream()), "UTF-8");
		// Credits two potions directly and keeps that action's ID.
		String potions = Backend.idOf(ThirdParty.creditReward(backend, user, 0, "vg-potion", 2, null));
		// The balance and inventory before the fetch, against which the grants are checked.
		int balance = IAP.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency);
		int held = IAP.getVirtualGoodById("vg-potion").VirtualGoodUserInventory;

		// Both credits come back, add 30 coins and 2 potions, and count one use of the promotion.
		assertEquals(2, ((List<?>) getTPAction()).size());
		assertEquals(balance + 30, IAP.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency));
		assertEquals(held + 2, IAP.getVirtualGoodById("vg-potion").VirtualGoodUserInventory);
		assertEquals(1, Promotion.getPromotionByID("tp").PromotionUsed);
		// the store applies the matching actions, each tied to its reward
		waitUntil(() -> backend.all("IapAction").size() == 2);
		Set<String> tied = new HashSet<>();
		for (JSONObject action : backend.all("IapAction")) {
			assertEquals(1, action.getInt("Result"));
			tied.add(action.getString("IapActionTPAction"));
		}
		assertEquals(new HashSet<>(Arrays.asList(coins, potions)), tied);
		// The backend's balance for the user equals the 30 credited.
		assertEquals(30, backend.get("User", user).getInt("UserMainCurrencyBalance"));

		// handed out once; offline nothing can be fetched
		assertEquals(0, ((List<?>) getTPAction()).size());
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Offline, the fetch fails with COMMUNICATION_ERROR instead of an empty list.
		assertEquals("COMMUNICATION_ERROR", getTPAction());
	}
}
