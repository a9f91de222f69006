/*
 * Holds two callback interfaces for Facebook operations: login reports the resulting User or an
 * error, and fetching friends reports the response with a list of LiObjFacebookFriends or an
 * error.
 */
package renbedor.kit.facebook;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.communication.LiRequestConst;

import com.renbedor.User.User;

import java.util.List;

public class LiFacebookResponse {
	public interface LiFacebookResponseLogin {
		public void onFBLoginResponse(User _currentRenbedorUser);

		public void onFBError(LiErrorHandler error);
	}
	public interface LiFacebookResponseGetFriends {

		public void onGetFriendsResponse(LiRequestConst.LiObjResponse response, List<LiObjFacebookFriends> mFacebookFriendlist);

		public void onFBError(LiErrorHandler error);
	}
}
