package renbedor.kit.IAP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiCryptography;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.kit.IAP.Data.LiIapDBmanager;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPBalanceChanged;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualCurrencyRequest;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualGoodRequest;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

import backend.Backend;
import testsupport.SdkTest;

/** The store: catalogue, inventory, balances and the virtual-currency economy. */
public class StoreTest extends SdkTest {

	/**
	 * Shorthands for the two currencies; the expected text at the end of the economy test prints
	 * these constants by name, so it carries the enum's spelling as it stands.
	 */
	static final IAP.LiCurrency MAIN = IAP.LiCurrency.MainCurrency, SECONDARY = IAP.LiCurrency.SencondaryCurrency;
	/** What the callbacks heard, one line each. */
	final StringBuilder heard = new StringBuilder();
	/**
	 * Built by startStore after the SDK is up; a test that uses them must call startStore first.
	 */
	LiCallbackVirtualGoodRequest goods;
	LiCallbackVirtualCurrencyRequest currency;
	/**
	 * The device user's id, read right after the start; the backend helpers use it to find this
	 * user's User and Inventory documents.
	 */
	String user;

	/** Starts the SDK with the store; the callbacks are made after the start, as a game makes them. */
	void startStore() throws Exception {
		// Set before startSdk, so the start sees it.
		LiConfig.EnableIAP = true;
		assertEquals("complete", startSdk());
		user = Renbedor.getRenbedorUserID();
		// The later tests rely on all three seeded goods (vg-sword, vg-potion, vg-potions5) being
		// loaded before they act.
		waitUntil(() -> IAP.getAllVirtualGoods(IAP.GetVirtualGoodKind.ALL).size() == 3);
		// A success line names the good and a failure line names the error type, so heard tells
		// the two apart without a separate flag.
		goods = new LiCallbackVirtualGoodRequest() {
			public void onActionFinisedSuccessfully(IAP.LiIapAction action, VirtualGood item) {
				heard.append(action + " " + item.VirtualGoodID + "\n");
			}

			public void onActionFailed(IAP.LiIapAction action, VirtualGood item, LiErrorHandler error) {
				heard.append(action + " " + error.getErrorType() + "\n");
			}
		};
		currency = new LiCallbackVirtualCurrencyRequest() {
			public void onActionFinisedSuccessfully(IAP.LiIapAction action, int amount, IAP.LiCurrency kind) {
				heard.append(action + " " + amount + "\n");
			}

			public void onActionFailed(IAP.LiIapAction action, int amount, IAP.LiCurrency kind, LiErrorHandler error) {
				heard.append(action + " " + error.getErrorType() + "\n");
			}
		};
	}

	/**
	 * Looks the good up again on every call, so after a reload it returns the new object, or null
	 * once the backend has removed the good.
	 */
	static VirtualGood good(String id) {
		return IAP.getVirtualGoodById(id);
	}

	/**
	 * Prepares another user's or this user's backend state before a refreshInventory or login:
	 * both balances on the User document and an Inventory document, keyed by the user's id, that
	 * holds quantity of goodId.
	 */
	void giveBackend(String userId, int main, int secondary, String goodId, int quantity) throws Exception {
		backend.get("User", userId).put("UserMainCurrencyBalance", main).put("UserSecondaryCurrencyBalance", secondary);
		backend.put("Inventory", new JSONObject().put("_id", Backend.oid(userId)).put(goodId, quantity));
	}

