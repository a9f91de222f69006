/*
 * Converts a cursor row, together with the category columns joined to it, into a store good, and
 * describes tbl_VirtualGood to the core database manager. The no-arg constructor gives every field
 * a default, including an empty category object. The cursor constructor runs it first, so a
 * missing column never leaves a null behind. initWithCursor reads each of the good's own columns
 * by name. If the foreign-key column is present, it then builds the category from the same row
 * using prefixed names and sets the category's id from that key.
 */
package com.renbedor.VirtualGood;

import android.database.Cursor;

import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiCore.sqlDB.database.LiDbObject;
import renbedor.LiJson.LiJSONException;

import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

/**
 * A virtual good of the store, built from a row of tbl_VirtualGood. The row's category comes
 * joined to it (LiCoreDBmanager.getArrayByClassAndParamsArray), its columns prefixed with
 * VirtualGoodMainCategory.
 */
public class VirtualGood extends VirtualGoodData {

	/** A good with no id yet and default values. */
	public VirtualGood() {
		VirtualGoodID = "0";
		VirtualGoodTitle = "";
		VirtualGoodDescription = "";
		VirtualGoodMainCurrency = 0;
		VirtualGoodSecondaryCurrency = 0;
		VirtualGoodQuantity = 0;
		VirtualGoodMaxForUser = 0;
		VirtualGoodUserInventory = 0;
		VirtualGoodRelatedVirtualGood = "";
		VirtualGoodGoogleIdentifier = "";
		VirtualGoodInGoogleStore = false;
		VirtualGoodStoreItemPrice = 0;
		VirtualGoodIsDeal = false;
		VirtualGoodPos = 0;
		VirtualGoodImageA = "";
		// The empty category has id "0", the same as the foreign-key default in createDB, so a
		// good read without a category column still has a category.
		VirtualGoodMainCategory = new VirtualGoodCategory();
	}

	public VirtualGood(Cursor cursor) {
		// Defaults first, because absent columns are skipped rather than cleared.
		this();
		initWithCursor(cursor);
	}

	/**
	 * Reads the cursor's current row; a column that is absent leaves its field unchanged.
	 */
	public VirtualGood initWithCursor(Cursor cursor) {
		// Expects a non-null cursor already positioned on a row, since its position is not
		// checked.
		int columnIndex = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodID.toString());
		if (columnIndex != -1)
			VirtualGoodID = cursor.getString(columnIndex);

