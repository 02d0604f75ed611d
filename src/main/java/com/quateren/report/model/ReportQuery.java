/*
 * Holds one query of a report: its ordered columns, its parameters and a base WHERE clause, plus
 * the owning Report, whose id appears in error messages. Columns are found by alias or by
 * position, and parameters by source and name or by position. Each lookup throws
 * ReportConfigException when nothing matches, rather than returning null.
 */
package com.quateren.report.model;

import com.quateren.report.ReportConfigException;

import java.util.ArrayList;
import java.util.List;

public class ReportQuery {
	/**
	 * Must be non-null when a lookup fails, because the error message reads its id.
	 */
	private Report report;
	private List reportColumnList;
	private List reportParamList;
	private String baseWhereClause;

	public ReportQuery(Report report) {
		this.report = report;
		reportColumnList = new ArrayList();
		reportParamList = new ArrayList();
	}

	public Report getReport() {
		return report;
	}
	public void setReport(Report report) {
		this.report = report;
	}
	public ReportColumn getReportColumn(String fieldAlias) {
		// Builds a probe with the same alias. Because ReportColumn.equals ignores case, indexOf
		// returns the first column whose alias matches; for example, amount finds AMOUNT.
		ReportColumn lookupRepCol = new ReportColumn(fieldAlias);
		int fieldIndex = reportColumnList.indexOf(lookupRepCol);
		if(fieldIndex == -1) throw new ReportConfigException("Requested field " + fieldAlias + " not configured for the report:" + report.getId());
		return (ReportColumn)reportColumnList.get(fieldIndex);
	}
	public ReportColumn getReportColumn(int fieldIndex) {
		if(fieldIndex >=0 && fieldIndex < reportColumnList.size())
			return (ReportColumn)reportColumnList.get(fieldIndex);
		throw new ReportConfigException("Requested field index " + fieldIndex + " not valid for the report:" + report.getId());
	}
	public void addReportColumn(ReportColumn repCol) {
		// Duplicates are accepted. A later column with an equal alias cannot be reached by alias,
		// but it can still be reached by index.
		reportColumnList.add(repCol);
	}


	public List getReportColumnList() {
		return reportColumnList;
	}
	public void setReportColumnList(List reportColumnList) {
		this.reportColumnList = reportColumnList;
	}

	public ReportParameter getReportParam(String source,String name) {
		// Builds a probe with this source and name. ReportParameter.equals matches both without
		// regard to case, and the first match in list order wins.
		ReportParameter lookupRepParam = new ReportParameter(source,name);
		int fieldIndex = reportParamList.indexOf(lookupRepParam);
		if(fieldIndex == -1) throw new ReportConfigException("Requested field " + source +"."+name + " not configured for the report:" + report.getId());
		return (ReportParameter)reportParamList.get(fieldIndex);
	}
	public ReportParameter getReportParam(int paramIndex) {
		// Example: with three parameters, indexes 0 to 2 are valid, and -1 or 3 throw
		// ReportConfigException.
		if(paramIndex >=0 && paramIndex < reportParamList.size())
			return (ReportParameter)reportParamList.get(paramIndex);
		throw new ReportConfigException("Requested field index " + paramIndex + " not valid for the report:" + report.getId());
	}
	public void addReportParam(ReportParameter repParam) {
		// Duplicates are accepted. A later parameter with an equal source and name can be reached
		// only by index.
		reportParamList.add(repParam);
	}

	public List getReportParamList() {
		return reportParamList;
	}
	/**
	 * Replaces the list that both getReportParam lookups search; elements are cast to
	 * ReportParameter when retrieved.
	 */
	public void setReportParamList(List reportInputParamList) {
		this.reportParamList = reportInputParamList;
	}

	public String getBaseWhereClause() {
		return baseWhereClause;
	}
	public void setBaseWhereClause(String baseWhereClause) {
		this.baseWhereClause = baseWhereClause;
	}
}
