/*
 * Runs queries built from the less common LiFilters forms against scores that another device
 * stored on the backend. The forms covered are LIKE patterns, a filter wrapping a single filter
 * with Condition.NONE, an empty value list, an INRADIUS filter used without a geo filter, field
 * names given as strings, and a comparison against a Date. Each test uses ObjectsTest's Score
 * class plus a DATE column, and reads the ScoreName values through ObjectsTest.get.
 */
package renbedor.LiCore.communication;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import renbedor.LiCore.LiLocation;
import renbedor.LiCore.communication.ObjectsTest.Score;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiCore.sqlDB.database.LiDbObject;

import com.renbedor.RenbedorManager.LiManager;

import testsupport.SdkTest;

/** Queries whose filters take the less common forms; the backend applies each filter before the local database does. */
public class FiltersTest extends SdkTest {

	@Before
	public void defineScore() {
		LiDbObject score = ObjectsTest.scoreClass();
		// ScoreDate is declared as a DATE column before the class is registered, so that a Date
		// filter has a typed column to compare against.
		score.put("ScoreDate", LiCoreDBmanager.DATE, 0);
		LiManager.GameObjects = new LiDbObject[] {score};
	}

	/** A score another device stored on the backend. */
	void stored(String name, int points, long date) throws Exception {
		// Dates are stored on the backend as {"$date": millis}, for example 5000 for bob.
		backend.put("Score", new JSONObject().put("ScoreName", name).put("ScorePoints", points)
				.put("ScoreDate", new JSONObject().put("$date", date)));
	}

	static LiQuery query(LiFilters filter) {
		LiQuery query = new LiQuery();
		query.setFilter(filter);
		return query;
	}

	@Test
	public void likeSearchesMatchDotsLiterallyAndOnlyAtTheGivenEdges() throws Exception {
		assertEquals("complete", startSdk());
		stored("a.b", 1, 0);
		stored("axb", 2, 0);
		// "a.b" returns only "a.b", so the dot is not a wildcard and "axb" is left out.
		assertEquals(Arrays.asList("a.b"), ObjectsTest.get(query(new LiFilters(Score.ScoreName, LiFilters.Operation.LIKE, "a.b")),
				LiRequestConst.QueryKind.FULL, false));

		stored("xabc", 3, 0);
		stored("abc", 4, 0);
		// A trailing % anchors the match at the start, so "xabc" is excluded. Sorted by points and
		// paged one row per page, page 1 holds "abc".
		LiQuery query = query(new LiFilters(Score.ScoreName, LiFilters.Operation.LIKE, "abc%"));
		query.addOrderBy(Score.ScorePoints, LiRequestConst.SortType.ASCENDING);
		query.setPager(1, 1);
		assertEquals(Arrays.asList("abc"), ObjectsTest.get(query, LiRequestConst.QueryKind.PAGER, false));
	}

	@Test
	public void filtersOfEveryFormRunAsQueries() throws Exception {
		assertEquals("complete", startSdk());
		stored("ann", 1, 1000);
		stored("bob", 2, 5000);
		assertEquals(Arrays.asList("ann"), ObjectsTest.get(query(new LiFilters(new LiFilters(Score.ScoreName,
				LiFilters.Operation.EQUAL, "ann"), LiFilters.Condition.NONE, null)), LiRequestConst.QueryKind.FULL, false));
		// An empty value list matches no score at all.
		assertEquals(Collections.emptyList(), ObjectsTest.get(query(new LiFilters(Score.ScoreName, new ArrayList<Object>())),
				LiRequestConst.QueryKind.FULL, false));
		// a radius needs the query's geo filter: as a plain filter it is dropped
		assertEquals(Arrays.asList("ann", "bob"), ObjectsTest.get(query(new LiFilters(Score.ScorePlace,
				LiFilters.Operation.INRADIUS, new LiLocation(34.78, 32.08))), LiRequestConst.QueryKind.FULL, false));
		assertEquals(Arrays.asList("ann"), ObjectsTest.get(query(new LiFilters("ScoreName", LiFilters.Operation.EQUAL, "ann")),
				LiRequestConst.QueryKind.FULL, false));
		// Date(3000) lets bob through (5000) and leaves ann out (1000).
		assertEquals(Arrays.asList("bob"), ObjectsTest.get(query(new LiFilters("ScoreDate", LiFilters.Operation.GREATER_THAN,
				new Date(3000))), LiRequestConst.QueryKind.FULL, false));
	}
}
