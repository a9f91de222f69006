/*
 * Callback contract that hands a subclass an IAP action and its errors.
 */
package renbedor.kit.IAP.Callbacks;

import renbedor.LiCore.LiErrorHandler;
import renbedor.kit.IAP.IAP;

public abstract class LiCallbackIAPErrors {

	
	public abstract void errorReceiver(IAP.LiIapAction action, LiErrorHandler errors);
}
