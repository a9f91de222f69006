/*
 * Shows one promotion in a transparent Activity and hands its outcome back to RenbedorPromotion. A
 * caller fills in the static promotion and a nonzero uniqueActionID before starting it. onCreate
 * resets the outcome fields and shows the promotion. The promotion's callback stores the action
 * and result ordinals and the error text, then finishes the activity. onDestroy reports those
 * values under the same ID, so the report happens once per destroyed instance, whether or not the
 * callback fired.
 */
package com.norrimex.Unity;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import renbedor.LiCore.LiLogger;
import renbedor.LiCore.promotion.sessions.LiEventManager;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback;

import com.renbedor.Chartboost.LiChartboostManager;
import com.renbedor.Promotion.Promotion;

public class LiAdNetworkActivity extends Activity {

    /**
     * This is dereferenced in onCreate and onBackPressed, so it must be set whenever
     * uniqueActionID is nonzero.
     */
    public static Promotion promotion = null;
    public static int uniqueActionID = 0;

    public static int actionType;
    public static int resultInt;
    public static String infoString;


    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        // The window background is cleared so that only the promotion's own content is visible.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        if (uniqueActionID == 0) {
            finish();
        } else {
            // Until the promotion answers, the outcome is Cancelled, not the previous promotion's.
            actionType = LiPromotionCallback.LiPromotionAction.Cancelled.ordinal();
            resultInt = LiPromotionCallback.LiPromotionResult.PromotionResultNothing.ordinal();
            infoString = null;
            promotion.show(this, new LiPromotionCallback.LiPromotionResultCallback() {
                @Override
                public void onPromotionResultCallback(LiPromotionCallback.LiPromotionAction action, LiPromotionCallback.LiPromotionResult result, Object error) {
                    // Ordinals are stored so onDestroy can pass plain ints to the delegate.
                    actionType = action.ordinal();
                    resultInt = result.ordinal();
                    infoString = (String) error;
                    LiLogger.logDebug(LiAdNetworkActivity.class.getName(), "Finish Activity");
                    LiAdNetworkActivity.this.finish();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Only Chartboost promotions get the back press forwarded; others rely on the default
        // handling, which finishes the activity.
        if (promotion.PromotionActionKind == LiEventManager.Actionkind.CHARTBOOST)
            LiChartboostManager.getInstance().onBackPressed();
    }

    protected void onDestroy() {
        LiLogger.logDebug(LiAdNetworkActivity.class.getName(), "onDestroy Called");
        super.onDestroy();
        if (uniqueActionID == 0) {
            finish();
        } else {
            // When back or another path destroys the activity before the callback, the Cancelled
            // and PromotionResultNothing defaults are what get reported.
            RenbedorPromotion.responseCallbackPromotionResultDelegate(uniqueActionID, actionType, resultInt, 0, infoString, 0, null, null);
        }
    }

}
