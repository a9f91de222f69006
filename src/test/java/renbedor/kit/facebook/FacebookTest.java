package renbedor.kit.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.List;
import java.util.concurrent.Callable;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiErrorHandler.RenbedorResponse;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.communication.LiCallback;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst.LiObjResponse;
import renbedor.LiCore.communication.LiRequestConst.RequestAction;

import com.facebook.Session;
import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.User.User;

import backend.Backend;
import testsupport.SdkTest;

public class FacebookTest extends SdkTest {

	/** What the last Facebook request answered: a User, a friends list or an LiErrorHandler. */
	private Object answer;

	/**
	 * Runs before each test, so the Facebook settings are in place when startSdk runs.
	 */
	@Before
	public void enableFacebook() throws Exception {
		LiConfig.EnableFacebook = true;
		LiConfig.FbApplicationKey = "test-facebook-app";
		// an installed app is signed; the request logs its key hash
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
				new Signature[] { new Signature("0102") };
		assertEquals("complete", startSdk());
	}

	/**
	 * System properties outlive the per-test sandbox, so a token left set would reach the next
	 * test.
	 */
	@After
	public void clearToken() {
		System.clearProperty(Session.ACCESS_TOKEN_PROPERTY);
	}

	/**
	 * Clears answer first, so awaitAnswer waits for this request's outcome and not a previous one;
	 * a login gets the login callback and every other action the friends callback.
	 */
	private LiObjFacebookRequest request(RequestAction action) {
		answer = null;
		LiObjFacebookRequest request = new LiObjFacebookRequest();
		request.setAction(action);
		request.setClassName("User");
		if (action == RequestAction.LOGIN_WITH_FB) {
			request.setFacebookCallback(new LiFacebookResponse.LiFacebookResponseLogin() {
				public void onFBLoginResponse(User user) {
					answer = user;
				}

				public void onFBError(LiErrorHandler error) {
					answer = error;
				}
			});
		} else {
			request.setFacebookCallback(new LiFacebookResponse.LiFacebookResponseGetFriends() {
				public void onGetFriendsResponse(LiObjResponse response, List<LiObjFacebookFriends> friends) {
					answer = friends;
				}

				public void onFBError(LiErrorHandler error) {
					answer = error;
				}
			});
		}
		return request;
	}

