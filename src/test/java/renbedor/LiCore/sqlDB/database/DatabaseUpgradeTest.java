/*
 * Writes an on-disk database as the previous schema would, with one Score row, marks it as version
 * 1 and then lets the SDK open it under schema 2. The test then checks which rows survive the
 * upgrade. The class description in LiManager.GameObjects is swapped between building the file and
 * starting the SDK, so the SDK meets a stored table built from the old class while it holds the
 * new one.
 */
package renbedor.LiCore.sqlDB.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import java.io.File;

import renbedor.LiCore.communication.LiObjRequest;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.RenbedorManager.LiManager;

import testsupport.SdkTest;

/** A new app version with a new schema date opens the database that the previous version left. */
public class DatabaseUpgradeTest extends SdkTest {

	/** The game's class; the new version added ScoreRatio. */
	static LiDbObject score(boolean withRatio) {
		LiDbObject score = new LiDbObject();
		score.put("LiClassName", "Score");
		score.put("ScoreID", LiCoreDBmanager.PRIMARY_KEY, -1);
		score.put("ScoreName", LiCoreDBmanager.TEXT, "");
		if (withRatio) {
			score.put("ScoreRatio", LiCoreDBmanager.REAL, 0);
		}
		// A LOCATION field is stored as ScorePlace plus the six columns listed in PLACE, which the
		// insert below fills.
		score.put("ScorePlace", LiCoreDBmanager.LOCATION, "");
		return score;
	}

	static final String PLACE = "ScorePlaceLong, ScorePlaceLat, ScorePlaceLongCOS, ScorePlaceLatCOS, ScorePlaceLongSIN, ScorePlaceLatSIN";
	static final double[] ANNS_PLACE = {34.78, 32.08, 0.8215, 0.8473, 0.5703, 0.5311};

	/**
	 * Builds the database of the previous version (schema 1) with ann's score at a place, runs the given
	 * SQL on it, then starts the SDK of the new version (schema 2) with the class as it now is.
	 */
	void upgrade(LiDbObject before, LiDbObject now, String... sql) throws Exception {
		// Schema 2 belongs to the new version; setVersion(1) below leaves the file one behind it,
		// which is what makes the SDK upgrade it when it opens it.
		LiConfig.SchemaDate = 2;
		LiManager.GameObjects = new LiDbObject[] {before};
		File file = activity.getDatabasePath("renbedor.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// The table is built from the old class, so in the first test the file has no ScoreRatio
		// column.
		LiCoreDBBuilder.onCreate(db);
		db.execSQL("insert into tbl_Score (ScoreID, ScoreName, ScorePlace, " + PLACE + ") values ('a1', 'ann', '[34.78,32.08]', ?, ?, ?, ?, ?, ?)",
				new Object[] {ANNS_PLACE[0], ANNS_PLACE[1], ANNS_PLACE[2], ANNS_PLACE[3], ANNS_PLACE[4], ANNS_PLACE[5]});
		for (String statement : sql) {
			db.execSQL(statement);
		}
		db.setVersion(1);
		// Closed before the SDK starts, so the SDK opens the file on its own.
		db.close();
		LiManager.GameObjects = new LiDbObject[] {now};
		assertEquals("complete", startSdk());
	}

	@Test
	public void storedPlacesKeepTheirCoordinates() throws Exception {
		upgrade(score(false), score(true));
		// Selecting ScoreRatio succeeds only if the upgrade added that column.
		Cursor place = LiObjRequest.GetRawSQL("select " + PLACE + ", ScoreRatio from tbl_Score where ScoreID='a1'", null);
		assertTrue(place.moveToFirst());
		for (int i = 0; i < ANNS_PLACE.length; i++) {
			// A delta of 0 means the coordinates must come back exactly, not merely close.
			assertEquals(ANNS_PLACE[i], place.getDouble(i), 0);
		}
		place.close();
	}

	@Test
	public void aTableLeftByAnEarlierUpgradeReplacesNoRows() throws Exception {
		// The leftover copy is taken before the update, so it holds 'ann' while the live row says
		// 'anna'.
		upgrade(score(true), score(true), "create table temp_tbl_Score as select * from tbl_Score",
				"update tbl_Score set ScoreName='anna' where ScoreID='a1'");
		Cursor name = LiObjRequest.GetRawSQL("select ScoreName from tbl_Score where ScoreID='a1'", null);
		assertTrue(name.moveToFirst());
		assertEquals("anna", name.getString(0));
		name.close();
	}
}
