/*
 * Runs SQL against connections taken from DatabaseManagerFactory, using QueryBuilder for the
 * methods that build their own statements. Each public execute or select method opens its own
 * connection and runs one statement or batch. Write methods then commit, and every method releases
 * its statement, result set and connection through DBHelper.dbclean in a finally block. Failures
 * are logged through QuaterenLogger and reported as false, null or an array of zeros rather than
 * thrown. Select results become plain lists and HashMaps keyed by column label, which getInt,
 * getTimestamp and getString read with defaults for missing values.
 */
package com.quateren.dboperations.util;

import com.quateren.database.DBHelper;
import com.quateren.database.DatabaseManagerFactory;
import com.quateren.database.util.DatabaseConfigurator;
import com.quateren.logger.QuaterenLogger;
import com.quateren.util.PropertiesParameters;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class QueryRunner {
    /**
     * Global switch for the debug logging in every method; as a mutable static, setting it affects
     * all callers at once.
     */
    public static boolean debugEnabled = false;
    /**
     * Zero passed as numRecords to the select methods means no row limit, because the transform
     * loops accept every row while resultSize == 0.
     */
    public static final int SELECT_ALL = 0;

    // Obtains a connection from the DatabaseManagerFactory.
    private static Connection getConnection() throws SQLException {
        return DatabaseManagerFactory.getInstance().getConnection();
    }

    public static boolean dropTable(String tableName) {
        // Builds "drop table T cascade constraints" and returns the success flag of the
        // parameterless executeQuery.
        String truncateQuery = QueryBuilder.getDropTableQuery(tableName);
        return executeQuery(truncateQuery);
    }

    public static boolean truncateTable(String tableName) {
        String truncateQuery = QueryBuilder.getTruncateQuery(tableName);
        return executeQuery(truncateQuery);
    }

    public static boolean insertRecord(String tableName, HashMap columnValueMap) {
        // Values are embedded as text by QueryBuilder, so any string values in the map must
        // already be quoted literals.
        String insertStmt = QueryBuilder.getInsertQuery(tableName, columnValueMap);
        return executeQuery(insertStmt);
    }

    /**
     * Runs one parameterised statement and commits; true only when execute and commit both
     * succeed, false when no open connection is available or a SQLException occurs.
     */
    public static boolean executeQuery(String query, ArrayList paramList) {
        if (debugEnabled) {
            QuaterenLogger.logDebug("ARAF::executeQuery:query = " + query);
            QuaterenLogger.logDebug("ARAF::executeQuery:paramList = " + paramList);
        }

        Connection conn = null;
        PreparedStatement stmt = null; 
        boolean success = false;

        try {
            conn = getConnection();
            if (conn == null || conn.isClosed()) {
                return success;
            }
            stmt = conn.prepareStatement(query);
            // Parameters bind in list order to 1-based JDBC positions; a null list binds nothing,
            // so the query must then contain no placeholders.
            for (int i = 0; ((paramList != null) && (i < paramList.size())); i++) {
                stmt.setObject((i + 1), paramList.get(i));
            }
            stmt.execute();
            conn.commit();
            success = true;
        } catch (SQLException sqle) {
            QuaterenLogger.logError("ARAF::error in DB", sqle);
            return success;
        } finally {
            // Runs on every path, including the early returns, so the connection is released
            // whether or not the statement ran.
            DBHelper.dbclean(null, stmt, conn);
        }
        return success;
    }

    /**
     * Runs one prepared statement once per parameter list as a single JDBC batch and returns the
     * per-entry update counts; without an open connection, or after a SQLException, it returns the
     * zero-filled array sized to paramLists.
     */
    public static int[] executeBatch(String query, ArrayList[] paramLists) {

        if (debugEnabled) {
            QuaterenLogger.logDebug("ARAF::executeBatch:query=" + query);
            for (int i = 0; i < paramLists.length; i++) {
                QuaterenLogger.logDebug("ARAF::executeBatch:paramLists[" + i + "]=" + paramLists[i]);
            }
        }

        Connection conn = null;
        PreparedStatement stmt = null; 
        int[] success = new int[paramLists.length];

        try {
            conn = getConnection();
            if (conn == null || conn.isClosed()) {
                return success;
            }
            // Autocommit is switched off so the whole batch commits once, then switched back on
            // before the connection goes to dbclean.
            conn.setAutoCommit(false);
            stmt = conn.prepareStatement(query);
            for (int i = 0; i < paramLists.length; i++) {
                ArrayList paramList = paramLists[i];

                for (int j = 0; ((paramList != null) && (j < paramList.size())); j++) {
                    stmt.setObject((j + 1), paramList.get(j));
                }
                // Each addBatch captures the parameters currently bound; under JDBC bound values
                // stay in force until replaced, so a shorter or null list reuses values left by
                // the previous list.
                stmt.addBatch();

            }

            success = stmt.executeBatch();
            conn.commit();
            conn.setAutoCommit(true);
        } catch (SQLException sqle) {
            QuaterenLogger.logError("ARAF::error in DB", sqle);
            return success;
        } finally {
            DBHelper.dbclean(null, stmt, conn);
        }
        return success;
    }

    /**
     * Runs a literal SQL string without parameters and commits; true only when execute and commit
     * both succeed.
     */
    public static boolean executeQuery(String query) {
        if (debugEnabled) {
            QuaterenLogger.logDebug("ARAF::executeQuery:query = " + query);
        }

        Connection conn = null;
        Statement stmt = null; 
        boolean success = false;

        try {
            conn = getConnection();
            if (conn == null || conn.isClosed()) {
                return success;
            }
            stmt = conn.createStatement();
            stmt.execute(query);

            conn.commit();
            success = true;

        } catch (SQLException sqle) {
            QuaterenLogger.logError("ARAF::error in DB", sqle);
            return success;
        } finally {
            DBHelper.dbclean(null, stmt, conn);
        }
        return success;
    }

    /**
     * Unlike the parameterised batch, this returns null, not an array of zeros, when no open
     * connection is available or a SQLException occurs, so callers must null-check the result.
     */
    public static int[] executeBatch(String[] queries) {

        if (debugEnabled) {
            for (int i = 0; i < queries.length; i++) {
                QuaterenLogger.logDebug("ARAF::executeBatch:queries[" + i + "]=" + queries[i]);
            }

        }

        Connection conn = null;
        Statement stmt = null; 
        int[] success = null;

        try {
            conn = getConnection();
            if (conn == null || conn.isClosed()) {
                return success;
            }
            conn.setAutoCommit(false);
            stmt = conn.createStatement();
            for (int i = 0; i < queries.length; i++) {
                stmt.addBatch(queries[i]);
            }
            success = stmt.executeBatch();
            conn.commit();
            conn.setAutoCommit(true);
        } catch (SQLException sqle) {
            QuaterenLogger.logError("ARAF::error in DB", sqle);
            return success;
        } finally {
            DBHelper.dbclean(null, stmt, conn);
        }
        return success;
    }

    public static int selectNextVal(String sequenceName) {
        // Reads the next value of an Oracle sequence through dual. The cast expects the driver to
        // return a BigDecimal, and a failed or empty select leaves the result null, so intValue
        // then throws NullPointerException.
        BigDecimal result = (BigDecimal) selectSingleColumnRecord("select " + sequenceName + ".nextval from dual");
        return result.intValue();
    }

    public static Object selectNextValObj(String sequenceName) {
        // Runs the same sequence query but returns the driver's object unconverted, so no cast is
        // applied.
        return (selectSingleColumnRecord("select " + sequenceName + ".nextval from dual"));
    }

    // A simple wrapper for selectSingleColumnRecord(String).
    public static Object selectSingleColumnRecord(String columnName, String tableName, String whereClause) {
        // Wraps the single column in an array so QueryBuilder emits "select COL from T where ...";
        // when several rows match, only the first one's value is returned.
        String selectQuery = QueryBuilder.getSelectQuery(tableName, new String[]{columnName}, whereClause);
        return selectSingleColumnRecord(selectQuery);
    }

    /*
     * Select a single column record. Returns the first column of the first
     * row, or null if there is none. Returns a scalar. Convert the return
     * value accordingly before using.
     */
    public static Object selectSingleColumnRecord(String selectQuery) {
        if (debugEnabled) {
            QuaterenLogger.logDebug("ARAF::selectSingleColumnRecord:selectQuery = " + selectQuery);
        }

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        Object result = null;
        try {
            conn = getConnection();
            if ((conn != null) && (!conn.isClosed())) {
                stmt = conn.createStatement();
                stmt.execute(selectQuery);
                rs = stmt.getResultSet();

                if (rs.next()) { // returning on the first record if not empty
                    result = rs.getObject(1);
                }
            }
        } catch (SQLException sqle) {
            // A SQLException leaves result null, so an error looks the same to the caller as an
            // empty result.
            QuaterenLogger.logError("ARAF::QueryRunner", sqle);
        } finally {
            DBHelper.dbclean(rs, stmt, conn);
        }
         // Written on every call whether or not debugEnabled is set, after the resources have been
         // released.
         QuaterenLogger.logDebug("ARAF::selectSingleColumnRecord:result=" + result);
        return result;
    }

    /* Returns an ordered list of the values of the first column of each
     * row selected by the query.
     */
    public static ArrayList selectSingleColumnData(String selectQuery) {
        // Returns null when no open connection is available or a SQLException occurs, and an empty
        // list when the query matches no rows.
        if (debugEnabled) {
            QuaterenLogger.logDebug("ARAF::selectSingleColumnData:selectQuery = " + selectQuery);
        }

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        ArrayList singleColumnData = null;

        try {
            conn = getConnection();
            if (conn == null || conn.isClosed()) {
                return null;
            }
            stmt = conn.createStatement();
            stmt.execute(selectQuery);
            rs = stmt.getResultSet();
            singleColumnData = transformSingleColumnResultSet(rs);

        } catch (SQLException sqle) {
            QuaterenLogger.logError("ARAF::QueryRunner", sqle);
            return null;
        } finally {
            DBHelper.dbclean(rs, stmt, conn);
        }
        return singleColumnData;
    }

    /**
     * Walks the result set to its end, collecting column 1 of each row in order; a SQLException
     * midway discards the rows already read and returns null.
     */
    private static ArrayList transformSingleColumnResultSet(ResultSet rs) {
        if (rs == null) {
            return null;
        }
        ArrayList resultList = new ArrayList();

        try {
            while (rs.next()) {
                resultList.add(rs.getObject(1));
            }
        } catch (SQLException sqle) {
            QuaterenLogger.logError("ARAF::QueryRunner", sqle);
            return null;
        }

        return resultList;
    }

    // A simple wrapper for selectMultiColumnData(String, int). Returns only
    // the first record, or null if there is none.
    public static HashMap selectMultiColumnRecord(String selectQuery) {
        // Reads every row into maps (numRecords 0 means no limit) and keeps only the first, so a
        // query that can match many rows should restrict itself.
        ArrayList allDataList = selectMultiColumnData(selectQuery, 0);
        if (allDataList == null || allDataList.isEmpty()) {
            return null;
        }
        return (HashMap) allDataList.get(0);
    }

    /**
     * Returns a HashMap keyed by the value of column keyCol; numRecords is both the fetch size
     * hint and the row limit, with 0 leaving the driver's default fetch size and reading every
     * row.
     */
    public static HashMap selectMultiColumnData(String selectQuery, String keyCol, int numRecords) {
        if (debugEnabled) {
            QuaterenLogger.logDebug("ARAF::selectMultiColumnData:selectQuery=" + selectQuery);
        }

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null; 
        HashMap multiColumnData = null;

        try {
            conn = getConnection();
            if (conn == null || conn.isClosed()) {
                return multiColumnData;
            }
            stmt = conn.createStatement();
            stmt.setFetchSize(numRecords);
            stmt.execute(selectQuery);
            rs = stmt.getResultSet();
            multiColumnData = transformMultiColumnResultSet(rs, keyCol, numRecords);

            // Closed here on success and again in dbclean; under JDBC, closing an already closed
            // statement or result set has no effect.
            stmt.close();
            rs.close();
        } catch (SQLException sqle) {
            QuaterenLogger.logError("ARAF::QueryRunner", sqle);
            // Returns whatever was built before the failure: null if the query or transform
            // failed, the complete map if only the closes failed.
            return multiColumnData;
        } finally {
            DBHelper.dbclean(rs, stmt, conn);
        }
        return multiColumnData;
    }

    /*
     * Returns a list of allocated maps for each record. The maps are
     * constructed in the following way: { column_name | column_value }
     */
    public static ArrayList selectMultiColumnData(String selectQuery, int numRecords) {
        // Each row becomes one HashMap from column label to value, kept in row order; numRecords
        // caps the rows read, and 0 reads them all.
        if (debugEnabled) {
            QuaterenLogger.logDebug("ARAF::selectMultiColumnData:selectQuery=" + selectQuery);
        }

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null; 
        ArrayList multiColumnData = null;

        try {
            conn = getConnection();
            if (conn == null || conn.isClosed()) {
                return multiColumnData;
            }
            stmt = conn.createStatement();
            stmt.setFetchSize(numRecords);
            stmt.execute(selectQuery);
            rs = stmt.getResultSet();
            multiColumnData = transformMultiColumnResultSet(rs, numRecords);

            stmt.close();
            rs.close();

        } catch (SQLException sqle) {
            QuaterenLogger.logError("Error occured while fetching data from database.", sqle);
            return multiColumnData;
        } finally {
            // The result set is not passed to dbclean; it is closed above on success, and under
            // JDBC closing the statement also closes its result set.
            DBHelper.dbclean(null, stmt, conn);
        }
        return multiColumnData;
    }


    private static HashMap transformMultiColumnResultSet(ResultSet rs, String keyCol, int resultSize) {
        if (rs == null) {
            return null;
        }
        HashMap resultMap = new HashMap();

        try {
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            // Rows are taken until the result set ends or resultSize rows are read; rs.next() is
            // evaluated first, so hitting the limit advances one row further without using it.
            for (int i = 0; rs.next() && (i < resultSize || resultSize == 0); i++) {

                Object keyValue = null;
                // With more than two columns each key maps to a HashMap of the whole row, key
                // column included; with one or two columns it maps straight to the non-key
                // column's value. Columns ID and NAME, keyCol "ID" and row (7, 'x') give {7='x'};
                // adding a third column gives {7={ID=7, NAME='x', ...}}.
                if (columnCount > 2) {
                    HashMap recordMap = new HashMap();

                    for (int j = 0; j < columnCount; j++) {
                        // Labels are compared with equals, so keyCol must match the label exactly
                        // as the driver reports it, case included; if no label matches, the key is
                        // null.
                        if (keyCol.equals(rsmd.getColumnLabel(j + 1))) {
                            keyValue = rs.getObject(j + 1);
                        }
                        recordMap.put(rsmd.getColumnLabel(j + 1), rs.getObject(j + 1));
                    }
                    // Rows with a duplicate key value overwrite earlier ones, so only the last row
                    // per key is kept.
                    resultMap.put(keyValue, recordMap);

                } else {
                    Object columnValue = null;
                    for (int j = 0; j < columnCount; j++) {
                        if (keyCol.equals(rsmd.getColumnLabel(j + 1))) {
                            keyValue = rs.getObject(j + 1);
                        } else {
                            columnValue = rs.getObject(j + 1);
                        }
                    }
                    // With two non-key columns the later one wins, and a single-column result
                    // whose column is the key stores a null value.
                    resultMap.put(keyValue, columnValue);
                }
            }
        } catch (SQLException sqle) {
            QuaterenLogger.logError("ARAF::QueryRunner", sqle);
            return null;
        }
        return resultMap;
    }

    /**
     * Same row-limit rules as the keyed variant; a SQLException discards every row already read
     * and returns null.
     */
    private static ArrayList transformMultiColumnResultSet(ResultSet rs, int resultSize) {
        if (rs == null) {
            return null;
        }
        ArrayList resultList = new ArrayList();

        try {
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            for (int i = 0; rs.next() && (i < resultSize || resultSize == 0); i++) {
                HashMap recordMap = new HashMap();
                for (int j = 0; j < columnCount; j++) {
                    // Two columns with the same label in one row collapse to the later column's
                    // value.
                    recordMap.put(rsmd.getColumnLabel(j + 1), rs.getObject(j + 1));
                }
                resultList.add(recordMap);
            }
        } catch (SQLException sqle) {
            QuaterenLogger.logError("ARAF::QueryRunner", sqle);
            return null;
        }
        return resultList;
    }

    // This doesn't close the blob.
    public static String transformBlob(Blob blob) {
        if (blob == null) {
            return null;
        }
        String retBlob = null;

        try {
            // JDBC Blob positions are 1-based, so this reads from the first byte; new
            // String(byte[]) decodes with the platform default charset.
            retBlob = new String(blob.getBytes(1, (int) blob.length()));
        } catch (SQLException sqle) {
            QuaterenLogger.logError("ARAF::QueryRunner", sqle);
            return null;
        }
        return retBlob;
    }

    /**
     * Reads the whole Clob from 1-based position 1 as a String; a null Clob or a SQLException
     * gives null.
     */
    public static String transformClob(Clob clob) {
        if (clob == null) {
            return null;
        }
        String retClob = null;

        try {
            retClob = new String(clob.getSubString(1, (int) clob.length()));
        } catch (SQLException sqle) {
            QuaterenLogger.logError("ARAF::QueryRunner", sqle);
            return null;
        }
        return retClob;
    }

    // A helper to prevent NullPointerExceptions when using Hashmap-data.
    // Returns a '-1' for null values.
    public static int getInt(HashMap resultSetMap, String columnName) {
        // A missing map and a missing value both yield -1, so a stored -1 cannot be told apart
        // from absence.
        if (resultSetMap == null) {
            return (-1);
        }
        // The cast requires a BigDecimal, and any other type throws ClassCastException; intValue
        // drops the fraction, so 3.9 gives 3.
        BigDecimal value = (BigDecimal) resultSetMap.get(columnName);
        if (value == null) {
            return (-1);
        }
        return value.intValue();
    }

    // A helper to prevent NullPointerExceptions when using Hashmap-data.
    // Returns a NULL for null values.
    public static Timestamp getTimestamp(HashMap resultSetMap, String columnName) {
        if (resultSetMap == null) {
            return null;
        }
        // The cast requires a Timestamp; a value of any other type throws ClassCastException.
        Timestamp value = (Timestamp) resultSetMap.get(columnName);
        if (value == null) {
            return null;
        }
         return value;
    }

    // A helper to prevent NullPointerExceptions when using Hashmap-data.
    // Returns a EMPTY_STRING for null values.
    public static String getString(HashMap resultSetMap, String columnName) {
        if (resultSetMap == null)
            return ("");
        // The cast requires a String; a value of another type, such as a number or a Clob, throws
        // ClassCastException.
        String value = (String) resultSetMap.get(columnName);
        if (value == null) {
            return ("");
        }
        return value;
    }

    public static void main(String[] args) {
        // Expects the properties file in args[1] and the SQL text in args[2]; args[0] is not read.
        // A failure to load the file or to initialise the factory is printed, and execution still
        // goes on to run the query.
        String propertiesFile = args[1];
        Properties props = new Properties();
        try {
            FileInputStream propsIn = new FileInputStream(propertiesFile);
            try {
                props.load(propsIn);
            } finally {
                propsIn.close();
            }
            // plain settings: db.type, db.count, db.0.driver/url/uid/password, not encrypted
            DatabaseManagerFactory.init(DatabaseConfigurator.buildDatabaseProperties(
                    new PropertiesParameters(props), DatabaseManagerFactory.DEFAULT_POOL_KEY, false));
        } catch (Exception e) {
            System.out.println("Exception:" + e.getMessage());
            e.printStackTrace();
        }

        String query = args[2];
        // Prints the boolean returned by the parameterless executeQuery.
        System.out.println("success:" + executeQuery(query));

    }
}
