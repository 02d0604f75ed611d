/*
 * Contract for objects that render themselves as an SQL query string and can nest inside
 * CompositeQuery.
 */
package com.quateren.report.model;

public interface Query {
	String getSQLQuery();
}