	/** Waits until no action waits to be sent and the backend's balances and goods are the game's. */
	void waitUntilBackendMatches() throws Exception {
		waitUntil(() -> {
			Cursor rows = LiCoreDBmanager.getDatabase().rawQuery("select * from tbl_IapAction where IapActionAC=1", null);
			int pending = rows.getCount();
			rows.close();
			JSONObject account = backend.get("User", user);
			JSONObject held = backend.get("Inventory", user);
			// Any mismatch keeps the loop polling; waitUntil fails the test if nothing has matched
			// after 20 seconds.
			boolean same = pending == 0 && account.optInt("UserMainCurrencyBalance") == IAP.getUserCurrencyBalance(MAIN)
					&& account.optInt("UserSecondaryCurrencyBalance") == IAP.getUserCurrencyBalance(SECONDARY);
			for (VirtualGood g : IAP.getAllVirtualGoods(IAP.GetVirtualGoodKind.ALL)) {
				// A good missing from the backend inventory, or a user with no Inventory document,
				// counts as 0, so a good the game holds none of matches an absent key.
				same &= (held == null ? 0 : held.optInt(g.VirtualGoodID)) == g.VirtualGoodUserInventory;
			}
			return same;
		});
	}

	@Test
	public void refreshStoreLoadsTheCatalogueAndATamperedRowIsDropped() throws Exception {
		startStore();
		// Adds a third currency, so the refresh must bring both a new row and a changed one.
		backend.put("VirtualCurrency", new JSONObject().put("_id", Backend.oid("vc-chest")).put("VirtualCurrencyCredit", 1000)
				.put("VirtualCurrencyPrice", 9.99).put("VirtualCurrencyKind", 1).put("VirtualCurrencyGoogleIdentifier", "chest"));
		// The sword's main price becomes 60; the test waits for that price to show the refresh
		// reached existing rows, not only new ones.
		backend.put("VirtualGood", backend.get("VirtualGood", "vg-sword").put("VirtualGoodMainCurrency", 60));
		IAP.refreshStore();
		waitUntil(() -> IAP.getAllVirtualCurrency().size() == 3 && good("vg-sword").VirtualGoodMainCurrency == 60);
		assertEquals(1000, IAP.getVirtualCurrencyById("vc-chest").VirtualCurrencyCredit);
		assertEquals(SECONDARY, IAP.getVirtualCurrencyById("vc-gems").VirtualCurrencyKind);
		List<VirtualGoodCategory> categories = IAP.getAllVirtualGoodsCategory();
		// The categories and the goods in them are asserted by position, so these checks also fix
		// the order the store returns them in.
		assertEquals("cat-weapons", categories.get(0).VirtualGoodCategoryID);
		assertEquals("cat-potions", categories.get(1).VirtualGoodCategoryID);
		List<VirtualGood> potions = IAP.getVirtualGoodByCategory(categories.get(1), IAP.GetVirtualGoodKind.ALL);
		assertEquals("vg-potion", potions.get(0).VirtualGoodID);
		assertEquals("vg-potions5", potions.get(1).VirtualGoodID);
		assertEquals("vg-potion", potions.get(1).VirtualGoodRelatedVirtualGood);

		// a row changed behind the SDK's back fails its hash: it is dropped, and the store comes
		// again from the backend (never with the changed price)
		LiCoreDBmanager.getDatabase().execSQL("UPDATE tbl_VirtualGood SET VirtualGoodMainCurrency=1 WHERE VirtualGoodID='vg-sword'");
		// Only the list reference is kept; the != check below is an identity test showing that the
		// reload built a new list.
		final List<VirtualGood> before = IAP.getAllVirtualGoods(IAP.GetVirtualGoodKind.ALL);
		IAP.reloadIAPLocaly();
		waitUntil(() -> {
			VirtualGood sword = good("vg-sword");
			// This assertion runs at every poll, so the test fails if the tampered price of 1 is
			// ever visible while the reload runs, not only at the end.
			assertFalse(sword != null && sword.VirtualGoodMainCurrency == 1);
			return IAP.getAllVirtualGoods(IAP.GetVirtualGoodKind.ALL) != before && sword != null
					&& sword.VirtualGoodID.equals("vg-sword") && sword.VirtualGoodMainCurrency == 60;
		});
	}

