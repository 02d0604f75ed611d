/*
 * Binds a user id to report operations. Reports are resolved from ReportLibrary, and each call
 * then builds a fresh handler for generating or fetching data. The user id goes to
 * GenerateReportHandler, where it becomes part of the data table name.
 */
package com.quateren.report;

import com.quateren.report.handler.FetchReportDataHandler;
import com.quateren.report.handler.GenerateReportHandler;
import com.quateren.report.model.Report;
import com.quateren.report.model.ReportData;
import com.quateren.report.model.ReportInputParameters;
import com.quateren.report.util.IPaginable;

public class ReportService {

	private int userId;

	public ReportService(int userId) {
		this.userId = userId;
	}

	public Report getReport(String reportId) {
		return ReportLibrary.getReport(reportId);
	}

	public void generateReport(String reportId, ReportInputParameters repInParams) {
		// A missing report surfaces as ReportConfigException before any handler is built.
		generateReport(getReport(reportId), repInParams);
	}
	public void generateReport(Report report, ReportInputParameters repInParams) {
		GenerateReportHandler genRepHandler = new GenerateReportHandler(userId, report);
		// The ReportDataTable that handle returns is not kept here.
		genRepHandler.handle(repInParams);

	}

	public ReportData getReportData(Report report, IPaginable pager) {
		FetchReportDataHandler fetchRepDataHandler = new FetchReportDataHandler(report);
		return fetchRepDataHandler.handleFetch(pager);
	}

}
