/*
 * Stand-in for the SDK's backend (the web services the SDK posts to, and the files and ad servers
 * it fetches from): a small working server on 127.0.0.1 that keeps its data in memory, plus the
 * seed data file beside it (store catalogue, promotions, Facebook friends).
 *
 * Start: Backend.start(port) in a test or run (port 0 picks a free one), or
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=backend.Backend -Dexec.args=8080
 * The SDK reaches it when LiConfig.ServerUrl (or SERVER_URL in RenbedorConfig.xml) is
 * "http://127.0.0.1:<port>/".
 *
 * Requests are form POSTs to /V<n>/<Service>.asmx/<Method> with the field ParametersArray; each
 * answer is <string>{"LiRespType","LiRespMsg","LiRespTime","LiRespData"}</string>. Each area's
 * endpoints live in their own class (Core, ...) and are registered in the constructor.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class Backend {

	/** Answers one web-service method with the LiRespData object, or throws Failure. */
	public interface Endpoint {
		Object handle(Call call) throws Exception;
	}

	/** Adds keys to the InitRenbedor answer for the call's user. */
	public interface InitPart {
		void addTo(Call call, JSONObject data) throws Exception;
	}

	/** An answer with an error code (LiRespType other than 1). */
	public static class Failure extends Exception {
		final int code;

		public Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** One request: its headers and form fields. */
	public class Call {
		public final Map<String, String> headers = new HashMap<>();
		public final Map<String, String> form = new HashMap<>();

		/** The ParametersArray field: a JSONObject or a JSONArray. */
		public Object params() throws JSONException {
			String text = form.get("ParametersArray");
			if (text == null || text.trim().isEmpty()) {
				return new JSONObject();
			}
			return text.trim().startsWith("[") ? new JSONArray(text) : new JSONObject(text);
		}

		/** DbGetParameters of the ParametersArray object, or an empty object. */
		public JSONObject getParameters() throws JSONException {
			Object p = params();
			if (p instanceof JSONObject && ((JSONObject) p).has("DbGetParameters")) {
				return ((JSONObject) p).getJSONObject("DbGetParameters");
			}
			return new JSONObject();
		}

		/** The user the request says it comes from (header UserID), or null. */
		public JSONObject user() {
			return get("User", headers.get("userid"));
		}
	}

	private final HttpServer server;
	final Map<String, Endpoint> methods = new HashMap<>();
	final List<InitPart> initParts = new ArrayList<>();
	/** Objects by class name, then by id. */
	private final Map<String, Map<String, JSONObject>> classes = new HashMap<>();
	/** Removed ids by class name, then the time of removal. */
	private final Map<String, Map<String, Long>> removed = new HashMap<>();
	private final AtomicLong ids = new AtomicLong(System.currentTimeMillis() / 1000 << 20);
	/** The seed data file, read once. */
	public final JSONObject seed;

	public Backend(int port) throws IOException, JSONException {
		seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath())), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serveMethod(exchange);
			}
		});
		Core.register(this);
		Store.register(this);
		Objects.register(this);
		ThirdParty.register(this);
		ObderenAds.register(this);
		Sessions.register(this);
		Social.register(this);
		Promotions.register(this);
	}

	static String seedPath() {
		String dir = System.getProperty("backend.dir", "stubs/server/backend");
		return dir + "/seed.json";
	}

	public static Backend start(int port) throws IOException, JSONException {
		Backend backend = new Backend(port);
		backend.server.start();
		return backend;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The base URL the SDK is given. */
	public String url() {
		return "http://127.0.0.1:" + port() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public void method(String name, Endpoint endpoint) {
		methods.put(name, endpoint);
	}

	/** Serves other paths (files, ad servers) with a plain handler. */
	public void path(String prefix, HttpHandler handler) {
		server.createContext(prefix, handler);
	}

	// region data

	public String newId() {
		return Long.toHexString(ids.incrementAndGet());
	}

	public static JSONObject oid(String id) throws JSONException {
		return new JSONObject().put("$oid", id);
	}

	public static JSONObject date(long ms) throws JSONException {
		return new JSONObject().put("$date", ms);
	}

	/** The id of an object as the server writes it ({"_id":{"$oid":id}}). */
	public static String idOf(JSONObject object) {
		JSONObject id = object.optJSONObject("_id");
		return id != null ? id.optString("$oid", null) : object.optString("_id", null);
	}

	public synchronized JSONObject get(String className, String id) {
		Map<String, JSONObject> objects = classes.get(className);
		return objects == null || id == null ? null : objects.get(id);
	}

	/** The live objects of a class, in the order they were added. */
	public synchronized List<JSONObject> all(String className) {
		Map<String, JSONObject> objects = classes.get(className);
		return objects == null ? new ArrayList<JSONObject>() : new ArrayList<>(objects.values());
	}

	/** Stores an object under its _id (a new id when it has none) and stamps its UT. */
	public synchronized JSONObject put(String className, JSONObject object) throws JSONException {
		String id = idOf(object);
		if (id == null) {
			id = newId();
		}
		object.put("_id", oid(id));
		object.put("UT", date(System.currentTimeMillis()));
		Map<String, JSONObject> objects = classes.get(className);
		if (objects == null) {
			objects = new LinkedHashMap<>();
			classes.put(className, objects);
		}
		objects.put(id, object);
		return object;
	}

	public synchronized JSONObject remove(String className, String id) {
		Map<String, JSONObject> objects = classes.get(className);
		JSONObject object = objects == null ? null : objects.remove(id);
		if (object != null) {
			if (!removed.containsKey(className)) {
				removed.put(className, new LinkedHashMap<String, Long>());
			}
			removed.get(className).put(id, System.currentTimeMillis());
		}
		return object;
	}

	/** The ids removed from a class, with the time (ms) each was removed, oldest first. */
	public synchronized Map<String, Long> removed(String className) {
		Map<String, Long> ids = removed.get(className);
		return ids == null ? new LinkedHashMap<String, Long>() : new LinkedHashMap<>(ids);
	}

	// endregion

	// region transport

	private void serveMethod(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		Endpoint endpoint = methods.get(name);
		if (endpoint == null || !path.contains(".asmx/")) {
			send(exchange, 404, "text/plain", ("No method " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		Call call = new Call();
		for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
			call.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
		}
		parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), call.form);
		JSONObject reply = new JSONObject();
		try {
			try {
				Object data = endpoint.handle(call);
				reply.put("LiRespType", 1);
				reply.put("LiRespMsg", "Successful");
				reply.put("LiRespData", data == null ? new JSONObject() : data);
			} catch (Failure f) {
				reply.put("LiRespType", f.code);
				reply.put("LiRespMsg", f.getMessage());
			} catch (Exception e) {
				reply.put("LiRespType", 0);
				reply.put("LiRespMsg", String.valueOf(e));
			}
			reply.put("LiRespTime", date(System.currentTimeMillis()));
		} catch (JSONException e) {
			throw new IOException(e);
		}
		// JSONObject writes "/" as "\/", so no "</" ends the wrapper early
		String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><string xmlns=\"http://tempuri.org/\">"
				+ reply + "</string>";
		send(exchange, 200, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static void parseForm(String body, Map<String, String> form) throws UnsupportedEncodingException {
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// endregion

	public static void main(String[] args) throws Exception {
		Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Backend stand-in on " + backend.url());
	}
}
