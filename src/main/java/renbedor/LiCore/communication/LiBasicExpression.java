package renbedor.LiCore.communication;

import renbedor.LiCore.LiField;
import renbedor.LiCore.LiLocation;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.util.GregorianCalendar;

/**
 * 
 * the class represent a basic expression.
 * 
 */
public final class LiBasicExpression extends LiFilters {

	Operation operation;
	String FieldName;
	String FieldNameSQL;
	Object objValue;
	double radius;
	boolean NotOpernad = false;
	boolean isDate = false;

	/**
	 * build a basic expression with the given parameters.
	 * 
	 * @param fieldName
	 *            The field.
	 * @param operation
	 *            The operation
	 * @param value
	 *            the value to compare.
	 */
	public LiBasicExpression(LiField fieldName, Operation operation, Object value) {
		// LIKE needs a String, and range comparisons need a number, a date or a hex string. Any
		// other value returns early with operation left null, so toString gives "" and
		// toMongoJsonObj gives an empty object.
		if (operation == Operation.LIKE) {
			if (!(value instanceof String))
				return;
		} else if (operation == Operation.GREATER_THAN || operation == Operation.GREATER_THAN_OR_EQUAL
				|| operation == Operation.LESS_THAN || operation == Operation.LESS_THAN_OR_EQUAL) {

			if (!(value instanceof Integer) && !(value instanceof Float) && !(value instanceof Long)
					&& !(value instanceof Double) && !(value instanceof GregorianCalendar)
					&& !(value instanceof java.util.Date) && !(value instanceof String && LiUtility.isHex((String) value)))
				return;
		}
		// Dates are stored as epoch milliseconds. isDate makes the Mongo form wrap them as
		// {"$date": ms}.
		if (value instanceof GregorianCalendar) {
			FieldName = fieldName.toString();
			FieldNameSQL = fieldName.toString();
			this.operation = operation;
			objValue = ((GregorianCalendar) value).getTimeInMillis();
			this.isDate = true;
		} else if (value instanceof java.util.Date) {
			FieldName = fieldName.toString();
			FieldNameSQL = fieldName.toString();
			this.operation = operation;
			objValue = ((java.util.Date) value).getTime();
			this.isDate = true;
		} else if (operation != Operation.INRADIUS) {
			FieldName = fieldName.toString();
			FieldNameSQL = fieldName.toString();
			this.operation = operation;
			objValue = value;
		}
		// Only the Mongo name is remapped, so a field ending in "LastUpdate" is sent as "UT" while
		// FieldNameSQL keeps the original for SQL. INRADIUS needs the radius of the location
		// constructor, so here it sets no field and the expression stays empty.
		if (FieldName != null && FieldName.endsWith("LastUpdate")) {
			FieldName = "UT";
		}
	}

	/**
	 * build a basic expression with the given parameters.
	 * 
	 * @param FieldName
	 *            The field.
	 * @param operation
	 *            The operation
	 * @param value
	 *            the value to compare.
	 * @param radius
	 *            the Radius of this object.
	 */
	protected LiBasicExpression(String FieldName, Operation operation, LiLocation value, double radius) {
		this.FieldName = FieldName;
		this.FieldNameSQL = FieldName;
		this.operation = operation;
		this.objValue = value;
		this.radius = radius;
	}

	/**
	 * build a basic expression with the given parameters.
	 * 
	 * @param FieldName
	 *            The field.
	 * @param operation
	 *            The operation
	 * @param value
	 *            the value to compare.
	 */
	protected LiBasicExpression(String FieldName, Operation operation, Object value) {
		if (operation == Operation.LIKE) {
			if (!(value instanceof String))
				return;
		} else if (operation == Operation.GREATER_THAN || operation == Operation.GREATER_THAN_OR_EQUAL
				|| operation == Operation.LESS_THAN || operation == Operation.LESS_THAN_OR_EQUAL) {

			if (!(value instanceof Integer) && !(value instanceof Float) && !(value instanceof Long)
					&& !(value instanceof Double) && !(value instanceof GregorianCalendar)
					&& !(value instanceof java.util.Date) && !(value instanceof String && LiUtility.isHex((String) value)))
				return;
		}
		if (value instanceof GregorianCalendar) {
			this.FieldName = FieldName.toString();
			this.FieldNameSQL = FieldName.toString();
			this.operation = operation;
			objValue = ((GregorianCalendar) value).getTimeInMillis();
			this.isDate = true;
		} else if (value instanceof java.util.Date) {
			this.FieldName = FieldName.toString();
			this.FieldNameSQL = FieldName.toString();
			this.operation = operation;
			objValue = ((java.util.Date) value).getTime();
			this.isDate = true;
		} else if (operation != Operation.INRADIUS) {
			this.FieldName = FieldName.toString();
			this.FieldNameSQL = FieldName.toString();
			this.operation = operation;
			objValue = value;
		}
	}

