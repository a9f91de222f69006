/*
 * Delivers a balance change to a subclass by posting onBalanceChanged to the handler from
 * LiIAPmanagerInterface. The handler is looked up on each post, so the method runs later on that
 * handler's thread.
 */
package renbedor.kit.IAP.Callbacks;

import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.managers.LiIAPmanagerInterface;

public abstract class LiCallbackIAPBalanceChanged {

    public void postPurchaseFinisedSuccessfully(final IAP.LiCurrency currency,
                                                final int newBalance) {
        LiIAPmanagerInterface.getHandler().post(new Runnable() {
            @Override
            public void run() {
                onBalanceChanged(currency, newBalance);
            }
        });
    }

    public abstract void onBalanceChanged(IAP.LiCurrency currency, int newBalance);

}
