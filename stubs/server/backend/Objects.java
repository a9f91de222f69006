/*
 * Part of the backend stand-in (see Backend): queries of the game's objects (GetData with the
 * Mongo-style filter, GetDeletedList), user accounts (RegisterUser, LoginUser, LogoutUser,
 * ChangeUserName, ChangeUserPassword, ForgotPassword), UpdateDevice, and file uploads
 * (GetAmazonCredentials, and S3's object PUT and GET under /appsmaterials/, path style).
 * Passwords (MD5 as the SDK sends them) are kept in the class "Password" under the user's id;
 * ForgotPassword sets a new one and "mails" it as an object of the class "Mail".
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

class Objects {

	static final String BUCKET = "/appsmaterials/";

	static void register(final Backend b) {
		b.method("GetData", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				return getData(b, (JSONObject) call.params());
			}
		});
		b.method("GetDeletedList", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				return getDeletedList(b, (JSONObject) call.params());
			}
		});
		b.method("RegisterUser", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject given = call.getParameters();
				JSONObject user = existingUser(b, given.optString("_id"));
				if (user.optBoolean("UserIsRegistered")) {
					throw new Backend.Failure(12, "User is already registered");
				}
				String name = given.optString("UserName");
				String password = given.optString("UserPassword");
				if (name.isEmpty()) {
					throw new Backend.Failure(6, "User name not valid");
				}
				if (password.isEmpty()) {
					throw new Backend.Failure(7, "Password not valid");
				}
				if (byName(b, name) != null) {
					throw new Backend.Failure(5, "User name exists");
				}
				Core.copy(given, user);
				user.remove("UserPassword");
				user.put("UserIsRegistered", true);
				user.put("UserRegisterDate", Backend.date(System.currentTimeMillis()));
				b.put("User", user);
				setPassword(b, user, password);
				return Core.userReply(b, user);
			}
		});
		b.method("LoginUser", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject given = call.getParameters().getJSONObject("User");
				JSONObject user = byName(b, given.optString("UserName"));
				if (user == null) {
					throw new Backend.Failure(4, "User does not exist");
				}
				checkPassword(b, user, given.optString("UserPassword"));
				user.put("UserLastLogin", Backend.date(System.currentTimeMillis()));
				b.put("User", user);
				moveDevice(b, call, user);
				return Core.userReply(b, user);
			}
		});
		b.method("LogoutUser", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject given = call.getParameters();
				JSONObject current = existingUser(b, given.optString("_id"));
				if (!current.optBoolean("UserIsRegistered") && !current.optBoolean("UserIsRegisteredFacebook")) {
					throw new Backend.Failure(11, "User is not registered");
				}
				JSONObject user = new JSONObject();
				if (given.optJSONObject("User") != null) {
					Core.copy(given.getJSONObject("User"), user);
				}
				user.put("UserName", "");
				user.put("UserIsRegistered", false);
				user.put("UserIsRegisteredFacebook", false);
				user.put("UserMainCurrencyBalance", 0);
				user.put("UserSecondaryCurrencyBalance", 0);
				b.put("User", user);
				moveDevice(b, call, user);
				return Core.userReply(b, user);
			}
		});
		b.method("ChangeUserName", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject given = (JSONObject) call.params();
				JSONObject user = existingUser(b, given.optString("_id"));
				if (given.has("UserPassword")) {
					checkPassword(b, user, given.getString("UserPassword"));
				}
				String name = given.optString("NewUserName");
				if (name.isEmpty()) {
					throw new Backend.Failure(6, "User name not valid");
				}
				JSONObject owner = byName(b, name);
				if (owner != null && owner != user) {
					throw new Backend.Failure(5, "User name exists");
				}
				user.put("UserName", name);
				b.put("User", user);
				return new JSONObject();
			}
		});
		b.method("ChangeUserPassword", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject given = (JSONObject) call.params();
				JSONObject user = existingUser(b, given.optString("_id"));
				if (!user.optBoolean("UserIsRegistered")) {
					throw new Backend.Failure(11, "User is not registered");
				}
				checkPassword(b, user, given.optString("UserPassword"));
				if (given.optString("NewUserPassword").isEmpty()) {
					throw new Backend.Failure(7, "Password not valid");
				}
				setPassword(b, user, given.getString("NewUserPassword"));
				return new JSONObject();
			}
		});
		b.method("ForgotPassword", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject user = byName(b, ((JSONObject) call.params()).optString("UserName"));
				if (user == null) {
					throw new Backend.Failure(4, "User does not exist");
				}
				String password = UUID.randomUUID().toString().substring(0, 8);
				setPassword(b, user, md5(password));
				b.put("Mail", new JSONObject().put("MailUser", Backend.idOf(user)).put("MailText",
						"Your new password for " + user.getString("UserName") + " is " + password));
				return new JSONObject();
			}
		});
		b.method("UpdateDevice", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject given = (JSONObject) call.params();
				JSONObject device = b.get("Device", given.optString("DeviceUDID", call.headers.get("appdeviceid")));
				if (device == null) {
					throw new Backend.Failure(30, "Application Device Not Exist");
				}
				Core.copy(given, device);
				b.put("Device", device);
				return new JSONObject();
			}
		});
		b.method("GetAmazonCredentials", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				String key = "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
				JSONObject credentials = new JSONObject().put("AccessKeyId", key)
						.put("SecretAccessKey", UUID.randomUUID().toString()).put("SessionToken", UUID.randomUUID().toString());
				b.put("AwsCredentials", new JSONObject(credentials.toString()).put("_id", Backend.oid(key)));
				return credentials;
			}
		});
		b.path(BUCKET, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serveFile(b, exchange);
				} catch (JSONException e) {
					throw new IOException(e);
				}
			}
		});
	}

	// region objects

	/** The objects of a class that match DbGetParameters, sorted and paged, newer than DbGetLastUpdate. */
	static JSONObject getData(Backend b, JSONObject params) throws JSONException {
		String className = params.getString("DbGetClassName");
		JSONObject query = params.optJSONObject("DbGetParameters");
		query = query == null ? new JSONObject() : new JSONObject(query.toString());
		final String sortField = (String) (query.has("SF") ? query.remove("SF") : "_id");
		final int order = query.has("ST") && ((Number) query.remove("ST")).intValue() == 1 ? -1 : 1;
		Object page = query.remove("PG");
		Object pageSize = query.remove("RC");
		List<JSONObject> found = new ArrayList<>();
		JSONArray ids = new JSONArray();
		for (JSONObject object : b.all(className)) {
			if (matches(object, query)) {
				found.add(object);
				ids.put(new JSONObject().put("_id", Backend.oid(Backend.idOf(object))));
			}
		}
		Collections.sort(found, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject x, JSONObject y) {
				return order * compareValues(valueOf(x, sortField), valueOf(y, sortField));
			}
		});
		long since = Long.MIN_VALUE;
		if (page != null) {
			int size = ((Number) pageSize).intValue();
			int from = Math.min(found.size(), (((Number) page).intValue() - 1) * size);
			found = found.subList(from, Math.min(found.size(), from + size));
		} else if (params.has("DbGetLastUpdate")) {
			since = params.getJSONObject("DbGetLastUpdate").getLong("$date");
		}
		JSONArray objects = new JSONArray();
		for (JSONObject object : found) {
			if (object.getJSONObject("UT").getLong("$date") > since) {
				objects.put(object);
			}
		}
		JSONObject reply = new JSONObject().put(className, objects).put(className + "IdList", ids);
		JSONObject foreignKeys = params.optJSONObject("DbFKList");
		if (foreignKeys != null) {
			for (Iterator<String> fields = foreignKeys.keys(); fields.hasNext(); ) {
				String field = fields.next();
				JSONArray parents = new JSONArray();
				for (JSONObject object : found) {
					JSONObject parent = b.get(foreignKeys.getString(field), String.valueOf(plain(object.opt(field))));
					if (parent != null) {
						parents.put(parent);
					}
				}
				reply.put(field, parents);
			}
		}
		return reply;
	}

	/** The ids of the class removed after DbGetLastUpdate (all when absent), paged by PG/RC. */
	static JSONObject getDeletedList(Backend b, JSONObject params) throws JSONException {
		String className = params.getString("DbGetClassName");
		long since = params.has("DbGetLastUpdate") ? params.getJSONObject("DbGetLastUpdate").getLong("$date") : Long.MIN_VALUE;
		List<String> removed = new ArrayList<>();
		for (Map.Entry<String, Long> entry : b.removed(className).entrySet()) {
			if (entry.getValue() > since) {
				removed.add(entry.getKey());
			}
		}
		JSONObject query = params.optJSONObject("DbGetParameters");
		if (query != null && query.has("PG")) {
			int size = query.getInt("RC");
			int from = Math.min(removed.size(), (query.getInt("PG") - 1) * size);
			removed = removed.subList(from, Math.min(removed.size(), from + size));
		}
		JSONArray ids = new JSONArray();
		for (String id : removed) {
			ids.put(new JSONObject().put("_id", Backend.oid(id)));
		}
		return new JSONObject().put(className + "IdList", ids);
	}

	/** Whether the object meets every condition of a Mongo-style query. */
	static boolean matches(JSONObject object, JSONObject query) throws JSONException {
		for (Iterator<String> keys = query.keys(); keys.hasNext(); ) {
			String key = keys.next();
			Object condition = query.get(key);
			if (key.equals("$and") || key.equals("$or") || key.equals("$nor") || key.equals("$ne")) {
				JSONArray parts = (JSONArray) condition;
				int met = 0;
				for (int i = 0; i < parts.length(); i++) {
					met += matches(object, parts.getJSONObject(i)) ? 1 : 0;
				}
				boolean ok = key.equals("$and") ? met == parts.length() : key.equals("$or") ? met > 0
						: key.equals("$nor") ? met == 0 : met < parts.length();
				if (!ok) {
					return false;
				}
			} else if (!fieldMatches(valueOf(object, key), condition)) {
				return false;
			}
		}
		return true;
	}

	static boolean fieldMatches(Object value, Object condition) throws JSONException {
		if (!(condition instanceof JSONObject) || ((JSONObject) condition).has("$date") || ((JSONObject) condition).has("$oid")) {
			return compareValues(value, plain(condition)) == 0;
		}
		JSONObject operators = (JSONObject) condition;
		for (Iterator<String> keys = operators.keys(); keys.hasNext(); ) {
			String operator = keys.next();
			Object argument = plain(operators.get(operator));
			boolean ok;
			switch (operator) {
				case "$gt":
					ok = value != null && compareValues(value, argument) > 0;
					break;
				case "$gte":
					ok = value != null && compareValues(value, argument) >= 0;
					break;
				case "$lt":
					ok = value != null && compareValues(value, argument) < 0;
					break;
				case "$lte":
					ok = value != null && compareValues(value, argument) <= 0;
					break;
				case "$ne":
					ok = compareValues(value, argument) != 0;
					break;
				case "$regex":
					int flags = operators.optString("$options").contains("i") ? Pattern.CASE_INSENSITIVE : 0;
					ok = value != null && Pattern.compile((String) argument, flags).matcher(String.valueOf(value)).find();
					break;
				case "$in":
					ok = false;
					for (int i = 0; i < ((JSONArray) argument).length(); i++) {
						ok |= compareValues(value, plain(((JSONArray) argument).get(i))) == 0;
					}
					break;
				case "$nearSphere":
					ok = value instanceof JSONArray
							&& angle((JSONArray) value, (JSONArray) argument) <= operators.optDouble("$maxDistance", Math.PI);
					break;
				default:
					ok = true;
			}
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	/** The angle in radians between two [lon,lat] points on a sphere. */
	static double angle(JSONArray a, JSONArray b) throws JSONException {
		double lat1 = Math.toRadians(a.getDouble(1));
		double lat2 = Math.toRadians(b.getDouble(1));
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(b.getDouble(0) - a.getDouble(0));
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/** A field of an object as a plain value ("_id" as the id text, dates as ms). */
	static Object valueOf(JSONObject object, String field) {
		return field.equals("_id") ? Backend.idOf(object) : plain(object.opt(field));
	}

	static Object plain(Object value) {
		if (value instanceof JSONObject) {
			JSONObject wrapped = (JSONObject) value;
			if (wrapped.has("$date")) {
				return wrapped.optLong("$date");
			}
			if (wrapped.has("$oid")) {
				return wrapped.optString("$oid");
			}
		}
		return value == JSONObject.NULL ? null : value;
	}

	/** Numbers by value, booleans also as 1/0, anything else by text; a missing value comes first. */
	static int compareValues(Object x, Object y) {
		if (x == null || y == null) {
			return x == null ? (y == null ? 0 : -1) : 1;
		}
		if (x instanceof Boolean) {
			x = (Boolean) x ? 1 : 0;
		}
		if (y instanceof Boolean) {
			y = (Boolean) y ? 1 : 0;
		}
		if (x instanceof Number && y instanceof Number) {
			return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
		}
		return String.valueOf(x).compareTo(String.valueOf(y));
	}

	// endregion

	// region users

	static JSONObject existingUser(Backend b, String id) throws Backend.Failure {
		JSONObject user = b.get("User", id);
		if (user == null) {
			throw new Backend.Failure(4, "User does not exist");
		}
		return user;
	}

	/** The registered user with this name, or null. */
	static JSONObject byName(Backend b, String name) {
		for (JSONObject user : b.all("User")) {
			if (user.optBoolean("UserIsRegistered") && name.equalsIgnoreCase(user.optString("UserName"))) {
				return user;
			}
		}
		return null;
	}

	static void setPassword(Backend b, JSONObject user, String hash) throws JSONException {
		b.put("Password", new JSONObject().put("_id", Backend.oid(Backend.idOf(user))).put("Hash", hash));
	}

	static void checkPassword(Backend b, JSONObject user, String hash) throws Backend.Failure {
		JSONObject password = b.get("Password", Backend.idOf(user));
		if (password == null || !password.optString("Hash").equals(hash)) {
			throw new Backend.Failure(9, "Password does not match");
		}
	}

	/** The calling device now belongs to the user. */
	static void moveDevice(Backend b, Backend.Call call, JSONObject user) throws JSONException {
		JSONObject device = b.get("Device", call.headers.get("appdeviceid"));
		if (device != null) {
			device.put("DeviceUser", Backend.idOf(user));
			b.put("Device", device);
		}
	}

	static String md5(String text) {
		return md5(text.getBytes(StandardCharsets.UTF_8));
	}

	// endregion

	// region files

	/** S3 object PUT (signed with a key GetAmazonCredentials gave) and GET, path style. */
	static void serveFile(Backend b, HttpExchange exchange) throws IOException, JSONException {
		String key = exchange.getRequestURI().getPath();
		// Any method other than PUT is served here as a GET that reads no Authorization header,
		// whereas S3 serves a non-public object only to a signed request, removes the object on
		// DELETE and answers HEAD with headers only.
		if (exchange.getRequestMethod().equals("PUT")) {
			String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
			int start = authorization.indexOf("Credential=") + "Credential=".length();
			String accessKey = authorization.substring(start, Math.max(start, authorization.indexOf('/', start)));
			// Only checks that the access key named in the Credential part of the Authorization
			// header was issued by GetAmazonCredentials. The Signature Version 4 signature and the
			// x-amz-security-token are never checked. S3 requires that token with temporary
			// credentials, recomputes the signature, and answers 403 SignatureDoesNotMatch when
			// they differ.
			if (b.get("AwsCredentials", accessKey) == null) {
				Backend.send(exchange, 403, "application/xml", ("<Error><Code>InvalidAccessKeyId</Code><Message>The AWS Access Key Id"
						+ " you provided does not exist in our records.</Message></Error>").getBytes(StandardCharsets.UTF_8));
				return;
			}
			byte[] body = Backend.readAll(exchange.getRequestBody());
			// Strips the aws-chunked framing but never checks any chunk-signature or the
			// x-amz-decoded-content-length header, both of which S3 verifies before it stores a
			// streamed upload.
			if (String.valueOf(exchange.getRequestHeaders().getFirst("x-amz-content-sha256")).startsWith("STREAMING-")) {
				body = unchunk(body);
			}
			b.put("S3Object", new JSONObject().put("_id", Backend.oid(key)).put("Data", Base64.getEncoder().encodeToString(body)));
			exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
			Backend.send(exchange, 200, "application/xml", new byte[0]);
		} else {
			JSONObject file = b.get("S3Object", key);
			if (file == null) {
				// This error body carries only the Code element, while S3's NoSuchKey error also
				// gives Message, Key, RequestId and HostId.
				Backend.send(exchange, 404, "application/xml", "<Error><Code>NoSuchKey</Code></Error>".getBytes(StandardCharsets.UTF_8));
			} else {
				Backend.send(exchange, 200, "application/octet-stream", Base64.getDecoder().decode(file.getString("Data")));
			}
		}
	}

	static String md5(byte[] data) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The data of an aws-chunked body: chunks of "<hex size>;chunk-signature=...\r\n<data>\r\n". */
	static byte[] unchunk(byte[] body) {
		java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
		int at = 0;
		while (at < body.length) {
			int lineEnd = at;
			while (body[lineEnd] != '\r') {
				lineEnd++;
			}
			String header = new String(body, at, lineEnd - at, StandardCharsets.US_ASCII);
			int size = Integer.parseInt(header.split(";")[0], 16);
			if (size == 0) {
				break;
			}
			data.write(body, lineEnd + 2, size);
			at = lineEnd + 2 + size + 2;
		}
		return data.toByteArray();
	}

	// endregion
}
