/*
 * Reads the IAP catalogue tables and maintains the IapAction and payload tables through the
 * datasource and writer that LiCoreManager provides. One instance is created on the first
 * getInstance call and reused after that. Catalogue reads return cursors ordered by position and
 * then by price or main currency, falling back to a simpler order when the first query throws.
 * getIapActions both reads and updates, tagging unclaimed action rows with a request id. The
 * payload methods insert, look up and delete rows keyed by payload text.
 */
package renbedor.kit.IAP.Data;

import android.content.ContentValues;
import android.database.Cursor;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiOrderBy;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.kit.IAP.IapAction.IapActionData;

import com.renbedor.VirtualCurrency.VirtualCurrencyData;
import com.renbedor.VirtualGood.VirtualGoodData;
import com.renbedor.VirtualGoodCategory.VirtualGoodCategoryData;

public class LiIapDBmanager extends LiCoreManager {

	static LiIapDBmanager instance;
	private static String TAG;
	
	/**
	 * Lazily creates the only instance; the private constructor stops other classes from making
	 * more.
	 */
	public static LiIapDBmanager getInstance() {
		if (instance == null)
		{
			instance = new LiIapDBmanager();
		}
		return instance;
	}
	
	private LiIapDBmanager() {
	}
	
	/**
	 * Selects non-deal rows of the VirtualGood table by VirtualGoodID. For example, O'Neil
	 * becomes O''Neil. String.valueOf turns a null id into the text "null" instead of throwing.
	 */
	public Cursor getVirtualGoodByID(String productID){
		// escape single quotes so the id stays inside the SQL string literal
		String selection = VirtualGoodData.LiFieldVirtualGood.VirtualGoodIsDeal.toString()
				+ "=0 and " + "VirtualGood"
				+ "ID='" + String.valueOf(productID).replace("'", "''") + "'";
		return getDatasource().getArrayByClassAndParamsArray("VirtualGood", selection,
				null, null, false);
	}
	
	/**
	 * Matches VirtualCurrency rows on VirtualCurrencyID, with no deal filter.
	 */
	public Cursor getAppStoreItemByID(String productID){
		// escape single quotes so the id stays inside the SQL string literal
		String selection = "VirtualCurrencyID"
				+ "='" + String.valueOf(productID).replace("'", "''") + "'";
		return getDatasource().getArrayByClassAndParamsArray("VirtualCurrency", selection,
				null, null, false);
	}

	/**
	 * Orders by position, then by price ascending. If that throws an Exception or Error, it logs
	 * and retries ordered by price alone, and a failure in the retry reaches the caller.
	 */
	public Cursor getVirtualCurrency(){
		try {
			LiOrderBy liOrderBy = new LiOrderBy();
			liOrderBy.add(VirtualCurrencyData.LiFieldVirtualCurrency.VirtualCurrencyPos, "asc");
			liOrderBy.add(VirtualCurrencyData.LiFieldVirtualCurrency.VirtualCurrencyPrice, "asc");
			return getDatasource().getArrayByClassAndParamsArray("VirtualCurrency", null,
					liOrderBy, null, false);
		} catch (Exception e) {
			LiLogger.logError("Download SDK", "Please Download New SDK Version");
			LiOrderBy liOrderBy = new LiOrderBy();
			liOrderBy.add(VirtualCurrencyData.LiFieldVirtualCurrency.VirtualCurrencyPrice, "asc");
			return getDatasource().getArrayByClassAndParamsArray("VirtualCurrency", null, liOrderBy, null, false);
		} catch (Error e) {
			LiLogger.logError("Download SDK", "Please Download New SDK Version");
			LiOrderBy liOrderBy = new LiOrderBy();
			liOrderBy.add(VirtualCurrencyData.LiFieldVirtualCurrency.VirtualCurrencyPrice, "asc");
			return getDatasource().getArrayByClassAndParamsArray("VirtualCurrency", null, liOrderBy, null, false);
		}
	}

	/**
	 * Orders by position, then by main currency. On any Exception or Error it logs and retries
	 * ordered by main currency alone.
	 */
	public Cursor getVirtualGood(){
		try {
			LiOrderBy liOrderBy = new LiOrderBy();
			liOrderBy.add(VirtualGoodData.LiFieldVirtualGood.VirtualGoodPos, "asc");
			liOrderBy.add(VirtualGoodData.LiFieldVirtualGood.VirtualGoodMainCurrency, "asc");
			return getDatasource().getArrayByClassAndParamsArray("VirtualGood", null,
					liOrderBy, null, false);
		} catch (Exception e) {
			LiLogger.logError("Download SDK", "Please Download New SDK Version");
			LiOrderBy liOrderBy = new LiOrderBy();
			liOrderBy.add(VirtualGoodData.LiFieldVirtualGood.VirtualGoodMainCurrency, "asc");
			return getDatasource().getArrayByClassAndParamsArray("VirtualGood", null, liOrderBy, null, false);
		} catch (Error e) {
			LiLogger.logError("Download SDK", "Please Download New SDK Version");
			LiOrderBy liOrderBy = new LiOrderBy();
			liOrderBy.add(VirtualGoodData.LiFieldVirtualGood.VirtualGoodMainCurrency, "asc");
			return getDatasource().getArrayByClassAndParamsArray("VirtualGood", null, liOrderBy, null, false);
		}
	}

