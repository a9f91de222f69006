/*
 * Part of the backend stand-in (see Backend): the in-app store. The seed's "Store" object holds the
 * catalogue (VirtualGoodCategory, VirtualCurrency, VirtualGood rows, stored here under those class
 * names). Each user's balances are the User's UserMainCurrencyBalance and
 * UserSecondaryCurrencyBalance; the user's goods are the "Inventory" object with the user's id
 * ({"<goodId>": quantity}). DoIapAction applies each store action to them and keeps it as an
 * "IapAction" under its receipt (with "Result", the answer's type), so a receipt counts once.
 * Real-money actions are refused: no Google receipt can be verified here.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

class Store {

	static final String[] CATALOGUE = { "VirtualGoodCategory", "VirtualCurrency", "VirtualGood" };
	static final String MAIN = "UserMainCurrencyBalance", SECONDARY = "UserSecondaryCurrencyBalance";
	// IapActionKind (the SDK's IAPKind order) and the answers' error types
	static final int APP_STORE_PURCHASE = 0, APP_STORE_CONSUME = 2, PRODUCT_PURCHASE = 3, PRODUCT_CONSUME = 5,
			PRODUCT_PURCHASE_FROM_GOOGLE = 6;
	static final int RECEIPT_NOT_VALID = 200, RECEIPT_EXISTS = 201, PRODUCT_NOT_VALID = 203, PARAMETERS_NOT_VALID = 204,
			INVENTORY_NOT_ENOUGH = 205;

	static void register(final Backend b) throws JSONException {
		JSONObject seed = b.seed.optJSONObject("Store");
		for (String className : CATALOGUE) {
			JSONArray rows = seed == null ? null : seed.optJSONArray(className);
			for (int i = 0; rows != null && i < rows.length(); i++) {
				b.put(className, new JSONObject(rows.getJSONObject(i).toString()));
			}
		}
		b.method("GetStore", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject last = ((JSONObject) call.params()).optJSONObject("DbGetLastUpdate");
				return Promotions.addTo(b, call, catalogue(b, new JSONObject(), last == null ? 0 : last.optLong("$date")));
			}
		});
		b.method("GetInventory", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				return holdings(b, userOf(b, call, call.getParameters().optString("_id")), new JSONObject());
			}
		});
		b.method("DoIapAction", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONArray actions = (JSONArray) call.params();
				JSONArray answers = new JSONArray();
				for (int i = 0; i < actions.length(); i++) {
					JSONObject action = actions.getJSONObject(i);
					int type = apply(b, userOf(b, call, action.optString("IapActionUser")), action);
					b.put("IapAction", action.put("Result", type).put("_id", Backend.oid(action.getString("IapActionReceipt"))));
					answers.put(new JSONObject().put("ActionRespID", action.getInt("IapActionID")).put("ActionRespType", type)
							.put("ActionRespData", new JSONObject()));
				}
				return new JSONObject().put("ActionResp", answers);
			}
		});
		b.method("SaveForCurrentUser", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				// write actions whose object is the calling user's own data of the class
				JSONArray actions = (JSONArray) call.params();
				JSONArray answers = new JSONArray();
				for (int i = 0; i < actions.length(); i++) {
					JSONObject action = actions.getJSONObject(i);
					String className = action.getString("DbActionClassName");
					String userId = Backend.idOf(call.user());
					JSONObject saved = b.get(className, userId);
					saved = saved != null ? saved : new JSONObject().put("_id", Backend.oid(userId));
					JSONObject parameters = action.optJSONObject("DbActionParameters");
					Core.copy(parameters != null ? parameters : new JSONObject(), saved);
					saved.remove("DbActionIsRegular");
					b.put(className, saved);
					answers.put(new JSONObject().put("ActionRespID", action.getInt("DbActionID")).put("ActionRespType", 1)
							.put("ActionRespData", new JSONObject()));
				}
				return new JSONObject().put("ActionResp", answers);
			}
		});
		b.initParts.add(new Backend.InitPart() {
			@Override
			public void addTo(Backend.Call call, JSONObject data) throws Exception {
				holdings(b, call.user(), catalogue(b, data, 0));
			}
		});
	}

	/** The catalogue's *IdList arrays (every item) and its rows changed since the given time. */
	static JSONObject catalogue(Backend b, JSONObject data, long since) throws JSONException {
		for (String className : CATALOGUE) {
			JSONArray rows = new JSONArray();
			JSONArray ids = new JSONArray();
			for (JSONObject row : b.all(className)) {
				if (row.getJSONObject("UT").getLong("$date") >= since) {
					rows.put(row);
				}
				ids.put(new JSONObject().put("_id", row.get("_id")));
			}
			data.put(className + "IdList", ids).put(className, rows);
		}
		return data;
	}

	/** The user's Balance and Inventory (after the catalogue, whose goods the inventory updates). */
	static JSONObject holdings(Backend b, JSONObject user, JSONObject data) throws JSONException {
		JSONArray inventory = new JSONArray();
		JSONObject goods = inventoryOf(b, user);
		for (Iterator<String> ids = goods.keys(); ids.hasNext(); ) {
			String id = ids.next();
			if (!id.equals("_id") && !id.equals("UT")) {
				inventory.put(new JSONObject().put("InventoryVirtualGood", id).put("InventoryQuantity", goods.getInt(id)));
			}
		}
		JSONObject balance = new JSONObject().put(MAIN, user.optInt(MAIN)).put(SECONDARY, user.optInt(SECONDARY));
		return data.put("Balance", new JSONArray().put(balance)).put("Inventory", inventory);
	}

	static JSONObject userOf(Backend b, Backend.Call call, String id) throws Backend.Failure {
		JSONObject user = b.get("User", id);
		user = user != null ? user : call.user();
		if (user == null) {
			throw new Backend.Failure(4, "App User Not Exist");
		}
		return user;
	}

	static JSONObject inventoryOf(Backend b, JSONObject user) throws JSONException {
		JSONObject inventory = b.get("Inventory", Backend.idOf(user));
		return inventory != null ? inventory : b.put("Inventory", new JSONObject().put("_id", user.get("_id")));
	}

	/** Applies one action to the user's balances and goods: 1, or the error type when it is refused. */
	static int apply(Backend b, JSONObject user, JSONObject action) throws JSONException {
		int kind = action.getInt("IapActionKind");
		if (b.get("IapAction", action.getString("IapActionReceipt")) != null) {
			return RECEIPT_EXISTS;
		}
		if (kind == APP_STORE_PURCHASE || kind == PRODUCT_PURCHASE_FROM_GOOGLE) {
			return RECEIPT_NOT_VALID;
		}
		String currency = action.getInt("IapActionCurrencyKind") == 2 ? SECONDARY : MAIN;
		if (kind < PRODUCT_PURCHASE) {
			// a give or use of currency
			int credit = action.getInt("IapActionCredit") * (kind == APP_STORE_CONSUME ? -1 : 1);
			if (user.optInt(currency) + credit < 0) {
				return PARAMETERS_NOT_VALID;
			}
			user.put(currency, user.optInt(currency) + credit);
			return 1;
		}
		JSONObject good = b.get("VirtualGood", action.optString("IapActionVirtualGood"));
		if (good == null) {
			return PRODUCT_NOT_VALID;
		}
		// a good with a related good adds to the related good's inventory
		JSONObject held = good;
		int units = good.getInt("VirtualGoodQuantity") * action.getInt("IapActionQuantity");
		String related = good.optString("VirtualGoodRelatedVirtualGood");
		if (kind != PRODUCT_CONSUME && !related.isEmpty()) {
			held = b.get("VirtualGood", related);
			if (held == null) {
				return PRODUCT_NOT_VALID;
			}
			units *= held.getInt("VirtualGoodQuantity");
		}
		JSONObject inventory = inventoryOf(b, user);
		String heldId = Backend.idOf(held);
		int quantity = inventory.optInt(heldId) + (kind == PRODUCT_CONSUME ? -units : units);
		int max = held.optInt("VirtualGoodMaxForUser");
		if (quantity < 0) {
			return INVENTORY_NOT_ENOUGH;
		}
		if (kind != PRODUCT_CONSUME && max != 0 && quantity > max) {
			return PRODUCT_NOT_VALID;
		}
		if (kind == PRODUCT_PURCHASE) {
			int cost = good.getInt(currency.equals(MAIN) ? "VirtualGoodMainCurrency" : "VirtualGoodSecondaryCurrency")
					* action.getInt("IapActionQuantity");
			if (cost == 0 || user.optInt(currency) < cost) {
				return PARAMETERS_NOT_VALID;
			}
			user.put(currency, user.optInt(currency) - cost);
		}
		inventory.put(heldId, quantity);
		return 1;
	}
}
