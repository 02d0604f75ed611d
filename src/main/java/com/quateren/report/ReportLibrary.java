/*
 * Keeps one static map from report id to Report, shared by every caller. addReport registers
 * entries and getReport looks them up. getReport turns a null map or an unknown id into
 * ReportConfigException, so it never returns null to callers such as ReportService.
 */
package com.quateren.report;

import com.quateren.report.model.Report;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ReportLibrary {

	/**
	 * Shared by all instances. It can be replaced through setReportLibraryMap, and getReport
	 * treats a null map as unconfigured.
	 */
	static Map reportLibraryMap = new HashMap();

	public ReportLibrary() {
		super();
	}

	public static Map getReportLibraryMap() {
		return reportLibraryMap;
	}

	public static void setReportLibraryMap(Map reportLibraryMap) {
		ReportLibrary.reportLibraryMap  = reportLibraryMap;
	}

	public static Report addReport(String reportId, Report report) {
		if(StringUtils.isEmpty(reportId) || report == null) {
			throw new IllegalArgumentException("Invalid(null or empty) reportId or report:<" + reportId + "," + report + ">");
		}
		// A repeated id replaces the earlier entry, whose Report is returned; a new id returns
		// null.
		return (Report)reportLibraryMap.put(reportId,report);
	}

	public static Report getReport(String reportId) {
		if(reportLibraryMap == null) {
			throw new ReportConfigException("ReportLibrary not configured");
		}
		Report report = (Report)reportLibraryMap.get(reportId);
		if(report == null) {
			throw new ReportConfigException("No report configured in the Report Library for :" + reportId);
		}
		return report;
	}




}
