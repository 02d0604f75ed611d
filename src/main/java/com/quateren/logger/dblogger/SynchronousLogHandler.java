/*
 * Writes one LoggerData per call on the caller's thread, getting a connection from the appender
 * for each call. init orders the insert and update templates into a first and an optional second
 * query, with the update first unless the appender asks for inserts first. logToDatabase gets a
 * connection, runs _logSingle and then releases the connection; _logSingle tries the first query
 * and falls back to the second when preparing it fails, executing it fails, or it changes no rows.
 * A record that no query writes goes to the backup logger at debug level if one is configured.
 * When the appender judges a SQLException to mean a dead connection, the whole write restarts
 * recursively through logToDatabase.
 */
package com.quateren.logger.dblogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.logging.log4j.Logger;

public class SynchronousLogHandler implements LogHandler {
    private LoggerInfo _loggerInfo;

    /**
     * _firstQuery is tried for every record; _secondQuery stays null when only one template is
     * configured, so failures then go straight to the backup logger.
     */
    private String _firstQuery;

    private String _secondQuery;

    private ArrayList _firstColNames;

    private ArrayList _secondColNames;
    
    private Logger _errorLogger;
    
    private Logger _debugLogger;

    /**
     * Takes the debug logger first because it logs at once; the queries read here are prepared as
     * they stand, so the appender must already have rewritten its templates to the ?-form.
     */
    public void init(LoggerInfo loggerInfo) {
    	
    	_debugLogger = loggerInfo.getDebugLogger();
    	_debugLogger.info("SynchronousLogHandler initialized with " + loggerInfo);
        _loggerInfo = loggerInfo;
        String insert1Query = _loggerInfo.getInsert1();
        String update1Query = _loggerInfo.getUpdate1();
        ArrayList insertColNames = _loggerInfo.getInsert1ColNames();
        ArrayList updateColNames = _loggerInfo.getUpdate1ColNames();

        boolean inserts = insert1Query != null;
        boolean updates = update1Query != null;
        
        _debugLogger.info("insert query \"" + insert1Query + "\"");
        _debugLogger.info("insert col Names " + insertColNames);
        _debugLogger.info("update query \"" + update1Query + "\"");
        _debugLogger.info("update col names " + updateColNames);
        
        // With both templates, sqlorder1 "inserts" gives insert then update; any other value, or
        // none, gives update then insert.
        if (inserts && updates) {
            boolean insertFirst = _loggerInfo.isExecuteInsert1First();
            _debugLogger.info("is Insert Executed first " + insertFirst);
            if (insertFirst) {
                _firstQuery = insert1Query;
                _firstColNames = insertColNames;

                _secondQuery = update1Query;
                _secondColNames = updateColNames;

            }
            else {
                _firstQuery = update1Query;
                _firstColNames = updateColNames;

                _secondQuery = insert1Query;
                _secondColNames = insertColNames;
            }
        }
        else if (inserts) {
            _firstQuery = insert1Query;
            _firstColNames = insertColNames;
        }
        else if (updates) {
            _firstQuery = update1Query;
            _firstColNames = updateColNames;
        }       
        // May be null; every backup write below checks for that.
        _errorLogger = _loggerInfo.getErrorLogger();
        _debugLogger.info("Error logger set : " + _errorLogger);
    }

    public void logToDatabase(LoggerData data) {
        // No connection means no retry: the record goes only to the backup logger, if there is
        // one.
        Connection c = _loggerInfo.getConnection();
        if (c == null) {
        	_debugLogger.warn("Unable to get connection to database to log " + data );
        	if (_errorLogger != null) {
        		_debugLogger.debug("Logging data to error logger");
        	    _errorLogger.debug(data);
        	}
        	return;
        }
        try {
            _logSingle(data, c);
        }
        finally {
            // Also runs after a retry, so a failed connection is released only after the retried
            // write on a new connection has returned.
            _loggerInfo.releaseConnection(c);
        }

    }

