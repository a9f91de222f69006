/*
 * Builds filter trees for queries. Each LiFilters holds an inner expression in filters: either a
 * LiBasicExpression, which compares one field with a value, or a LiFilterExpression, which joins
 * filters by a Condition or holds an IN list of values. NOT, toString and toMongoJsonObj check the
 * runtime type of that inner expression and delegate to it. A filter made by the no-argument
 * constructor keeps filters null, so it negates to null, prints as an empty string and converts to
 * null.
 */
package renbedor.LiCore.communication;

import renbedor.LiCore.LiField;
import renbedor.LiJson.LiJSONObject;

import java.util.List;

public class LiFilters {

	public static enum Condition {
		NONE, AND, OR, IN
	}

	public static enum Operation {
		EQUAL, GREATER_THAN, LESS_THAN, GREATER_THAN_OR_EQUAL, LESS_THAN_OR_EQUAL, LIKE, NOT_EQUAL, INRADIUS
	}

	/**
	 * Shares the other filter's inner expression by reference rather than building a new one.
	 */
	protected LiFilters(LiFilters item) {
		filters = item.filters;
	}

	protected LiFilters() {

	}

	protected LiFilters(String field, Operation operation, Object value) {
		filters = new LiBasicExpression(field, operation, value);
	}

	public LiFilters(LiField lifield, Operation operation, Object value) {
		filters = new LiBasicExpression(lifield, operation, value);
	}

	public LiFilters(LiField lifield, List<Object> value) {
		filters = new LiFilterExpression(lifield, Condition.IN, value);
	}

	public LiFilters(LiFilters lifilter, Condition condition, LiFilters lifilter2) {
		filters = new LiFilterExpression(lifilter, condition, lifilter2);
	}

	public LiFilters(List<LiFilters> lifilter2, Condition condition) {
		filters = new LiFilterExpression(lifilter2, condition);
	}

	public LiFilters NOT() {
		return filters instanceof LiFilterExpression ? ((LiFilterExpression) filters).NOT() : filters instanceof LiBasicExpression ? ((LiBasicExpression) filters).NOT()
				: null;
	}

	public String toString() {
		return filters instanceof LiFilterExpression ? ((LiFilterExpression) filters).toString() : filters instanceof LiBasicExpression ? ((LiBasicExpression) filters).toString()
				: "";
	}

	protected LiFilters filters;

	public LiJSONObject toMongoJsonObj(String kClassName, LiJSONObject FK_JsonObject) {
		return filters instanceof LiFilterExpression ? ((LiFilterExpression) filters).toMongoJsonObj(kClassName, FK_JsonObject) : filters instanceof LiBasicExpression ? ((LiBasicExpression) filters)
				.toMongoJsonObj(kClassName, FK_JsonObject) : null;
	}

	/**
	 * Matches the single record whose _id equals the given user id.
	 */
	public static LiFilters getFilterForProfileRequest(String UserId) {
		return new LiFilters("_id", Operation.EQUAL, UserId);
	}

}
