/*
 * Plain holder for a user's public fields, plus the LiFieldUser enum whose constant names, through
 * toString, are the column names User reads. User adds all the conversion logic.
 */
package com.renbedor.User;

import renbedor.LiCore.LiField;
import renbedor.LiCore.LiLocation;

import java.util.GregorianCalendar;

/**
 * The fields of a user of the game, as the server and the local table (tbl_User) hold them.
 */
public class UserData {

	/**
	 * The name this class goes by in requests and in the schema's LiClassName entry.
	 */
	public static final String kClassName = "User";

	public String UserID;
	public String UserName;
	public int UserMainCurrencyBalance;
	public int UserSecondaryCurrencyBalance;
	public boolean UserIsRegistered;
	public boolean UserIsRegisteredFacebook;
	public GregorianCalendar UserLastLogin;
	public GregorianCalendar UserRegisterDate;
	public LiLocation UserLocation;

	/**
	 * Each constant's spelling is a column name, so renaming one changes which column User looks
	 * up.
	 */
	public enum LiFieldUser implements LiField {
		UserID, UserName, UserMainCurrencyBalance, UserSecondaryCurrencyBalance, UserIsRegistered, UserIsRegisteredFacebook, UserLastLogin, UserRegisterDate, UserLocation
	}
}
