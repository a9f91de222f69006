/*
 * Part of the backend stand-in (see Backend): Obderen's ad servers, under /obderen/.
 *
 *   GET  /obderen/ads/getAds?siteId=&adType=&width=&height=&...  banner/interstitial markup (the ads
 *        of seed key ObderenAds in turn), each request kept as an ObderenAdRequest
 *   GET  /obderen/ads/clickAd.jsp?adId=                           302 to the ad's target (market:// or web)
 *   GET  /obderen/wall?siteId=&...                                 the app wall: every ad with its click link
 *   POST /obderen/sdkdata/v2/user/event                            kept as an ObderenEvent
 *   POST /obderen/sdkdata/v2/user/data                             kept as an ObderenUserData
 *
 * A missing siteId (or 0), an unknown ad type or ad answers 404: no ad. The SDK is pointed here by
 * /com/obderen/config/ObderenConfig.properties on its classpath, e.g. config(backend.url()).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ObderenAds {

	/** Ad type ids and their sizes. */
	static final int[][] AD_TYPES = {{1, 768, 1024}, {2, 1024, 768}, {3, 320, 50}, {4, 728, 90}};

	/** The lines of an ObderenConfig.properties that points the SDK at a stand-in at baseUrl. */
	public static String config(String baseUrl) {
		return "adserver.url=" + baseUrl + "obderen/ads/\n"
				+ "appwall.url=" + baseUrl + "obderen/wall\n"
				+ "sdk.data.user.event.url=" + baseUrl + "obderen/sdkdata/v2/user/event\n"
				+ "sdk.data.user.data.url=" + baseUrl + "obderen/sdkdata/v2/user/data\n";
	}

	static void register(final Backend b) {
		final AtomicInteger served = new AtomicInteger();
		b.path("/obderen/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					String path = exchange.getRequestURI().getPath();
					Map<String, String> query = new HashMap<>();
					String raw = exchange.getRequestURI().getRawQuery();
					Backend.parseForm(raw == null ? "" : raw, query);
					String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/obderen/ads/";
					JSONArray ads = b.seed.optJSONArray("ObderenAds");
					int siteId = toInt(query.get("siteId"));

					if (path.equals("/obderen/ads/getAds")) {
						JSONObject request = new JSONObject(query);
						b.put("ObderenAdRequest", request);
						int[] type = null;
						for (int[] t : AD_TYPES) {
							if (t[0] == toInt(query.get("adType"))) {
								type = t;
							}
						}
						if (siteId <= 0 || type == null || ads == null || ads.length() == 0) {
							Backend.send(exchange, 404, "text/plain", new byte[0]);
							return;
						}
						JSONObject ad = ads.getJSONObject(served.getAndIncrement() % ads.length());
						html(exchange, "<a href=\"" + clickUrl(base, ad) + "\"><div style=\"width:" + type[1]
								+ "px;height:" + type[2] + "px\">" + ad.getString("Title") + "</div></a>");
					} else if (path.equals("/obderen/ads/clickAd.jsp")) {
						JSONObject ad = null;
						for (int i = 0; ads != null && i < ads.length(); i++) {
							if (ads.getJSONObject(i).getString("AdID").equals(query.get("adId"))) {
								ad = ads.getJSONObject(i);
							}
						}
						if (ad == null) {
							Backend.send(exchange, 404, "text/plain", new byte[0]);
							return;
						}
						exchange.getResponseHeaders().set("Location", ad.getString("Target"));
						Backend.send(exchange, 302, "text/plain", new byte[0]);
					} else if (path.equals("/obderen/wall")) {
						if (siteId <= 0 || ads == null) {
							Backend.send(exchange, 404, "text/plain", new byte[0]);
							return;
						}
						StringBuilder list = new StringBuilder("<h1>More games</h1><ul>");
						for (int i = 0; i < ads.length(); i++) {
							JSONObject ad = ads.getJSONObject(i);
							list.append("<li><a href=\"").append(clickUrl(base, ad)).append("\">")
									.append(ad.getString("Title")).append("</a></li>");
						}
						html(exchange, list.append("</ul>").toString());
					} else if (path.startsWith("/obderen/sdkdata/v2/user/") && "POST".equals(exchange.getRequestMethod())) {
						Map<String, String> form = new HashMap<>();
						Backend.parseForm(new String(Backend.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), form);
						boolean event = path.endsWith("/event");
						if (!form.containsKey("packageName") || (event && !form.containsKey("event"))) {
							Backend.send(exchange, 400, "text/plain", new byte[0]);
							return;
						}
						b.put(event ? "ObderenEvent" : "ObderenUserData", new JSONObject(form));
						Backend.send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
					} else {
						Backend.send(exchange, 404, "text/plain", new byte[0]);
					}
				} catch (Exception e) {
					Backend.send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				}
			}
		});
	}

	static String clickUrl(String base, JSONObject ad) throws Exception {
		return base + "clickAd.jsp?adId=" + ad.getString("AdID");
	}

	static void html(HttpExchange exchange, String body) throws IOException {
		Backend.send(exchange, 200, "text/html; charset=utf-8",
				("<html><body style=\"margin:0\">" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	static int toInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
