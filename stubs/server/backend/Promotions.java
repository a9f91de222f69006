/*
 * Part of the backend stand-in (see Backend): promotions. The seed's "Promotion" array holds the
 * game's promotions (each with PromotionContent variants A and B); their PromotionImageBase paths
 * ("promotions/appsmaterials/<folder>/<file>") are made absolute on this server. They go out in
 * GetPromotion, in InitRenbedor (with the user's PromoHistory) and, through addTo, in GetStore. The
 * SDK asks for their images at promotions/appsmaterials/<AppId>/Promotion/<size>/<lang|default>/<file>
 * (beside the uploads' bucket, /appsmaterials/): placeholder PNGs drawn at serve time, one solid
 * shape each (a circle for an image, a bar for a button) in a colour taken from the file name.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.imageio.ImageIO;

class Promotions {

	static void register(final Backend b) throws JSONException {
		JSONArray seeded = b.seed.optJSONArray("Promotion");
		for (int i = 0; seeded != null && i < seeded.length(); i++) {
			JSONObject promotion = new JSONObject(seeded.getJSONObject(i).toString());
			JSONObject content = promotion.getJSONObject("PromotionContent");
			for (Iterator<String> variants = content.keys(); variants.hasNext(); ) {
				JSONObject variant = content.getJSONObject(variants.next());
				for (String key : new String[]{"PromotionImage", "PromotionButton"}) {
					JSONObject image = variant.optJSONObject(key);
					if (image != null && !image.getString("PromotionImageBase").startsWith("http")) {
						image.put("PromotionImageBase", b.url() + image.getString("PromotionImageBase"));
					}
				}
			}
			b.put("Promotion", promotion);
		}
		b.method("GetPromotion", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				return addTo(b, call, new JSONObject());
			}
		});
		b.initParts.add(new Backend.InitPart() {
			@Override
			public void addTo(Backend.Call call, JSONObject data) throws Exception {
				Promotions.addTo(b, call, data);
				data.put("PromoHistory", history(b, Backend.idOf(call.user())));
			}
		});
		b.path("/promotions/appsmaterials/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// /promotions/appsmaterials/<AppId>/Promotion/<size>/<lang|default>/<file>
				String[] parts = exchange.getRequestURI().getPath().split("/");
				String key = parts.length == 8 && parts[4].equals("Promotion") ? imageKey(b, parts[7]) : null;
				if (key == null) {
					Backend.send(exchange, 404, "text/plain", "No such image".getBytes(StandardCharsets.UTF_8));
				} else {
					Backend.send(exchange, 200, "image/png", png(parts[7], key.equals("PromotionButton")));
				}
			}
		});
	}

	/**
	 * Puts "Promotion" (those changed since the call's DbGetLastUpdate, all when it has none) and
	 * "PromotionIdList" (all of them) into an answer; GetStore's answer takes them from here too.
	 */
	static JSONObject addTo(Backend b, Backend.Call call, JSONObject data) throws JSONException {
		Object params = call.params();
		JSONObject last = params instanceof JSONObject ? ((JSONObject) params).optJSONObject("DbGetLastUpdate") : null;
		if (last == null) {
			last = call.getParameters().optJSONObject("DbGetLastUpdate");
		}
		long since = last == null ? 0 : last.optLong("$date");
		JSONArray promotions = new JSONArray();
		JSONArray ids = new JSONArray();
		for (JSONObject promotion : b.all("Promotion")) {
			if (promotion.getJSONObject("UT").getLong("$date") >= since) {
				promotions.put(promotion);
			}
			ids.put(new JSONObject().put("_id", promotion.get("_id")));
		}
		return data.put("Promotion", promotions).put("PromotionIdList", ids);
	}

	/**
	 * What the user did with each promotion: {"<promoId>":{"<A|B>":{"Used","View","Eligible"}}}, the
	 * sums of the promotion analytics rows (AnActionKind 1) the user sent (AnActionUser).
	 */
	static JSONObject history(Backend b, String userId) throws JSONException {
		JSONObject history = new JSONObject();
		for (JSONObject row : b.all("AnAction")) {
			JSONObject parameters = row.optJSONObject("AnActionParameters");
			if (row.optInt("AnActionKind") != 1 || parameters == null || userId == null || !userId.equals(row.optString("AnActionUser"))) {
				continue;
			}
			JSONObject promotion = history.optJSONObject(row.getString("AnActionID"));
			if (promotion == null) {
				promotion = new JSONObject();
				history.put(row.getString("AnActionID"), promotion);
			}
			String identifier = parameters.optString("Identifier");
			JSONObject counts = promotion.optJSONObject(identifier);
			if (counts == null) {
				counts = new JSONObject().put("Used", 0).put("View", 0).put("Eligible", 0);
				promotion.put(identifier, counts);
			}
			for (String key : new String[]{"Used", "View", "Eligible"}) {
				counts.put(key, counts.getInt(key) + parameters.optInt(key));
			}
		}
		return history;
	}

	/** "PromotionImage" or "PromotionButton" when a promotion's variant names the file, else null. */
	static String imageKey(Backend b, String file) {
		for (JSONObject promotion : b.all("Promotion")) {
			JSONObject content = promotion.optJSONObject("PromotionContent");
			for (Iterator<String> variants = content.keys(); variants.hasNext(); ) {
				JSONObject variant = content.optJSONObject(variants.next());
				for (String key : new String[]{"PromotionImage", "PromotionButton"}) {
					JSONObject image = variant.optJSONObject(key);
					if (image != null && image.optString("PromotionImageBase").endsWith("/" + file)) {
						return key;
					}
				}
			}
		}
		return null;
	}

	static byte[] png(String file, boolean button) throws IOException {
		BufferedImage image = new BufferedImage(64, button ? 24 : 64, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((file.hashCode() & 0xffff) / 65536f, 0.8f, 0.9f));
		if (button) {
			g.fillRect(0, 0, 64, 24);
		} else {
			g.fillOval(0, 0, 64, 64);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
