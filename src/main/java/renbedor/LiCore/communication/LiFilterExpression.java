package renbedor.LiCore.communication;

import renbedor.LiCore.LiField;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * 
 * this class represent of filter.
 * 
 */
class LiFilterExpression extends LiFilters {

	/**
	 * This holds one of three shapes: two filters joined by cond, a list of filters joined by
	 * cond, or a field tested against a list of values.
	 */
	private static String OR = "$or";
	private static String AND = "$and";
	private static String IN = "$in";
	private static final String NOT_EQUAL = "$ne";
	LiFilters.Condition cond;
	private LiField field;
	private List<Object> listVals;
	LiFilters filter1;
	LiFilters filter2;
	private boolean NotOpernad=false;

	private List<LiFilters> listFilters2;

	/**
	 * build a basic expression with the given parameters.
	 * 
	 * @param basic1
	 *            The filter of left.
	 * @param condition
	 *            The condition
	 * @param basic2
	 *            the value to compare.
	 */
	public LiFilterExpression(LiFilters basic1, LiFilters.Condition condition, LiFilters basic2) {
		this.cond = condition;
		this.filter1 = basic1;
		this.filter2 = basic2;
	}

	/**
	 * build a basic expression with the given parameters.
	 * 
	 * @param basic2
	 *            the filters to combine.
	 * @param condition
	 *            The condition
	 */
	public LiFilterExpression(List<LiFilters> basic2, LiFilters.Condition condition) {
		this.cond = condition;
		this.filter1 = null;
		this.filter2 = null;
		this.listFilters2 = basic2;
	}

	/**
	 * build a basic expression with the given parameters.
	 * 
	 * @param field
	 *            The field.
	 * @param condition
	 *            The condition
	 * @param value
	 *            the value to compare.
	 */
	public LiFilterExpression(LiField field, LiFilters.Condition condition, List<Object> value) {
		this.cond = condition;
		this.field = field;
		this.listVals = value;
	}

	/**
	 * add "NOT" to the expression
	 * 
	 * @return the current expression with "NOT"
	 */
	@Override
	public LiFilterExpression NOT() {
		this.NotOpernad = true;
		return this;
	}

