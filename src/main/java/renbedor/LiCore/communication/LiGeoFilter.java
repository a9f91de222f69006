/*
 * Holds a point, a radius and a field prefix for a distance query, and renders them either as a
 * SQL select fragment or as an INRADIUS expression.
 */
package renbedor.LiCore.communication;

import renbedor.LiCore.LiLocation;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;

public final class LiGeoFilter {
	public LiLocation location;
	public double Radius;
	public String field;
	public String ClassName;

	
	protected LiGeoFilter(LiLocation location, double Radius, String field)
	{
		this.location=location;
		this.Radius=Radius;
		this.field=field;
	}

	@Override
	public String toString() {

		  double coslat=Math.cos(LiUtility.deg2rad(location.getLatitude()));
		  double sinlat=Math.sin(LiUtility.deg2rad(location.getLatitude()));
		  double coslng=Math.cos(LiUtility.deg2rad(location.getLongitude()));
		  double sinlng=Math.sin(LiUtility.deg2rad(location.getLongitude()));
		  // The leading comma lets this fragment follow other select columns. Column names are the
		  // field, then the latitude or longitude column name, then COS or SIN. The current
		  // point's sines and cosines are written in as literal numbers, and the whole expression
		  // has the form of the spherical law of cosines.
		  String strQuery=", ("+coslat+"*"+field+LiCoreDBBuilder.COL_Latitude+"COS * ("+field+LiCoreDBBuilder.COL_Longitude+"COS*"+coslng+"+"+field+LiCoreDBBuilder.COL_Longitude+"SIN*"+sinlng+")+"+sinlat+"*"+field+LiCoreDBBuilder.COL_Latitude+"SIN) AS DistanceFromCurrent";
		return strQuery;
	}
	
	public LiBasicExpression getGeoBasicFilter()
	{
	    return new LiBasicExpression(field, LiFilters.Operation.INRADIUS, this.location, this.Radius);
	}
	
	
}
