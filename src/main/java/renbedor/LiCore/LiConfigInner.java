/*
 * Answers every SDK setting from one of two sources, chosen on each call by the static isUnity
 * flag. When the flag is true, values are read as strings from LiCore.configurationMap and parsed,
 * with a fixed default for any missing key; otherwise the call is passed to LiConfig. The
 * application ID and key, and the version and schema getters, ignore the flag and come from
 * LiConfig in both modes. Most getters check isUnity on every call, so whatever value it has when
 * a setting is read decides where that setting comes from.
 */
package renbedor.LiCore;

import com.renbedor.RenbedorManager.LiConfig;

public class LiConfigInner {

    /**
     * Starts false, so the LiConfig branch is used until something sets it; nothing in this class
     * sets it.
     */
    public static boolean isUnity = false;

    /**
     * Read from LiConfig once, when this class is first initialized, so the ID and key returned
     * below do not follow isUnity or any later change.
     */
    private static final String APPLICATION_ID = LiConfig.getApplicationId();

    private static final String APPLICATION_KEY = LiConfig.getApplicationKey();

    public static String getApplicationId() {
        return APPLICATION_ID;
    }

    public static String getApplicationKey() {

        return APPLICATION_KEY;
    }

    public static String getFbApplicationKey() {

        if (isUnity) {
            // A missing key gives an empty string rather than null.
            return LiCore.configurationMap.containsKey("FB_APPLICATION_KEY") ? LiCore.configurationMap.get("FB_APPLICATION_KEY") : "";
        } else {
            return LiConfig.getFbApplicationKey();
        }

    }

    public static boolean isPushEnabled() {
        if (isUnity) {

            // Boolean.valueOf is true only for the text "true" in any letter case: "TRUE" enables
            // push, while "yes" or "1" leave it off, the same as a missing key.
            return LiCore.configurationMap.containsKey("ENABLE_PUSH") ? Boolean.valueOf(LiCore.configurationMap.get("ENABLE_PUSH")) : false;

        } else {
            return LiConfig.isPushEnabled();
        }
    }

    public static boolean isLocationServiceEnabled() {
        if (isUnity) {

            return LiCore.configurationMap.containsKey("ENABLE_LOCATION_SERVICE") ? Boolean.valueOf(LiCore.configurationMap.get("ENABLE_LOCATION_SERVICE")) : false;

        } else {
            return LiConfig.isLocationServiceEnabled();
        }
    }

    /**
     * Another base URL for the server, or "" for the SDK's own hosts.
     */
    public static String getServerUrl() {
        if (isUnity) {
            return LiCore.configurationMap.containsKey("SERVER_URL") ? LiCore.configurationMap.get("SERVER_URL") : "";
        } else {
            return LiConfig.getServerUrl();
        }
    }

    public static boolean isRenbedorDebugEnabled() {
        if (isUnity) {

            return LiCore.configurationMap.containsKey("ENABLE_RENBEDOR_DEBUG") ? Boolean.valueOf(LiCore.configurationMap.get("ENABLE_RENBEDOR_DEBUG")) : false;

        } else {
            return LiConfig.isRenbedorDebugEnabled();
        }
    }

    public static boolean isSandbox() {
        if (isUnity) {

            // Unlike the other flags, a missing SANDBOX key defaults to true, so the Unity branch
            // reports sandbox mode until the map holds "false".
            return LiCore.configurationMap.containsKey("SANDBOX") ? Boolean.valueOf(LiCore.configurationMap.get("SANDBOX")) : true;

        } else {
            return LiConfig.isSandbox();
        }
    }

    public static boolean isIAPEnabled() {
        if (isUnity) {
            return LiCore.configurationMap.containsKey("ENABLE_IAP") ? Boolean.valueOf(LiCore.configurationMap.get("ENABLE_IAP")) : false;

        } else {
            return LiConfig.isIAPEnabled();
        }
    }


    public static boolean isSupportOffline() {
        if (isUnity) {

            return LiCore.configurationMap.containsKey("SUPPORT_OFFLINE") ? Boolean.valueOf(LiCore.configurationMap.get("SUPPORT_OFFLINE")) : false;

        } else {
            return LiConfig.isSupportOffline();
        }
    }


