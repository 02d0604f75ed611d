/*
 * Carries the search and sort clause arrays supplied when a report is generated.
 */
package com.quateren.report.model;

public class ReportInputParameters {

	ColumnSearchClause[] searchClauses;
	ColumnSortClause[] sortClauses;
}
