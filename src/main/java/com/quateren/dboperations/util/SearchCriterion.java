/*
 * Builds SQL text fragments from a column name and SRCH_ operator codes. getWhereClause maps a
 * code to a comparison, getOrderByClause turns a flag string into a sort direction, and
 * getDefaultOperandList supplies comparison codes a caller can offer. The column name and inputs
 * are joined into the text exactly as given, so any quoting must already be in them.
 */
package com.quateren.dboperations.util;

import org.apache.commons.lang.BooleanUtils;

public class SearchCriterion {

	public static final String EQUALS				= "SRCH_EQUALS";
	public static final String LESS_THAN			= "SRCH_LESS_THAN";
	public static final String GREATER_THAN			= "SRCH_GREATER_THAN";
	public static final String NOT_EQUALS			= "SRCH_NOT_EQUALS";
	public static final String NOT_LESS_THAN		= "SRCH_NOT_LESS_THAN";
	public static final String NOT_GREATER_THAN		= "SRCH_NOT_GREATER_THAN";
	public static final String BETWEEN			= "SRCH_BETWEEN";
	public static final String LIKE	= "SRCH_LIKE";
	public static final String STARTS_WITH		= "SRCH_STARTS_WITH";
	public static final String ENDS_WITH		= "SRCH_ENDS_WITH";

	/**
	 * Builds a new array on each call holding seven codes; LIKE, STARTS_WITH and ENDS_WITH are
	 * left out.
	 */
	public static String[] getDefaultOperandList() {
		String [] toReturn ={
			EQUALS, 
			LESS_THAN, 
			GREATER_THAN, 
			NOT_EQUALS, 
			NOT_LESS_THAN, 
			NOT_GREATER_THAN, 
			BETWEEN};
		return toReturn;
	}

	public static String getOrderByClause(String colName, String sortDir) {
		// BooleanUtils.toBoolean is true only for "true", "on" or "yes" in any case; null or any
		// other value sorts descending, so "asc" yields "name desc".
		if (BooleanUtils.toBoolean(sortDir)) {
			return colName + " asc";
		} else {
			return colName + " desc";
		}
	}

	/**
	 * input2 is read only for BETWEEN, e.g. ("age", BETWEEN, "1", "9") gives "age between 1 and
	 * 9".
	 */
	public static String getWhereClause(String colName, String searchCriterion,
			String input1, String input2) {
		if (EQUALS.equals(searchCriterion)) {
			return colName + " = " + input1;
		} else if (LESS_THAN.equals(searchCriterion)) {
			return colName + " < " + input1;
		} else if (GREATER_THAN.equals(searchCriterion)) {
			return colName + " > " + input1;
		} else if (NOT_EQUALS.equals(searchCriterion)) {
			return colName + " <> " + input1;
		} else if (NOT_LESS_THAN.equals(searchCriterion)) {
			return colName + " >= " + input1;
		} else if (NOT_GREATER_THAN.equals(searchCriterion)) {
			return colName + " <= " + input1;
		} else if (BETWEEN.equals(searchCriterion)) {
			return colName + " between " + input1 + " and " + input2;
		} else if (LIKE.equals(searchCriterion)
				|| STARTS_WITH.equals(searchCriterion)
				|| ENDS_WITH.equals(searchCriterion)) {
			return colName + " like " + input1;
		} else {
			return colName + " = " + input1;
		}
	}


}