    public static boolean isFacebookEnabled() {
        if (isUnity) {

            // The Facebook flag and FB_APPLICATION_KEY are separate entries, so enabling Facebook
            // without the key leaves getFbApplicationKey returning an empty string.
            return LiCore.configurationMap.containsKey("ENABLE_FACEBOOK") ? Boolean.valueOf(LiCore.configurationMap.get("ENABLE_FACEBOOK")) : false;

        } else {
            return LiConfig.isFacebookEnabled();
        }
    }

    public static boolean isFacebookDebugEnabled() {
        if (isUnity) {

            return LiCore.configurationMap.containsKey("ENABLE_FACEBOOK_DEBUG") ? Boolean.valueOf(LiCore.configurationMap.get("ENABLE_FACEBOOK_DEBUG")) : false;

        } else {
            return LiConfig.isFacebookDebugEnabled();
        }
    }

    public static String getGoogleGCM() {
        if (isUnity) {

            // An empty string when unset; Renbedor.registerToGCM passes this value straight to
            // LiPushManager.RegisterToGCM.
            return LiCore.configurationMap.containsKey("GOOGLE_GCM") ? LiCore.configurationMap.get("GOOGLE_GCM") : "";

        } else {
            return LiConfig.getGoogleGCM();
        }
    }

    public static String getGooglePlayPublicKey() {
        if (isUnity) {

            return LiCore.configurationMap.containsKey("GOOGLE_PLAY_PUBLIC_KEY") ? LiCore.configurationMap.get("GOOGLE_PLAY_PUBLIC_KEY") : "";

        } else {
            return LiConfig.getGooglePlayPublicKey();
        }
    }


    public static String getCahartboostId() {
        if (isUnity) {

            return LiCore.configurationMap.containsKey("CHARTBOOST_ID") ? LiCore.configurationMap.get("CHARTBOOST_ID") : "";

        } else {
            return LiConfig.getChartboostId();
        }
    }

    public static String getCahartboostSignature() {
        if (isUnity) {

            return LiCore.configurationMap.containsKey("CHARTBOOST_SIGNATURE") ? LiCore.configurationMap.get("CHARTBOOST_SIGNATURE") : "";

        } else {
            return LiConfig.getChartboostSignature();
        }
    }


    public static boolean isMMediaEnabled() {
        if (isUnity) {

            return LiCore.configurationMap.containsKey("ENABLE_MMEDIA") ? Boolean.valueOf(LiCore.configurationMap.get("ENABLE_MMEDIA")) : false;

        } else {
            return LiConfig.isMMediaEnabled();
        }
    }

    public static boolean isAppnextEnabled() {
        if (isUnity) {

            return LiCore.configurationMap.containsKey("ENABLE_APPNEXT") ? Boolean.valueOf(LiCore.configurationMap.get("ENABLE_APPNEXT")) : false;

        } else {
            return LiConfig.isAppnextEnabled();
        }
    }

    public static boolean isSponsorPayEnabled() {
        if (isUnity) {
            return LiCore.configurationMap.containsKey("ENABLE_SPONSORPAY") ? Boolean.valueOf(LiCore.configurationMap.get("ENABLE_SPONSORPAY")) : false;
        } else {
            return LiConfig.isSponsorPayEnabled();
        }
    }

    public static String getSponserPayAppId() {
        if (isUnity) {
            return LiCore.configurationMap.containsKey("SPONSORPAY_ID") ? LiCore.configurationMap.get("SPONSORPAY_ID") : "";
        } else {
            return LiConfig.getSponserPayAppId();
        }
    }

    public static String getSponserPaySecurityToken() {
        if (isUnity) {
            return LiCore.configurationMap.containsKey("SPONSORPAY_SIGNATURE") ? LiCore.configurationMap.get("SPONSORPAY_SIGNATURE") : "";
        } else {
            return LiConfig.getSponserPaySecurityToken();
        }
    }


    public static boolean isSupersonicAdsEnabled() {
        if (isUnity) {
            return LiCore.configurationMap.containsKey("ENABLE_SUPERSONIC") ? Boolean.valueOf(LiCore.configurationMap.get("ENABLE_SUPERSONIC")) : false;

        } else {
            return LiConfig.isSupersonicAdsEnabled();
        }
    }


