/*
 * Unchecked exception thrown when a requested report, query index, column or parameter is not
 * configured.
 */
package com.quateren.report;

public class ReportConfigException extends RuntimeException {
	public ReportConfigException(String message) {
		super(message);
	}
}
