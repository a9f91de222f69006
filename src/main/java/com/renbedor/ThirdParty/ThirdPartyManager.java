/*
 * Decides which optional ad SDKs the app starts, and whether a promotion's provider can run on
 * this device. A provider is started only when its LiConfigInner flag is on and a reflection probe
 * finds its SDK class and a known method on the classpath. initializeAll runs these probes through
 * a lazily created singleton. Before a promotion is used, validatePermissions checks the runtime
 * permissions its provider kind needs, then uses isCallable to confirm that the provider's
 * activities resolve through the PackageManager.
 */
package com.renbedor.ThirdParty;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import renbedor.LiCore.LiConfigInner;
import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.promotion.sessions.LiEventManager;

import com.aarki.AarkiActivity;
import com.obderen.sdk.DisplayAppWallActivity;
import com.obderen.sdk.DisplayBannerActivity;
import com.renbedor.Aarki.LiAarkiManager;
import com.renbedor.Obderen.LiObderenManager;
import com.renbedor.Appnext.LiAppnextActivity;
import com.renbedor.Appnext.LiAppnextManager;
import com.renbedor.Chartboost.LiChartboostManager;
import com.renbedor.MMedia.LiMMediaActivity;
import com.renbedor.MMedia.LiMMediaManager;
import com.renbedor.Promotion.Promotion;
import com.renbedor.SponsorPay.LiSponsorPayActivity;
import com.renbedor.SponsorPay.LiSponsorPayManager;
import com.renbedor.SupersonicAds.LiSupersonicAdsManager;
import com.renbedor.TrialPay.TrialPayManager;
import com.millennialmedia.android.MMActivity;
import com.sponsorpay.sdk.android.publisher.mbe.SPBrandEngageActivity;
import com.sponsorpay.sdk.android.publisher.ofw.OfferWallActivity;
import com.supersonicads.sdk.android.WebViewActivity;

import java.lang.reflect.Method;
import java.util.List;

public class ThirdPartyManager {

    /**
     * Holds the lazily created singleton; its only role is to show that init has already run.
     */
    private static ThirdPartyManager instance;
    private static final String TAG = "ThirdPartManager";
    /**
     * Creates the instance on the first call and returns the cached one afterwards; nothing here
     * makes concurrent first calls exclusive.
     */
    private static ThirdPartyManager getInstance() {
        if (instance == null) {
            instance = new ThirdPartyManager();
            // init runs inside the null check, right after construction, so later calls do not
            // repeat SDK initialisation.
            instance.init();
        }
        return instance;
    }

    /**
     * Fetches the TrialPay action.
     * @param callback receives the result
     */
    public static void getTPAction(TrialPayManager.LiTPActionResultCallback callback){
        // Delegates directly without touching the singleton, so it works whether or not
        // initializeAll has been called.
        LiObjThirdPartyAction.getTPAction(callback);
    }

    /**
     * Entry point for SDK start-up; the singleton itself is discarded, since getInstance is called
     * only for its side effect of running init.
     */
    public static void initializeAll() {
        getInstance();
    }

