/*
 * Part of the backend stand-in (see Backend): Facebook login and friends. The seed's
 * "FacebookFriends" is what a stand-in Facebook knows: "Tokens" maps an access token to a Facebook
 * id, "People" holds each Facebook id's name, picture and friends (Facebook ids).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Social {

	static void register(final Backend b) {
		b.method("LoginUserFacebook", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject parameters = call.getParameters();
				JSONObject given = parameters.optJSONObject("User");
				String facebookId = facebookIdOf(b, given == null ? null : given.optString("FacebookAccessToken", null));
				JSONObject user = userWithFacebookId(b, facebookId);
				if (user == null) {
					user = new JSONObject();
					user.put("UserName", person(b, facebookId).optString("FacebookName", ""));
					user.put("UserFacebookID", facebookId);
					user.put("UserIsRegistered", false);
					user.put("UserMainCurrencyBalance", 0);
					user.put("UserSecondaryCurrencyBalance", 0);
				}
				user.put("UserIsRegisteredFacebook", true);
				user.put("UserLastLogin", Backend.date(System.currentTimeMillis()));
				b.put("User", user);
				Objects.moveDevice(b, call, user);
				return Core.userReply(b, user);
			}
		});
		b.method("FindFriendsFacebook", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject parameters = (JSONObject) call.params();
				String facebookId = facebookIdOf(b, parameters.optString("FacebookAccessToken", null));
				JSONArray friendIds = person(b, facebookId).optJSONArray("Friends");
				JSONArray friends = new JSONArray();
				for (int i = 0; friendIds != null && i < friendIds.length(); i++) {
					String friendId = friendIds.getString(i);
					JSONObject user = userWithFacebookId(b, friendId);
					if (user != null) {
						JSONObject friend = person(b, friendId);
						friends.put(new JSONObject().put("FacebookID", friendId)
								.put("FacebookName", friend.optString("FacebookName", ""))
								.put("FacebookPicture", friend.optString("FacebookPicture", ""))
								.put("User", user));
					}
				}
				return new JSONObject().put("FacebookFriends", friends);
			}
		});
	}

	/** The Facebook id the token belongs to; a token Facebook does not know is answered as expired (38). */
	static String facebookIdOf(Backend b, String token) throws Backend.Failure {
		JSONObject tokens = facebook(b).optJSONObject("Tokens");
		String facebookId = tokens == null || token == null ? null : tokens.optString(token, null);
		if (facebookId == null) {
			throw new Backend.Failure(38, "Facebook token expired");
		}
		return facebookId;
	}

	static JSONObject userWithFacebookId(Backend b, String facebookId) {
		for (JSONObject user : b.all("User")) {
			if (facebookId.equals(user.optString("UserFacebookID", null))) {
				return user;
			}
		}
		return null;
	}

	static JSONObject person(Backend b, String facebookId) throws JSONException {
		JSONObject people = facebook(b).optJSONObject("People");
		JSONObject person = people == null ? null : people.optJSONObject(facebookId);
		return person == null ? new JSONObject() : person;
	}

	static JSONObject facebook(Backend b) {
		JSONObject facebook = b.seed.optJSONObject("FacebookFriends");
		return facebook == null ? new JSONObject() : facebook;
	}
}
