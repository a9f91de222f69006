/*
 * Launches a Supersonic offer wall or BrandConnect session for a promotion and holds the state
 * that the BrandConnect listener reads back. getInstance creates the singleton and, outside Unity,
 * fetches the SDK agent and sets its logging. show checks the Unity flag and the manifest
 * permissions, stores the promotion, activity and callback, and reads the type and location flag
 * from the promotion's action data. It then builds the custom values and starts the chosen flow.
 * BrandConnect results arrive later through LiSupersonicAdsInterfaceManager, which reports them
 * and calls clear; the offer wall call passes no listener.
 */
package com.renbedor.SupersonicAds;

import android.app.Activity;

import renbedor.LiCore.LiConfigInner;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback;
import renbedor.LiJson.LiJSONException;

import com.renbedor.Promotion.Promotion;
import com.renbedor.ThirdParty.ThirdPartyManager;
import com.renbedor.User.User;
import com.supersonicads.sdk.android.SupersonicAdsPublisherAgent;

import java.util.HashMap;

public class LiSupersonicAdsManager {
    protected static String TAG = "LiSupersonicAds";
    /**
     * Assigned only by getInstance, and only when not running under Unity, so it stays null in
     * Unity builds.
     */
    static SupersonicAdsPublisherAgent mSupersonicAdsAgent;
    static LiSupersonicAdsManager instance;
    /**
     * Static so the listener's onInitSuccess can reach it; set by show and nulled by clear.
     */
    static Activity mActivity;
    /**
     * Once set by setShowDemoCampaigns it is never reset, so every later show adds
     * demoCampaigns=1.
     */
    private static boolean showDemoCampaign = false;
    /**
     * Reset to false by show and set to true by the listener after the first finish or no-offers
     * report.
     */
    boolean notified = false;

    protected LiPromotionCallback.LiPromotionResultCallback mLiPromotionResultCallback;
    protected Promotion mPromotion;
    private static String version = "1.0.0";

    private LiSupersonicAdsManager() {

    }

    /**
     * Only forces getInstance to run, so that the agent is fetched and the version is logged.
     */
    public static void init() {
        getInstance();
    }

    public static LiSupersonicAdsManager getInstance() {

        if (instance == null) {

            instance = new LiSupersonicAdsManager();
        }

        // Runs on every getInstance call, not only the first, so the agent lookup, the logging
        // setting and the log line repeat each time.
        if (!LiConfigInner.isUnity) {
            mSupersonicAdsAgent = SupersonicAdsPublisherAgent.getInstance();
            mSupersonicAdsAgent.enableLogging(LiConfigInner.isRenbedorDebugEnabled());
        }

        LiLogger.logInfo(TAG, "Initialize version " + version);
        return instance;
    }

    public static void setShowDemoCampaigns() {
        showDemoCampaign = true;
    }

    public void show(Activity activity, Promotion promo, LiPromotionCallback.LiPromotionResultCallback liPromotionResultCallback) {

        // Stored before the checks because both failure branches call it directly, so the callback
        // must be non-null whenever either of them can be taken.
        mLiPromotionResultCallback = liPromotionResultCallback;
        if (LiConfigInner.isUnity) {
            mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionCallback.LiPromotionAction.Failed, LiPromotionCallback.LiPromotionResult.PromotionResultSuperSonic, "Unity-Android support for SupersonicAds coming soon");
        } else if (!ThirdPartyManager.validatePermissions(promo, activity)) {
            mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionCallback.LiPromotionAction.Failed, LiPromotionCallback.LiPromotionResult.PromotionResultSuperSonic, "Missing Activity/permission declartion in manifest file");
        } else {
            // Reached only when both checks pass; a failed call leaves any earlier promotion and
            // activity in place.
            mPromotion = promo;
            mActivity = activity;
            notified = false;

            SuperSonicType type = SuperSonicType.BRNAD_CONNECT;
            boolean shouldGetLocation = false;
            // A missing or non-integer SSA_Type throws before SSA_GetLocation is read, so location
            // stays false even when that key is present.
            try {
                // SSA_Type is an ordinal of SuperSonicType: 0 is offer wall and 1 is BrandConnect;
                // any other number keeps the default.
                int value = promo.PromotionActionData.getInt("SSA_Type");
                if (value >= 0 && value < SuperSonicType.values().length)
                    type = SuperSonicType.values()[value];
                shouldGetLocation = promo.PromotionActionData.getBoolean("SSA_GetLocation");
            } catch (LiJSONException ignored) {

            }

            // These values go to the SDK with the call; the promotion ID and sandbox flag are
            // taken per show.
            HashMap<String, String> customValues = new HashMap<>();
            customValues.put("custom_AppID", LiConfigInner.getApplicationId());
            customValues.put("custom_PromotionID", promo.PromotionID);
            customValues.put("custom_IsSandbox", String.valueOf(LiConfigInner.isSandbox()));
            customValues.put("custom_Platform", "2");
            if (showDemoCampaign) {
                customValues.put("demoCampaigns", "1");
            }

            switch (type) {
                case OFFER_WALL:
                    if (!LiConfigInner.isUnity) {
                        mSupersonicAdsAgent.showOfferWall(activity.getApplicationContext(),
                                LiConfigInner.getSupersonicId(), User.getCurrentUser().UserID, customValues);
                    }
                    LiLogger.log("mSupersonicAdsAgent", "here");
                    break;
                case BRNAD_CONNECT:
                    if (!LiConfigInner.isUnity) {
                        // The listener singleton receives this session's init, finish and
                        // no-offers events.
                        mSupersonicAdsAgent.initializeBrandConnnect(activity.getApplicationContext(),
                                LiConfigInner.getSupersonicId(), User.getCurrentUser().UserID, LiSupersonicAdsInterfaceManager.getInstance(),
                                shouldGetLocation, customValues);
                    }
                    break;

            }

        }

    }

    /**
     * Leaves notified as it is; show() resets it.
     */
    protected void clear() {
        mPromotion = null;
        mLiPromotionResultCallback = null;
        mActivity = null;
    }


    /**
     * Ordinals must match the SSA_Type numbers that show indexes into values().
     */
    enum SuperSonicType {
        OFFER_WALL, BRNAD_CONNECT
    }

}
