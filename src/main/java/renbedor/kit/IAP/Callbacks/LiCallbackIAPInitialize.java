/*
 * Callback contract with one method for successful initialisation and one for errors.
 */
package renbedor.kit.IAP.Callbacks;

import renbedor.LiCore.LiErrorHandler;

public abstract class LiCallbackIAPInitialize {

	public abstract void onSuccessfullyInit(); 
	
	public abstract void errorReceiver(String responseText, LiErrorHandler errors); 
}