    /**
     * Each of the seven blocks passes two gates: the config flag, then the classpath probe. With
     * the flag off nothing happens; with the flag on but the probe failing, an info message is
     * logged and that manager's init is skipped. The blocks are independent, so one missing SDK
     * does not stop the later ones.
     */
    private void init(){
        if(LiConfigInner.isSponsorPayEnabled()){
            if(isSponsorPayEnabled()){
                LiSponsorPayManager.init();
            }else{
                LiLogger.logInfo(TAG, "To Use SponsorPay, Please enable in LiConfig.EnableSponsorPay and add SponsorPay library");
            }
        }
        if(LiConfigInner.isSupersonicAdsEnabled()){
            if(isSuperSonicAdsEnabled()){
                LiSupersonicAdsManager.init();
            }else{
                LiLogger.logInfo(TAG, "To Use SuperSonic, Please enable in LiConfig.EnableSuperSonic and add SuperSonic library");
            }
        }
        if(LiConfigInner.isMMediaEnabled()){
            if(isMMediaEnabled()){
                LiMMediaManager.init();
            }else{
                LiLogger.logInfo(TAG, "To Use MMedia, Please enable in LiConfig.EnableMMedia and add MMedia library");
            }
        }
        if(LiConfigInner.isAppnextEnabled()){
            if(isAppNextEnabled()){
                LiAppnextManager.init();
            }else{
                LiLogger.logInfo(TAG, "To Use AppNext, Please enable in LiConfig.EnableAppNext and add AppNext library");
            }
        }
        if(LiConfigInner.isChartboostEnabled()) {
            if (isChartboostEnabled()) {
                LiChartboostManager.init();
            } else {
                LiLogger.logInfo(TAG, "To Use Chartboost, Please enable in LiConfig.EnableChartboost and add Chartboost library");
            }
        }
        if(LiConfigInner.isAarkiEnabled()) {
            if (isAarkiEnabled()) {
                LiAarkiManager.init();
            } else {
                LiLogger.logInfo(TAG, "To Use Aarki, Please enable in LiConfig.EnableAarki and add Aarki library");
            }
        }
        if(LiConfigInner.isObderenEnabled()) {
            if (isObderenEnabled()) {
                LiObderenManager.init();
            } else {
                LiLogger.logInfo(TAG, "To Use Obderen, Please enable in LiConfig.Enable_OBDEREN and add Obderen library");
            }
        }
    }
    /**
     * Returns true unless looking up the SDK class or its no-argument sharedChartboost method
     * throws.
     */
    public static boolean isChartboostEnabled(){
        boolean result = true;
        try{
            // Class.forName also initialises the class, so the SDK's static initialisers run
            // during this probe.
            Class<?> ChartboostManager = Class.forName("com.chartboost.sdk.Chartboost");
            Method sharedChartboost = ChartboostManager.getDeclaredMethod("sharedChartboost");
            sharedChartboost.setAccessible(true);
            LiLogger.log("Chartboost", " Chartboost enable");
        }catch (ClassNotFoundException | IllegalArgumentException | SecurityException | NoSuchMethodException e) {
            LiLogger.log(TAG, " Chartboost sdk not Include, if you wish to use Chartboost please add SDK");
            result = false;
        }
        return result;
    }
    /**
     * getDeclaredMethod matches exact parameter types, so the probe succeeds only if MMSDK
     * declares initialize taking exactly one Context.
     */
    public static boolean isMMediaEnabled() {
        boolean result = true;
        try {
            Class<?> MillennialMediaSessionManager = Class.forName("com.millennialmedia.android.MMSDK");
            Method initialize = MillennialMediaSessionManager.getDeclaredMethod("initialize", Context.class);
            initialize.setAccessible(true);
        } catch (Exception e) {
            LiLogger.log(TAG, " MMedia sdk not Include, if you wish to use MMedia please add SDK");
            result = false;
        }
        return result;
    }
    /**
     * Same probe pattern: it needs AppnextNotify with a declared post(Context) method.
     */
    public static boolean isAppNextEnabled() {
        boolean result = true;
        try {
            Class<?> AppnextAdsManager = Class.forName("com.appnext.appnextsdk.AppnextNotify");
            Method post = AppnextAdsManager.getDeclaredMethod("post", Context.class);
            post.setAccessible(true);
        } catch (Exception e) {
            LiLogger.log(TAG, " AppNext sdk not Include, if you wish to use AppNext please add SDK");
            result = false;
        }
        return result;
    }
    /**
     * Needs the SponsorPay class with a no-argument getAllCredentials method; on success it logs
     * at debug level as well as returning true.
     */
    public static boolean isSponsorPayEnabled(){
        boolean result = true;
        try{
            Class<?> SponsorPayManager = Class.forName("com.sponsorpay.sdk.android.SponsorPay");
            Method getAllCredentials = SponsorPayManager.getDeclaredMethod("getAllCredentials");
            getAllCredentials.setAccessible(true);
            LiLogger.log(TAG, " SponsorPay enable");
        }catch (Exception e) {
            LiLogger.log(TAG, " SponsorPay sdk not Include, if you wish to use SponsorPay please add SDK");
            result = false;
        }
        return result;
    }
    /**
     * Needs SupersonicAdsPublisherAgent with a no-argument getInstance method.
     */
    public static boolean isSuperSonicAdsEnabled(){
        boolean result = true;
        try{
            Class<?> SuperSonicAdsManager = Class.forName("com.supersonicads.sdk.android.SupersonicAdsPublisherAgent");
            Method getInstance = SuperSonicAdsManager.getDeclaredMethod("getInstance");
            getInstance.setAccessible(true);
            LiLogger.log(TAG, " SuperSonicAds enable");
        }catch (Exception e) {
            LiLogger.log(TAG, " SuperSonicAds sdk not Include, if you wish to use SuperSonicAds please add SDK");
            result = false;
        }
        return result;
    }
    /**
     * Needs the Aarki class with a no-argument version method.
     */
    public static boolean isAarkiEnabled(){
        boolean result = true;
        try{
            Class<?> AarkiManager = Class.forName("com.aarki.Aarki");
            Method version = AarkiManager.getDeclaredMethod("version");
            version.setAccessible(true);
        }catch (Exception e) {
            LiLogger.log(TAG, " Aarki sdk not Include, if you wish to use Aarki please add SDK");
            result = false;
        }
        return result;
    }

