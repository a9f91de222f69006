package renbedor.LiCore.promotion.sessions;

import com.renbedor.Promotion.Promotion;

import java.util.List;

/**
 * Subclasses receive promotion notices. LiEventManager calls postHasPromotionToDisplay here, never
 * the abstract method directly.
 */
public abstract class LiPromotionCallback {

    /**
     * This only queues the call. onHasPromotionToDisplay runs later on mHandler's looper, the
     * main one, so the list is read after this returns.
     */
    synchronized void postHasPromotionToDisplay(final List<Promotion> promotionsToShow) {
        LiEventManager.mHandler.post(new Runnable() {

            @Override
            public void run() {
                onHasPromotionToDisplay(promotionsToShow);
            }
        });
    }

    /**
     * Notify the observer that promotion is ready to show
     * 
     * @param promotionsToShow
     *            a list of ready to show promotions
     */
    public abstract void onHasPromotionToDisplay(List<Promotion> promotionsToShow);

    public static enum LiPromotionAction {
        Cancelled, Succeded, Failed,
    }

    public static enum LiPromotionResult {
        PromotionResultLinkOpened, PromotionResultStringInfo, PromotionResultGiveMainCurrencyVirtualCurrency, PromotionResultGiveSeconedaryCurrencyVirtualCurrency, PromotionResultGiveVirtualGood, PromotionResultDealMainVirtualCurrency, PromotionResultDealSeconedaryVirtualCurrency, PromotionResultDealVirtualGood, PromotionResultNothing, PromotionResultTrialPay, PromotionResultSuperSonic, PromotionResultSponorPay, PromotionResultAppnext, PromotionResultMMedia, PromotionResultChartboost, PromotionResultAarki, PromotionResultObderen,
    }

    public static interface LiPromotionResultCallback {

        void onPromotionResultCallback(LiPromotionAction promotionAction, LiPromotionResult promotionResult, Object resultObject);

    }
}
