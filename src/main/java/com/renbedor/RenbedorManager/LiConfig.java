/*
 * Holds the SDK settings as public static fields with static getters. Each getter returns the
 * field's current value, so a setting changed after start-up is seen only by later reads.
 */
package com.renbedor.RenbedorManager;

/**
 * The game's settings. A game sets these fields before it calls
 * Renbedor.initializeRenbedor (Unity games give most of them in assets/RenbedorConfig.xml
 * instead). The application id and key come from the developer console.
 */
public class LiConfig {

	/**
	 * LiManager.initialize reads the key at the moment it runs, so the credentials must be
	 * assigned before that call.
	 */
	public static String ApplicationId = "";
	public static String ApplicationKey = "";
	/** Another base URL for the server (e.g. "http://127.0.0.1:8080/"); empty keeps the SDK's own hosts. */
	public static String ServerUrl = "";
	/**
	 * Sandbox and SupportOffline start true; the debug switch and every Enable field below start
	 * false.
	 */
	public static boolean Sandbox = true;
	public static boolean SupportOffline = true;
	public static boolean EnableRenbedorDebug = false;
	public static boolean EnablePush = false;
	/**
	 * Each integration's identifiers follow its Enable field and are read through getters with
	 * matching names.
	 */
	public static String GoogleGCM = "";
	public static boolean EnableLocationService = false;
	public static boolean EnableIAP = false;
	public static String GooglePlayPublicKey = "";
	public static boolean EnableFacebook = false;
	public static boolean EnableFacebookDebug = false;
	public static String FbApplicationKey = "";
	public static boolean EnableChartboost = false;
	public static String ChartboostId = "";
	public static String ChartboostSignature = "";
	public static boolean EnableMMedia = false;
	public static boolean EnableAppNext = false;
	public static boolean EnableSponsorPay = false;
	public static String SponserPayAppId = "";
	public static String SponserPaySecurityToken = "";
	public static boolean EnableSuperSonic = false;
	public static String SupersonicAdsAppId = "";
	public static boolean EnableAarki = false;
	public static String AarkiSecurityKey = "";
	/**
	 * Breaks the naming pattern of the other flags; isObderenEnabled reads it, and ObderenSiteID
	 * below is an int that starts at 0.
	 */
	public static boolean Enable_OBDEREN = false;
	public static int ObderenSiteID = 0;
	/** Seconds a session may pause and still continue. */
	public static int SessionPauseTime = 15;
	/** The server's schema version, as in /V3/. */
	public static String SchemaVersion = "3";
	/** The local database's version: raise it when the game's classes change. */
	public static int SchemaDate = 1;
	/**
	 * Both version doubles start at 3.2 and are separate from SchemaVersion, a string, and
	 * SchemaDate, an int.
	 */
	public static double FrameworkVersion = 3.2;
	public static double SDKVersion = 3.2;

	/**
	 * Getters and fields are interchangeable: writing a field directly changes what its getter
	 * returns.
	 */
	public static String getApplicationId() {
		return ApplicationId;
	}

	public static String getApplicationKey() {
		return ApplicationKey;
	}

	public static String getServerUrl() {
		return ServerUrl;
	}

	public static boolean isSandbox() {
		return Sandbox;
	}

	public static boolean isSupportOffline() {
		return SupportOffline;
	}

	public static boolean isRenbedorDebugEnabled() {
		return EnableRenbedorDebug;
	}

	public static boolean isPushEnabled() {
		return EnablePush;
	}

	public static String getGoogleGCM() {
		return GoogleGCM;
	}

	public static boolean isLocationServiceEnabled() {
		return EnableLocationService;
	}

	public static boolean isIAPEnabled() {
		return EnableIAP;
	}

	public static String getGooglePlayPublicKey() {
		return GooglePlayPublicKey;
	}

	public static boolean isFacebookEnabled() {
		return EnableFacebook;
	}

	public static boolean isFacebookDebugEnabled() {
		return EnableFacebookDebug;
	}

	public static String getFbApplicationKey() {
		return FbApplicationKey;
	}

	public static boolean isChartboostEnabled() {
		return EnableChartboost;
	}

	public static String getChartboostId() {
		return ChartboostId;
	}

	public static String getChartboostSignature() {
		return ChartboostSignature;
	}

	public static boolean isMMediaEnabled() {
		return EnableMMedia;
	}

	public static boolean isAppnextEnabled() {
		return EnableAppNext;
	}

	public static boolean isSponsorPayEnabled() {
		return EnableSponsorPay;
	}

	public static String getSponserPayAppId() {
		return SponserPayAppId;
	}

	public static String getSponserPaySecurityToken() {
		return SponserPaySecurityToken;
	}

	public static boolean isSupersonicAdsEnabled() {
		return EnableSuperSonic;
	}

	public static String getSupersonicAdsAppId() {
		return SupersonicAdsAppId;
	}

	public static boolean isAarkiEnabled() {
		return EnableAarki;
	}

	public static String getAarkiSecurityKey() {
		return AarkiSecurityKey;
	}

	public static boolean isObderenEnabled() {
		return Enable_OBDEREN;
	}

	public static int getObderenSiteID() {
		return ObderenSiteID;
	}

	public static int getSessionPauseTime() {
		return SessionPauseTime;
	}

	public static String getSchemaVersion() {
		return SchemaVersion;
	}

	public static int getSchemaDate() {
		return SchemaDate;
	}

	public static double getFrameworkVersion() {
		return FrameworkVersion;
	}

	public static double getSDKVersion() {
		return SDKVersion;
	}
}