	/**
	 * add "NOT" to the expression
	 * 
	 * @return the current expression with "NOT"
	 */
	@Override
	public LiBasicExpression NOT() {
		// This only sets a flag and returns this for chaining. The negation is applied when the
		// expression is rendered.
		NotOpernad = true;
		return this;
	}

	/**
	 * Conversion to string representation
	 */
	@Override
	public String toString() {
		String statement = "";

		if (operation == null) {
			statement = "";
		} else {
			statement = FieldNameSQL + " ";
			String element = "";
			// Quotes are doubled for an SQL literal, e.g. O'Neil becomes 'O''Neil'. Booleans
			// become 1 or 0.
			if (objValue instanceof String)
				element = "'" + ((String) objValue).replace("'", "''") + "' ";
			else if (objValue instanceof Boolean) {
				if ((Boolean) objValue)
					element = " 1 ";
				else
					element = " 0  ";
			} else
				element = objValue + " ";
			switch (operation) {
			case EQUAL:
				statement += "= " + element;
				break;
			case GREATER_THAN:
				statement += "> " + element;
				break;
			case LESS_THAN:
				statement += "< " + element;
				break;
			case GREATER_THAN_OR_EQUAL:
				statement += ">= " + element;
				break;
			case LESS_THAN_OR_EQUAL:
				statement += "<= " + element;
				break;
			case LIKE:
				// The trailing space is dropped and every quote is removed, including the ones
				// added above, and then the value is quoted again. For example, "a%" becomes LIKE
				// 'a%'.
				if (element.endsWith(" "))
					element = element.substring(0, element.length() - 1);
				statement += "LIKE '" + element.replaceAll("'", "") + "'";
				break;
			case NOT_EQUAL:
				statement = "NOT " + statement + " " + "=" + " " + element;
				break;
			case INRADIUS:
				LiLocation value = (LiLocation) objValue;
				// This emits cos(lat1)cos(lat2)cos(lng1-lng2) + sin(lat1)sin(lat2), the cosine of
				// the angular distance, as a select column named distance. Columns suffixed COS or
				// SIN must hold the precomputed values of the stored coordinates. Larger values
				// mean nearer points, and radius is not used here.
				double coslat = Math.cos(LiUtility.deg2rad(value.getLatitude()));
				double sinlat = Math.sin(LiUtility.deg2rad(value.getLatitude()));
				double coslng = Math.cos(LiUtility.deg2rad(value.getLongitude()));
				double sinlng = Math.sin(LiUtility.deg2rad(value.getLongitude()));

				statement = "(" + coslat + "*" + FieldNameSQL + LiCoreDBBuilder.COL_Latitude + "COS*" + "(" + FieldNameSQL
						+ LiCoreDBBuilder.COL_Longitude + "COS*" + coslng + "+" + FieldNameSQL + LiCoreDBBuilder.COL_Longitude + "SIN*" + sinlng + ")" + "+"
						+ sinlat + "*" + FieldNameSQL + LiCoreDBBuilder.COL_Latitude + "SIN" +
						") AS distance";

				break;
			}
			// INRADIUS produces a column rather than a condition, so NOT is never put in front of
			// it.
			if (operation != Operation.INRADIUS) {
				if (NotOpernad)
					statement = " NOT " + statement;
				else
					statement = "" + statement;
			}
		}
		return statement;
	}

