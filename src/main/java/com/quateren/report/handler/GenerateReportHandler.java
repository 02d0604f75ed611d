/*
 * Names a per-user report data table from the report id, the user id and a hint, and wraps that
 * name in a new ReportDataTable.
 */
package com.quateren.report.handler;

import com.quateren.report.model.Report;
import com.quateren.report.model.ReportDataTable;
import com.quateren.report.model.ReportInputParameters;

public class GenerateReportHandler {
	private int userId;
	private Report report;

	public GenerateReportHandler(int userId, Report report) {
		this.userId = userId;
		this.report = report;
	}

	public String generateReportDataTableName(int hintId) {
		// Example: report id SALES, user 7 and hint -42 give SALES_7_-42; a negative hint keeps
		// its minus sign.
		return report.getId() +"_" + userId + "_" + hintId ;
	}

	public ReportDataTable handle(ReportInputParameters repInParams) {
		// ReportInputParameters does not override hashCode, so the hint is Object's identity hash
		// and differs for each parameters object.
		String repDataTableName = generateReportDataTableName(repInParams.hashCode());
		ReportDataTable repDataTable = new ReportDataTable(repDataTableName);


		return repDataTable;
	}

}
