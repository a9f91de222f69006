/*
 * Turns a row of the local store table into a currency pack and describes that table to the core
 * database manager. The no-arg constructor sets a default for every stored field. The cursor
 * constructor runs it first, so any column the cursor lacks keeps that default.
 * VirtualCurrencySkuDetail is neither set here nor read from the cursor.
 */
package com.renbedor.VirtualCurrency;

import android.database.Cursor;

import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiCore.sqlDB.database.LiDbObject;
import renbedor.LiJson.LiJSONException;
import renbedor.kit.IAP.IAP;

/**
 * A virtual currency pack of the store, built from a row of tbl_VirtualCurrency, or made up for a
 * give or use of currency.
 */
public class VirtualCurrency extends VirtualCurrencyData {

	/** A pack with no id yet and default values. */
	public VirtualCurrency() {
		VirtualCurrencyID = "0";
		VirtualCurrencyTitle = "";
		VirtualCurrencyDescription = "";
		VirtualCurrencyCredit = 0;
		VirtualCurrencyPrice = 0;
		// The default kind is None, and a row's kind column replaces it.
		VirtualCurrencyKind = IAP.LiCurrency.None;
		VirtualCurrencyGoogleIdentifier = "";
		VirtualCurrencyIsDeal = false;
		VirtualCurrencyPos = 0;
		VirtualCurrencyImageA = "";
	}

	public VirtualCurrency(Cursor cursor) {
		// Defaults must be in place before the cursor is read, because absent columns are skipped.
		this();
		initWithCursor(cursor);
	}

	/**
	 * Reads the cursor's current row; a column that is absent leaves its field unchanged.
	 */
	public VirtualCurrency initWithCursor(Cursor cursor) {
		// Expects a non-null cursor already moved onto a row, since nothing here checks or moves
		// its position.
		int columnIndex = cursor.getColumnIndex(LiFieldVirtualCurrency.VirtualCurrencyID.toString());
		if (columnIndex != -1)
			VirtualCurrencyID = cursor.getString(columnIndex);

		columnIndex = cursor.getColumnIndex(LiFieldVirtualCurrency.VirtualCurrencyTitle.toString());
		if (columnIndex != -1)
			VirtualCurrencyTitle = cursor.getString(columnIndex);

		columnIndex = cursor.getColumnIndex(LiFieldVirtualCurrency.VirtualCurrencyDescription.toString());
		if (columnIndex != -1)
			VirtualCurrencyDescription = cursor.getString(columnIndex);

		columnIndex = cursor.getColumnIndex(LiFieldVirtualCurrency.VirtualCurrencyCredit.toString());
		if (columnIndex != -1)
			VirtualCurrencyCredit = cursor.getInt(columnIndex);

		columnIndex = cursor.getColumnIndex(LiFieldVirtualCurrency.VirtualCurrencyPrice.toString());
		// The price is read as a float, matching the REAL column in createDB.
		if (columnIndex != -1)
			VirtualCurrencyPrice = cursor.getFloat(columnIndex);

		columnIndex = cursor.getColumnIndex(LiFieldVirtualCurrency.VirtualCurrencyKind.toString());
		// The column holds an ordinal, so the stored integer must lie within
		// IAP.LiCurrency.values(), or the array lookup throws. Reordering that enum changes which
		// currency existing rows map to.
		if (columnIndex != -1)
			VirtualCurrencyKind = IAP.LiCurrency.values()[cursor.getInt(columnIndex)];

		columnIndex = cursor.getColumnIndex(LiFieldVirtualCurrency.VirtualCurrencyGoogleIdentifier.toString());
		if (columnIndex != -1)
			VirtualCurrencyGoogleIdentifier = cursor.getString(columnIndex);

		columnIndex = cursor.getColumnIndex(LiFieldVirtualCurrency.VirtualCurrencyIsDeal.toString());
		// Only exactly 1 reads as true.
		if (columnIndex != -1)
			VirtualCurrencyIsDeal = cursor.getInt(columnIndex) == 1;

		columnIndex = cursor.getColumnIndex(LiFieldVirtualCurrency.VirtualCurrencyPos.toString());
		if (columnIndex != -1)
			VirtualCurrencyPos = cursor.getInt(columnIndex);

		columnIndex = cursor.getColumnIndex(LiFieldVirtualCurrency.VirtualCurrencyImageA.toString());
		if (columnIndex != -1)
			VirtualCurrencyImageA = cursor.getString(columnIndex);
		return this;
	}

	/**
	 * tbl_VirtualCurrency: the id is the primary key. The HASH column is added by the schema
	 * builder.
	 */
	public static LiDbObject createDB() throws LiJSONException {
		LiDbObject result = new LiDbObject();
		result.put("LiClassName", kClassName);
		result.put(LiFieldVirtualCurrency.VirtualCurrencyID, LiCoreDBmanager.PRIMARY_KEY, -1);
		result.put(LiFieldVirtualCurrency.VirtualCurrencyTitle, LiCoreDBmanager.TEXT, "");
		result.put(LiFieldVirtualCurrency.VirtualCurrencyDescription, LiCoreDBmanager.TEXT, "");
		result.put(LiFieldVirtualCurrency.VirtualCurrencyCredit, LiCoreDBmanager.INTEGER, 0);
		// A REAL column with default 0, matching the float field.
		result.put(LiFieldVirtualCurrency.VirtualCurrencyPrice, LiCoreDBmanager.REAL, 0);
		// Kept as an INTEGER ordinal, so the default 0 maps to the first IAP.LiCurrency constant.
		result.put(LiFieldVirtualCurrency.VirtualCurrencyKind, LiCoreDBmanager.INTEGER, 0);
		result.put(LiFieldVirtualCurrency.VirtualCurrencyGoogleIdentifier, LiCoreDBmanager.TEXT, "");
		result.put(LiFieldVirtualCurrency.VirtualCurrencyIsDeal, LiCoreDBmanager.BOOL, false);
		result.put(LiFieldVirtualCurrency.VirtualCurrencyPos, LiCoreDBmanager.INTEGER, 0);
		result.put(LiFieldVirtualCurrency.VirtualCurrencyImageA, LiCoreDBmanager.TEXT, "");
		return result;
	}
}
