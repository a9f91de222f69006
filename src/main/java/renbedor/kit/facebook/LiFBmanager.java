/*
 * Keeps one lazily created manager that registers itself as a logout callback with the core
 * manager, but only when Facebook is enabled in the inner configuration. On a logout action for a
 * user who has Facebook, it closes the active or cached session and clears its token information.
 * Static members hold a shared permission list and pass activity results on to the active session.
 */
package renbedor.kit.facebook;

import android.app.Activity;
import android.content.Intent;

import renbedor.LiCore.LiConfigInner;
import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.kit.Social.LiInitializerCallbacks;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

public class LiFBmanager implements LiInitializerCallbacks.LiCallbackHasNewUser

{

	private String TAG = LiFBmanager.class.getSimpleName();
	final static public int FACEBOOK = 64206;
	protected String[] permission;
	/**
	 * Shared by all callers; setPermissions replaces the list object itself, so later
	 * addPermission calls add to whichever list was passed in.
	 */
	static List<String> permissions = new ArrayList<String>();
	private static LiFBmanager instance = null;
	static LiFBmanager mLiFBmanager;

	/**
	 * Add a certain String to a List of permission String
	 * @param permission - the String you add to list
	 */
	public static void addPermission(String permission) {
		LiFBmanager.permissions.add(permission);
	}

	public static void setPermissions(List<String> permissions) {
		LiFBmanager.permissions = permissions;
	}

	protected List<String> getPermissions() {
		return permissions;
	}

	private LiFBmanager() {
		

		if (LiConfigInner.isFacebookEnabled())
			LiCoreManager.addLiCallBackLogout(this);
		else
			LiLogger.logInfo(TAG, "To Use Facebook, Please enable Facebook in LiConfigInner.EnableFacebook");
	}

	public static LiFBmanager getInstance() {
	
		if (instance == null)
			instance = new LiFBmanager();
		return instance;

	}

	public static synchronized void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		LiLogger.logInfo("onActivityResult", "onActivityResult");
		Session session = Session.getActiveSession();

		session.onActivityResult(activity, requestCode, resultCode, data);
	}

	@Override
	public void hasNewUser(LiRequestConst.RequestAction action, boolean doesHaveFb) {

		if (doesHaveFb && action == LiRequestConst.RequestAction.LOGOUT_USER) {
			Session s = Session.getActiveSession();
			// Falls back to a session restored from cache, so logout still clears stored token
			// information when no session is active.
			if (s == null) {
				s = Session.openActiveSessionFromCache(LiCoreManager.mContext);

			}
			if (s != null && !s.isClosed())
				s.closeAndClearTokenInformation();

		}

	}

}
