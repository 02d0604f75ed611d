/*
 * A log4j2 appender that turns log events carrying a LoggerData into database writes.
 * createAppender copies the plugin attributes into setters, and the first append runs _init once.
 * _init collects the placeholders of the insert and update templates as column-name lists,
 * rewrites the templates with ? parameters, resolves the backup and debug loggers, reads batch
 * support from the connection metadata and builds a SynchronousLogHandler. Each later append
 * passes the LoggerData to that handler, which reads the settings back through the LoggerInfo
 * getters and gets and releases connections through this class.
 */
package com.quateren.logger.dblogger;

import com.quateren.database.DatabaseManagerFactory;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Core;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

/**
 * Writes LoggerData messages to the database through insert and update SQL templates. All setters
 * must run before the first append, because initialization reads them only once. In a log4j2
 * configuration it is the element DBAppender, whose attributes are the setters' names.
 */
@Plugin(name = "DBAppender", category = Core.CATEGORY_NAME, elementType = Appender.ELEMENT_TYPE)
public class DBAppender extends AbstractAppender implements LoggerInfo {
    private ArrayList _insert1ColumnNames;

    private ArrayList _update1ColumnNames;

    private String _insert1Query;

    private String _update1Query;

    /**
     * The default matches {{word}} placeholders, e.g. {{user}}. _buildColumnNames drops two
     * characters at each end of a match, so a replacement pattern needs two-character delimiters
     * on both sides.
     */
    private String _patStr = "\\{\\{[\\w]*\\}\\}";

    /**
     * Zero, the default, makes _isExecuteSingle true; the handler can read it through
     * getBufferSize.
     */
    private int _bufferSize = 0;

    private LinkedList _buffer = new LinkedList();

    /**
     * Volatile so that the unlocked first check in _initializeIfRequired sees an initialization
     * finished by another thread.
     */
    private volatile boolean _init;

    private boolean _supportsBatch;

    private boolean _inserts;

    private boolean _updates;

    /**
     * Stays false unless sqlorder1 is given, so with both templates the update runs first by
     * default.
     */
    private boolean _executeInsert1First;

    private LogHandler _handler;

    private String _sqlOrder1;
    
    private String _errorLoggerName;
    
    /**
     * Stays null without a backuplogger name; the handler then drops records it cannot write
     * instead of logging them.
     */
    private Logger _errorLogger;
    
    private String _debugLoggerName;
    
    private Logger _debugLogger;

    protected DBAppender(String name) {
        super(name, null, null, true, Property.EMPTY_ARRAY);
    }

    /**
     * log4j2 calls this with the element's attributes; setPattern runs only when a pattern is
     * given, so otherwise the default placeholder syntax stays.
     */
    @PluginFactory
    public static DBAppender createAppender(@PluginAttribute("name") String name,
            @PluginAttribute("insert1") String insert1, @PluginAttribute("update1") String update1,
            @PluginAttribute("buffersize") int bufferSize, @PluginAttribute("sqlorder1") String sqlOrder,
            @PluginAttribute("backuplogger") String backupLogger,
            @PluginAttribute("dbappenderlogger") String debugLogger, @PluginAttribute("pattern") String pattern) {
        DBAppender appender = new DBAppender(name);
        appender.setInsert1(insert1);
        appender.setUpdate1(update1);
        appender.setBuffersize(bufferSize);
        appender.setSqlorder1(sqlOrder);
        appender.setBackuplogger(backupLogger);
        appender.setDbappenderlogger(debugLogger);
        if (pattern != null) {
            appender.setPattern(pattern);
        }
        return appender;
    }

    /**
     * The loggers are resolved before getConnection, whose failure path writes to _debugLogger.
     * Each template's column names are collected before its placeholders are replaced, because
     * replacement removes them; the templates are rewritten in place, so getInsert1 and getUpdate1
     * later return the ?-form.
     */
    private void _init() {
        Pattern pattern = Pattern.compile(_patStr);
        if (_insert1Query != null) {
            _insert1ColumnNames = _buildColumnNames(pattern, _insert1Query);
            _insert1Query = _replaceColumnNames(pattern, _insert1Query);
        }

        if (_update1Query != null) {
            _update1ColumnNames = _buildColumnNames(pattern, _update1Query);
            _update1Query = _replaceColumnNames(pattern, _update1Query);
        }

        _inserts = _insert1Query != null;
        _updates = _update1Query != null;
        
        if ( _errorLoggerName != null){
      	  		_errorLogger = LogManager.getLogger(_errorLoggerName);
        }
        
        if ( _debugLoggerName != null){
			_debugLogger = LogManager.getLogger(_debugLoggerName);
        }
        else {
            _debugLogger = LogManager.getLogger(DBAppender.class);
        }

        Connection con = null;
        try {
            // If the metadata lookup throws, batch support stays false. Only _isExecuteSingle reads
            // it; the handler below writes single records either way.
            con = getConnection();
            // Null when getConnection caught a SQLException, which leaves batch support false.
            if (con != null) {
                DatabaseMetaData metaData = con.getMetaData();
                _supportsBatch = metaData.supportsBatchUpdates();
            }
        }
        catch (SQLException se) {
        }
        finally {
            if (con != null) {
                releaseConnection(con);
            }
        }

        if (_sqlOrder1 != null) {
            // Case and leading spaces are ignored: " Inserts first" gives true, "updates" gives
            // false.
            _executeInsert1First = _sqlOrder1.trim().toLowerCase().startsWith("inserts");
        }

        // No batching handler exists, so buffered records are also written one at a time.
        _handler = new SynchronousLogHandler();
        // Must come last, because the handler reads the queries, column lists and loggers through
        // the getters during its init.
        _handler.init(this);
    }

