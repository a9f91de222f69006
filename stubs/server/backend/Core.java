/*
 * Part of the backend stand-in (see Backend): devices, users and the game's objects.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

class Core {

	static void register(final Backend b) {
		b.method("RegisterDevice", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject parameters = call.getParameters();
				JSONObject user = new JSONObject();
				JSONObject given = parameters.optJSONObject("User");
				if (given != null) {
					copy(given, user);
				}
				user.put("UserName", user.optString("UserName", ""));
				user.put("UserIsRegistered", false);
				user.put("UserIsRegisteredFacebook", false);
				user.put("UserMainCurrencyBalance", 0);
				user.put("UserSecondaryCurrencyBalance", 0);
				b.put("User", user);
				JSONObject device = parameters.optJSONObject("Device");
				if (device != null) {
					device.put("_id", Backend.oid(device.optString("DeviceUDID", b.newId())));
					device.put("DeviceUser", Backend.idOf(user));
					b.put("Device", device);
				}
				return userReply(b, user);
			}
		});
		b.method("InitRenbedor", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject user = call.user();
				if (user == null) {
					throw new Backend.Failure(30, "Application Device Not Exist");
				}
				JSONObject data = userReply(b, user);
				data.put("VirtualGoodCategoryIdList", new JSONArray());
				data.put("VirtualGoodIdList", new JSONArray());
				data.put("VirtualCurrencyIdList", new JSONArray());
				data.put("PromotionIdList", new JSONArray());
				for (Backend.InitPart part : b.initParts) {
					part.addTo(call, data);
				}
				return data;
			}
		});
		b.method("GetServerTime", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) {
				return new JSONObject();
			}
		});
		b.method("UpdateDatabase", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				return updateDatabase(b, (JSONArray) call.params());
			}
		});
	}

	/** The User and ProfileData keys of every answer that (re)identifies the user. */
	static JSONObject userReply(Backend b, JSONObject user) throws JSONException {
		JSONObject profile = b.get("ProfileData", Backend.idOf(user));
		return new JSONObject().put("User", user).put("ProfileData", profile == null ? new JSONObject() : profile);
	}

	/**
	 * Applies a batch of queued actions (1 add, 2 update, 3 delete) and answers each in order; an
	 * update or delete of an object changed after the action was made is a collision (12).
	 */
	static JSONObject updateDatabase(Backend b, JSONArray actions) throws JSONException {
		JSONArray answers = new JSONArray();
		for (int i = 0; i < actions.length(); i++) {
			JSONObject action = actions.getJSONObject(i);
			String className = action.getString("DbActionClassName");
			JSONObject parameters = action.optJSONObject("DbActionParameters");
			if (parameters == null) {
				parameters = new JSONObject();
			}
			int kind = action.getInt("DbActionKind");
			String id = parameters.has("_id") ? Backend.idOf(parameters) : action.optString("_id", null);
			JSONObject localTime = action.optJSONObject("DbActionLocalTime");
			long madeAt = localTime == null ? 0 : localTime.optLong("$date");
			int type = 1;
			if (kind == 1) {
				JSONObject object = new JSONObject();
				copy(parameters, object);
				object.remove("_id");
				id = Backend.idOf(b.put(className, object));
			} else {
				JSONObject object = b.get(className, id);
				if (object == null) {
					type = 3;
				} else if (madeAt > 0 && object.getJSONObject("UT").getLong("$date") > madeAt) {
					// changed on the server after the device made the action (time 0: not known)
					type = 12;
				} else if (kind == 3) {
					b.remove(className, id);
				} else {
					copy(parameters, object);
					b.put(className, object);
				}
			}
			JSONObject answer = new JSONObject();
			answer.put("ActionRespID", action.getInt("DbActionID"));
			answer.put("ActionRespType", type);
			answer.put("ActionRespData", id == null || type != 1 ? new JSONObject() : new JSONObject().put("_id", Backend.oid(id)));
			answers.put(answer);
		}
		return new JSONObject().put("ActionResp", answers);
	}

	/** Copies the fields of from onto to, adding the values under "$inc" to the numbers there. */
	static void copy(JSONObject from, JSONObject to) throws JSONException {
		Iterator<String> keys = from.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (key.equals("_id")) {
				continue;
			}
			if (key.equals("$inc")) {
				JSONObject inc = from.getJSONObject(key);
				Iterator<String> fields = inc.keys();
				while (fields.hasNext()) {
					String field = fields.next();
					Object by = inc.get(field);
					double amount = by instanceof JSONObject ? ((JSONObject) by).getDouble("$inc") : inc.getDouble(field);
					double sum = to.optDouble(field, 0) + amount;
					to.put(field, sum == Math.rint(sum) ? (Object) (long) sum : (Object) sum);
				}
			} else {
				to.put(key, from.get(key));
			}
		}
	}
}
