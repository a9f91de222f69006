/*
 * Part of the backend stand-in (see Backend): analytics, the user's profile data, the profile
 * settings and push messages. The push token goes through Objects' UpdateDevice, and the position
 * (UPDATE_POSITION) through Core's UpdateDatabase like any other User update.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Sessions {

	static void register(final Backend b) throws JSONException {
		// the profile settings (seed "ProfileSettings") are objects of the server: stored once, so they carry _id and UT
		JSONArray settings = b.seed.optJSONArray("ProfileSettings");
		for (int i = 0; settings != null && i < settings.length(); i++) {
			b.put("ProfileSettings", new JSONObject(settings.getJSONObject(i).toString()));
		}
		b.initParts.add(new Backend.InitPart() {
			@Override
			public void addTo(Backend.Call call, JSONObject data) throws Exception {
				data.put("ProfileSettings", new JSONArray(b.all("ProfileSettings")));
			}
		});
		b.method("GetProfileSettings", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				return new JSONObject().put("ProfileSettings", new JSONArray(b.all("ProfileSettings")));
			}
		});
		b.method("GetProfileData", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject user = call.user();
				if (user == null) {
					throw new Backend.Failure(30, "Application Device Not Exist");
				}
				JSONObject profile = b.get("ProfileData", Backend.idOf(user));
				return profile == null ? new JSONObject() : profile;
			}
		});
		// the profile of a user is made by its first update; later updates change the fields sent
		b.method("UpdateProfileData", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONArray actions = (JSONArray) call.params();
				for (int i = 0; i < actions.length(); i++) {
					JSONObject parameters = actions.getJSONObject(i).optJSONObject("DbActionParameters");
					String id = parameters == null ? null : Backend.idOf(parameters);
					if (id != null && b.get("User", id) != null && b.get("ProfileData", id) == null) {
						b.put("ProfileData", new JSONObject().put("_id", Backend.oid(id)));
					}
				}
				return Core.updateDatabase(b, actions);
			}
		});
		// each row is kept as it came (AnActionKind 1 promo, 2 session, 3 game), with the user who sent it (AnActionUser)
		b.method("UpdateAnalytics", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONArray rows = (JSONArray) call.params();
				for (int i = 0; i < rows.length(); i++) {
					b.put("AnAction", rows.getJSONObject(i).put("AnActionUser", call.headers.get("userid")));
				}
				return new JSONObject();
			}
		});
		// a message is kept with its sender and recipients (MsgUsers), who must be users of the game
		b.method("SendMessage", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject message = (JSONObject) call.params();
				JSONArray users = message.optJSONArray("MsgUsers");
				if (users == null || users.length() == 0) {
					throw new Backend.Failure(0, "No recipients");
				}
				for (int i = 0; i < users.length(); i++) {
					if (b.get("User", users.optString(i)) == null) {
						throw new Backend.Failure(4, "Unknown recipient " + users.optString(i));
					}
				}
				b.put("Message", message);
				return new JSONObject();
			}
		});
	}
}
