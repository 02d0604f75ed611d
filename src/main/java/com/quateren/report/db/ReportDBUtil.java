/*
 * Empty class in the db package, with no members.
 */
package com.quateren.report.db;

public class ReportDBUtil {
}
