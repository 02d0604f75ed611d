/*
 * Pairs a ReportColumn with a sort direction; arrays of these are held by ReportInputParameters
 * and passed to ReportDBManager.
 */
package com.quateren.report.model;

public class ColumnSortClause {
	public static final boolean SORT_ASC = true;
	public static final boolean SORT_DESC = false;

	ReportColumn reportColumn;

	/**
	 * true means ascending (SORT_ASC) and false descending; the default is false.
	 */
	boolean sortDir;


	public ReportColumn getReportColumn() {
		return reportColumn;
	}
	public void setReportColumn(ReportColumn reportColumn) {
		this.reportColumn = reportColumn;
	}
	public boolean isSortDir() {
		return sortDir;
	}
	public void setSortDir(boolean sortDir) {
		this.sortDir = sortDir;
	}
}