	/**
	 * Bridge method used to get the Mongo Json representation of this
	 * expression.
	 * 
	 * @param kClassName
	 *            the class name of the filter expression.
	 * @param FK_JsonObject
	 *            Representing local database param (XXX___ID : ...)
	 * @return The expression as Json Object.
	 */
	@Override
	public LiJSONObject toMongoJsonObj(String kClassName, LiJSONObject FK_JsonObject) {
		LiJSONObject jobj = null;
		if (this.operation == null) {
			jobj = new LiJSONObject();
		} else {
			String mFieldName = FieldName;
			jobj = new LiJSONObject();

			LiJSONObject jInnerobj = new LiJSONObject();
			LiJSONObject jInnerDateobj = new LiJSONObject();

			// A field named after the class plus "ID" is sent under the id column name.
			if ((kClassName + "ID").equals(FieldName)) {
				mFieldName = LiCoreDBBuilder.COL_ID;
			}
			Object jsonValue;
			try {
				if (isDate) {
					jInnerDateobj.put("$date", objValue);
					jsonValue = jInnerDateobj;
				} else {
					jsonValue = objValue;
				}

				switch (operation) {
				case EQUAL:
					jobj.put(mFieldName, jsonValue);
					break;
				case GREATER_THAN:
					jInnerobj.put(GREATER_THAN, jsonValue);
					jobj.put(mFieldName, jInnerobj);
					break;
				case LESS_THAN:
					jInnerobj.put(LESS_THAN, jsonValue);
					jobj.put(mFieldName, jInnerobj);
					break;
				case GREATER_THAN_OR_EQUAL:
					jInnerobj.put(GREATER_THAN_OR_EQUAL, jsonValue);
					jobj.put(mFieldName, jInnerobj);
					break;
				case LESS_THAN_OR_EQUAL:
					jInnerobj.put(LESS_THAN_OR_EQUAL, jsonValue);
					jobj.put(mFieldName, jInnerobj);
					break;
				case LIKE:
					String value = (String) jsonValue;

					// For a local foreign-key field, LIKE becomes an exact match after one leading
					// and one trailing % are stripped.
					if (FK_JsonObject != null && FK_JsonObject.has(mFieldName)) {
						if (value.startsWith("%"))
							value = value.replaceFirst("%", "");
						if (value.endsWith("%"))
							value = value.substring(0, value.length() - 1);
						jobj.put(mFieldName, value);
					} else {
						// Regex metacharacters are escaped first, so only the % at either edge
						// turns into .*. An inner % stays literal, the regex is anchored at both
						// ends as LIKE is, and matching ignores case.
						value = escapeForMongo(value);
						LiLogger.logInfo("Escape CharcterMongo", value);
						if (value.startsWith("%"))
							value = value.replaceFirst("%", ".*");
						if (value.endsWith("%"))
							value = (value.substring(0, value.length() - 1) + ".*");
						jInnerobj.put(LIKE_REGEX, "^" + value + "$");
						jInnerobj.put(LIKE_OPTION, "i");
						jobj.put(mFieldName, jInnerobj);
					}
					break;
				case NOT_EQUAL:
					jInnerobj.put(NOT_EQUAL, jsonValue);
					jobj.put(mFieldName, jInnerobj);
					break;
				case INRADIUS:
					jInnerobj.put(NEAR_SPHERE, ((LiLocation) jsonValue).getJsonArrayRepresentation());
					// The radius is divided by 6378, the Earth's radius in km, to give radians for
					// $nearSphere. For example, 10 km gives about 0.00157.
					jInnerobj.put(MAX_DISTANCE, (float) radius / 6378f);
					jobj.put(mFieldName, jInnerobj);
					break;
				}
				// NOT wraps the condition as {"$nor": [cond]}.
				if (NotOpernad)
					jobj = new LiJSONObject().put(NOT, new LiJSONArray().put(jobj));

			} catch (LiJSONException e) {
				// If JSON building fails, whatever was built so far is returned.
				e.printStackTrace();
			}
		}
		return jobj;
	}

	private static final String LIKE_REGEX = "$regex";
	private static final String LIKE_OPTION = "$options";
	private static final String MAX_DISTANCE = "$maxDistance";
	private static final String NEAR_SPHERE = "$nearSphere";
	private static final String NOT_EQUAL = "$ne";
	private static String GREATER_THAN = "$gt", LESS_THAN = "$lt", GREATER_THAN_OR_EQUAL = "$gte",
			LESS_THAN_OR_EQUAL = "$lte";
	private static String NOT = "$nor";

	/**
	 * Backslashes are replaced first so that the backslashes added for later characters are not
	 * escaped again.
	 */
	private String escapeForMongo(String text) {
		return text.replace("\\", "\\\\")
				.replace("[", "\\[")
				.replace("^", "\\^")
				.replace("$", "\\$")
				.replace(".", "\\.")
				.replace("|", "\\|")
				.replace("?", "\\?")
				.replace("*", "\\*")
				.replace("+", "\\+")
				.replace("(", "\\(")
				.replace(")", "\\)");
	}
}
