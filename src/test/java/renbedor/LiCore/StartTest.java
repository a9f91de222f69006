/*
 * Checks SDK start-up and its outcomes, as reported by the text that startSdk returns. The first
 * start registers a device and a user on the backend, and a restart reuses both. The app's version
 * name is sent only when it changes. Start fails with INPUT_VALUES_ERROR for a null context and
 * with COMMUNICATION_ERROR when the backend is stopped. getServerTime follows the backend's clock.
 * A Unity game reads its settings from an assets/RenbedorConfig.xml inside its apk.
 * Renbedor.onDestroy is called before each restart.
 */
package renbedor.LiCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.promotion.sessions.LiSessionManager;

import com.renbedor.RenbedorManager.LiConfig;

import testsupport.SdkTest;

public class StartTest extends SdkTest {

	@Test
	public void firstRunRegistersTheDeviceAndSecondRunReusesIt() throws Exception {
		assertEquals("complete", startSdk());
		assertTrue(Renbedor.isInitialized());
		assertTrue(LiSessionManager.isDurignSession());
		String device = Renbedor.getDeviceUID();
		String user = Renbedor.getRenbedorUserID();
		assertEquals(device, backend.get("Device", device).getString("DeviceUDID"));
		assertEquals(user, backend.get("Device", device).getString("DeviceUser"));
		assertEquals("TestGame", Renbedor.getApplicationID());
		// the app's version name is sent once
		waitUntil(() -> backend.get("User", user).has("UserAppVersion"));
		backend.get("User", user).put("UserAppVersion", 0);

		Renbedor.onDestroy();
		assertEquals("complete", startSdk());
		assertEquals(device, Renbedor.getDeviceUID());
		assertEquals(user, Renbedor.getRenbedorUserID());
		assertEquals(user, Renbedor.getCurrentUser().UserID);
		assertEquals(1, backend.all("User").size());
		// The 0 survived, so an unchanged version name was not sent again.
		assertEquals(0, backend.get("User", user).getInt("UserAppVersion"));

		// a new version name is sent again
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.2.3";
		Renbedor.onDestroy();
		assertEquals("complete", startSdk());
		waitUntil(() -> backend.get("User", user).getDouble("UserAppVersion") == 1.23);
	}

	@Test
	public void startFailsWithoutBackendOrContext() throws Exception {
		// A one-element array lets the anonymous callback record the failure.
		final String[] failure = new String[1];
		Renbedor.initializeRenbedor(null, KEY, new LiObjRequest.LiCallbackInitialize() {
			@Override
			public void onCompleteInitialize() {
			}

			@Override
			public void onFailure(LiErrorHandler error) {
				failure[0] = String.valueOf(error.getErrorType());
			}
		});
		// This is asserted right after the call returns, so with a null context the failure
		// callback has already run.
		assertEquals("INPUT_VALUES_ERROR", failure[0]);

		// With the backend stopped, start reports COMMUNICATION_ERROR and leaves the SDK
		// uninitialized.
		backend.stop();
		assertEquals("COMMUNICATION_ERROR", startSdk());
		assertFalse(Renbedor.isInitialized());
	}

	@Test
	public void serverTimeIsTheBackendsClock() throws Exception {
		assertEquals("complete", startSdk());
		long before = System.currentTimeMillis();
		long time = Renbedor.getServerTime();
		// The server time must fall between two local clock readings, which holds because the test
		// backend runs on the same machine.
		assertTrue(before <= time && time <= System.currentTimeMillis());
	}

	@Test
	public void unityGameTakesItsSettingsFromRenbedorConfigXml() throws Exception {
		// Builds a temporary apk holding the config asset, with the test backend's URL, sandbox
		// off and a session pause time of 40.
		File apk = File.createTempFile("unity", ".apk");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
			out.putNextEntry(new ZipEntry("assets/RenbedorConfig.xml"));
			out.write(("<dict><key><key_name>SERVER_URL</key_name><key_value>" + backend.url() + "</key_value></key>"
					+ "<key><key_name>SANDBOX</key_name><key_value>FALSE</key_value></key>"
					+ "<key><key_name>SESSION_PAUSE_TIME</key_name><key_value>40</key_value></key>"
					+ "<key><key_name>FB_APPLICATION_KEY</key_name><key_value></key_value></key></dict>").getBytes("UTF-8"));
		}
		// The AssetManager constructor and addAssetPath are reached through reflection so that the
		// assets can be read from the temporary apk.
		final AssetManager assets = AssetManager.class.getConstructor().newInstance();
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
		// Both the context and its application context return these assets, so the config can be
		// found whichever of the two is asked.
		final Context unityGame = new ContextWrapper(activity) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}

			@Override
			public Context getApplicationContext() {
				return this;
			}
		};
		// Cleared so that the server URL can come only from the XML.
		LiConfig.ServerUrl = "";
		assertTrue(Renbedor.isUnity(unityGame));
		// These values come from the XML read by isUnity: SANDBOX FALSE and SESSION_PAUSE_TIME 40.
		assertFalse(LiConfigInner.isSandbox());
		assertEquals(40, LiConfigInner.getSessionPauseTime());

		// This unattached Activity passes unityGame on as its application context and borrows its
		// package manager and package name, so that startSdk runs as the Unity game would.
		activity = new android.app.Activity() {
			@Override
			public Context getApplicationContext() {
				return unityGame;
			}

			@Override
			public android.content.pm.PackageManager getPackageManager() {
				return unityGame.getPackageManager();
			}

			@Override
			public String getPackageName() {
				return unityGame.getPackageName();
			}
		};
		assertEquals("complete", startSdk());
		assertNotNull(backend.get("User", Renbedor.getRenbedorUserID()));
	}
}
