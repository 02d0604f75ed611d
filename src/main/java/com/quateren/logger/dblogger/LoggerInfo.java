/*
 * Settings and connection services a LogHandler reads from its appender: SQL templates with their
 * placeholder column names, statement order, buffer size, backup and debug loggers, and connection
 * get, release and retry checks.
 */
package com.quateren.logger.dblogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.logging.log4j.Logger;

public interface LoggerInfo {
    public Connection getConnection();

    public void releaseConnection(Connection c);

    public boolean isRetryConnection(Connection c, SQLException e);

    public String getInsert1();

    public ArrayList getInsert1ColNames();

    public ArrayList getUpdate1ColNames();
    
    public String getUpdate1();
    
    public boolean isExecuteInsert1First();
    
    public int getBufferSize();
    
    public Logger getErrorLogger();
        	
    public Logger getDebugLogger(); 
}
