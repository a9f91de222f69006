/*
 * Holds framework-wide values: the framework series and minimum SDK version as fixed doubles, five
 * device-registration key strings that static getters and setters read and replace, and the enum
 * naming synchronous and asynchronous requests.
 */
package renbedor.LiCore;

public final class LiFrameworkConstants {
	
	/**
	 * The current framework series.
	 */
	public final static double FRAMEWORK_SERIES = 3.2;
	
	/**
	 * These keys are static but not final, so a setter call replaces the value every later getter
	 * returns for the whole process; nothing restores the defaults assigned here.
	 */
	protected static String DEVICE_REGISTRATION_MODEL = "MODEL";
	protected static String DEVICE_REGISTRATION_BRAND = "BRAND";
	protected static String DEVICE_REGISTRATION_MANUFACTURER = "MANUFACTURER";
	protected static String DEVICE_REGISTRATION_RELEASE = "RELEASE";
	protected static String DEVICE_REGISTRATION_USER = "USER";
	
	/**
	 * The minimum SDK version that is required.
	 */
	public final static double SDK_MINIMUM_VERSION = 3.1;
	
	public static String getDEVICE_REGISTRATION_MODEL() {
		return DEVICE_REGISTRATION_MODEL;
	}
	/**
	 * Each setter stores its argument unchecked, null included, and the matching getter then
	 * returns it as is.
	 */
	public static void setDEVICE_REGISTRATION_MODEL(
			String dEVICE_REGISTRATION_MODEL) {
		DEVICE_REGISTRATION_MODEL = dEVICE_REGISTRATION_MODEL;
	}
	public static String getDEVICE_REGISTRATION_BRAND() {
		return DEVICE_REGISTRATION_BRAND;
	}
	public static void setDEVICE_REGISTRATION_BRAND(
			String dEVICE_REGISTRATION_BRAND) {
		DEVICE_REGISTRATION_BRAND = dEVICE_REGISTRATION_BRAND;
	}
	public static String getDEVICE_REGISTRATION_MANUFACTURER() {
		return DEVICE_REGISTRATION_MANUFACTURER;
	}
	public static void setDEVICE_REGISTRATION_MANUFACTURER(
			String dEVICE_REGISTRATION_MANUFACTURER) {
		DEVICE_REGISTRATION_MANUFACTURER = dEVICE_REGISTRATION_MANUFACTURER;
	}
	public static String getDEVICE_REGISTRATION_RELEASE() {
		return DEVICE_REGISTRATION_RELEASE;
	}
	public static void setDEVICE_REGISTRATION_RELEASE(
			String dEVICE_REGISTRATION_RELEASE) {
		DEVICE_REGISTRATION_RELEASE = dEVICE_REGISTRATION_RELEASE;
	}
	public static String getDEVICE_REGISTRATION_USER() {
		return DEVICE_REGISTRATION_USER;
	}
	public static void setDEVICE_REGISTRATION_USER(
			String dEVICE_REGISTRATION_USER) {
		DEVICE_REGISTRATION_USER = dEVICE_REGISTRATION_USER;
	}	
	
	/**
	 * A_SYNC names the asynchronous request kind, SYNC the synchronous one.
	 */
	public enum RequestType {
		/**
		 * Synchronous request.
		 */
		SYNC, 
		
		/**
		 * Asynchronous request.
		 */
		A_SYNC 
		
	}	
}