    private void _logSingle(LoggerData data, Connection con) {
        try {
            // Auto-commit makes each executeUpdate commit at once, since nothing here commits. If
            // it cannot be set and no retry follows, writing still goes on.
            con.setAutoCommit(true);
        }
        catch (SQLException se) {
            if (_handleSQLException(con, se, data)) {
                return;
            }
            else {
            	_debugLogger.warn("Unable to set auto commit", se);
            }
        }
        PreparedStatement st1 = null;
        PreparedStatement st2 = null;
        try {
        
        /*
         * +----------+---------------+---------------+----------+
         * |  Cases   |  Boolean      |  Parameter for st1        |
         * |          +---------------+---------------+----------+
         * |          | tryFirst      | trySecond     | st2      |
         * +----------+---------------+---------------+----------+
         * |  Case 1  |     True      |     False     |   Null   |
         * +----------+---------------+---------------+----------+
         * |  Case 2  |     True      |     True      |   Null   |   
         * +----------+---------------+---------------+----------+
         * |  Case 3  |     False     |     True      | prepared |
         * +----------+---------------+---------------+----------+
         * 
         */
        
        boolean trySecond=false;
        // tryFirst turns false only when the first query cannot be prepared but the second can
        // (Case 3).
        boolean tryFirst = true;
        try {
            st1 = con.prepareStatement(_firstQuery);
        }
        catch (SQLException ex) {
            _debugLogger.debug("Exception occured while preparing the " + _firstQuery, ex);
            if (_handleSQLException(con, ex, data)) {
                return;
            }
            else if (_secondQuery == null) {
            	if (_errorLogger != null) {
            		_debugLogger.debug("Logging data to error logger");
                	_errorLogger.debug(data);
                }
                return;
            }
            else {
                try {
                    // The first query could not be prepared, so it is skipped and the second runs
                    // alone.
                    st2 = con.prepareStatement(_secondQuery);
                    /*
                     * Case 3
                     * st1 should be null and st2 should be prepared
                     */
                    tryFirst = false;
                    trySecond = true;
                }
                catch (SQLException ex1) {
                    _debugLogger.debug("Exception occured while preparing the " + _secondQuery, ex1);
                    if (_handleSQLException(con, ex1, data)) {
                        return;
                    }
                    else {
                    	if (_errorLogger != null) {
                    		_debugLogger.debug("Logging data to error logger");
                        	_errorLogger.debug(data);
                        }
                        return;
                    }
                }
            }
        }
        
        // Case 1 & 2 considered. Now trySecond is False
        if(tryFirst){
            try {
                // False means no row changed; with the update-first order, an update that matches
                // no row makes the insert run next.
                if (!executeSQL(st1, data, _firstColNames)) {
                	_debugLogger.debug("Executing query " + _firstQuery + " failed");
                    if (_secondQuery == null) {
                    	if (_errorLogger != null) {
                    		_debugLogger.debug("Logging data to error logger");
                        	_errorLogger.debug(data);
                        }
                        return;
                    }
                    trySecond = true;
                }
            }
            catch (SQLException ex) {
            	_debugLogger.debug("Exception occured while executing " + _firstQuery, ex);
                // An execution error also falls back to the second query, unless it is treated as
                // a dead connection and retried.
                if (_handleSQLException(con, ex, data)) {
                    return;
                }
                else if (_secondQuery == null) {
                	if (_errorLogger != null) {
                		_debugLogger.debug("Logging data to error logger");
                    	_errorLogger.debug(data);
                    }
                    return;
                }
                trySecond = true;
            }
            
            // Case 2: the second statement still has to be prepared
            if(trySecond){
                if (st2 == null) {
                    try {
                        st2 = con.prepareStatement(_secondQuery);
                    }
                    catch (SQLException ex1) {
                        _debugLogger.debug("Exception occured while preparing the " + _secondQuery, ex1);
                        if (_handleSQLException(con, ex1, data)) {
                            return;
                        }
                        else {
                        	if (_errorLogger != null) {
                        		_debugLogger.debug("Logging data to error logger");
                            	_errorLogger.debug(data);
                            }
                            return;
                        }
                    }
                }
            }
        }
        
        // try the second query if not executed
        try {
            // Short-circuit: when trySecond is false, st2 is never executed, so a null st2 is not
            // touched here. A second query that also changes no row sends the record to the backup
            // logger.
            if ( trySecond && !executeSQL(st2, data, _secondColNames)) {
            	if (_errorLogger != null) {
            		_debugLogger.debug("Logging data to error logger");
                	_errorLogger.debug(data);
                }
            }
        }
        catch (SQLException ex) {
        	_debugLogger.debug("Exception occured while executing " + _secondQuery, ex);
            if (_handleSQLException(con, ex, data)) {
                return;
            }
            else {
            	if (_errorLogger != null) {
            		_debugLogger.debug("Logging data to error logger");
                	_errorLogger.debug(data);
                }
            }
        }
        }
        finally {
            // Runs on every path, including the early returns after a retry.
            _closeStatement(st1);
            _closeStatement(st2);
        }
    }

    private void _closeStatement(PreparedStatement st) {
        if (st != null) {
            try {
                st.close();
            }
            catch (SQLException e) {
                _debugLogger.debug("Unable to close statement", e);
            }
        }
    }

    /**
     * Binds the n-th column name's value as parameter n: for ["user", "time"] it sets 1 to
     * getObject("user") and 2 to getObject("time"), then reports whether any row changed.
     */
    private boolean executeSQL(PreparedStatement st, LoggerData data, ArrayList colNames) throws SQLException {
        int size = colNames.size();
        for (int i = 0; i < size; i++) {
            st.setObject(i + 1, data.getObject((String) colNames.get(i)));
        }

        int count = st.executeUpdate();
        if (count == 0) {
            return false;
        }
        return true;
    }

    /**
     * A true result means a fresh attempt at the whole record already ran through logToDatabase on
     * a new connection, so the caller must stop; false leaves the caller to fall back or use the
     * backup logger.
     */
    private boolean _handleSQLException(Connection con, SQLException ex, LoggerData data) {
        if (_loggerInfo.isRetryConnection(con, ex)) {
        	_debugLogger.warn("DBConnection unusable. Retrying connection");
            logToDatabase(data);
            return true;
        }
        return false;
    }

    private static void waitForInput(String msg) {
        try {
            System.out.println("Waiting for input " + msg);
            System.in.read();
            System.in.read();
        }
        catch (Exception e) {
        }
    }

}
