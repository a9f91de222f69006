/*
 * Declares what the location code calls back with a fix (getLastBestLocation) or an error
 * (onFailure).
 */
package renbedor.LiCore;

public interface LiLocationCallback {
	public void getLastBestUpdatedLocation(LiLocation current_location, boolean isNearBy);
	public void getLastBestLocation(LiLocation current_location);
	public void onFailure(LiErrorHandler error);

}
