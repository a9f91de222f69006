/*
 * Callback base whose subclasses implement three hooks with no arguments: success, conflict and
 * failure.
 */
package renbedor.LiCore.communication;

public abstract class LiRequestObserver
{
	public abstract void onSuccesfulResponse();
	public abstract void onConflict();
	public abstract void onFailure();

}
