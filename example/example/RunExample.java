package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import renbedor.LiCore.Renbedor;

import backend.Backend;

/**
 * The start: starts the backend stand-in, runs GameActivity under Robolectric and prints what the
 * SDK answers. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

	public static void main(String[] args) throws Exception {
		Backend backend = Backend.start(0);
		// This has to happen before JUnitCore runs the test, because GameActivity.onCreate reads
		// the property.
		System.setProperty("backend.url", backend.url());
		System.out.println("Backend stand-in on " + backend.url());
		Result result = JUnitCore.runClasses(RunExample.class);
		for (org.junit.runner.notification.Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		backend.stop();
		// The exit status is 0 only when every test passed, so a script can check it.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void runGame() throws Exception {
		Robolectric.buildActivity(GameActivity.class).setup();
		// At most 300 rounds of 100 ms, about 30 s. The loop stops early once initResult is set;
		// on a timeout the lines below print null.
		for (int i = 0; i < 300 && GameActivity.initResult == null; i++) {
			// Idling the main looper runs whatever has been posted to it, so an SDK callback
			// delivered on the main thread can fire.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		System.out.println("Init:        " + GameActivity.initResult);
		System.out.println("Device id:   " + Renbedor.getDeviceUID());
		System.out.println("User id:     " + Renbedor.getRenbedorUserID());
		System.out.println("Server time: " + Renbedor.getServerTime());
	}
}
