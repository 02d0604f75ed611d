/*
 * Created per fetch by ReportService with a Report. handleFetch returns a new, empty ReportData
 * whatever the pager or report.
 */
package com.quateren.report.handler;

import com.quateren.report.model.Report;
import com.quateren.report.model.ReportData;
import com.quateren.report.util.IPaginable;

public class FetchReportDataHandler {
	private Report report;

	public FetchReportDataHandler(Report report) {
		this.report = report;
	}

	public ReportData handleFetch(IPaginable pager) {
		return new ReportData();
	}

}
