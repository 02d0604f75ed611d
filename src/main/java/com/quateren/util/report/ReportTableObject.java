/*
 * Holds a session id, a server info string and a report id, given to the constructor, in public
 * mutable fields.
 */
package com.quateren.util.report;

public class ReportTableObject {
	
	public ReportTableObject(String sessionId, String serverInfo,String reportId)
	{		
			this.sessionId = sessionId;
			this.serverInfo = serverInfo;
			this.reportId = reportId;
	}
	public String sessionId=null;
	public String serverInfo=null;
	public String reportId = null;
}
