/*
 * Builds ReportCache objects and keeps them in a static map keyed by a cache id, so later lookups
 * reuse the same loaded instance. The shorter overloads fall back to the default resource name and
 * use the resource itself as the id.
 */
package com.quateren.util.report;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportCacheFactory {
	static Logger logger = LogManager.getLogger(ReportCacheFactory.class);
	public static final String REPORT_XML_FILENAME = "app/Report.xml";
	/**
	 * Shared by all callers; reads and writes to it go only through the synchronized
	 * getReportCache below.
	 */
	private static Map reportCacheMap = new HashMap();
	
	
	public static ReportCache getReportCache() {
		return getReportCache(REPORT_XML_FILENAME);
	}
	
	public static ReportDetails getReportDetails(String reportId) {
		return getReportDetails(REPORT_XML_FILENAME, reportId);
	}
	
	public static ReportDetails getReportDetails(String resource, String reportId) {
		return getReportCache(resource).getReportDetails(reportId);
	}
	
	public static ReportCache getReportCache(String resource) {
		return getReportCache(resource, new String[] { resource });
	}
	
	/**
	 * The resourceList matters only when this id has no cache yet; later calls return the stored
	 * cache whatever list they pass.
	 */
	public static synchronized ReportCache getReportCache(String reportCacheId, String[] resourceList) {	
		
		ReportCache reportCache = (ReportCache)reportCacheMap.get(reportCacheId);
		
		if(reportCache == null) {
			reportCache = new ReportCache(resourceList);
			
			// A cache whose init fails is still returned but not stored, so the next call for the
			// same id builds and loads it again.
			if(reportCache.init()) {
				reportCacheMap.put(reportCacheId, reportCache);
			} else {
				logger.error("Failed to load resources for :" + reportCacheId + "::" + StringUtils.join(resourceList, ", "));
			}
		}
		return reportCache;
	}
}
