/*
 * Wraps one JDBC Connection obtained from DriverManager, passes every java.sql.Connection call
 * through to it, and adds connect retries plus bookkeeping for a connection pool. A caller stores
 * the settings with init and then calls connect, which fills dbConn. Every delegating method
 * depends on that field. Callers record borrow and release times, a borrower stack trace and two
 * integer stamps on the object. toString and finalize read these back to report who holds a
 * connection and to warn when one is collected without having been released.
 */
package com.quateren.database;

import com.quateren.logger.QuaterenLogger;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;

public class DatabaseConnection implements Connection
{
	/**
	 * Static fields initialize in text order, so this runs while dbConnectionClass is still null
	 * and the ternary assigns it DatabaseConnection's Class. Because dbConnectionClass has no
	 * initializer of its own, the assignment is kept; adding one would reset the field after Log
	 * is built.
	 */
	final static Logger Log = Logger.getLogger( (DatabaseConnection.dbConnectionClass == null) ? DatabaseConnection.dbConnectionClass = classForName("com.quateren.database.DatabaseConnection") : DatabaseConnection.dbConnectionClass );
	
	private String dbType;
	private String dbURL;
	private String dbUser;
	private String dbPassword;
	private String dsnName;
	/**
	 * Upper bound on connection attempts; with zero or a negative value connect makes no attempt
	 * and returns false.
	 */
	private int dbMaxTries;
	/**
	 * Milliseconds passed to Thread.sleep between failed attempts.
	 */
	private long dbConnectionRetrySleepTime;
	/**
	 * The wrapped driver connection. It stays null until connect succeeds and is set back to null
	 * after a failed attempt.
	 */
	private Connection dbConn;
	/**
	 * Opaque value kept for the pool; this class only stores it and returns it.
	 */
	private int poolStamp;
	private int poolManagerStamp;
	/**
	 * A value of -1 means connect leaves the driver's default isolation level in place.
	 */
	private int dbConnIsolationLevel;
	/**
	 * Static, so it is shared across every instance: only the first successful connect in the JVM
	 * logs the database and driver details.
	 */
	private static boolean showMetaInfoOnlyOnce = true;
	
	/**
	 * The lifecycle timestamps are set by connect and close, or by callers through the setters,
	 * and are read by toString and finalize.
	 */
	private Date timeConnected;
	private Date timeClosed;
	private Date timeBorrowed;
	private Date timeReleased;
	/**
	 * Captured by callers when the connection is lent out, and cleared by setTimeReleased.
	 */
	private StackTraceElement[] borrowerStackTrace;
	
	
	
	/**
	 * Only stores the settings and always returns true; no connection is opened until connect is
	 * called.
	 */
	public boolean init(String type, String URL, String User, String Password, int MaxTries, long RetrySleepTime, int dbConnIsolationLevel)
	{
		dbType = type;
		dbURL = URL;
		dbUser = User;
		dbPassword = Password;
		dbMaxTries = MaxTries;
		dbConnectionRetrySleepTime = RetrySleepTime;
		this.dbConnIsolationLevel = dbConnIsolationLevel;
		
		return true;
	}

	public boolean init(String type, String URL, String User, String Password, int MaxTries, long RetrySleepTime, int dbConnIsolationLevel, String dsnName)
	{
		// The delegated init always returns true, so dsnName is always assigned.
		boolean ret = init(type, URL, User, Password, MaxTries, RetrySleepTime, dbConnIsolationLevel);
		if(ret) 
		{ 
			this.dsnName = dsnName; 
			ret = true;
		}
		
		return ret;
	}

