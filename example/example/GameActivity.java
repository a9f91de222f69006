/*
 * Starts the SDK from a game's Activity and records the outcome of that start in a static field
 * that the test runner polls. onCreate first fills the static LiConfig fields, then starts
 * initialization with a callback that sets initResult exactly once, to success or to the error
 * type. Every later lifecycle step is forwarded to Renbedor. On start and resume the SDK is called
 * after super; on pause, stop and destroy it is called before super.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.communication.LiObjRequest;

import com.renbedor.RenbedorManager.LiConfig;

/**
 * The example host: one Activity, as a game writes it. It sets LiConfig, starts the SDK and
 * forwards its lifecycle. The server's base URL comes from the system property backend.url.
 */
public class GameActivity extends Activity {

	public static final String APPLICATION_KEY = "example-application-key";

	/** What the SDK answered to initializeRenbedor, once it did. */
	public static String initResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LiConfig.ApplicationId = "ExampleGame";
		LiConfig.ApplicationKey = APPLICATION_KEY;
		// An unset property gives an empty URL, never null.
		LiConfig.ServerUrl = System.getProperty("backend.url", "");
		Renbedor.disableSandboxPopUp();
		// Both callback branches only write initResult. RunExample waits on it, so a start that
		// never calls back leaves it null.
		Renbedor.initializeRenbedor(this, APPLICATION_KEY, new LiObjRequest.LiCallbackInitialize() {
			@Override
			public void onCompleteInitialize() {
				initResult = "initialized";
			}

			@Override
			public void onFailure(LiErrorHandler error) {
				initResult = "failed: " + error.getErrorType();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		Renbedor.onStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Renbedor.onResume(this);
	}

	@Override
	protected void onPause() {
		// The SDK is told before super runs, mirroring onStart and onResume, which call it after
		// super.
		Renbedor.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		Renbedor.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Renbedor.onDestroy();
		super.onDestroy();
	}
}