		columnIndex = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodTitle.toString());
		if (columnIndex != -1)
			VirtualGoodTitle = cursor.getString(columnIndex);

		columnIndex = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodDescription.toString());
		if (columnIndex != -1)
			VirtualGoodDescription = cursor.getString(columnIndex);

		columnIndex = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodMainCurrency.toString());
		if (columnIndex != -1)
			VirtualGoodMainCurrency = cursor.getInt(columnIndex);

		columnIndex = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodSecondaryCurrency.toString());
		if (columnIndex != -1)
			VirtualGoodSecondaryCurrency = cursor.getInt(columnIndex);

		columnIndex = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodQuantity.toString());
		if (columnIndex != -1)
			VirtualGoodQuantity = cursor.getInt(columnIndex);

		columnIndex = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodMaxForUser.toString());
		if (columnIndex != -1)
			VirtualGoodMaxForUser = cursor.getInt(columnIndex);

		columnIndex = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodUserInventory.toString());
		if (columnIndex != -1)
			VirtualGoodUserInventory = cursor.getInt(columnIndex);

		columnIndex = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodRelatedVirtualGood.toString());
		if (columnIndex != -1)
			VirtualGoodRelatedVirtualGood = cursor.getString(columnIndex);

		columnIndex = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodGoogleIdentifier.toString());
		if (columnIndex != -1)
			VirtualGoodGoogleIdentifier = cursor.getString(columnIndex);

		columnIndex = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodInGoogleStore.toString());
		// Both flags are stored as integers, and only exactly 1 reads as true.
		if (columnIndex != -1)
			VirtualGoodInGoogleStore = cursor.getInt(columnIndex) == 1;

		columnIndex = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodStoreItemPrice.toString());
		// Read as a float to match the REAL column declared in createDB.
		if (columnIndex != -1)
			VirtualGoodStoreItemPrice = cursor.getFloat(columnIndex);

		columnIndex = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodIsDeal.toString());
		if (columnIndex != -1)
			VirtualGoodIsDeal = cursor.getInt(columnIndex) == 1;

		columnIndex = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodPos.toString());
		if (columnIndex != -1)
			VirtualGoodPos = cursor.getInt(columnIndex);

		columnIndex = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodImageA.toString());
		if (columnIndex != -1)
			VirtualGoodImageA = cursor.getString(columnIndex);

		// The row holds the category's id; the joined category columns, when the category row
		// exists, fill in the rest.
		columnIndex = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodMainCategory.toString());
		if (columnIndex != -1) {
			// The category reads columns named with the VirtualGoodMainCategory prefix, for
			// example VirtualGoodMainCategoryVirtualGoodCategoryPos. If the join produced none, it
			// keeps position 0.
			VirtualGoodMainCategory = new VirtualGoodCategory(cursor, LiFieldVirtualGood.VirtualGoodMainCategory.toString());
			// Taking the id from the good's own foreign-key column, after the prefixed read, means
			// the id is set even when no category row was joined.
			VirtualGoodMainCategory.VirtualGoodCategoryID = cursor.getString(columnIndex);
		}
		return this;
	}

	/**
	 * tbl_VirtualGood: the id is the primary key; VirtualGoodMainCategory is a foreign key to
	 * tbl_VirtualGoodCategory, whose columns queries join in. The HASH column is added by the
	 * schema builder.
	 */
	public static LiDbObject createDB() throws LiJSONException {
		LiDbObject result = new LiDbObject();
		result.put("LiClassName", kClassName);
		result.put(LiFieldVirtualGood.VirtualGoodID, LiCoreDBmanager.PRIMARY_KEY, -1);
		result.put(LiFieldVirtualGood.VirtualGoodTitle, LiCoreDBmanager.TEXT, "");
		result.put(LiFieldVirtualGood.VirtualGoodDescription, LiCoreDBmanager.TEXT, "");
		result.put(LiFieldVirtualGood.VirtualGoodMainCurrency, LiCoreDBmanager.INTEGER, 0);
		result.put(LiFieldVirtualGood.VirtualGoodSecondaryCurrency, LiCoreDBmanager.INTEGER, 0);
		result.put(LiFieldVirtualGood.VirtualGoodQuantity, LiCoreDBmanager.INTEGER, 0);
		result.put(LiFieldVirtualGood.VirtualGoodMaxForUser, LiCoreDBmanager.INTEGER, 0);
		result.put(LiFieldVirtualGood.VirtualGoodUserInventory, LiCoreDBmanager.INTEGER, 0);
		result.put(LiFieldVirtualGood.VirtualGoodRelatedVirtualGood, LiCoreDBmanager.TEXT, "");
		result.put(LiFieldVirtualGood.VirtualGoodGoogleIdentifier, LiCoreDBmanager.TEXT, "");
		result.put(LiFieldVirtualGood.VirtualGoodInGoogleStore, LiCoreDBmanager.BOOL, false);
		// REAL with default 0 for the float price.
		result.put(LiFieldVirtualGood.VirtualGoodStoreItemPrice, LiCoreDBmanager.REAL, 0);
		result.put(LiFieldVirtualGood.VirtualGoodIsDeal, LiCoreDBmanager.BOOL, false);
		result.put(LiFieldVirtualGood.VirtualGoodPos, LiCoreDBmanager.INTEGER, 0);
		result.put(LiFieldVirtualGood.VirtualGoodImageA, LiCoreDBmanager.TEXT, "");
		// The type is FOREIGN_KEY, an underscore and the category's class name, so the column
		// carries which class it points to. The default "0" equals the empty category's id.
		result.put(LiFieldVirtualGood.VirtualGoodMainCategory, LiCoreDBmanager.FOREIGN_KEY + "_" + VirtualGoodCategory.kClassName, "0");
		return result;
	}
}