	@Test
	public void anItemTheBackendRemovedIsNoLongerFound() throws Exception {
		startStore();
		// Waiting for both seeded currencies ensures the removals below happen after the start's
		// own store load, which could otherwise bring them back.
		waitUntil(() -> IAP.getAllVirtualCurrency().size() == 2);
		backend.remove("VirtualGood", "vg-sword");
		backend.remove("VirtualCurrency", "vc-coins");
		IAP.refreshStore();
		waitUntil(() -> IAP.getAllVirtualGoods(IAP.GetVirtualGoodKind.ALL).size() == 2 && IAP.getAllVirtualCurrency().size() == 1);
		assertNull(IAP.getVirtualGoodById("vg-sword"));
		assertNull(IAP.getVirtualCurrencyById("vc-coins"));
		assertEquals("vg-potion", good("vg-potion").VirtualGoodID);
	}

	@Test
	public void aGoodAndAStoreCurrencyAreFoundByTheirIds() throws Exception {
		startStore();
		// Reads the SQLite rows through the database manager directly, not through the IAP lists,
		// and closes each cursor after use.
		Cursor row = LiIapDBmanager.getInstance().getVirtualGoodByID("vg-sword");
		assertEquals(1, row.getCount());
		row.moveToFirst();
		assertEquals("Sword", row.getString(row.getColumnIndexOrThrow("VirtualGoodTitle")));
		row.close();
		row = LiIapDBmanager.getInstance().getAppStoreItemByID("vc-gems");
		assertEquals(1, row.getCount());
		row.moveToFirst();
		assertEquals(10, row.getInt(row.getColumnIndexOrThrow("VirtualCurrencyCredit")));
		row.close();
	}

	@Test
	public void inventoryBalancesAndTheEconomyReachTheBackend() throws Exception {
		startStore();
		// Backend state before the refresh: 70 main, 7 secondary and 3 potions.
		giveBackend(user, 70, 7, "vg-potion", 3);
		// the game hears once the goods are reloaded
		final int[] heldWhenTold = { -1 };
		IAP.refreshInventory(new LiRequestConst.RequestCallback.LiCallbackGetVirtualGoodInventory() {
			public void onCompleteGetInventory() {
				heldWhenTold[0] = good("vg-potion").VirtualGoodUserInventory;
			}

			public void onFailure(LiErrorHandler error) {
			}
		});
		waitUntil(() -> heldWhenTold[0] != -1);
		assertEquals(3, heldWhenTold[0]);
		assertEquals(70, IAP.getUserCurrencyBalance(MAIN));
		assertEquals(7, IAP.getUserCurrencyBalance(SECONDARY));
		// Registered after the refresh, so the balance changes the refresh made are not in heard.
		IAP.setLiCallbackIAPBalanceChanged(new LiCallbackIAPBalanceChanged() {
			public void onBalanceChanged(IAP.LiCurrency kind, int balance) {
				heard.append("balance " + kind + " " + balance + "\n");
			}
		});

		// each action right after the one before: every check sees the balance the last one left
		IAP.giveVirtualCurrency(100, MAIN, currency);
		IAP.buyVirtualGoods(good("vg-sword"), 1, MAIN, goods);
		IAP.buyVirtualGoods(good("vg-sword"), 1, SECONDARY, goods);
		IAP.buyVirtualGoods(good("vg-sword"), 1, MAIN, goods);
		IAP.buyVirtualGoods(good("vg-potions5"), 1, MAIN, goods);
		IAP.buyVirtualGoods(good("vg-potion"), 9, MAIN, goods);
		IAP.buyVirtualGoods(good("vg-potion"), 1, SECONDARY, goods);
		IAP.useVirtualGoods(good("vg-potion"), 2, goods);
		IAP.useVirtualCurrency(5, SECONDARY, currency);
		IAP.useVirtualCurrency(2, SECONDARY, currency);
		IAP.giveVirtualGoods(good("vg-potion"), 1, goods);
		// The give is the last action queued, so its line is the last one heard.
		waitUntil(() -> heard.toString().contains("GIVE_VIRTUAL_GOOD"));
		assertEquals("balance MainCurrency 170\nGIVE_VIRTUAL_CURRENCY 100\n"
				+ "balance MainCurrency 120\nBUY_VIRTUAL_GOOD vg-sword\n"
				+ "balance SencondaryCurrency 2\nBUY_VIRTUAL_GOOD vg-sword\n"
				+ "BUY_VIRTUAL_GOOD INPUT_VALUES_ERROR\n" // over the limit of two swords
				+ "balance MainCurrency 80\nBUY_VIRTUAL_GOOD vg-potions5\n"
				+ "BUY_VIRTUAL_GOOD INSUFFICIENT_MAIN_CURRENCY\n"
				+ "BUY_VIRTUAL_GOOD INPUT_VALUES_ERROR\n" // potions are not sold for the secondary currency
				+ "USE_VIRTUAL_GOOD vg-potion\n"
				+ "USE_VIRTUAL_CURRENCY INSUFFICIENT_SECOND_CURRENCY\n"
				+ "balance SencondaryCurrency 0\nUSE_VIRTUAL_CURRENCY 2\n"
				+ "GIVE_VIRTUAL_GOOD vg-potion\n", heard.toString());
		assertEquals(80, IAP.getUserCurrencyBalance(MAIN));
		assertEquals(2, good("vg-sword").VirtualGoodUserInventory);
		assertEquals(3 + 5 - 2 + 1, good("vg-potion").VirtualGoodUserInventory);
		waitUntilBackendMatches();
		// Seven successful actions reach the backend: the currency give, two swords, potions5, the
		// potion use, the currency use of 2 and the potion give; the four failed ones are never
		// sent.
		assertEquals(7, backend.all("IapAction").size());
	}

