/*
 * Plain holder for a store good's fields. The category is kept as a full VirtualGoodCategory
 * object rather than just its id. Each LiFieldVirtualGood constant names a column VirtualGood
 * reads, and VirtualGoodSkuDetail has no constant, so neither the cursor reader nor the schema
 * touches it.
 */
package com.renbedor.VirtualGood;

import renbedor.LiCore.LiField;
import renbedor.kit.IAP.billing.Utils.LiSkuDetails;

import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

/**
 * The fields of a virtual good of the store, as the server and the local table (tbl_VirtualGood)
 * hold them. VirtualGoodSkuDetail is not stored: it is the item's Google Play details, set when the
 * store is loaded.
 */
public class VirtualGoodData {

	/**
	 * The name used for the schema's LiClassName entry.
	 */
	public static final String kClassName = "VirtualGood";

	public String VirtualGoodID;
	public String VirtualGoodTitle;
	public String VirtualGoodDescription;
	/** The price in main currency; 0 means it is not sold for main currency. */
	public int VirtualGoodMainCurrency;
	/** The price in secondary currency; 0 means it is not sold for secondary currency. */
	public int VirtualGoodSecondaryCurrency;
	public int VirtualGoodQuantity;
	/** 0 means no limit. */
	public int VirtualGoodMaxForUser;
	/** How many of this good the current user holds. */
	public int VirtualGoodUserInventory;
	/** The id of the good this one adds to, or "" when it adds to itself. */
	public String VirtualGoodRelatedVirtualGood;
	public String VirtualGoodGoogleIdentifier;
	public boolean VirtualGoodInGoogleStore;
	public float VirtualGoodStoreItemPrice;
	public boolean VirtualGoodIsDeal;
	public int VirtualGoodPos;
	public String VirtualGoodImageA;
	/**
	 * Not null once either VirtualGood constructor has run. Its id comes from the good's
	 * foreign-key column.
	 */
	public VirtualGoodCategory VirtualGoodMainCategory;
	public LiSkuDetails VirtualGoodSkuDetail;

	/** Whether the good is also sold for real money through Google Play. */
	public boolean getVirtualGoodInGoogleStore() {
		return VirtualGoodInGoogleStore;
	}

	/**
	 * The VirtualGoodMainCategory constant also serves as the prefix of the joined category
	 * columns.
	 */
	public enum LiFieldVirtualGood implements LiField {
		VirtualGoodID, VirtualGoodTitle, VirtualGoodDescription, VirtualGoodMainCurrency, VirtualGoodSecondaryCurrency, VirtualGoodQuantity, VirtualGoodMaxForUser, VirtualGoodUserInventory, VirtualGoodRelatedVirtualGood, VirtualGoodGoogleIdentifier, VirtualGoodInGoogleStore, VirtualGoodStoreItemPrice, VirtualGoodIsDeal, VirtualGoodPos, VirtualGoodImageA, VirtualGoodMainCategory
	}
}
