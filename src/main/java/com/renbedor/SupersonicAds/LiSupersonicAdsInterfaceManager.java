/*
 * Turns BrandConnect state events from the Supersonic SDK into promotion results for the shared
 * LiSupersonicAdsManager singleton. A successful init asks the SDK agent to display BrandConnect.
 * An init failure, a finished ad or a no-offers event updates the current promotion's view/use
 * count, reports to the stored result callback when one is set, and then clears the manager's
 * per-show state. Every handler reads the promotion, activity and callback that
 * LiSupersonicAdsManager.show stored, so show must have run before the SDK raises any of these
 * events.
 */
package com.renbedor.SupersonicAds;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback;

import com.renbedor.Promotion.Promotion;
import com.supersonicads.sdk.android.BrandConnectParameters;
import com.supersonicads.sdk.android.listeners.OnBrandConnectStateChangedListener;

class LiSupersonicAdsInterfaceManager implements OnBrandConnectStateChangedListener {

    /**
     * Created on the first getInstance call; show passes this one object to
     * initializeBrandConnnect on every BrandConnect launch.
     */
    private static LiSupersonicAdsInterfaceManager instance = null;

    public static LiSupersonicAdsInterfaceManager getInstance() {

        if (instance == null) {
            instance = new LiSupersonicAdsInterfaceManager();
        }

        return instance;
    }

    @Override
    public void onInitSuccess(BrandConnectParameters brandConnectParameters) {
        // Reads the static mActivity that show stored; it is only non-null between a show call and
        // the next clear.
        LiSupersonicAdsManager.mSupersonicAdsAgent.showBrandConnect(LiSupersonicAdsManager.mActivity.getApplicationContext());
    }

    @Override
    public void onInitFail(int errorId, String description) {
        // Passes the same counts as noMoreOffers, while onAdFinished passes 1 and 1.
        Promotion.updateViewUseCount(LiSupersonicAdsManager.getInstance().mPromotion, 1, 0);
        if (LiSupersonicAdsManager.getInstance().mLiPromotionResultCallback != null) {
            // The SDK's failure description is appended to the message, and the action is
            // Cancelled rather than Failed.
            LiSupersonicAdsManager.getInstance().mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionCallback.LiPromotionAction.Cancelled, LiPromotionCallback.LiPromotionResult.PromotionResultSuperSonic, "Failed Init: " + description);
        }
        // Drops the promotion, callback and activity so that a later event cannot report against
        // this session.
        LiSupersonicAdsManager.getInstance().clear();
    }

    @Override
    public void onAdFinished(String campaignName, int receivedCredits) {
        // notified makes sure only the first finish or no-offers event reports; later events only
        // clear state.
        if (!LiSupersonicAdsManager.getInstance().notified) {
            // receivedCredits only appears in the message text; no balance is changed here.
            Promotion.updateViewUseCount(LiSupersonicAdsManager.getInstance().mPromotion, 1, 1);
            LiSupersonicAdsManager.getInstance().notified = true;
            if (LiSupersonicAdsManager.getInstance().mLiPromotionResultCallback != null) {
                LiSupersonicAdsManager.getInstance().mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionCallback.LiPromotionAction.Succeded, LiPromotionCallback.LiPromotionResult.PromotionResultSuperSonic, "User finished " + campaignName + " and Recevied " + String.valueOf(receivedCredits));
            }
        }
        LiSupersonicAdsManager.getInstance().clear();
    }

    @Override
    public void noMoreOffers() {
        // The application context, since an earlier onAdFinished may already have cleared mActivity.
        LiSupersonicAdsManager.mSupersonicAdsAgent.release(LiCoreManager.mContext);
        if (!LiSupersonicAdsManager.getInstance().notified) {
            // Sets notified after reporting, where onAdFinished sets it before; either way a later
            // event in the same session skips this block.
            Promotion.updateViewUseCount(LiSupersonicAdsManager.getInstance().mPromotion, 1, 0);
            if (LiSupersonicAdsManager.getInstance().mLiPromotionResultCallback != null) {
                LiSupersonicAdsManager.getInstance().mLiPromotionResultCallback.onPromotionResultCallback(LiPromotionCallback.LiPromotionAction.Succeded, LiPromotionCallback.LiPromotionResult.PromotionResultSuperSonic, "No ads");
            }
            LiSupersonicAdsManager.getInstance().notified = true;
        }
        LiSupersonicAdsManager.getInstance().clear();
    }
}