    /**
     * Needs the Obderen class with a declared getObderen(Context) method.
     */
    public static boolean isObderenEnabled(){
        boolean result = true;
        try{
            Class<?> ObderenManager = Class.forName("com.obderen.sdk.Obderen");
            Method getObderen = ObderenManager.getDeclaredMethod("getObderen", Context.class);
            getObderen.setAccessible(true);
        }catch (Exception e) {
            LiLogger.log(TAG, " Obderen sdk not Include, if you wish to use Obderen please add SDK");
            result = false;
        }
        return result;
    }

    /**
     * Checks that the permissions and activities needed by the promotion's third party are available.
     */
    public static boolean validatePermissions(Promotion promo,Context context){
        // Starts as true, so kinds that reach the default branch always pass; each case below can
        // only turn it false.
        boolean result = true;
        switch (promo.PromotionActionKind) {
            case TRIAL_PAY:
                // checkCallingOrSelfPermission counts a permission as granted if either the
                // calling process or this app holds it; both permissions must pass.
                if (context.checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE") != PackageManager.PERMISSION_GRANTED||context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                }
                break;
            case MMEDIA:
                // Both permissions must be granted before the two activities are checked. For
                // example, if RECORD_AUDIO is missing, the method returns false without any
                // PackageManager query.
                if(context.checkCallingOrSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED || context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED){
                    result = false;
                }else{
                    try {
                        // Both the SDK's activity and the wrapper activity must resolve; any
                        // Exception while building or querying the intents also counts as failure.
                        Intent mmActivity = new Intent(context, MMActivity.class);
                        Intent LiMMActivity = new Intent(context, LiMMediaActivity.class);
                        if (!isCallable(context, mmActivity) || !isCallable(context, LiMMActivity))
                            result = false;
                    } catch (Exception e) {
                        result = false;
                    }
                }
                break;
            case SPONSORPAY:
                try{
                    // This kind has no permission check; all three activities must resolve.
                    Intent vcsOfferWallActivity = new Intent(context, OfferWallActivity.class);
                    Intent brandEngageActivity = new Intent(context, SPBrandEngageActivity.class);
                    Intent LiVCSActivity = new Intent(context, LiSponsorPayActivity.class);
                    if(!isCallable(context, vcsOfferWallActivity) || !isCallable(context, brandEngageActivity) || !isCallable(context,LiVCSActivity))
                        result = false;
                }catch (Exception e){
                    result = false;
                }
                break;
            case SUPERSONICADS:
                try{
                    // Only the SDK's web view activity is required.
                    Intent webViewActivity = new Intent(context, WebViewActivity.class);
                    if(!isCallable(context, webViewActivity))
                        result = false;
                }catch (Exception e){
                    result = false;
                }
                break;
            case APPNEXT:
                // In Unity builds this returns true at once, skipping the activity check entirely.
                if(LiConfigInner.isUnity)
                    return true;
                try{
                    // Outside Unity, the app's own wrapper activity must be declared and
                    // resolvable.
                    Intent LiAppNextActivity = new Intent(context, LiAppnextActivity.class);
                    if(!isCallable(context, LiAppNextActivity))
                        result = false;
                }catch (Exception e){
                    result = false;
                }
                break;
            case AARKI:
                // READ_PHONE_STATE gates the activity lookup; without it the result is false and
                // no query is made.
                if (context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                }else{
                    try{
                        Intent aarkiActivity = new Intent(context, AarkiActivity.class);
                        if(!isCallable(context, aarkiActivity))
                            result = false;
                    }catch (Exception e){
                        result = false;
                    }
                }
                break;
            case OBDEREN:
                // These four permission checks go through LiCoreManager.mContext rather than the
                // context argument, while the activity lookups below use the argument. This case
                // relies on that shared context having been set.
                if(LiCoreManager.mContext.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED
                        || LiCoreManager.mContext.checkCallingOrSelfPermission("android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED
                        || LiCoreManager.mContext.checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE") != PackageManager.PERMISSION_GRANTED
                        || LiCoreManager.mContext.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                }else{
                    try{
                        Intent obderenActivity = new Intent(context, DisplayAppWallActivity.class);
                        Intent obderenBannerActivity = new Intent(context, DisplayBannerActivity.class);
                        // Both the app-wall and banner activities must resolve for the promotion
                        // to pass.
                        if(!isCallable(context, obderenActivity) || ! isCallable(context,obderenBannerActivity))
                            result = false;
                    }catch (Exception e){
                        result = false;
                    }
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Asks the PackageManager which activities match the explicit intent, using
     * MATCH_DEFAULT_ONLY.
     */
    private static boolean isCallable(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // An empty list, as happens when the activity is not declared in the app's manifest,
        // yields false.
        return list.size() > 0;
    }

}
