/*
 * Assembles SQL statement text by plain string concatenation of caller-supplied table names,
 * column lists and clause fragments, with no quoting, escaping or parameter binding. The select
 * overloads all pass into the six-argument getSelectQuery, which appends clauses in SQL grammar
 * order and skips any that are empty. The update, delete and insert builders follow the same
 * pattern. The keyword constants carry their own surrounding spaces, so fragments are glued
 * together without extra separators. Every method is static and keeps no state between calls.
 */
package com.quateren.dboperations.util;

import com.quateren.util.CommonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class QueryBuilder {
    private static final String _INSERT_INTO_ = "insert into ";
    private static final String _SELECT_ = "select ";
    private static final String _UPDATE_ = "update ";
    private static final String _DELETE_FROM_ = "delete from ";
    private static final String _FROM_ = " from ";
    private static final String _IN_ = " in ";
    private static final String _SET_ = " set ";
    private static final String _WHERE_ = " where ";
    private static final String _VALUES_ = "values ";
    private static final String _ALL_COLUMNS_ = "*";
    private static final String _GROUP_BY_ = " group by ";
    private static final String _ORDER_BY_ = " order by ";
    private static final String _HAVING_ = " having ";
    /**
     * The open paren carries a leading space and the close paren a trailing one, so built
     * statements contain doubled and trailing spaces such as "in  (", which SQL treats as ordinary
     * whitespace.
     */
    private static final String _OPEN_PAREN_ = " (";
    private static final String _CLOSE_PAREN_ = ") ";
    private static final String _COMMA_SEP_ = ", ";
    private static final String _EMPTY_STRING_ = "";

    /*
     * For a small number of elements, generate a comma separated list of the
     * elements.
     * 
     * For example, COLUMN_NAME in ('A', 'B', 'C')
     * 
     */

    public static String getInClause(String columnName, Object[] values) {
        // Each value is written through its string form, so string literals must already carry
        // their quotes; getInClause("ID", new Object[]{1, 2}) yields "ID in  (1, 2) ".
        return (columnName + _IN_ + _OPEN_PAREN_ + StringUtils.join(values, _COMMA_SEP_) + _CLOSE_PAREN_);
    }

    public static String getSelectAllQuery(String tableName, String[] selectColNames) {
        // Selects every row because the where clause is null, while selectColNames still chooses
        // the columns.
        return getSelectQuery(tableName, selectColNames, null);
    }

    public static String getSelectQuery(String tableName, String[] selectColNames, String whereClause) {
        return getSelectQuery(tableName, selectColNames, whereClause, null, null, null);
    }

    public static String getSelectAllOrderedQuery(String tableName, String[] selectColNames,
            String[] orderByColNames) {
        return getSelectQuery(tableName, selectColNames, null, orderByColNames, null, null);
    }

    public static String getSelectOrderedQuery(String tableName, String[] selectColNames, String whereClause,
            String[] orderByColNames) {
        return getSelectQuery(tableName, selectColNames, whereClause, orderByColNames, null, null);
    }

    public static String getSelectQuery(String tableName, String[] selectColNames, String whereClause,
            String[] orderByColNames, String[] groupByColNames, String havingClause) {
        String selectColumns;
        String groupByColumns;
        String orderByColumns;

        StringBuffer selectQuery = new StringBuffer(_SELECT_);

        // A null or empty column array falls back to "*"; otherwise the names are joined with ",
        // ".
        selectColumns = CommonUtils.isEmpty(selectColNames) ? _ALL_COLUMNS_ : StringUtils.join(selectColNames,
                _COMMA_SEP_);
        selectQuery.append(selectColumns);

        selectQuery.append(_FROM_ + tableName);

        // Clauses are appended as where, group by, having, order by, the order SQL requires, and
        // each is skipped when its input is null or empty; table T, columns {A, B}, where "X=1"
        // and order {A} give "select A, B from T where X=1 order by A".
        if (!StringUtils.isEmpty(whereClause)) {
            selectQuery.append(_WHERE_ + whereClause);
        }

        groupByColumns = CommonUtils.isEmpty(groupByColNames) ? _EMPTY_STRING_ : StringUtils.join(groupByColNames,
                _COMMA_SEP_);
        if (!StringUtils.isEmpty(groupByColumns)) {
            selectQuery.append(_GROUP_BY_ + groupByColumns);
        }

        // The having clause is appended even when no group by columns were given.
        if (!StringUtils.isEmpty(havingClause)) {
            selectQuery.append(_HAVING_ + havingClause);
        }

        orderByColumns = CommonUtils.isEmpty(orderByColNames) ? _EMPTY_STRING_ : StringUtils.join(orderByColNames,
                _COMMA_SEP_);
        if (!StringUtils.isEmpty(orderByColumns)) {
            selectQuery.append(_ORDER_BY_ + orderByColumns);
        }

        return selectQuery.toString();
    }

    /**
     * Returns null rather than a statement when there are no column assignments, so callers must
     * check before executing. Each assignment is a complete "COL=value" fragment; ("T", "ID=3",
     * {"A=1", "B=2"}) gives "update T set A=1, B=2 where ID=3".
     */
    public static String getUpdateQuery(String tableName, String whereClause, String[] columnAssignments) {
        String updateColumns;

        if (!CommonUtils.isEmpty(columnAssignments)) {
            updateColumns = StringUtils.join(columnAssignments, _COMMA_SEP_);
            StringBuffer updateQuery = new StringBuffer(_UPDATE_ + tableName);

            updateQuery.append(_SET_ + updateColumns);

            if (!StringUtils.isEmpty(whereClause)) {
                updateQuery.append(_WHERE_ + whereClause);
            }

            return updateQuery.toString();
        }
        return null;
    }

    public static String getDeleteQuery(String tableName, String whereClause) {
        StringBuffer deleteQuery = new StringBuffer(_DELETE_FROM_ + tableName);
        // With a null or empty where clause the statement deletes every row of the table.
        if (!StringUtils.isEmpty(whereClause)) {
            deleteQuery.append(_WHERE_ + whereClause);
        }
        return deleteQuery.toString();
    }

    /**
     * Column order follows the HashMap's iteration order, which is unspecified, but columns and
     * values are appended in the same pass, so the i-th value always lines up with the i-th
     * column.
     */
    public static String getInsertQuery(String tableName, HashMap columnValueMap) {
        StringBuffer insertStmt = new StringBuffer(_INSERT_INTO_ + tableName);

        StringBuffer columnList = new StringBuffer(_OPEN_PAREN_);
        StringBuffer valueList = new StringBuffer(_VALUES_);
        valueList.append(_OPEN_PAREN_);

        String column;
        String separator;

        Set keySet = columnValueMap.keySet();
        Iterator keySetIter = keySet.iterator();
        while (keySetIter.hasNext()) {
            column = (String) keySetIter.next();
            columnList.append(column);

            // Values go in through their string form, so string values must already be quoted SQL
            // literals; {A=1} on table T gives "insert into T (A) values  (1) ".
            valueList.append(columnValueMap.get(column));

            // A separator follows every entry except the last, decided by checking whether the
            // iterator has another key.
            if (keySetIter.hasNext()) {
                separator = _COMMA_SEP_;
            } else {
                separator = _EMPTY_STRING_;
            }
            columnList.append(separator);
            valueList.append(separator);
        }
        columnList.append(_CLOSE_PAREN_);
        valueList.append(_CLOSE_PAREN_);

        insertStmt.append(columnList);
        insertStmt.append(valueList);

        return insertStmt.toString();
    }

    /**
     * The column list is optional; without it the select must supply a value for every table
     * column in table order. ("T", {"A", "B"}, "select X, Y from S") gives "insert into T (A, B)
     * (select X, Y from S) ".
     */
    public static String getInsertQuery(String tableName, String[] columnNames, String selectStmt) {
        StringBuffer insertStmt = new StringBuffer(_INSERT_INTO_ + tableName);

        StringBuffer columnList = new StringBuffer();

        if (!CommonUtils.isEmpty(columnNames)) {
            columnList.append(_OPEN_PAREN_);
            columnList.append(StringUtils.join(columnNames, _COMMA_SEP_));
            columnList.append(_CLOSE_PAREN_);
        }

        insertStmt.append(columnList);

        insertStmt.append(_OPEN_PAREN_);
        insertStmt.append(selectStmt);
        insertStmt.append(_CLOSE_PAREN_);

        return insertStmt.toString();
    }

    public static String getDropTableQuery(String tableName) {
        // "cascade constraints" is Oracle syntax that also drops foreign keys referencing the
        // table.
        return "drop table " + tableName + " cascade constraints";
    }

    public static String getTruncateQuery(String tableName) {
        return "truncate table " + tableName;
    }
}
