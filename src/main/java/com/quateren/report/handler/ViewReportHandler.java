package com.quateren.report.handler;

/**
 * Declares only a no-argument constructor and holds no state.
 */
public class ViewReportHandler {

	public ViewReportHandler() {
		super();
	}
}