	/**
	 * Tries up to dbMaxTries times. Example with 3 tries and a 1000 ms sleep: a failure on the
	 * first try is logged, the loop sleeps 1000 ms and tries again, and a failure on the third try
	 * rethrows that SQLException without sleeping. Returns true once connected, and false if the
	 * loop ends early because the sleep was interrupted.
	 */
	public boolean connect() throws SQLException, DatabaseException
	{           
		boolean success = false;
		Connection opened = null;
		for(int i=0;i<dbMaxTries;i++) 
		{
			try 
			{
                // The user and password are checked before each attempt, so a blank or null value
                // throws DatabaseException before DriverManager is ever called.
                if(dbUser == null || dbUser.trim().equals(""))
                {
                    throw new DatabaseException("User entry in securestore.enc is not correct, please use DBUtil tool or contact Quateren support team to correct this.");
                }
                
                if(dbPassword == null || dbPassword.trim().equals(""))
                {
                    throw new DatabaseException("Password entry in securestore.enc is not correct, please use DBUtil tool or contact Quateren support team to correct this.");
                }
                
				// opened is non-null only once the driver has returned a connection. The catch
				// block uses it to close a connection that opened but then failed while reading
				// metadata.
				dbConn = opened = DriverManager.getConnection(dbURL, dbUser, dbPassword);
				this.setTimeConnected(new Date());
                // A reconnect clears the close time left over from an earlier close.
                setTimeClosed(null);
                
                synchronized(this)
				{
                	if(showMetaInfoOnlyOnce)
					{
                		DatabaseMetaData metaInfo = dbConn.getMetaData();
						
						QuaterenLogger.logInfo("Database name: " + metaInfo.getDatabaseProductName() );
						QuaterenLogger.logInfo("Database product version: " + metaInfo.getDatabaseProductVersion() );
						
						QuaterenLogger.logInfo("JDBC driver name: " + metaInfo.getDriverName() );
						QuaterenLogger.logInfo("JDBC driver version: " + metaInfo.getDriverVersion() );
						
						showMetaInfoOnlyOnce = false;
					}
				}
			}
			catch(SQLException sqle) 
			{
				// This message counts attempts from 1, while the CONNECT FAILED line below uses
				// the raw index. The first failure therefore logs "Trying 1" and then "Attempt:0".
				QuaterenLogger.logError("Trying " + (i + 1) + " Iteration............:Could not connect to database due to: " + sqle.getMessage());
				if(opened != null)
				{
					try { opened.close(); }
					catch(SQLException ce) { QuaterenLogger.logException(ce, "Error while closing Database connection"); }
					opened = null;
				}
				dbConn = null;
				
				// Throw exception if all iterations have failed.
				if((i + 1) == dbMaxTries)
				{ throw sqle; }
			}
			
			// Reached on success, or after a failed attempt that was not the last. A failed last
			// attempt has already rethrown.
			if(dbConn == null) 
			{
				QuaterenLogger.logInfo("CONNECT FAILED: Attempt:" + i + "URL:" + dbURL + " User:" + dbUser);

				// An interrupted sleep is logged, the interrupt flag is restored and no further attempt is made.
				// Thread.sleep clears the interrupt flag when it throws.
				try { Thread.sleep(dbConnectionRetrySleepTime); }
				catch(Exception ie) 
				{
					QuaterenLogger.logException(ie, "Error while connecting to Database");
					if(ie instanceof InterruptedException)
					{
						Thread.currentThread().interrupt();
						// Leaves the loop with dbConn null, so connect returns false.
						break;
					}
				}
			}
			else 
			{
				// Each new connection starts in auto-commit mode, whatever a previous user of this
				// wrapper set.
				dbConn.setAutoCommit(true);
				if(dbConnIsolationLevel != -1)
				{
					dbConn.setTransactionIsolation(dbConnIsolationLevel);
				}
                
				success = true;
				
				QuaterenLogger.logInfo("CONNECTED: URL:" + dbURL + " User:" + dbUser);
				break;
			}
		}
		
		return success;
	}
	
	/**
	 * Same as close, including its timestamp and debug log. It returns true unless close throws.
	 */
	public boolean disconnect() throws SQLException
	{
		close();	
		return true;
	}

	
	
	
	
	/**
	* @return Returns the poolManagerStamp.
	*/
   protected int getPoolManagerStamp()
   {
	   return poolManagerStamp;
   }
   /**
	* @param poolManagerStamp The poolManagerStamp to set.
	*/
   protected void setPoolManagerStamp(int poolManagerStamp)
   {
	   this.poolManagerStamp = poolManagerStamp;
   }
   
   /**
    * @return The transaction isolation level.
    */
   protected int getDbConnIsolationLevel() 
   {
   	return dbConnIsolationLevel;
   }
   
   /**
    * @param dbConnIsolationLevel The new transaction isolation level to set.
    */
   protected void setDbConnIsolationLevel(int dbConnIsolationLevel) 
   {
   	this.dbConnIsolationLevel = dbConnIsolationLevel;
   }
   
   
   protected int getPoolStamp()
   {
	   return poolStamp;
   }
   