    /**
     * Double-checked locking: _init is set even when _init() throws, so a failed initialization is
     * never retried.
     */
    private void _initializeIfRequired() {
        if (_init) {
            return;
        }

        synchronized (this) {
            if (!_init) {
                try {
                    _init();
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
                _init = true;
            }
        }
    }

    public void append(LogEvent event) {
        _initializeIfRequired();
        // log.info(data) hands the LoggerData on as the single parameter of its message (an
        // ObjectMessage, or a reused one in a plain application). Messages that are not LoggerData
        // are ignored.
        Object obj = event.getMessage();
        Object[] params = event.getMessage().getParameters();
        // Only a message with exactly one parameter has that parameter tested; otherwise the
        // message object itself must be the LoggerData.
        if (params != null && params.length == 1) {
            obj = params[0];
        }
        if (obj instanceof LoggerData) {
            _handler.logToDatabase((LoggerData) obj);
        }
    }

    public void close() {
    }

    public boolean requiresLayout() {
        return false;
    }

    /**
     * Returns null when the factory throws SQLException; callers check for null before use.
     */
    public Connection getConnection() {
            Connection c = null;
            try {
            	c = DatabaseManagerFactory.getInstance().getConnection();
			}
			catch (SQLException se) {
				_debugLogger.warn("Unable to get Connection " + se, se );
			}
            return c;
    }

    public void releaseConnection(Connection c) {
        DatabaseManagerFactory.getInstance().release(c);
    }

    public void setPattern(String pattern) {
        _patStr = pattern;
    }

    public void setInsert1(String insert1) {
        _insert1Query = insert1;
    }

    public void setUpdate1(String update1) {
        _update1Query = update1;
    }

    public void setBuffersize(int bufferSize) {
        _bufferSize = bufferSize;
    }

    public void setSqlorder1(String sqlOrder) {
        _sqlOrder1 = sqlOrder;
    }

    public void setBackuplogger(String loggerName) {
        _errorLoggerName = loggerName;
    }

    public void setDbappenderlogger(String debugLoggerName) {
        _debugLoggerName = debugLoggerName;
    }

    public int getBufferSize() {
        return _bufferSize;
    }

    public Logger getDebugLogger() {
        return _debugLogger;
    }

    public boolean isExecuteInsert1First() {
        return _executeInsert1First;
    }

    public String getUpdate1() {
        return _update1Query;
    }

    public ArrayList getUpdate1ColNames() {
        return _update1ColumnNames;
    }

    public ArrayList getInsert1ColNames() {
        return _insert1ColumnNames;
    }

    public String getInsert1() {
        return _insert1Query;
    }

    public Logger getErrorLogger() {
        return _errorLogger;
    }

    /**
     * True means the factory judges the connection failed and the handler should retry on a new
     * one; if that check itself throws, false is returned and no retry happens.
     */
    public boolean isRetryConnection(Connection con, SQLException se) {
    	try {
			return DatabaseManagerFactory.getInstance().failedDatabaseConnection(con, se);
		}
		catch (SQLException e) {
			_debugLogger.warn("Unable to check if the connection is a failed connection " + e, e );

		}
		return false;
    }

    /**
     * For "insert into t values ({{user}}, {{time}})" the matches yield ["user", "time"], in
     * template order.
     */
    private ArrayList _buildColumnNames(Pattern pattern, String sql) {
        Matcher m = pattern.matcher(sql);
        ArrayList list = new ArrayList();

        while (m.find()) {
            int start = m.start();
            int end = m.end();
            start += 2;
            end -= 2;
            list.add(sql.substring(start, end));
        }
        return list;
    }

    /**
     * The example above becomes "insert into t values (?, ?)"; the n-th ? matches the n-th column
     * name, which executeSQL binds as parameter n.
     */
    private String _replaceColumnNames(Pattern pattern, String sql) {
        Matcher m = pattern.matcher(sql);
        return m.replaceAll("?");
    }

    /**
     * Single execution whenever buffering is off, the database lacks batch updates, or both
     * templates are configured.
     */
    private boolean _isExecuteSingle() {
        return _bufferSize == 0 || !_supportsBatch || (_inserts && _updates);
    }

    private boolean _isUseThread() {
        return !_isExecuteSingle();
    }

    private boolean _isUsePreparedStaement() {
        return !_isExecuteSingle();
    }

    public static void main(String[] s) throws Exception {
    }
}
