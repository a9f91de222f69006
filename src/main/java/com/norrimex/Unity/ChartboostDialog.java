/*
 * An Activity that shows one promotion and reports how it ended. Before launching it, a caller
 * sets the static promotion and a nonzero uniqueActionID. onCreate resets the outcome fields and
 * shows the promotion with a callback that stores the outcome and finishes the activity. onDestroy
 * then sends the ID and the stored outcome to RenbedorPromotion.
 */
package com.norrimex.Unity;

import android.app.Activity;
import android.os.Bundle;

import renbedor.LiCore.promotion.sessions.LiPromotionCallback;

import com.renbedor.Chartboost.LiChartboostManager;
import com.renbedor.Promotion.Promotion;

public class ChartboostDialog extends Activity {

    /**
     * This is read in onCreate, so it must be set whenever uniqueActionID is nonzero.
     */
    public static Promotion promotion = null;
    /**
     * Zero means there is nothing to show: onCreate finishes at once and onDestroy reports
     * nothing.
     */
    public static int uniqueActionID = 0;

    public static int actionType;
    public static int resultInt;
    public static String infoString;


    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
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
                    // Only the action and result ordinals and the error text are kept here.
                    // onDestroy reports them.
                    actionType = action.ordinal();
                    resultInt = result.ordinal();
                    infoString = (String) error;
                    ChartboostDialog.this.finish();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default handling, which finishes the activity, so the reported outcome is
        // whatever the fields hold at that moment.
        LiChartboostManager.getInstance().onBackPressed();
    }

    protected void onDestroy() {
        super.onDestroy();
        if (uniqueActionID == 0) {
            finish();
        } else {
            // If the activity is destroyed before the callback runs, this reports the Cancelled
            // and PromotionResultNothing defaults set in onCreate.
            RenbedorPromotion.responseCallbackPromotionResultDelegate(uniqueActionID, actionType, resultInt, 0, infoString, 0, null, null);
        }
    }

}
