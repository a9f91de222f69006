/*
 * Groups the callback interfaces used with user classes: profile fetch failure or completion,
 * device registration success or failure responses, a new-user notice carrying the request action
 * and a Facebook flag, and a protected pair for logout and returning online.
 */
package renbedor.kit.Social;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.communication.LiRequestConst;

/** a Class Who holds almost all of the interface client used alongside the user classes
 */
public class LiInitializerCallbacks {

	public interface GetProfileCallBack {
		public void onFailure(LiErrorHandler error);

		public void onComplete();
	}

	public interface RegisterDeviceCallBack {
		public void onSuccessfullResponse(LiRequestConst.LiObjResponse response);

		public void onFailureResponse(LiRequestConst.LiObjResponse response);
	}

	/**
	 * LiFBmanager implements this to close the Facebook session when a user with Facebook logs
	 * out.
	 */
	public interface LiCallbackHasNewUser {
		public void hasNewUser(LiRequestConst.RequestAction action, boolean doesHaveFb);

	}

	protected interface LiCallbackManage {
		public void onLogout(LiRequestConst.RequestAction action);

		public void onReturnToOnline();

	}



}