	/**
	 * Returns the outcome uncast; a caller expecting a User who gets an LiErrorHandler fails with
	 * a ClassCastException.
	 */
	private Object awaitAnswer() throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return answer != null;
			}
		});
		return answer;
	}

	private User login(String token) throws Exception {
		System.setProperty(Session.ACCESS_TOKEN_PROPERTY, token);
		request(RequestAction.LOGIN_WITH_FB).startFacebookRequest(activity);
		return (User) awaitAnswer();
	}

	@Test
	public void loginMakesTheFacebookUserTheCurrentUser() throws Exception {
		String deviceUser = Renbedor.getRenbedorUserID();
		User ann = login("token-ann");
		assertNotEquals(deviceUser, ann.UserID);
		assertEquals("Ann", ann.UserName);
		assertEquals(ann.UserID, User.getCurrentUser().UserID);
		assertTrue(User.getCurrentUser().UserIsRegisteredFacebook);
		// The backend stored "100001" as the Facebook id of token-ann's user.
		assertEquals("100001", backend.get("User", ann.UserID).getString("UserFacebookID"));

		// a token's user seen before is logged in again, not made anew
		assertEquals(ann.UserID, login("token-ann").UserID);
		// Two users: the device user made at start and Ann.
		assertEquals(2, backend.all("User").size());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void friendsAreTheFriendsWhoPlay() throws Exception {
		JSONObject bob = backend.put("User", new JSONObject().put("UserName", "Bob").put("UserFacebookID", "100002")
				.put("UserIsRegisteredFacebook", true));
		login("token-ann");
		request(RequestAction.GET_FACEBOOK_FRIENDS).startFacebookRequest(activity);
		List<LiObjFacebookFriends> friends = (List<LiObjFacebookFriends>) awaitAnswer();
		// Cid (100003) is Ann's friend too but does not play
		assertEquals(1, friends.size());
		assertEquals("100002", friends.get(0).mFacebookID);
		assertTrue(friends.get(0).mHasRenbedorUser);
		assertEquals(Backend.idOf(bob), friends.get(0).user.UserID);
		assertEquals("Bob", friends.get(0).user.UserName);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void friendsWhoPlayLeaveNoCursorOpen() throws Exception {
		// Neither player is marked as registered with Facebook, yet both are returned as friends.
		for (String[] player : new String[][] { { "Bob", "100002" }, { "Cid", "100003" } }) {
			backend.put("User", new JSONObject().put("UserName", player[0]).put("UserFacebookID", player[1]));
		}
		login("token-ann");
		request(RequestAction.GET_FACEBOOK_FRIENDS).startFacebookRequest(activity);
		assertEquals(2, ((List<LiObjFacebookFriends>) awaitAnswer()).size());
		// what is still open, with the place it was opened
		for (Throwable open : ShadowCloseGuard.getErrors()) {
			for (StackTraceElement at : open.getStackTrace()) {
				assertNotEquals("a friend's cursor is left open", "parseFBResponse", at.getMethodName());
			}
		}
	}

	@Test
	public void aRefusedSessionReachesOnFBErrorAndAnExpiredTokenIsFetchedAgainOnce() throws Exception {
		// No token property is set, so the session is refused.
		request(RequestAction.LOGIN_WITH_FB).startFacebookRequest(activity);
		LiErrorHandler refused = (LiErrorHandler) awaitAnswer();
		assertEquals(RenbedorResponse.FACEBOOK_FAILED, refused.getErrorType());

		// the backend refuses a token Facebook does not know; the request fetches a new one once
		System.setProperty(Session.ACCESS_TOKEN_PROPERTY, "token-stale");
		request(RequestAction.LOGIN_WITH_FB).startFacebookRequest(activity);
		// Changed right after the start, so the one refetch after the stale token's refusal gets
		// Bob's token.
		System.setProperty(Session.ACCESS_TOKEN_PROPERTY, "token-bob");
		assertEquals("Bob", ((User) awaitAnswer()).UserName);

		// The stale token stays set, so the refetch is refused too and the error comes back
		// instead of a second retry.
		System.setProperty(Session.ACCESS_TOKEN_PROPERTY, "token-stale");
		request(RequestAction.LOGIN_WITH_FB).startFacebookRequest(activity);
		LiErrorHandler expired = (LiErrorHandler) awaitAnswer();
		assertEquals(RenbedorResponse.RESPONSE_FACEBOOK_TOKEN_EXPIRED, expired.getErrorType());
	}

	@Test
	public void aSecondStartWhileTheRequestRunsIsRefusedAndTheRequestGoesOn() throws Exception {
		System.setProperty(Session.ACCESS_TOKEN_PROPERTY, "token-ann");
		LiObjFacebookRequest running = request(RequestAction.LOGIN_WITH_FB);
		running.startFacebookRequest(activity);
		for (int i = 0; i < 2; i++) {
			running.startFacebookRequest(activity);
			// Checked with no wait: the refusal of a second start arrives before
			// startFacebookRequest returns; answer is reset so awaitAnswer below waits for the
			// login itself.
			assertEquals(RenbedorResponse.INPUT_VALUES_ERROR, ((LiErrorHandler) answer).getErrorType());
			answer = null;
		}
		assertEquals("Ann", ((User) awaitAnswer()).UserName);
	}

	@Test
	public void logoutOfAFacebookUserClosesTheSession() throws Exception {
		login("token-ann");
		assertTrue(Session.getActiveSession().isOpened());
		LiObjRequest logout = new LiObjRequest();
		logout.setAction(RequestAction.LOGOUT_USER);
		logout.setClassName("User");
		answer = null;
		logout.setCallback(new LiCallback.LiCallbackUser() {
			public void onSuccessfull(RequestAction action) {
				answer = action;
			}

			public void onFailure(RequestAction action, LiErrorHandler error) {
				answer = error;
			}
		});
		logout.startASync();
		assertEquals(RequestAction.LOGOUT_USER, awaitAnswer());
		assertTrue(Session.getActiveSession().isClosed());
	}
}
