/*
 * Tests LiObjRequest end to end for the game's Score class, against the test backend and the local
 * SQLite table tbl_Score. It covers adding, updating, incrementing and deleting; offline writes
 * queued and sent later; postponed queues; collision answers; queries with filters, sorting,
 * paging, counts and radius; deletions on the backend spreading to the device; user account
 * actions; reaching the backend over HTTPS; and file uploads made online and offline. Each test
 * starts the SDK after defineScore registers the class. request builds a call, run starts it
 * asynchronously and waits on a Heard, writeUnreachable sends one synchronous write to an address
 * the backend does not serve, and offline and online switch the shadow connection.
 */
package renbedor.LiCore.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiErrorHandler.RenbedorResponse;
import renbedor.LiCore.LiField;
import renbedor.LiCore.LiLocation;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiCore.sqlDB.database.LiDbObject;
import renbedor.LiJson.LiJSONObject;

import com.renbedor.RenbedorManager.LiCallbackQuery;
import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.RenbedorManager.LiManager;
import com.renbedor.User.User;

import backend.Backend;
import testsupport.SdkTest;

public class ObjectsTest extends SdkTest {

	/** The game's own class. */
	enum Score implements LiField {
		ScoreID, ScoreName, ScorePoints, ScorePlace, ScorePicture
	}

	/** What a request's callback heard; a cursor is read while it is open (names, or the count). */
	static class Heard implements LiRequestConst.RequestCallback {
		/**
		 * Volatile, because the waiting lambda reads it while a callback may set it from another
		 * thread.
		 */
		volatile boolean done;
		LiRequestConst.LiObjResponse response;
		LiErrorHandler error;
		final List<String> rows = new ArrayList<>();

		@Override
		public void onCompleteGet(String requestId, Cursor cursor) {
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				// A count-only query has no ScoreName column, so index -1 falls back to column 0,
				// which holds the count, for example "4".
				int name = cursor.getColumnIndex("ScoreName");
				rows.add(cursor.getString(name == -1 ? 0 : name));
			}
			done = true;
		}

		@Override
		public void onCompleteAction(String requestId, LiRequestConst.LiObjResponse response) {
			this.response = response;
			done = true;
		}

