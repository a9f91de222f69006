/*
 * Reports the outcome of a request on a VirtualGood by queuing the matching abstract method on the
 * handler stored at construction, with the caller's arguments held unchanged in the Runnable.
 */
package renbedor.kit.IAP.Callbacks;

import android.os.Handler;

import renbedor.LiCore.LiErrorHandler;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.managers.LiIAPmanagerInterface;

import com.renbedor.VirtualGood.VirtualGood;

public abstract class LiCallbackVirtualGoodRequest {
	
	private final Handler mHandler;
	
	/**
	 * Reads the handler once, so every post from this instance targets the same handler.
	 */
	public LiCallbackVirtualGoodRequest() {
		mHandler = LiIAPmanagerInterface.getHandler();
	}
	
	public void postActionFailed(final IAP.LiIapAction action, final VirtualGood item, final LiErrorHandler errors) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				onActionFailed(action, item, errors);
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
