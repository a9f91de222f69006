package renbedor.LiCore.Push;

import renbedor.LiCore.LiErrorHandler;

/**
 * This Interface handles the communication of asynchronous push methods!
 * 
 */public interface LiCallbackPush {
	/**
	 * This method will return if the asynchronous push method was executed
	 * successfully
	 */
	public void onComplete();

	/**
	 * @param error
	 *            This method will return if the asynchronous push method was
	 *            executed not successfully
	 */
	public void onFailure(LiErrorHandler error);
}
