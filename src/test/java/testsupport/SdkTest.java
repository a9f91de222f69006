package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.communication.LiObjRequest;

import com.renbedor.RenbedorManager.LiConfig;

import backend.Backend;

/**
 * A game's setup for a test: the backend stand-in on a free port, LiConfig pointing at it, and
 * the SDK started from an Activity as a game starts it.
 */
@RunWith(SdkTestRunner.class)
public abstract class SdkTest {

	public static final String KEY = "test-application-key";

	protected Backend backend;
	protected Activity activity;
	/** What the last start answered: "complete" or the error type. */
	protected String initResult;

	@Before
	public void setUpGame() throws Exception {
		// Port 0 takes a free port, so each test gets its own backend and its own URL.
		backend = Backend.start(0);
		LiConfig.ApplicationId = "TestGame";
		LiConfig.ApplicationKey = KEY;
		LiConfig.ServerUrl = backend.url();
		Renbedor.disableSandboxPopUp();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/**
	 * Starts the SDK and waits for its answer, then for the rest of the start's own work, which goes on
	 * after the answer and may change what a test sets up next (the start's task caches the promotions
	 * and deletes the ended ones; its threads load the store and the profile and send the game version).
	 */
	protected String startSdk() throws Exception {
		// Threads alive before the start; only threads started after this point are waited for
		// below.
		final Set<Thread> before = Thread.getAllStackTraces().keySet();
		initResult = null;
		Renbedor.initializeRenbedor(activity, KEY, new LiObjRequest.LiCallbackInitialize() {
			@Override
			public void onCompleteInitialize() {
				initResult = "complete";
			}

			@Override
			public void onFailure(LiErrorHandler error) {
				initResult = String.valueOf(error.getErrorType());
			}
		});
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return initResult != null;
			}
		});
		// AsyncTask runs its tasks one after another: one queued now runs after the start's task
		final CountDownLatch taskEnded = new CountDownLatch(1);
		// A no-op task queued on the serial executor counts the latch down only after every task
		// queued before it, including the start's, has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(taskEnded::countDown);
		waitUntil(() -> taskEnded.getCount() == 0);
		// the threads the SDK started meanwhile (it names none of them)
		waitUntil(() -> {
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				// Unnamed threads get the default "Thread-" prefix, so this waits for every such
				// new thread to end.
				if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
					return false;
				}
			}
			return true;
		});
		return initResult;
	}

	/** Runs the main looper until the condition holds (at most 20 seconds). */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Each poll runs the main looper's pending work first, so a condition that depends on a
		// main-thread callback can become true; the deadline makes a never-met condition fail with
		// "timed out".
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One more pass, so work posted when the condition became true has run before the caller
		// goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
