/*
 * Drives the SDK's location API against Robolectric's shadow LocationManager. The test grants both
 * location permissions, enables the GPS and network providers, starts the SDK and asks once for a
 * location. It then turns on automatic updates and checks that each simulated fix reaches the
 * callback and that the latest one is written to the backend's User record. The callback writes
 * into the fields single and updated, and each wait polls them, so every step needs the previous
 * fix to have arrived first.
 */
package renbedor.LiCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONArray;
import org.junit.Test;

import java.util.concurrent.Callable;

import com.renbedor.RenbedorManager.LiConfig;

import testsupport.SdkTest;

public class LocationTest extends SdkTest {

	/**
	 * Written by the callback and read by the wait conditions; single is reset to null before a
	 * request whose answer must be told apart from an earlier one.
	 */
	private LiLocation single, updated;

	/**
	 * Takes longitude first, then latitude, so at(34.78, 32.08) is a fix at longitude 34.78,
	 * latitude 32.08; it is stamped with the current time and the GPS provider.
	 */
	private static Location at(double longitude, double latitude) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLongitude(longitude);
		l.setLatitude(latitude);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	@Test
	public void getLocationAnswersAndAutomaticUpdatesSendThePosition() throws Exception {
		// Set before startSdk so that the SDK starts with the location service enabled.
		LiConfig.EnableLocationService = true;
		Application app = activity.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		assertEquals("complete", startSdk());

		LiLocationCallback callback = new LiLocationCallback() {
			public void getLastBestUpdatedLocation(LiLocation location, boolean isNearBy) {
				updated = location;
			}

			public void getLastBestLocation(LiLocation location) {
				single = location;
			}

			public void onFailure(LiErrorHandler error) {
				// Any failure reported to the callback fails the test at once, naming the error
				// type.
				throw new AssertionError(error.getErrorType());
			}
		};
		Renbedor.getLocation(callback);
		shadowOf(lm).simulateLocation(at(34.78, 32.08));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return single != null;
			}
		});

		assertEquals(34.78, single.getLongitude(), 1e-6);
		assertEquals(32.08, single.getLatitude(), 1e-6);

		Renbedor.setLocatoinCallback(callback);
		Renbedor.startAutomaticLocationUpdate();
		shadowOf(lm).simulateLocation(at(35.21, 31.77));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return updated != null;
			}
		});
		assertEquals(35.21, updated.getLongitude(), 1e-6);
		// The backend keeps the position as a [longitude, latitude] array, so index 0 must be
		// 35.21 and index 1 must be 31.77.
		JSONArray position = backend.get("User", Renbedor.getRenbedorUserID()).getJSONArray("UserLocation");
		assertEquals(35.21, position.getDouble(0), 1e-6);
		assertEquals(31.77, position.getDouble(1), 1e-6);

		// a single update asked meanwhile leaves the automatic ones running
		Renbedor.updateLocation();
		shadowOf(lm).simulateLocation(at(35.5, 31.5));
		// Two fixes in a row both reach updated, which shows that the single update requested by
		// updateLocation did not stop the automatic ones.
		waitUntil(() -> Math.abs(updated.getLongitude() - 35.5) < 1e-6);
		shadowOf(lm).simulateLocation(at(35.6, 31.6));
		waitUntil(() -> Math.abs(updated.getLongitude() - 35.6) < 1e-6);

		// once the game turns the network provider off, a single location does not come from it
		Renbedor.disableNetwork();
		// Cleared so that only a location delivered by the getLocation call below could make the
		// assertion fail.
		single = null;
		Renbedor.getLocation(callback);
		Location fromNetwork = at(36.0, 31.0);
		fromNetwork.setProvider(LocationManager.NETWORK_PROVIDER);
		shadowOf(lm).simulateLocation(fromNetwork);
		waitUntil(() -> true);
		// The network-provider fix was not passed to getLastBestLocation after disableNetwork, so
		// single is still null.
		assertNull(single);
	}
}
