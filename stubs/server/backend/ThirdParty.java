/*
 * Part of the backend stand-in (see Backend): third-party rewards (TPAction objects). An ad network
 * credits a user server to server, as it does after the user finished an offer:
 *   GET /tp/credit?user=<UserID>&quantity=<n>&currency=<1 main|2 secondary>[&promotion=<PromotionID>]
 *   GET /tp/credit?user=<UserID>&quantity=<n>&good=<VirtualGoodID>[&promotion=<PromotionID>]
 * (or a test calls creditReward). GetTPAction hands the user's rewards to the SDK once: a reward
 * handed out is marked consumed; the SDK grants it and sends the matching store actions, which
 * carry the reward's id as IapActionTPAction.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ThirdParty {

	/** TPActionKind: the reward is currency (1) or goods (2). */
	static final int REWARD_CURRENCY = 1;
	static final int REWARD_GOOD = 2;

	static void register(final Backend b) {
		b.method("GetTPAction", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				String user = call.getParameters().optString("TPActionUser", null);
				JSONArray rewards = new JSONArray();
				synchronized (b) {
					for (JSONObject reward : b.all("TPAction")) {
						if (reward.getString("TPActionUser").equals(user) && !reward.getBoolean("TPActionConsumed")) {
							reward.put("TPActionConsumed", true);
							rewards.put(reward);
						}
					}
				}
				return new JSONObject().put("TPAction", rewards);
			}
		});
		b.path("/tp/credit", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> query = new HashMap<>();
				String raw = exchange.getRequestURI().getRawQuery();
				Backend.parseForm(raw == null ? "" : raw, query);
				try {
					String quantity = query.get("quantity");
					JSONObject reward = creditReward(b, query.get("user"), query.containsKey("currency") ? Integer.parseInt(query.get("currency")) : 0,
							query.get("good"), quantity == null ? 0 : Integer.parseInt(quantity), query.get("promotion"));
					Backend.send(exchange, 200, "text/plain", Backend.idOf(reward).getBytes(StandardCharsets.UTF_8));
				} catch (IllegalArgumentException e) {
					Backend.send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
				} catch (JSONException e) {
					throw new IOException(e);
				}
			}
		});
	}

	/**
	 * Credits a user with a reward of currency (currencyKind 1 main, 2 secondary; good null) or of a
	 * good of the store (good = its id), optionally tied to a promotion. Throws
	 * IllegalArgumentException for an unknown user or good, a quantity below 1, or not exactly one of
	 * currency and good.
	 */
	public static JSONObject creditReward(Backend b, String user, int currencyKind, String good, int quantity, String promotion)
			throws JSONException {
		if (b.get("User", user) == null) {
			throw new IllegalArgumentException("No user " + user);
		}
		if (quantity < 1) {
			throw new IllegalArgumentException("Quantity must be at least 1");
		}
		boolean currency = currencyKind == 1 || currencyKind == 2;
		if (currency == (good != null)) {
			throw new IllegalArgumentException("Give currency 1 or 2, or a good");
		}
		if (good != null && b.get("VirtualGood", good) == null) {
			throw new IllegalArgumentException("No virtual good " + good);
		}
		JSONObject reward = new JSONObject();
		reward.put("TPActionUser", user);
		reward.put("TPActionKind", currency ? REWARD_CURRENCY : REWARD_GOOD);
		reward.put("TPActionCurrencyKind", currency ? currencyKind : 0);
		if (good != null) {
			reward.put("TPActionVirtualGood", good);
		}
		reward.put("TPActionQuantity", quantity);
		if (promotion != null) {
			reward.put("TPActionPromotion", promotion);
		}
		reward.put("TPActionDate", Backend.date(System.currentTimeMillis()));
		reward.put("TPActionConsumed", false);
		return b.put("TPAction", reward);
	}
}