	/**
	 * There is no fallback here, so a failure in the query reaches the caller.
	 */
	public Cursor getVirtualGoodCategory(){
		LiOrderBy liOrderBy = new LiOrderBy();
		liOrderBy.add(VirtualGoodCategoryData.LiFieldVirtualGoodCategory.VirtualGoodCategoryPos, "asc");
		return getDatasource().getArrayByClassAndParamsArray("VirtualGoodCategory", null,
				liOrderBy, null, false);
	}
	
	/**
	 * Claims the actions whose request id is '0' or empty by writing requestId into them, then returns
	 * their cursor.
	 */
	public Cursor getIapActions(String requestId){
		String selection = "(" + LiCoreDBBuilder.COL_REQUEST_ID + "='0' OR "
				+ LiCoreDBBuilder.COL_REQUEST_ID + "='')";
		Cursor cursor = getDatasource().getArrayByClassAndParamsArray(
				"IapAction", selection, null,
				null, false);
		// Positions at the first row. The loop below leaves the cursor after the last row, so
		// callers must reposition it before reading.
		cursor.moveToFirst();
		if (cursor.getCount() != 0) {
			String updateIds = "";
			int counter = 0;
			String[] _idArray = new String[cursor.getCount()];
			while (!cursor.isAfterLast()) {
				// Collects each row's IapActionID as a string bind argument and adds one
				// placeholder clause per row.
				int idIndex = cursor.getColumnIndex(IapActionData.LiFieldIapAction.IapActionID
						.toString());
				_idArray[counter++] = String.valueOf(cursor.getInt(idIndex));
				cursor.moveToNext();
				updateIds += IapActionData.LiFieldIapAction.IapActionID.toString() + "= ? OR ";
			}
			ContentValues cv = new ContentValues();
			cv.put(LiCoreDBBuilder.COL_REQUEST_ID, requestId);
			// Drops the trailing OR. With ids 5 and 9, the clause becomes IapActionID= ? OR
			// IapActionID= ? and the arguments are 5 and 9.
			updateIds = updateIds.substring(0, updateIds.length() - 3);
			// Writes requestId into the matched rows, so a later call no longer selects them as
			// unclaimed.
			getDatasourceWriter().update("IapAction",
					cv, updateIds, _idArray);
		}
		return cursor;
	}

	/**
	 * Stores one payload row with the item id, payload, hash and timestamp in the table named by
	 * COL_PayLoad, and returns whatever the writer's insert returns.
	 */
	public long addPayLoad(String AppStoreItemID, String PayLoad,
			String timeStamp, String Hash) {

		ContentValues cv = new ContentValues();
		cv.put(LiCoreDBBuilder.COL_PayLoadAppStoreItem, AppStoreItemID);
		cv.put(LiCoreDBBuilder.COL_PayLoad, PayLoad);
		cv.put(LiCoreDBBuilder.COL_PayLoadHASH, Hash);
		cv.put(LiCoreDBBuilder.COL_PayLoadTime, timeStamp);

		cv.put(LiCoreDBBuilder.COL_PayLoadTime, timeStamp);
		return getDatasourceWriter().insert(LiCoreDBBuilder.COL_PayLoad, null, cv);

	}

	/**
	 * Removes every row whose payload column equals the given text and returns the count reported
	 * by the writer.
	 */
	public int deletePayLoad(String PayLoad) {

		return getDatasourceWriter().delete(LiCoreDBBuilder.COL_PayLoad,
				LiCoreDBBuilder.COL_PayLoad + "=?", new String[] { PayLoad });

	}

	public Cursor getPayLoad(String payLoad) {

		// Returns null when no datasource is available, so callers must check before using the
		// cursor.
		if (getDatasource() != null) {
			String selection = LiCoreDBBuilder.COL_PayLoad + "=?";
			return getDatasource().rawQuery(LiCoreDBBuilder.COL_PayLoad,
					selection, new String[] { payLoad });
		} else {

			return null;
		}

	}

	/**
	 * Builds the key column from the table name, so delete("VirtualGood", key) matches on
	 * VirtualGoodID.
	 */
	public int delete(String table, String key) {

		return getDatasourceWriter().delete(table, table + "ID=?",
				new String[] { key });

	}
}