   protected void setPoolStamp( int stamp)
   {
	   poolStamp = stamp;
   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#createStatement()
	    */
	   public Statement createStatement() throws SQLException {
		   // Like every Connection method in this class, this forwards to dbConn. Before a
		   // successful connect, or after a failed one, dbConn is null and the call throws
		   // NullPointerException.
		   return dbConn.createStatement();
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#prepareStatement(java.lang.String)
	    */
	   public PreparedStatement prepareStatement(String sql)
			   throws SQLException {
		   return dbConn.prepareStatement(sql);
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#prepareCall(java.lang.String)
	    */
	   public CallableStatement prepareCall(String sql) throws SQLException {
		   return dbConn.prepareCall(sql);
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#nativeSQL(java.lang.String)
	    */
	   public String nativeSQL(String sql) throws SQLException {
		   return dbConn.nativeSQL(sql);
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#setAutoCommit(boolean)
	    */
	   public void setAutoCommit(boolean autoCommit) throws SQLException {
		   dbConn.setAutoCommit(autoCommit);
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#getAutoCommit()
	    */
	   public boolean getAutoCommit() throws SQLException {
		   return dbConn.getAutoCommit();
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#commit()
	    */
	   public void commit() throws SQLException {
		   dbConn.commit();
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#rollback()
	    */
	   public void rollback() throws SQLException {
		   dbConn.rollback();
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#close()
	    */
	   public void close() throws SQLException {
		   // Closing directly bypasses the pool's release step, so the debug log prints this
		   // object, including the borrower stack trace, to help find the caller.
		   if(Log.isDebugEnabled())
		   {
			   Log.debug("Potential problem in usage of DatabaseConnection, use DatabaseManagerFactory.release if you are using Connection Pool" + this);
		   }
		   // The close time is recorded before the driver close, so it is set even if the driver's
		   // close throws.
		   this.setTimeClosed(new Date());
		   
		   dbConn.close();
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#isClosed()
	    */
	   public boolean isClosed() throws SQLException {
		   return dbConn.isClosed();
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#getMetaData()
	    */
	   public DatabaseMetaData getMetaData() throws SQLException {
		   return dbConn.getMetaData();
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#setReadOnly(boolean)
	    */
	   public void setReadOnly(boolean readOnly) throws SQLException {
		   dbConn.setReadOnly(readOnly);
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#isReadOnly()
	    */
	   public boolean isReadOnly() throws SQLException {
		   return dbConn.isReadOnly();
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#setCatalog(java.lang.String)
	    */
	   public void setCatalog(String catalog) throws SQLException {
		   dbConn.setCatalog(catalog);
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#getCatalog()
	    */
	   public String getCatalog() throws SQLException {
		   return dbConn.getCatalog();
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#setTransactionIsolation(int)
	    */
	   public void setTransactionIsolation(int level) throws SQLException {
		   dbConn.setTransactionIsolation(level);
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#getTransactionIsolation()
	    */
	   public int getTransactionIsolation() throws SQLException {
		   return dbConn.getTransactionIsolation();
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#getWarnings()
	    */
	   public SQLWarning getWarnings() throws SQLException {
		   return dbConn.getWarnings();
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#clearWarnings()
	    */
	   public void clearWarnings() throws SQLException {
		   dbConn.clearWarnings();
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#createStatement(int, int)
	    */
	   public Statement createStatement(int resultSetType,
			   int resultSetConcurrency) throws SQLException {
		   return dbConn.createStatement(resultSetType, resultSetConcurrency);
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#prepareStatement(java.lang.String, int, int)
	    */
	   public PreparedStatement prepareStatement(String sql,
			   int resultSetType, int resultSetConcurrency)
			   throws SQLException {
		   return dbConn.prepareStatement(sql, resultSetType, resultSetConcurrency);
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#prepareCall(java.lang.String, int, int)
	    */
	   public CallableStatement prepareCall(String sql, int resultSetType,
			   int resultSetConcurrency) throws SQLException {
		   return dbConn.prepareCall(sql, resultSetType, resultSetConcurrency);
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#getTypeMap()
	    */
	   public Map getTypeMap() throws SQLException {
		   return dbConn.getTypeMap();
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#setTypeMap(java.util.Map)
	    */
	   public void setTypeMap(Map map) throws SQLException {
		   dbConn.setTypeMap(map);
	   }

	   /**
	    * Returns the raw driver connection; closing it through this reference skips the timeClosed
	    * update in close.
	    */
	   public Connection getDbConn() {
		   return dbConn;
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#getHoldability()
	    */
	   public int getHoldability() throws SQLException {
		   return dbConn.getHoldability();
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#setHoldability(int)
	    */
	   public void setHoldability(int holdability) throws SQLException {
		   dbConn.setHoldability(holdability);
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#setSavepoint()
	    */
	   public Savepoint setSavepoint() throws SQLException {
		   return dbConn.setSavepoint();
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#releaseSavepoint(java.sql.Savepoint)
	    */
	   public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		   dbConn.releaseSavepoint(savepoint);
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#rollback(java.sql.Savepoint)
	    */
	   public void rollback(Savepoint savepoint) throws SQLException {
		   dbConn.rollback(savepoint);

	   }
	   
	   /* (non-Javadoc)
	    * @see java.sql.Connection#createStatement(int, int, int)
	    */
	   public Statement createStatement(int resultSetType,
			   int resultSetConcurrency, int resultSetHoldability)
			   throws SQLException {
		   return dbConn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#prepareCall(java.lang.String, int, int, int)
	    */
	   public CallableStatement prepareCall(String sql, int resultSetType,
			   int resultSetConcurrency, int resultSetHoldability)
			   throws SQLException {
		   return dbConn.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#prepareStatement(java.lang.String, int)
	    */
	   public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		   return dbConn.prepareStatement(sql, autoGeneratedKeys);
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#prepareStatement(java.lang.String, int, int, int)
	    */
	   public PreparedStatement prepareStatement(String sql,
			   int resultSetType, int resultSetConcurrency,
			   int resultSetHoldability) throws SQLException {
		   return dbConn.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#prepareStatement(java.lang.String, int[])
	    */
	   public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		   return dbConn.prepareStatement(sql, columnIndexes);
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#setSavepoint(java.lang.String)
	    */
	   public Savepoint setSavepoint(String name) throws SQLException {
		   return dbConn.setSavepoint(name);
	   }

	   /* (non-Javadoc)
	    * @see java.sql.Connection#prepareStatement(java.lang.String, java.lang.String[])
	    */
	   public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		   return dbConn.prepareStatement(sql, columnNames);
	   }

	   public Date getTimeBorrowed()
	{
		return timeBorrowed;
	}

	public void setTimeBorrowed(Date timeBorrowed)
	{
		this.timeBorrowed = timeBorrowed;
	}

	public Date getTimeClosed()
	{
		return timeClosed;
	}

	public void setTimeClosed(Date timeClosed)
	{
		this.timeClosed = timeClosed;
	}

	public Date getTimeConnected()
	{
		return timeConnected;
	}

	public void setTimeConnected(Date timeConnected)
	{
		this.timeConnected = timeConnected;
	}

	public Date getTimeReleased()
	{
		return timeReleased;
	}

	/**
	 * Releasing also drops the borrower stack trace, so a released connection no longer reports a
	 * holder in toString.
	 */
	public void setTimeReleased(Date timeReleased)
	{
		this.timeReleased = timeReleased;
		setBorrowerStackTrace(null);
	}

	public StackTraceElement[] getBorrowerStackTrace()
	{
		return borrowerStackTrace;
	}
	
	public String getBorrowerStackTraceString()
	{
		// Frames are joined with a newline and " at" between them. Frames A and B give "A\n atB".
		// Per commons-lang, a null array gives null.
		return StringUtils.join(borrowerStackTrace, "\n at");
	}

	public void setBorrowerStackTrace(StackTraceElement[] borrowerStackTrace)
	{
		this.borrowerStackTrace = borrowerStackTrace;
	}
		   
	/**
	 * Runs when the garbage collector finalizes the object. A null release time, which also covers
	 * a connection that was never borrowed, produces a leak warning that includes toString's
	 * borrow time and stack trace.
	 */
	protected void finalize() throws Throwable
	{
		super.finalize();
		
		if(getTimeReleased() == null)
		{
			Log.warn("Potential connection leak for the Connection:" + this);
		}
	}
	
	public String toString()
	{
		// Includes the URL, user, wrapped connection, pool manager stamp, borrow time and borrower
		// trace, but not the password. One field per line, because of MULTI_LINE_STYLE.
		return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
                .append("dbURL", dbURL)
                .append("dbUser", dbUser)
                .append("dbConn", dbConn)
                .append("poolManagerStamp ", poolManagerStamp)
                .append("timeBorrowed", timeBorrowed)
                .append("stackTrace", getBorrowerStackTraceString())
                .toString();
	}

	
	/**
	 * Public and static, so a single table is shared by all instances; it starts empty when the
	 * class loads.
	 */
	public static Hashtable hashDFFOErrCodes = new Hashtable();
	public static Hashtable hashDFFOSqlStates = new Hashtable();
	
	public String getDbUser()
	{
		return dbUser;
    }

	public String getDbPassword()
	{
		return dbPassword;
	}

	public String getDsnName()
	{
		return dsnName;
	}
	
	/**
	 * Cached class object used to create the static {@link Log} field.
	 */
	static Class dbConnectionClass;
	
	/**
	 * Turns the checked ClassNotFoundException into an Error so the method can be called from the
	 * static Log initializer, which cannot throw checked exceptions.
	 */
	static Class classForName(String className)
	{
		try 
        { return Class.forName(className); }
		catch(ClassNotFoundException e) 
        { throw new NoClassDefFoundError(e.getMessage()); }
	}

	   // JDBC 4 methods: handed on to the wrapped connection.

	   public java.sql.Clob createClob() throws SQLException {
	   	   return dbConn.createClob();
	   }

	   public java.sql.Blob createBlob() throws SQLException {
	   	   return dbConn.createBlob();
	   }

	   public java.sql.NClob createNClob() throws SQLException {
	   	   return dbConn.createNClob();
	   }

	   public java.sql.SQLXML createSQLXML() throws SQLException {
	   	   return dbConn.createSQLXML();
	   }

	   public boolean isValid(int timeout) throws SQLException {
	   	   return dbConn.isValid(timeout);
	   }

	   /**
	    * SQLClientInfoException is a subclass of SQLException, so this narrower throws clause
	    * still satisfies the interface.
	    */
	   public void setClientInfo(String name, String value) throws java.sql.SQLClientInfoException {
	   	   dbConn.setClientInfo(name, value);
	   }

	   public void setClientInfo(java.util.Properties properties) throws java.sql.SQLClientInfoException {
	   	   dbConn.setClientInfo(properties);
	   }

	   public String getClientInfo(String name) throws SQLException {
	   	   return dbConn.getClientInfo(name);
	   }

	   public java.util.Properties getClientInfo() throws SQLException {
	   	   return dbConn.getClientInfo();
	   }

	   public java.sql.Array createArrayOf(String typeName, Object[] elements) throws SQLException {
	   	   return dbConn.createArrayOf(typeName, elements);
	   }

	   public java.sql.Struct createStruct(String typeName, Object[] attributes) throws SQLException {
	   	   return dbConn.createStruct(typeName, attributes);
	   }

	   public void setSchema(String schema) throws SQLException {
	   	   dbConn.setSchema(schema);
	   }

	   public String getSchema() throws SQLException {
	   	   return dbConn.getSchema();
	   }

	   /**
	    * Aborting acts on the driver connection directly; it does not set timeClosed.
	    */
	   public void abort(java.util.concurrent.Executor executor) throws SQLException {
	   	   dbConn.abort(executor);
	   }

	   public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException {
	   	   dbConn.setNetworkTimeout(executor, milliseconds);
	   }

	   public int getNetworkTimeout() throws SQLException {
	   	   return dbConn.getNetworkTimeout();
	   }

	   /**
	    * The wrapped connection answers on its own, so this wrapper's own class is never checked
	    * against iface here.
	    */
	   public <T> T unwrap(Class<T> iface) throws SQLException {
	   	   return dbConn.unwrap(iface);
	   }

	   /**
	    * Same as unwrap: only the driver connection is asked, not this wrapper.
	    */
	   public boolean isWrapperFor(Class<?> iface) throws SQLException {
	   	   return dbConn.isWrapperFor(iface);
	   }
}
