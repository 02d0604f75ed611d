/*
 * Contract for objects that render an SQL condition fragment. It also defines string constants for
 * joining operators and comparison kinds.
 */
package com.quateren.report.model;

public interface SearchClause {

	/**
	 * The words that composites can place between their children as the operation.
	 */
	public static final String OP_AND = "AND";
	public static final String OP_OR = "OR";
	/**
	 * Comparison kinds spelled as word codes rather than SQL symbols.
	 */
	public static final String CMP_EQ = "EQ";
	public static final String CMP_NOT_EQ = "NOT_EQ";
	public static final String CMP_LT = "LT";
	public static final String CMP_NOT_LT = "NOT_LT";
	public static final String CMP_GT = "GT";
	public static final String CMP_NOT_GT = "NOT_GT";
	public static final String CMP_LIKE = "LIKE";
	public static final String CMP_STARTS = "STARTS";
	public static final String CMP_ENDS = "ENDS";



	public String getSQLClause();

}
