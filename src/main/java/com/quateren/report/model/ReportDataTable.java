/*
 * Holds the name of a report data table plus a generated flag and a row count.
 * GenerateReportHandler creates it with a name built from report id, user id and a hint.
 */
package com.quateren.report.model;

public class ReportDataTable {

	private String tableName;
	/**
	 * These stay false and zero until a caller sets them.
	 */
	private boolean generated;
	private int rowCount;
	public ReportDataTable(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public boolean isGenerated() {
		return generated;
	}
	public void setGenerated(boolean generated) {
		this.generated = generated;
	}
	public int getRowCount() {
		return rowCount;
	}
	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}
}
