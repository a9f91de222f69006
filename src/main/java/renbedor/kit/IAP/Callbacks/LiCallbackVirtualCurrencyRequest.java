/*
 * Reports the outcome of a currency action that carries a quantity and a currency. Post methods
 * queue a Runnable on the handler captured at construction, and the subclass's
 * onActionFinisedSuccessfully or onActionFailed runs when that handler processes it.
 */
package renbedor.kit.IAP.Callbacks;

import android.os.Handler;

import renbedor.LiCore.LiErrorHandler;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.managers.LiIAPmanagerInterface;

public abstract class LiCallbackVirtualCurrencyRequest {

	private final Handler mHandler;
	
	/**
	 * The handler is read once into a final field, so later changes to what getHandler returns do
	 * not affect this instance.
	 */
	public LiCallbackVirtualCurrencyRequest() {
		mHandler = LiIAPmanagerInterface.getHandler();
	}
	
	/**
	 * quantity and Currency are captured now and passed through unchanged when the
	 * runnable runs.
	 */
	public void postActionFailed(final IAP.LiIapAction action, final int quantity, final IAP.LiCurrency Currency, final LiErrorHandler error) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onActionFailed(action,quantity,Currency, error);
			}
		});
	}
	
	public void postActionFinisedSuccessfully(final IAP.LiIapAction action, final int quantity, final IAP.LiCurrency Currency) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onActionFinisedSuccessfully(action,quantity,Currency);
			}
		});
	}
	
	public abstract void onActionFinisedSuccessfully(IAP.LiIapAction action, int quantity, IAP.LiCurrency Currency);

	public abstract void onActionFailed(IAP.LiIapAction action, int quantity, IAP.LiCurrency Currency, LiErrorHandler errors);
	

}
