/*
 * Plain holder for one store category, its id and sort position, plus an enum that names the same
 * two fields as LiField keys.
 */
package com.renbedor.VirtualGoodCategory;

import renbedor.LiCore.LiField;

/**
 * The fields of a store category, as the server and the local table (tbl_VirtualGoodCategory)
 * hold them.
 */
public class VirtualGoodCategoryData {

	public static final String kClassName = "VirtualGoodCategory";

	public String VirtualGoodCategoryID;
	public int VirtualGoodCategoryPos;

	public enum LiFieldVirtualGoodCategory implements LiField {
		VirtualGoodCategoryID, VirtualGoodCategoryPos
	}
}