	@Test
	public void actionsMadeOfflineAreSentWhenOnlineAgain() throws Exception {
		startStore();
		// the backend cannot be reached: the action stays queued, not claimed by the failed send
		String url = LiConfig.ServerUrl;
		// Nothing listens on port 1, so the send fails and the SDK marks itself offline while the
		// action stays queued.
		LiConfig.ServerUrl = "http://127.0.0.1:1/";
		IAP.giveVirtualCurrency(100, MAIN, currency);
		waitUntil(() -> !LiCoreManager.isOnline);
		LiConfig.ServerUrl = url;
		// The address is restored first; sendActions then sends what the failed attempt left
		// queued.
		IAP.sendActions(false);
		waitUntilBackendMatches();
		assertEquals(100, backend.get("User", user).getInt("UserMainCurrencyBalance"));

		// no connection at all
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network the actions are applied locally and queued; the original info is
		// kept to restore it later.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// Two potions at 10 each take main from 100 to 80 locally.
		IAP.buyVirtualGoods(good("vg-potion"), 2, MAIN, goods);
		IAP.giveVirtualCurrency(10, SECONDARY, currency);
		waitUntil(() -> heard.toString().contains("GIVE_VIRTUAL_CURRENCY 10"));
		// Gives a send that should not happen time to reach the backend before the checks below,
		// which expect nothing to have arrived.
		Thread.sleep(500);
		assertEquals(100, backend.get("User", user).getInt("UserMainCurrencyBalance"));
		assertNull(backend.get("Inventory", user).opt("vg-potion"));
		shadowOf(connectivity).setActiveNetworkInfo(network);
		IAP.sendActions(false);
		waitUntilBackendMatches();
		assertEquals(80, backend.get("User", user).getInt("UserMainCurrencyBalance"));
		assertEquals(10, backend.get("User", user).getInt("UserSecondaryCurrencyBalance"));
		assertEquals(2, backend.get("Inventory", user).getInt("vg-potion"));
	}

