/*
 * Reports the outcome of an action on a VirtualGood. Each post method captures its arguments in a
 * Runnable and queues it on the handler stored at construction, where the matching abstract method
 * later runs with no logging added.
 */
package renbedor.kit.IAP.Callbacks;

import android.os.Handler;

import renbedor.LiCore.LiErrorHandler;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.managers.LiIAPmanagerInterface;

import com.renbedor.VirtualGood.VirtualGood;

public abstract class LiCallbackIAPVirtualGoodPurchase {

    private final Handler mHandler;

    /**
     * The handler is read once here, so every post from this instance goes to the same handler.
     */
    public LiCallbackIAPVirtualGoodPurchase() {
        mHandler = LiIAPmanagerInterface.getHandler();
    }

    public void postActionFailed(final IAP.LiIapAction action, final VirtualGood item, final LiErrorHandler error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onActionFailed(action, item, error);
            }
        });
    }

    public void postActionFinisedSuccessfully(final IAP.LiIapAction action, final VirtualGood item) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onActionFinisedSuccessfully(action, item);
            }
        });
    }

    public abstract void onActionFinisedSuccessfully(IAP.LiIapAction action,
                                                     VirtualGood item);

    public abstract void onActionFailed(IAP.LiIapAction action,
                                        VirtualGood item, LiErrorHandler errors);


}
