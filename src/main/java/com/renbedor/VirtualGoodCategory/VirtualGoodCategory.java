/*
 * Reads a category from a cursor, using an empty header for its own table row or a prefix for a
 * virtual good's joined row, and describes its two-column table. All constructors go through the
 * no-arg one, so a missing column leaves id "0" and position 0. The reader expects a non-null
 * cursor already on a row.
 */
package com.renbedor.VirtualGoodCategory;

import android.database.Cursor;

import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiCore.sqlDB.database.LiDbObject;
import renbedor.LiJson.LiJSONException;

/**
 * A category of the store's virtual goods, built from a row of tbl_VirtualGoodCategory or from the
 * category columns joined to a virtual good's row.
 */
public class VirtualGoodCategory extends VirtualGoodCategoryData {

	/** A category with no id yet. */
	public VirtualGoodCategory() {
		VirtualGoodCategoryID = "0";
		VirtualGoodCategoryPos = 0;
	}

	public VirtualGoodCategory(Cursor cursor) {
		// An empty header means the plain column names of tbl_VirtualGoodCategory.
		this(cursor, "");
	}

	/**
	 * header prefixes the column names: a virtual good's row carries its category's columns as
	 * VirtualGoodMainCategory&lt;column&gt;.
	 */
	public VirtualGoodCategory(Cursor cursor, String header) {
		this();
		initWithCursor(cursor, header);
	}

	/**
	 * A column that is absent leaves its field unchanged.
	 */
	public VirtualGoodCategory initWithCursor(Cursor cursor, String header) {
		// The name looked up is the header plus the field name. With header
		// "VirtualGoodMainCategory" it becomes VirtualGoodMainCategoryVirtualGoodCategoryID.
		int columnIndex = cursor.getColumnIndex(header + LiFieldVirtualGoodCategory.VirtualGoodCategoryID.toString());
		if (columnIndex != -1)
			VirtualGoodCategoryID = cursor.getString(columnIndex);

		columnIndex = cursor.getColumnIndex(header + LiFieldVirtualGoodCategory.VirtualGoodCategoryPos.toString());
		if (columnIndex != -1)
			VirtualGoodCategoryPos = cursor.getInt(columnIndex);
		return this;
	}

	/**
	 * tbl_VirtualGoodCategory: the id is the primary key; the position orders the categories.
	 */
	public static LiDbObject createDB() throws LiJSONException {
		// Only the id and the position are declared as columns.
		LiDbObject result = new LiDbObject();
		result.put("LiClassName", kClassName);
		result.put(LiFieldVirtualGoodCategory.VirtualGoodCategoryID, LiCoreDBmanager.PRIMARY_KEY, -1);
		result.put(LiFieldVirtualGoodCategory.VirtualGoodCategoryPos, LiCoreDBmanager.INTEGER, 0);
		return result;
	}
}