	@Test
	public void loginAsAnotherUserLoadsThatUsersInventoryAndBalances() throws Exception {
		startStore();
		giveBackend(user, 70, 7, "vg-potion", 3);
		IAP.refreshInventory();
		waitUntil(() -> good("vg-potion").VirtualGoodUserInventory == 3);
		// A registered user bob with password "secret", stored as an MD5 hash under bob's id, and
		// his own balances and a single sword.
		String bob = Backend.idOf(backend.put("User", new JSONObject().put("UserName", "bob").put("UserIsRegistered", true)));
		backend.put("Password", new JSONObject().put("_id", Backend.oid(bob)).put("Hash", LiCryptography.MD5("secret")));
		giveBackend(bob, 500, 9, "vg-sword", 1);

		LiObjRequest login = new LiObjRequest();
		login.setClassName("User");
		login.setAction(LiRequestConst.RequestAction.LOGIN_USER);
		login.addParametersArrayValue("UserName", "bob");
		login.addParametersArrayValue("UserPassword", "secret");
		assertEquals(LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL, login.startSync().LiRespType);
		waitUntil(() -> good("vg-sword").VirtualGoodUserInventory == 1);
		assertEquals(bob, Renbedor.getRenbedorUserID());
		// The device user's three potions do not carry over to bob.
		assertEquals(0, good("vg-potion").VirtualGoodUserInventory);
		assertEquals(500, IAP.getUserCurrencyBalance(MAIN));
		assertEquals(9, IAP.getUserCurrencyBalance(SECONDARY));
	}

	/** Kept here: the preferences hold their listeners weakly. */
	SharedPreferences.OnSharedPreferenceChangeListener onWrite;
	/**
	 * One-shot switch: set only just before the login, cleared on the first write of the
	 * main-currency key, so a Thread is started at most once (starting it twice would throw) and
	 * setup writes are ignored.
	 */
	boolean armed;

	@Test
	public void aBuyWhileTheBalanceIsStoredSeesItAndKeepsThePreferences() throws Exception {
		startStore();
		String bob = Backend.idOf(backend.put("User", new JSONObject().put("UserName", "bob").put("UserIsRegistered", true)));
		backend.put("Password", new JSONObject().put("_id", Backend.oid(bob)).put("Hash", LiCryptography.MD5("secret")));
		giveBackend(bob, 500, 9, "vg-sword", 1);
		// a write on the main thread calls the listener after the value is stored and before the SDK
		// signs it: right then a game thread buys (and gets at most a second to do it)
		final Thread buyer = new Thread(() -> IAP.buyVirtualGoods(good("vg-potion"), 1, MAIN, goods));
		onWrite = (preferences, key) -> {
			if (armed && key.equals(LiRequestConst.getSpUserMainCurrency())) {
				armed = false;
				buyer.start();
				try {
					// Bounds how long the main thread is held inside the listener, so a buy that
					// waits on the main thread cannot hang the login.
					buyer.join(1000);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		};
		activity.getSharedPreferences(LiRequestConst.getPrefsName(), 0).registerOnSharedPreferenceChangeListener(onWrite);

		LiObjRequest login = new LiObjRequest();
		login.setClassName("User");
		login.setAction(LiRequestConst.RequestAction.LOGIN_USER);
		login.addParametersArrayValue("UserName", "bob");
		login.addParametersArrayValue("UserPassword", "secret");
		armed = true;
		assertEquals(LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL, login.startSync().LiRespType);
		// The login has returned; this waits for the buy's thread to end before its outcome is
		// checked.
		buyer.join();
		waitUntil(() -> heard.length() > 0);
		// The buy succeeded, so it saw bob's stored balance and not an unsigned or empty one.
		assertEquals("BUY_VIRTUAL_GOOD vg-potion\n", heard.toString());
		// The device id must still be in the preferences after the two concurrent writes.
		assertNotNull(LiCoreManager.getSharedPrefrences().getStringValueFromSharedPref(LiRequestConst.getSpUniqueDeviceId()));
	}
}