    public static String getSupersonicId() {
        if (isUnity) {
            return LiCore.configurationMap.containsKey("SUPERSONIC_ID") ? LiCore.configurationMap.get("SUPERSONIC_ID") : "";
        } else {
            return LiConfig.getSupersonicAdsAppId();
        }
    }

    public static boolean isChartboostEnabled() {

        if (isUnity) {
            return LiCore.configurationMap.containsKey("ENABLE_CHARTBOOST") ? Boolean.valueOf(LiCore.configurationMap.get("ENABLE_CHARTBOOST")) : false;
        } else {
            return LiConfig.isChartboostEnabled();
        }

    }


    public static boolean isObderenEnabled() {
        if (isUnity) {
            // The flag and OBDEREN_SITE_ID are read independently, so a true flag with no site ID
            // entry still yields site ID 0.
            return LiCore.configurationMap.containsKey("ENABLE_OBDEREN") ? Boolean.valueOf(LiCore.configurationMap.get("ENABLE_OBDEREN")) : false;

        } else {
            return LiConfig.isObderenEnabled();
        }

    }

    public static int getObderenSiteID() {
        if (isUnity) {
            // Integer.valueOf parses the stored text, so "42" gives 42, while a non-numeric value
            // such as "abc" throws NumberFormatException out of this getter; a missing key gives
            // 0.
            return LiCore.configurationMap.containsKey("OBDEREN_SITE_ID") ? Integer.valueOf(LiCore.configurationMap.get("OBDEREN_SITE_ID")) : 0;
        } else {
            return LiConfig.getObderenSiteID();
        }
    }


    /**
     * Version and schema values ignore isUnity and always come from LiConfig.
     */
    public static double getFrameworkVersion() {
        return LiConfig.getFrameworkVersion();
    }


    public static double getSDKVersion() {
        return LiConfig.getSDKVersion();
    }


    public static String getSchemaVersion() {
        return LiConfig.getSchemaVersion();
    }


    public static int getSchemaDate() {
        return LiConfig.getSchemaDate();
    }


    public static int getSessionPauseTime() {
        if (isUnity) {
            // A missing key falls back to 15; a non-numeric value throws NumberFormatException, as
            // in getObderenSiteID.
            return LiCore.configurationMap.containsKey("SESSION_PAUSE_TIME") ? Integer.valueOf(LiCore.configurationMap.get("SESSION_PAUSE_TIME")) : 15;
        } else {
            return LiConfig.getSessionPauseTime();
        }


    }


    public static String getStatusBar() {
        if (isUnity) {
            // Outside Unity mode the text is a fixed literal and LiConfig is not consulted; in
            // Unity mode the same literal is the default for a missing key.
            return LiCore.configurationMap.containsKey("NOTIFICATION_BAR_MESSAGE") ? LiCore.configurationMap.get("NOTIFICATION_BAR_MESSAGE") : "New Message Received";
        } else {
            return "New Message Received";
        }
    }

    public static String getRingtone() {
        if (isUnity) {
            // Same pattern as getStatusBar: "default" is both the non-Unity answer and the
            // missing-key fallback.
            return LiCore.configurationMap.containsKey("RINGTONE") ? LiCore.configurationMap.get("RINGTONE") : "default";

        } else {
            return "default";
        }


    }

    public static String getAarkiAppId() {
        if (isUnity) {
            // Both branches supply a security key, either the AARKI_CLIENT_SECURITY_KEY map entry
            // or LiConfig.getAarkiSecurityKey, and return it under this method's name.
            return LiCore.configurationMap.containsKey("AARKI_CLIENT_SECURITY_KEY") ? LiCore.configurationMap.get("AARKI_CLIENT_SECURITY_KEY") : "";
        } else {
            return LiConfig.getAarkiSecurityKey();
        }
    }


    public static boolean isAarkiEnabled() {
        if (isUnity) {
            return LiCore.configurationMap.containsKey("ENABLE_AARKI") ? Boolean.valueOf(LiCore.configurationMap.get("ENABLE_AARKI")) : false;
        } else {
            return LiConfig.isAarkiEnabled();
        }
    }
}
