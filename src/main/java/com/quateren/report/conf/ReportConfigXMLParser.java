/*
 * Declares only a no-argument constructor, with no state or parsing logic.
 */
package com.quateren.report.conf;

public class ReportConfigXMLParser
{

	public ReportConfigXMLParser() {
		super();
	}
}
