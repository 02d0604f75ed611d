/*
 * Static operations on report data tables: build one from a query and parameter list, sort it into
 * a sequence column by sort clauses, delete or truncate it, and clean up temporary tables. Each
 * method returns false and does nothing else.
 */
package com.quateren.report.db;

import com.quateren.report.model.ColumnSortClause;

import java.util.List;

public class ReportDBManager {

	public static boolean generateReportDataTable(String reportDataTableName,String query,List paramList) {
		return false;
	}

	public static boolean sortReportDataTable(String tableName,String sequenceColName, ColumnSortClause[] sortClauses) {
		return false;
	}

	public static boolean deleteTable(String tableName) {
		return false;
	}

	public static boolean truncateTable(String tableName) {
		return false;
	}



	public static boolean cleanupTempTables() {
		return false;
	}

}