	/**
	 * Conversion to string representation
	 */
	@Override
	public String toString() {
		StringBuilder statement = new StringBuilder();

		String statementOperand = "";
		// NONE renders filter1 alone, so filter1 must be set, and the NOT flag is not applied.
		switch (this.cond) {
		case NONE:
			statement.append(this.filter1.toString() + " ");
			return statement.toString();
		case AND:
			statementOperand = "AND ";
			break;
		case OR:
			statementOperand = "OR ";
			break;
		}

		if (filter1 != null)
			statement.append(" (" + filter1.toString() + ") ");

		if (filter2 != null)
			statement.append(" " + statementOperand + " (" + filter2.toString() + ") ");

		// The operand follows each element, and the last one is cut off. For example, [a, b] with
		// AND gives "(a) AND (b) ".
		if (listFilters2 != null && !listFilters2.isEmpty()) {
			for (LiFilters element : listFilters2) {
				statement.append("(" + element.toString() + ")");
				statement.append(" " + statementOperand);
			}
			statement = new StringBuilder(statement.substring(0, statement.length() - statementOperand.length()));
		}

		// The field form replaces anything built above. Dates are written as quoted milliseconds
		// and quotes are doubled, e.g. [1, "x"] gives "f in ('1','x')".
		if (listVals != null && field != null) {

			statement = new StringBuilder(field.toString() + " in (");
			for (Object val : listVals) {
				if (val instanceof Date) {
					long timeStamp = ((Date) val).getTime();
					statement.append("'" + String.valueOf(timeStamp) + "',");
				} else if (val instanceof GregorianCalendar) {
					long timeStamp = ((GregorianCalendar) val).getTimeInMillis();
					statement.append("'" + String.valueOf(timeStamp) + "',");
				} else
					statement.append("'" + String.valueOf(val).replace("'", "''") + "',");
			}
			// The final comma, if any, is replaced by the closing bracket; no values give "f in ()".
			statement = new StringBuilder(statement.substring(0, listVals.isEmpty() ? statement.length() : statement.lastIndexOf(",")) + ")");
		}
		if(NotOpernad)
			statement = new StringBuilder("( NOT " + statement.toString() +")");

		// The whole result is wrapped in parentheses so it can be nested inside a larger
		// expression.
		return "(" + statement.toString() + ")";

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
		LiJSONObject jobj = new LiJSONObject();
		LiJSONArray jInnerobj = new LiJSONArray();
		try {

			// A child may wrap its expression in its filters field. That is tried first, and then
			// the child itself as a basic expression.
			if (this.filter1 != null) {
				if (this.filter1.filters instanceof LiFilterExpression) {
					LiJSONObject temp = ((LiFilterExpression) this.filter1.filters).toMongoJsonObj(kClassName, FK_JsonObject);
					if (temp != null)
						jInnerobj.put(temp);
				} else if (this.filter1.filters instanceof LiBasicExpression) {
					LiJSONObject temp = ((LiBasicExpression) this.filter1.filters).toMongoJsonObj(kClassName, FK_JsonObject);
					if (temp != null)
						jInnerobj.put(temp);
				} else if (this.filter1 instanceof LiBasicExpression) {
					LiJSONObject temp = ((LiBasicExpression) this.filter1).toMongoJsonObj(kClassName, FK_JsonObject);
					if (temp != null)
						jInnerobj.put(temp);
				}
			}

			// The list of filters is used only when filter2 is absent.
			if (this.filter2 != null) {
				if (this.filter2.filters instanceof LiFilterExpression) {
					LiJSONObject temp = ((LiFilterExpression) this.filter2.filters).toMongoJsonObj(kClassName, FK_JsonObject);
					if (temp != null)
						jInnerobj.put(temp);
				} else if (this.filter2.filters instanceof LiBasicExpression) {
					LiJSONObject temp = ((LiBasicExpression) this.filter2.filters).toMongoJsonObj(kClassName, FK_JsonObject);
					if (temp != null)
						jInnerobj.put(temp);
				} else if (this.filter2 instanceof LiBasicExpression) {
					LiJSONObject temp = ((LiBasicExpression) this.filter2).toMongoJsonObj(kClassName, FK_JsonObject);
					if (temp != null)
						jInnerobj.put(temp);
				}
			} else if (listFilters2 != null && !listFilters2.isEmpty()) {
				for (LiFilters element : listFilters2) {
					if (element.filters instanceof LiFilterExpression) {
						LiJSONObject temp = ((LiFilterExpression) element.filters).toMongoJsonObj(kClassName, FK_JsonObject);
						if (temp != null)
							jInnerobj.put(temp);
					} else if (element.filters instanceof LiBasicExpression) {
						LiJSONObject temp = ((LiBasicExpression) element.filters).toMongoJsonObj(kClassName, FK_JsonObject);
						if (temp != null)
							jInnerobj.put(temp);
					} else if (element instanceof LiBasicExpression) {
						LiJSONObject temp = ((LiBasicExpression) element).toMongoJsonObj(kClassName, FK_JsonObject);
						if (temp != null)
							jInnerobj.put(temp);
					}
				}
			}

			if (listVals != null && field != null) {
				String mFieldName = this.field.toString();
				boolean isID = false;
				// Values for the id field are wrapped as {"$oid": v}. A field whose name is a
				// suffix of the class name plus "LastUpdate" is sent as "UT".
				if ((kClassName + "ID").equals(this.field.toString())) {
					isID = true;
					mFieldName = LiCoreDBBuilder.COL_ID;
				} else if ((kClassName + "LastUpdate").endsWith(this.field.toString())) {
					mFieldName = "UT";
				}
				LiJSONObject job = new LiJSONObject();
				LiJSONArray inArrayVals = new LiJSONArray();
				for (Object val : listVals) {
					if (val instanceof Date) {
						LiJSONObject jsonDate = new LiJSONObject();
						long timeStamp = ((Date) val).getTime();
						inArrayVals.put(jsonDate.put("$date", timeStamp));
					} else if (val instanceof GregorianCalendar) {
						LiJSONObject jsonDate = new LiJSONObject();
						long timeStamp = ((GregorianCalendar) val).getTimeInMillis();
						inArrayVals.put(jsonDate.put("$date", timeStamp));
					} else if (isID) {
						LiJSONObject jsonId = new LiJSONObject();
						inArrayVals.put(jsonId.put("$oid", val));
					} else
						inArrayVals.put(val);
				}
				job.put(IN, inArrayVals);
				jobj.put(mFieldName, job);
			}
			// NONE replaces everything with filter1's own Mongo form. AND and OR store the
			// collected children under $and or $or, next to any $in entry.
			switch (this.cond) {
			case NONE:
				jobj = this.filter1.toMongoJsonObj(kClassName, FK_JsonObject);
				break;
			case AND:
				jobj.put(AND, jInnerobj);
				break;
			case OR:
				jobj.put(OR, jInnerobj);
				break;
			}
		} catch (LiJSONException e) {
			// If JSON building fails, whatever was built so far is returned.
			e.printStackTrace();
		}
		if(NotOpernad)
		try {
			jobj = new LiJSONObject().put(NOT_EQUAL, new LiJSONArray().put(jobj));
		} catch (LiJSONException e) { }
		return jobj;
	}

}
