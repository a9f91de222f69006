package renbedor.LiCore;

import android.location.Location;

import renbedor.LiCore.communication.LiUtility;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;

/**
 * 
 * LiLocationRepresentation of a physical geographical point represented by
 * longitude and latitude
 * 
 * 
 */
public final class LiLocation extends Location {

	/**
	 * Micro degrees: 1 degree is 1,000,000, so a longitude of 34.78 gives about 34,780,000, and
	 * the cast truncates toward zero. The largest value, 180 degrees, is 180,000,000 and fits in
	 * an int.
	 */
	private float microDegreeScale = 1E6f;

	String TAG = LiLocation.class.getSimpleName();

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// //////////////// INITIALIZATIONS /////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Use it to initialize a LiLocation with a it's longitude and latitude
	 * values; out of range values are replaced by 0
	 * 
	 * @param longitude
	 *            longitude degree value
	 * @param latitude
	 *            latitude degree value
	 */

	public LiLocation(double longitude, double latitude) {
		super("");
		// Longitude comes first. If either value is out of range, both are reset to 0, so (200,
		// 45) becomes (0, 0).
		if (longitude < -180 || longitude > 180 || latitude < -90 || latitude > 90) {
			LiLogger.logWarning(TAG, "Longitude values need to be between -90 to 90."
					+ "/nLatitude values need to be between -180 to 180.");
			longitude = latitude = 0;
		}
		super.setLongitude(longitude);
		super.setLatitude(latitude);
	}

	/**
	 * Use it to initialize a LiLocation with a it's longitude and latitude
	 * values; out of range values are replaced by 0
	 * 
	 * @param longitude
	 *            longitude degree value
	 * @param latitude
	 *            latitude degree value
	 */

	public LiLocation(float longitude, float latitude) {
		super("");
		// Same rule as the double constructor.
		if (longitude < -180 || longitude > 180 || latitude < -90 || latitude > 90) {
			LiLogger.logWarning(TAG, "Longitude values need to be between -90 to 90."
					+ "/nLatitude values need to be between -180 to 180.");
			longitude = latitude = 0;
		}
		super.setLongitude(longitude);
		super.setLatitude(latitude);
	}

	/**
	 * 
	 * @param l
	 *            holding the longitude and latitude to be represented by this
	 *            LiLocation object
	 */
	public LiLocation(Location l) {
		// Copies all fields of l, including provider, time and accuracy.
		super(l);

	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// //////////////// Inherited Get' ers /////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 
	 * @return longitude value of this LiLocation object, rounded to two
	 *         decimal places
	 */

	public float getLongitudeFloat() {
		// The double is narrowed to float before rounding.
		return LiUtility.onlyTwoDecimalPlaces((float) getLongitude());
	}

	/**
	 * 
	 * @return latitude value of this LiLocation object, rounded to two
	 *         decimal places
	 */

	public float getLatitudeFloat() {
		return LiUtility.onlyTwoDecimalPlaces((float) getLatitude());
	}

	/**
	 * 
	 * @return longitude value of this LiLocation object in micro degrees
	 */

	public int getLongitudeInt() {
		return (int) (getLongitude() * microDegreeScale);
	}

	/**
	 * 
	 * @return latitude value of this LiLocation object in micro degrees
	 */

	public int getLatitudeInt() {
		return (int) (getLatitude() * microDegreeScale);
	}

	/**
	 * 
	 * @return Json Array reprisenting a Longin/ Laditude pare
	 */
	public LiJSONArray getJsonArrayRepresentation() {
		// The order is longitude then latitude, using the two-decimal float values. If a put
		// fails, the array built so far is returned.
		LiJSONArray geo_point = new LiJSONArray();
		try {
			geo_point.put(this.getLongitudeFloat());
			geo_point.put(this.getLatitudeFloat());
		} catch (LiJSONException e) {
			e.printStackTrace();
		}
		return geo_point;
	}
}
