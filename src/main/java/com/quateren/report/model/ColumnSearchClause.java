package com.quateren.report.model;

/**
 * The search counterpart of ColumnSortClause: one report column compared with a value by one of
 * the CMP_ codes. The value is an SQL literal, except for LIKE, STARTS and ENDS, where it is the
 * text to look for.
 */
public class ColumnSearchClause implements SearchClause {

	ReportColumn reportColumn;
	String comparison;
	String value;

	public String getSQLClause() {
		String column = reportColumn.getTablePrefix() + "." + reportColumn.getFieldName();
		if (CMP_NOT_EQ.equals(comparison)) {
			return column + " <> " + value;
		} else if (CMP_LT.equals(comparison)) {
			return column + " < " + value;
		} else if (CMP_NOT_LT.equals(comparison)) {
			return column + " >= " + value;
		} else if (CMP_GT.equals(comparison)) {
			return column + " > " + value;
		} else if (CMP_NOT_GT.equals(comparison)) {
			return column + " <= " + value;
		} else if (CMP_LIKE.equals(comparison)) {
			return column + " like '%" + value.replaceAll("'", "''") + "%'";
		} else if (CMP_STARTS.equals(comparison)) {
			return column + " like '" + value.replaceAll("'", "''") + "%'";
		} else if (CMP_ENDS.equals(comparison)) {
			return column + " like '%" + value.replaceAll("'", "''") + "'";
		}
		return column + " = " + value;
	}
}
