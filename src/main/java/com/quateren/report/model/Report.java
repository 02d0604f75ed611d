/*
 * A configured report definition, identified by id, with a name, a description, a cached flag and
 * an ordered list of ReportQuery objects addressed by position. Instances are stored in
 * ReportLibrary and handed to the handlers. The id also feeds data table names and the error
 * messages of lookups.
 */
package com.quateren.report.model;

import com.quateren.report.ReportConfigException;

import java.util.ArrayList;
import java.util.List;

public class Report {

	private String id;
	private String name;
	private String desc;
	private boolean cached;
	/**
	 * Elements are ReportQuery objects; order matters because getReportQuery finds them by
	 * position.
	 */
	private List reportQueryList;


	public Report(String id) {
		this.id = id;
		reportQueryList = new ArrayList();
	}

	public Report(String id,String name, String desc) {
		this.id = id;
		this.name = name;
		this.desc = desc;
		reportQueryList = new ArrayList();
	}




	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}


	public boolean isCached() {
		return cached;
	}

	public void setCached(boolean cached) {
		this.cached = cached;
	}

	public ReportQuery getReportQuery(int queryIndex) {
		// Checking bounds here makes a bad index fail with a ReportConfigException naming the
		// report. Example: with two queries, indexes 0 and 1 are valid, and 2 or -1 throw.
		if(queryIndex >=0 && queryIndex < reportQueryList.size())
			return (ReportQuery)reportQueryList.get(queryIndex);
		throw new ReportConfigException("Requested Query index " + queryIndex + " not valid for the report:" + getId());
	}
	public void addReportQuery(ReportQuery repCol) {
		reportQueryList.add(repCol);
	}
	public List getReportQueryList() {
		return reportQueryList;
	}
	/**
	 * Replaces the list wholesale; getReportQuery later casts its elements to ReportQuery.
	 */
	public void setReportQueryList(List reportQueryList) {
		this.reportQueryList = reportQueryList;
	}
}
