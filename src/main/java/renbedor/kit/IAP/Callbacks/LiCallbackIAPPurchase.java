/*
 * Reports purchase outcomes for a VirtualItem by posting the matching abstract method to a
 * handler. Subclasses therefore run later on that handler's thread rather than inside the post
 * call.
 */
package renbedor.kit.IAP.Callbacks;

import android.os.Handler;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.kit.IAP.Data.VirtualItem;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.managers.LiIAPmanagerInterface;

public abstract class LiCallbackIAPPurchase {

	private final Handler mHandler;
	
	/**
	 * Fetches the handler here, so an instance keeps whatever handler LiIAPmanagerInterface
	 * returned when it was created.
	 */
	public LiCallbackIAPPurchase() {
		mHandler = LiIAPmanagerInterface.getHandler();
	}
	
	public void postActionFailed(final IAP.LiIapAction action, final VirtualItem item, final LiErrorHandler error) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Logs the good's id when vcItem is null, otherwise the currency's id, before the
				// subclass hears of the failure.
				LiLogger.logError("LiCallbackIAPPurchase", item.vcItem == null ? item.vgItem.VirtualGoodID : item.vcItem.VirtualCurrencyID);
				onActionFailed(action, item, error);
			}
		});
	}
	
	public void postActionFinisedSuccessfully(final IAP.LiIapAction action, final VirtualItem item) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onActionFinisedSuccessfully(action, item);
			}
		});
	}
	
	public abstract void onActionFinisedSuccessfully(IAP.LiIapAction action, VirtualItem item);

	public abstract void onActionFailed(IAP.LiIapAction action, VirtualItem item, LiErrorHandler errors);
	

}