		@Override
		public void LiException(String requestId, LiErrorHandler exception) {
			error = exception;
			done = true;
		}
	}

	@Before
	public void defineScore() {
		LiManager.GameObjects = new LiDbObject[] {scoreClass()};
	}

	/** The game's Score class. */
	static LiDbObject scoreClass() {
		LiDbObject score = new LiDbObject();
		score.put("LiClassName", "Score");
		// The local table is tbl_Score, with ScoreID as its key. ScoreRatio has no constant in the
		// Score enum, so it is named by string where it is incremented.
		score.put("ScoreID", LiCoreDBmanager.PRIMARY_KEY, -1);
		score.put("ScoreName", LiCoreDBmanager.TEXT, "");
		score.put("ScorePoints", LiCoreDBmanager.INTEGER, 0);
		score.put("ScoreRatio", LiCoreDBmanager.REAL, 0);
		// A LOCATION column is kept locally with a separate longitude column, ScorePlaceLong,
		// which the radius test queries directly.
		score.put("ScorePlace", LiCoreDBmanager.LOCATION, "");
		score.put("ScorePicture", LiCoreDBmanager.TEXT, "");
		return score;
	}

	static LiObjRequest request(LiRequestConst.RequestAction action, String id) {
		LiObjRequest request = new LiObjRequest();
		request.setClassName("Score");
		request.setAction(action);
		if (id != null) {
			request.setRecordID(id);
		}
		return request;
	}

	static Heard run(LiObjRequest request) throws Exception {
		Heard heard = new Heard();
		request.setCallback(heard);
		request.startASync();
		waitUntil(() -> heard.done);
		return heard;
	}

	/** Adds a score and returns the id the callback heard. */
	static String add(String name, int points) throws Exception {
		LiObjRequest add = request(LiRequestConst.RequestAction.ADD_ACTION, null);
		add.addParametersArrayValue(Score.ScoreName, name);
		add.addParametersArrayValue(Score.ScorePoints, (Object) points);
		Heard heard = run(add);
		assertNull(heard.error);
		// For an add, newObjID is the backend's id; for an update it is the same id, and for an
		// upload it is the file's URL.
		return heard.response.newObjID;
	}

	static String localColumn(String column, String id) {
		// Only active rows (ScoreAC=1) count, so a deleted or missing row gives null.
		Cursor cursor = LiObjRequest.GetRawSQL("select " + column + " from tbl_Score where ScoreID=? and ScoreAC=1", new String[] {id});
		String value = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return value;
	}

	/** The id of the local row with this name. */
	static String localId(String name) {
		// Unlike localColumn, this has no active-row condition, so it also finds rows still under
		// a temp_ id.
		Cursor cursor = LiObjRequest.GetRawSQL("select ScoreID from tbl_Score where ScoreName=?", new String[] {name});
		String value = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return value;
	}

	/** A write while the backend cannot be reached: done locally and queued. */
	static void writeUnreachable(LiObjRequest request) {
		String url = LiConfig.ServerUrl;
		// The SDK is pointed at a loopback port the backend does not serve, for this one call. The
		// synchronous start must throw ACTION_DONE_LOCALY, meaning the write was made locally and
		// queued. The finally block restores the URL so that later requests reach the backend.
		LiConfig.ServerUrl = "http://127.0.0.1:1/";
		try {
			request.startSync();
			fail("reached an unreachable backend");
		} catch (LiErrorHandler e) {
			assertEquals(RenbedorResponse.ACTION_DONE_LOCALY, e.getErrorType());
		} finally {
			LiConfig.ServerUrl = url;
		}
	}

	@Test
	public void addUpdateIncrementAndDeleteReachTheBackend() throws Exception {
		assertEquals("complete", startSdk());
		String id = add("ann", 10);
		JSONObject stored = backend.get("Score", id);
		assertNotNull(stored);
		assertEquals("ann", stored.getString("ScoreName"));
		assertEquals("ann", localColumn("ScoreName", id));

		LiObjRequest update = request(LiRequestConst.RequestAction.UPDATE_ACTION, id);
		update.addParametersArrayValue(Score.ScoreName, "anna");
		update.setIncrementedFields(new LiJSONObject().put("ScorePoints", 5).put("ScoreRatio", 0.5f));
		Heard heard = run(update);
		assertNull(heard.error);
		assertEquals(id, heard.response.newObjID);
		assertEquals("anna", backend.get("Score", id).getString("ScoreName"));
		assertEquals(15, backend.get("Score", id).getInt("ScorePoints"));
		assertEquals("15", localColumn("ScorePoints", id));
		assertEquals(0.5, backend.get("Score", id).getDouble("ScoreRatio"), 0);
		assertEquals("0.5", localColumn("ScoreRatio", id));

		heard = run(request(LiRequestConst.RequestAction.DELETE_ACTION, id));
		assertNull(heard.error);
		assertNull(backend.get("Score", id));
		assertNull(localColumn("ScoreName", id));
	}

	@Test
	public void anObjectAddedWithItsActiveFlagIsStoredActive() throws Exception {
		assertEquals("complete", startSdk());
		LiObjRequest add = request(LiRequestConst.RequestAction.ADD_ACTION, null);
		add.addParametersArrayValue(Score.ScoreName, "cleo");
		add.addParametersArrayValue("AC", (Object) 1);
		Heard heard = run(add);
		assertNull(heard.error);
		assertEquals("cleo", localColumn("ScoreName", heard.response.newObjID));
	}

	@Test
	public void offlineWritesAreQueuedSentBackOnlineAndHeldWhilePostponed() throws Exception {
		assertEquals("complete", startSdk());
		final int[] syncs = {0};
		Renbedor.setFinishSyncOfflineOperation(new LiObjRequest.LiCallbackInitialize() {
			@Override
			public void onCompleteInitialize() {
				syncs[0]++;
			}

			@Override
			public void onFailure(LiErrorHandler error) {
				fail(error.getMessage());
			}
		});
		LiObjRequest add = request(LiRequestConst.RequestAction.ADD_ACTION, null);
		add.addParametersArrayValue(Score.ScoreName, "first");
		writeUnreachable(add);
		// The queued add is stored locally under an id starting with temp_ and is not yet on the
		// backend.
		assertTrue(localId("first").startsWith("temp_"));
		assertTrue(backend.all("Score").isEmpty());

		// The isOnline call is followed by the queued add being sent: the sync callback count
		// reaches 1 and the local row now carries the backend's id.
		assertTrue(Renbedor.isOnline());
		waitUntil(() -> syncs[0] == 1);
		assertNotNull(backend.get("Score", localId("first")));

		// While actions are postponed, the queued "second" is not sent even after isOnline, so the
		// backend still holds one score until releaseActions.
		LiObjRequest.postponeActions();
		add = request(LiRequestConst.RequestAction.ADD_ACTION, null);
		add.addParametersArrayValue(Score.ScoreName, "second");
		writeUnreachable(add);
		assertTrue(Renbedor.isOnline());
		assertEquals(1, backend.all("Score").size());
		LiObjRequest.releaseActions();
		waitUntil(() -> syncs[0] == 2);
		assertEquals("second", backend.get("Score", localId("second")).getString("ScoreName"));
	}

	/**
	 * Saved by offline so that online can restore the same network.
	 */
	NetworkInfo network;

	/** The device has no connection until online(). */
	void offline() {
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		network = connectivity.getActiveNetworkInfo();
		// A null active network makes the device look disconnected.
		shadowOf(connectivity).setActiveNetworkInfo(null);
	}

	/** The connection is back; waits till the queued actions were sent. */
	void online() throws Exception {
		final boolean[] synced = {false};
		// Replaces any earlier sync callback, so only this flag marks the end of the sync.
		Renbedor.setFinishSyncOfflineOperation(new LiObjRequest.LiCallbackInitialize() {
			@Override
			public void onCompleteInitialize() {
				synced[0] = true;
			}

			@Override
			public void onFailure(LiErrorHandler error) {
				fail(error.getMessage());
			}
		});
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
		// Calling isOnline after the network is restored is followed by the queued actions being
		// sent, which the wait below observes.
		assertTrue(Renbedor.isOnline());
		waitUntil(() -> synced[0]);
	}

	@Test
	public void twoQueuedIncrementsOfAFloatFieldAreBothSent() throws Exception {
		assertEquals("complete", startSdk());
		String id = add("ann", 10);
		offline();
		// Two queued increments: points 10 + 3 + 3 = 16, and ratio 0 + 0.25 + 0.5 = 0.75. Each run
		// succeeds locally without error while offline.
		for (float ratio : new float[] {0.25f, 0.5f}) {
			LiObjRequest update = request(LiRequestConst.RequestAction.UPDATE_ACTION, id);
			update.setIncrementedFields(new LiJSONObject().put("ScorePoints", 3).put("ScoreRatio", ratio));
			assertNull(run(update).error);
		}
		online();
		assertEquals(16, backend.get("Score", id).getInt("ScorePoints"));
		assertEquals(0.75, backend.get("Score", id).getDouble("ScoreRatio"), 0);
		assertEquals("0.75", localColumn("ScoreRatio", id));
	}

	@Test
	public void aSyncWriteMadeOfflineIsSentBackOnline() throws Exception {
		assertEquals("complete", startSdk());
		offline();
		LiObjRequest add = request(LiRequestConst.RequestAction.ADD_ACTION, null);
		add.addParametersArrayValue(Score.ScoreName, "ann");
		// Offline, startSync returns a COMMUNICATION_ERROR response instead of throwing, yet the
		// write is still queued and sent once online.
		assertEquals(RenbedorResponse.COMMUNICATION_ERROR, add.startSync().LiRespType);
		online();
		assertEquals("ann", backend.get("Score", localId("ann")).getString("ScoreName"));
	}

	@Test
	public void updatesAnsweredAsCollisionReachTheObserver() throws Exception {
		assertEquals("complete", startSdk());
		String id = add("ann", 1);
		final List<LiRequestConst.ActionResponse> heard = new ArrayList<>();
		// The observer is handed a list of action responses when queued actions get their answers.
		Renbedor.registerActionObserver(responses -> heard.addAll(responses));

		LiObjRequest update = request(LiRequestConst.RequestAction.UPDATE_ACTION, id);
		update.addParametersArrayValue(Score.ScorePoints, (Object) 2);
		writeUnreachable(update);
		// The short pause makes the change made elsewhere later than the queued update. The
		// backend then answers COLLISION and keeps its 7.
		Thread.sleep(5);
		JSONObject changedElsewhere = backend.get("Score", id).put("ScorePoints", 7);
		backend.put("Score", changedElsewhere);
		// Calling isOnline triggers the send of the queued update.
		Renbedor.isOnline();
		waitUntil(() -> !heard.isEmpty());
		assertEquals(RenbedorResponse.COLLISION, heard.get(0).ActionError.getErrorType());
		assertEquals(7, backend.get("Score", id).getInt("ScorePoints"));

		// a queued stale update travels with the next write: the observer hears both answers
		LiObjRequest.postponeActions();
		update = request(LiRequestConst.RequestAction.UPDATE_ACTION, id);
		update.addParametersArrayValue(Score.ScorePoints, (Object) 3);
		writeUnreachable(update);
		Thread.sleep(5);
		backend.put("Score", backend.get("Score", id).put("ScorePoints", 8));
		heard.clear();
		// This online add carries the postponed stale update with it. The observer hears two
		// answers in order, COLLISION for the update and then success for the add, and the backend
		// keeps 8.
		add("bob", 1);
		assertEquals(2, heard.size());
		assertEquals(RenbedorResponse.COLLISION, heard.get(0).ActionResponse);
		assertEquals(RenbedorResponse.RESPONSE_SUCCESSFUL, heard.get(1).ActionResponse);
		assertEquals(8, backend.get("Score", id).getInt("ScorePoints"));
	}

	/** A score another device stored on the backend; lon/lat null for none. */
	String stored(String name, int points, Double lon, Double lat) throws Exception {
		JSONObject score = new JSONObject().put("ScoreName", name).put("ScorePoints", points);
		if (lon != null) {
			// The backend stores a place as [longitude, latitude].
			score.put("ScorePlace", new JSONArray().put(lon).put(lat));
		}
		return Backend.idOf(backend.put("Score", score));
	}

	/** The names (or the count) a query's cursor holds. */
	static List<String> get(LiQuery query, LiRequestConst.QueryKind kind, boolean count) throws Exception {
		// A query with a geo filter must use GET_ARRAY_IN_RADIUS, and any other query uses
		// GET_ARRAY.
		LiObjRequest get = request(query.getGeoFilter() == null ? LiRequestConst.RequestAction.GET_ARRAY
				: LiRequestConst.RequestAction.GET_ARRAY_IN_RADIUS, null);
		get.setQueryToRequest(query);
		get.setGet(kind);
		if (count) {
			// A count-only request yields one row holding the count as text.
			get.setOnlyCount();
		}
		Heard heard = run(get);
		assertNull(heard.error);
		return heard.rows;
	}

	@Test
	public void queriesFilterSortPageCountAndFindNearby() throws Exception {
		assertEquals("complete", startSdk());
		stored("ann", 10, 34.78, 32.08);
		stored("bob", 20, 35.21, 31.77);
		stored("carl", 30, 2.35, 48.85);
		stored("dora", 40, null, null);
		LiObjRequest.postponeActions();
		LiObjRequest add = request(LiRequestConst.RequestAction.ADD_ACTION, null);
		add.addParametersArrayValue(Score.ScoreName, "leo");
		add.addParametersArrayValue(Score.ScorePoints, (Object) 50);
		// leo exists only locally, queued and postponed, yet the query below still returns it.
		writeUnreachable(add);

		LiQuery query = new LiQuery();
		LiFilters atLeast20WithO = new LiFilters(new LiFilters(Score.ScorePoints, LiFilters.Operation.GREATER_THAN_OR_EQUAL, 20),
				LiFilters.Condition.AND, new LiFilters(Score.ScoreName, LiFilters.Operation.LIKE, "%o%"));
		query.setFilter(new LiFilters(atLeast20WithO, LiFilters.Condition.OR,
				new LiFilters(Score.ScoreName, LiFilters.Operation.EQUAL, "ann")));
		query.addOrderBy(Score.ScorePoints, LiRequestConst.SortType.DESCENDING);
		// (points >= 20 and the name contains o) or name = ann matches leo 50, dora 40, bob 20 and
		// ann 10, while carl has no o; sorting by points descending gives this order.
		assertEquals(Arrays.asList("leo", "dora", "bob", "ann"), get(query, LiRequestConst.QueryKind.FULL, false));

		query = new LiQuery();
		query.addOrderBy(Score.ScorePoints, LiRequestConst.SortType.ASCENDING);
		// Pages are numbered from 1. Ascending by points, page 1 is ann and bob, so page 2 of size
		// 2 is carl and dora.
		query.setPager(2, 2);
		assertEquals(Arrays.asList("carl", "dora"), get(query, LiRequestConst.QueryKind.PAGER, false));
		query = new LiQuery();
		query.setPager(3, 2);
		assertEquals(Arrays.asList(), get(query, LiRequestConst.QueryKind.PAGER, false));

		query = new LiQuery();
		query.setFilter(new LiFilters(Score.ScorePoints, LiFilters.Operation.GREATER_THAN, 15));
		// Points above 15 match bob, carl, dora and leo, which gives a count of 4.
		assertEquals(Arrays.asList("4"), get(query, LiRequestConst.QueryKind.FULL, true));

		query = new LiQuery();
		// A radius of 100000 around ann's point keeps bob, about half a degree away, and drops
		// carl. dora has no place.
		query.setGeoFilter(Score.ScorePlace, new LiLocation(34.78, 32.08), 100000);
		assertEquals(Arrays.asList("ann", "bob"), get(query, LiRequestConst.QueryKind.FULL, false));

		// coordinates compare as numbers: 2.35 is not east of 10
		Cursor east = LiObjRequest.GetRawSQL("select ScoreName from tbl_Score where ScorePlaceLong > 10", null);
		assertEquals(2, east.getCount());
		east.close();
	}

	@Test
	public void objectsDeletedOnTheBackendDisappearLocally() throws Exception {
		// removed before the device registered: the deleted list starts at the registration
		backend.remove("Score", stored("old", 0, null, null));
		assertEquals("complete", startSdk());
		stored("ann", 1, null, null);
		String bob = stored("bob", 2, null, null);
		assertEquals(Arrays.asList("ann", "bob"), get(new LiQuery(), LiRequestConst.QueryKind.FULL, false));
		backend.remove("Score", bob);
		// Returns the number of local rows removed: only bob's.
		assertEquals(1, LiObjRequest.deleteItemsAccordingToClassName("Score"));
		// A LOCAL query reads the device's table only, showing that bob is gone there.
		assertEquals(Arrays.asList("ann"), get(new LiQuery(), LiRequestConst.QueryKind.LOCAL, false));
	}

	/** Runs a user action with the given name/value pairs; null when it succeeded, else the error type. */
	static RenbedorResponse user(LiRequestConst.RequestAction action, String... values) throws Exception {
		LiObjRequest request = new LiObjRequest();
		request.setClassName("User");
		request.setAction(action);
		// The values alternate name, value, name, value.
		for (int i = 0; i < values.length; i += 2) {
			request.addParametersArrayValue(values[i], values[i + 1]);
		}
		final RenbedorResponse[] result = new RenbedorResponse[1];
		final boolean[] done = {false};
		request.setCallback(new LiCallback.LiCallbackUser() {
			@Override
			public void onSuccessfull(LiRequestConst.RequestAction action) {
				done[0] = true;
			}

			@Override
			public void onFailure(LiRequestConst.RequestAction action, LiErrorHandler error) {
				result[0] = error.getErrorType();
				done[0] = true;
			}
		});
		request.startASync();
		waitUntil(() -> done[0]);
		return result[0];
	}

	@Test
	public void accountsRegisterLogoutLoginRenameChangePasswordAndForgetIt() throws Exception {
		assertEquals("complete", startSdk());
		String device = Renbedor.getRenbedorUserID();
		assertNull(user(LiRequestConst.RequestAction.REGISTER_USER, "UserName", "ann", "UserPassword", "secret"));
		// Registering keeps the current user id and marks that user as registered.
		assertEquals(device, Renbedor.getRenbedorUserID());
		assertTrue(Renbedor.getCurrentUser().UserIsRegistered);
		assertEquals("ann", Renbedor.getRenbedorUserName());

		assertNull(user(LiRequestConst.RequestAction.LOGOUT_USER));
		// Logging out switches to a different, unregistered user id; logging back in as ann
		// restores the first id.
		assertTrue(!device.equals(Renbedor.getRenbedorUserID()));
		assertTrue(!Renbedor.getCurrentUser().UserIsRegistered);
		assertEquals(RenbedorResponse.RESPONSE_APP_USER_PASSWORD_DOES_NOT_MATCH,
				user(LiRequestConst.RequestAction.LOGIN_USER, "UserName", "ann", "UserPassword", "wrong"));
		assertNull(user(LiRequestConst.RequestAction.LOGIN_USER, "UserName", "ann", "UserPassword", "secret"));
		assertEquals(device, Renbedor.getRenbedorUserID());

		assertNull(user(LiRequestConst.RequestAction.UPDATE_USER_USERNAME, "NewUserName", "anna", "UserPassword", "secret"));
		assertEquals("anna", Renbedor.getRenbedorUserName());
		assertEquals("anna", backend.get("User", device).getString("UserName"));
		assertEquals(RenbedorResponse.RESPONSE_APP_USER_PASSWORD_DOES_NOT_MATCH,
				user(LiRequestConst.RequestAction.UPDATE_USER_PASSWORD, "UserPassword", "wrong", "NewUserPassword", "better"));
		assertNull(user(LiRequestConst.RequestAction.UPDATE_USER_PASSWORD, "UserPassword", "secret", "NewUserPassword", "better"));

		assertNull(user(LiRequestConst.RequestAction.LOGOUT_USER));
		assertNull(user(LiRequestConst.RequestAction.FORGOT_PASSWORD, "UserName", "anna"));
		// The mail's last space-separated word is the new password. After the reset the old
		// password "better" is refused and the mailed one works.
		String mail = backend.all("Mail").get(0).getString("MailText");
		assertEquals(RenbedorResponse.RESPONSE_APP_USER_PASSWORD_DOES_NOT_MATCH,
				user(LiRequestConst.RequestAction.LOGIN_USER, "UserName", "anna", "UserPassword", "better"));
		assertNull(user(LiRequestConst.RequestAction.LOGIN_USER, "UserName", "anna", "UserPassword", mail.substring(mail.lastIndexOf(' ') + 1)));
		assertEquals(device, Renbedor.getRenbedorUserID());

		// no such user: the failure says so
		final LiErrorHandler[] failed = new LiErrorHandler[1];
		User.getByID("no-such-user", LiRequestConst.QueryKind.LOCAL, new LiCallbackQuery.LiUserGetByIDCallback() {
			public void onGetUserFailure(LiErrorHandler error) {
				failed[0] = error;
			}

			public void onGetUserComplete(User user) {
			}
		});
		waitUntil(() -> failed[0] != null);
		assertEquals("ID does not exists", failed[0].getMessage());
	}

	/** The backend served over TLS on a port of its own: each connection is relayed to its plain port. */
	static ServerSocket tlsFront(SSLContext tls, final int backendPort) throws IOException {
		// Port 0 takes any free loopback port for the TLS side. The caller reads the chosen port
		// from getLocalPort.
		final ServerSocket front = tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// Accepts connections on a thread of its own. Each connection gets two relays, one per
		// direction, and each closes the socket it writes to when its source ends.
		relay(() -> {
			while (true) {
				Socket client = front.accept();
				Socket plain = new Socket(InetAddress.getLoopbackAddress(), backendPort);
				relay(() -> client.getInputStream().transferTo(plain.getOutputStream()), plain);
				relay(() -> plain.getInputStream().transferTo(client.getOutputStream()), client);
			}
		}, front);
		return front;
	}

	interface Copy {
		void run() throws IOException;
	}

	/** Runs the copy on a thread of its own, then closes what it writes to. */
	static void relay(Copy copy, Closeable end) {
		Thread thread = new Thread(() -> {
			// The end is closed when the copy finishes or fails; an IOException just ends the
			// relay, which is also how closing front stops the accept loop.
			try (Closeable closing = end) {
				copy.run();
			} catch (IOException ended) {
			}
		}, "tls-front");
		thread.setDaemon(true);
		thread.start();
	}

	@Test
	// the JDK's TLS reads the trust store set below as each client is made; Conscrypt keeps the first it read
	@ConscryptMode(ConscryptMode.Mode.OFF)
	public void aBackendServedOverHttpsIsReachedWithTheTrustedCertificates() throws Exception {
		File keys = new File(activity.getCacheDir(), "backend.p12");
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
				keys.getPath(), "-storepass", "test-only", "-alias", "backend", "-keyalg", "RSA", "-dname", "CN=localhost",
				"-ext", "san=dns:localhost,ip:127.0.0.1").inheritIO().start().waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keys)) {
			store.load(in, "test-only".toCharArray());
		}
		KeyManagerFactory backendKeys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		backendKeys.init(store, "test-only".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		// Only the server's key is needed, so null trust managers and a null random source leave
		// the defaults.
		tls.init(backendKeys.getKeyManagers(), null, null);
		// the device trusts the backend's certificate
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		// load(null, null) starts an empty store, which then receives only the backend's
		// certificate.
		trusted.load(null, null);
		trusted.setCertificateEntry("backend", store.getCertificate("backend"));
		File trust = new File(activity.getCacheDir(), "trusted.p12");
		try (OutputStream out = new FileOutputStream(trust)) {
			trusted.store(out, "test-only".toCharArray());
		}
		System.setProperty("javax.net.ssl.trustStore", trust.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "test-only");
		ServerSocket front = tlsFront(tls, backend.port());
		// Every SDK request now goes through the TLS front to the plain backend port.
		LiConfig.ServerUrl = "https://localhost:" + front.getLocalPort() + "/";
		try {
			assertEquals("complete", startSdk());
			assertNull(user(LiRequestConst.RequestAction.REGISTER_USER, "UserName", "ann", "UserPassword", "secret"));
			assertTrue(backend.get("User", Renbedor.getRenbedorUserID()).getBoolean("UserIsRegistered"));
		} finally {
			// Clears the trust store properties and closes the front so that later tests are not
			// affected.
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			front.close();
		}
	}

	@Test
	public void anUploadedFileLandsOnTheBackendAndItsUrlIsStoredOnTheObject() throws Exception {
		assertEquals("complete", startSdk());
		File picture = new File(activity.getCacheDir(), "ann.png");
		Files.write(picture.toPath(), "a picture of ann".getBytes(StandardCharsets.UTF_8));
		// credentials cached from a backend that no longer knows them: S3 refuses them, new ones are fetched
		for (String key : new String[] {"AWS_ACCESS_KEY_ID", "AWS_SECRET_ACCESS_KEY", "AWS_SESSION_TOKEN"}) {
			// Stale credentials with a fresh date are used first. S3 refuses them, and exactly one
			// new set is fetched, as the last assertion checks.
			LiObjRequest.getSharedPrefrences().putStringValueToSharedPref(key, "stale");
		}
		LiObjRequest.getSharedPrefrences().putStringValueToSharedPref("AWS_DATE", String.valueOf(System.currentTimeMillis()));
		LiObjRequest upload = request(LiRequestConst.RequestAction.UPLOAD_FILE, null);
		upload.addParametersArrayValue(Score.ScoreName, "ann");
		upload.setFilePath(picture.getPath());
		upload.setFileFieldName(Score.ScorePicture);
		Heard heard = run(upload);
		assertNull(heard.error);
		String url = heard.response.newObjID;
		// The uploaded file's URL lies under the backend's appsmaterials/TESTGAME/ path, and the
		// same URL is stored on the backend object and in the local row under its backend id.
		assertTrue(url, url.startsWith(backend.url() + "appsmaterials/TESTGAME/"));
		JSONObject stored = backend.all("Score").get(0);
		assertEquals(url, stored.getString("ScorePicture"));
		assertEquals(url, localColumn("ScorePicture", Backend.idOf(stored)));
		try (InputStream in = new URL(url).openStream()) {
			assertEquals("a picture of ann", new String(Backend.readAll(in), StandardCharsets.UTF_8));
		}
		assertEquals(1, backend.all("AwsCredentials").size());
	}

	/** Offline, a picture of the name is uploaded onto the stored object: it is kept locally. */
	void uploadOffline(String id, String name) throws Exception {
		File picture = new File(activity.getCacheDir(), name + ".png");
		Files.write(picture.toPath(), ("a picture of " + name).getBytes(StandardCharsets.UTF_8));
		offline();
		LiObjRequest upload = request(LiRequestConst.RequestAction.UPLOAD_FILE, id);
		upload.setFilePath(picture.getPath());
		upload.setFileFieldName(Score.ScorePicture);
		// Offline, the upload fails with COMMUNICATION_ERROR, but the local column already holds
		// the file's path until the file is sent.
		assertEquals(RenbedorResponse.COMMUNICATION_ERROR, run(upload).error.getErrorType());
		assertEquals(picture.getPath(), localColumn("ScorePicture", id));
	}

	@Test
	public void aFileUploadedOfflineIsSentBackOnline() throws Exception {
		assertEquals("complete", startSdk());
		String id = add("ann", 1);
		uploadOffline(id, "ann");

		online();
		waitUntil(() -> backend.get("Score", id).has("ScorePicture"));
		String url = backend.get("Score", id).getString("ScorePicture");
		// Once online, the path in the local row is replaced by the uploaded file's URL.
		assertEquals(url, localColumn("ScorePicture", id));
		try (InputStream in = new URL(url).openStream()) {
			assertEquals("a picture of ann", new String(Backend.readAll(in), StandardCharsets.UTF_8));
		}
		Cursor files = LiObjRequest.GetRawSQL("select * from tbl_Action where DbActionKind=4", null);
		// No queued action of kind 4 remains after the upload went through.
		assertEquals(0, files.getCount());
		files.close();
	}

	@Test
	public void writesOntoObjectsNotStoredHereAreStoredUnderTheirIds() throws Exception {
		assertEquals("complete", startSdk());
		String ann = stored("ann", 1, null, null);
		LiObjRequest update = request(LiRequestConst.RequestAction.UPDATE_ACTION, ann);
		update.addParametersArrayValue(Score.ScoreName, "anna");
		assertNull(run(update).error);
		// An object known only on the backend is written locally under its backend id once it is
		// updated.
		assertEquals("anna", localColumn("ScoreName", ann));

		String bob = stored("bob", 2, null, null);
		uploadOffline(bob, "bob");
	}

	@Test
	public void aFileUploadedOfflineOntoANewObjectIsSentWithItsFields() throws Exception {
		assertEquals("complete", startSdk());
		File picture = new File(activity.getCacheDir(), "moss.png");
		Files.write(picture.toPath(), "a picture of moss".getBytes(StandardCharsets.UTF_8));
		offline();
		LiObjRequest upload = request(LiRequestConst.RequestAction.UPLOAD_FILE, null);
		upload.addParametersArrayValue(Score.ScoreName, "moss");
		upload.setFilePath(picture.getPath());
		upload.setFileFieldName(Score.ScorePicture);
		assertEquals(RenbedorResponse.COMMUNICATION_ERROR, run(upload).error.getErrorType());
		// The new object is stored locally under a temp_ id, with the file path in its picture
		// column.
		assertEquals(picture.getPath(), localColumn("ScorePicture", localId("moss")));

		online();
		waitUntil(() -> backend.all("Score").size() == 1 && backend.all("Score").get(0).has("ScorePicture"));
		JSONObject stored = backend.all("Score").get(0);
		assertEquals("moss", stored.getString("ScoreName"));
		// Once synced, the backend holds the name and the URL together, and the local row, now
		// under the backend's id, holds the same URL.
		assertEquals(stored.getString("ScorePicture"), localColumn("ScorePicture", Backend.idOf(stored)));
		Cursor files = LiObjRequest.GetRawSQL("select * from tbl_Action where DbActionKind=4", null);
		assertEquals(0, files.getCount());
		files.close();
	}
}
