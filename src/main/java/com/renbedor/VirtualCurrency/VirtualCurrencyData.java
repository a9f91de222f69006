/*
 * Plain field holder for a store currency pack, with no logic of its own, which VirtualCurrency
 * fills from a cursor. Each LiFieldVirtualCurrency constant's name is the column VirtualCurrency
 * looks up, so renaming a constant or a column breaks that mapping.
 */
package com.renbedor.VirtualCurrency;

import renbedor.LiCore.LiField;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.billing.Utils.LiSkuDetails;

/**
 * The fields of a virtual currency pack of the store, as the server and the local table
 * (tbl_VirtualCurrency) hold them. VirtualCurrencySkuDetail is not stored: it is the pack's Google
 * Play details, set when the store is loaded.
 */
public class VirtualCurrencyData {

	/**
	 * The name used for the schema's LiClassName entry.
	 */
	public static final String kClassName = "VirtualCurrency";

	public String VirtualCurrencyID;
	public String VirtualCurrencyTitle;
	public String VirtualCurrencyDescription;
	/** How much currency the pack gives. */
	public int VirtualCurrencyCredit;
	/** The real-money price. */
	public float VirtualCurrencyPrice;
	/** Stored as the currency's ordinal: 1 main, 2 secondary. */
	public IAP.LiCurrency VirtualCurrencyKind;
	public String VirtualCurrencyGoogleIdentifier;
	/**
	 * Stored as an integer, where only 1 means true.
	 */
	public boolean VirtualCurrencyIsDeal;
	public int VirtualCurrencyPos;
	public String VirtualCurrencyImageA;
	public LiSkuDetails VirtualCurrencySkuDetail;

	public enum LiFieldVirtualCurrency implements LiField {
		VirtualCurrencyID, VirtualCurrencyTitle, VirtualCurrencyDescription, VirtualCurrencyCredit, VirtualCurrencyPrice, VirtualCurrencyKind, VirtualCurrencyGoogleIdentifier, VirtualCurrencyIsDeal, VirtualCurrencyPos, VirtualCurrencyImageA
	}
}
