/*
 * Keeps a pool of DatabaseConnection objects for one database. init loads the JDBC driver and
 * opens minConnections. getConnection hands out the head of a free list and grows the pool by
 * incConnections up to maxConnections, while release appends connections back at the tail. Pool
 * state is changed under this object's monitor, and getConnection waits on that monitor when
 * nothing can be handed out. isAlive and cleaningNeeded drive a down, clean and up cycle, and a
 * pool stamp bumped on each clear makes connections handed out earlier get disconnected on
 * release.
 */
package com.quateren.database;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Database class for managing a database connection pool.
 *   
 *
 */
public class Database
{
  
  /**
   * This is the number of milliseconds per wait in waitForStaleConnectionRelease.
   */
  private final long WAIT_TIME_FOR_CONNECTION_RELEASE = 1000;
  private int maxConnections; 
  private int minConnections;
  private int incConnections;
  private int maxTriesForGettingConnection;
  private long connRetrySleepTimeForGettingConnection;
  private int maxTriesForNewConnection;
  private long connRetrySleepTimeForNewConnection;
  private String dbDriver;
  private String dbURL;
  protected String dbUser;
  protected String dbPassword;
  protected String dsName;
  private String dbType;
  private int dbConnIsolationLevel;
  /**
   * Being volatile lets checkIsAlive read this flag without the lock, while writes happen in
   * synchronized methods.
   */
  private volatile boolean isAlive;
  /**
   * This list holds only free connections; checked-out ones count in numTotalConnections but are
   * not listed here.
   */
  private LinkedList dbConnectionList;
  private int numTotalConnections;
  private int poolId;
  private int numFreeConnections;
  /**
   * This is set when the pool goes down and cleared only by clearDatabaseConnectionObjects; while
   * it is set, setIsAlive(true) has no effect.
   */
  private boolean cleaningNeeded = false;
  private Driver m_driver;

  
  // Dummy connection, for purposes of monitoring. 
  private DatabaseConnection dummyConnection = null;
  
  // Stamp given to every connection handed out. It is incremented when the pool
  // is cleared, so connections checked out before a cleanup are discarded on release.
  private int poolStamp = 0;
  
  protected synchronized int getPoolStamp() {
   return poolStamp; 
  }

  private synchronized void incrementPoolStamp() {
   poolStamp += 1; 
  }
  
  private static final Logger Log = LogManager.getLogger(Database.class);
  
  protected synchronized boolean init(int maxCon, int minCon, int incCon, String driver, 
                     String Type, String Url, String User, String Password, 
                     String dsName, int MaxTriesForGettingConnection, 
                     long RetrySleepTimeForGettingConnection, int MaxTriesForNewConnection, 
                     long RetrySleepTimeForNewConnection, int dbConnIsolationLevel)
                     throws SQLException, DatabaseException {
    // Delegates with pool id 0.
    int _poolId = 0;
		return init(maxCon, minCon, incCon, driver, Type, Url, User, Password, dsName, MaxTriesForGettingConnection, RetrySleepTimeForGettingConnection, MaxTriesForNewConnection, RetrySleepTimeForNewConnection, dbConnIsolationLevel, _poolId);
	}
	
	
	protected synchronized boolean init(int maxCon, int minCon, int incCon, String driver, 
                     String Type, String Url, String User, String Password, String dsName,
                     int MaxTriesForGettingConnection, 
                     long RetrySleepTimeForGettingConnection, int MaxTriesForNewConnection, 
                     long RetrySleepTimeForNewConnection, int dbConnIsolationLevel, int poolId)
                     throws SQLException, DatabaseException {
		maxConnections = maxCon; 
		minConnections = minCon; 
		incConnections = incCon;
		this.poolId = poolId;
		maxTriesForGettingConnection = MaxTriesForGettingConnection; 
		connRetrySleepTimeForGettingConnection = RetrySleepTimeForGettingConnection;
		maxTriesForNewConnection = MaxTriesForNewConnection;
		connRetrySleepTimeForNewConnection = RetrySleepTimeForNewConnection; 
		dbDriver = driver; 
		dbURL = Url; 
		dbUser = User;
		dbPassword = Password; 
		this.dsName = dsName;
		dbType = Type; 
		this.dbConnIsolationLevel = dbConnIsolationLevel; 
			
		
		try
	        {
                    // The driver class is created reflectively and registered, and any failure,
                    // including a missing class, becomes a DatabaseException.
                    m_driver = (Driver) Class.forName(dbDriver).newInstance();
                    DriverManager.registerDriver(m_driver);
                }
                catch (Exception e)
                {
                    throw new DatabaseException("JDBC driver jar is either not available or not in the your CLASSPATH variable");
                }
		
		
		Log.info("Trying to initialize the database pool :" + poolId);
	
	  	// A new empty list makes createDatabaseConnectionObjects take its initial-size branch when
	  	// numTotalConnections is 0.
	  	dbConnectionList = new LinkedList();
	  	
	  	if (createDatabaseConnectionObjects(-1)) {
		  	// The pool is marked alive only if every initial connection connected.
		  	isAlive = true;
		  	return true;
		} else {
			return false;
		}
  	}
  
  	/**
  	 * A newTotalConns of -1 means grow by incConnections, and any other value is a target total
  	 * capped at maxConnections. Returns false when no growth is possible or a connect fails, and
  	 * connections made before a failure stay in the pool.
  	 */
  	public synchronized boolean createDatabaseConnectionObjects(int newTotalConns) 
                                    throws SQLException, DatabaseException
  	{
	  	int numNewConnections = 0;
	  	boolean init = true;
		if (dbConnectionList == null) {
			dbConnectionList = new LinkedList();
			numNewConnections = minConnections;
			Log.debug("Initialize Connections1: " + numNewConnections);
		} 
		else if (dbConnectionList.isEmpty() && numTotalConnections == 0) {
			numNewConnections = minConnections;
			Log.debug("Initialize Connections: " + numNewConnections);
		} else {
			if(newTotalConns == -1){
				// With incConnections 5, maxConnections 10 and 8 open, this gives min(5, 2) = 2
				// new connections. At 10 open it gives 0, and a target of 6 with 8 open gives -2,
				// so both return false below.
				numNewConnections = Math.min(incConnections, maxConnections - numTotalConnections);
			} else {
				// Number of new connections needed to reach the requested total.
				numNewConnections = Math.min(newTotalConns, maxConnections) - numTotalConnections;
			}	
			// Clearing init makes the loop stop once the pool is down; during the first fill it
			// continues although isAlive is still false.
			init = false;
			Log.debug("Initialize Connections: " + numNewConnections);
		}  

		if (numNewConnections <= 0) {
			Log.info("probably pool reached max connection pool id " + poolId);
			return false;
		}
		
		for (int i = 0; i < numNewConnections; i++) {
			
			/* during init phase only, the object even below min size is required,
			 * so here is the ignoring of !isAlive
			 */
			if (!isAlive && !init) {
				return false;
			}
			DatabaseConnection conn = new DatabaseConnection();
			conn.init(dbType, dbURL, dbUser, dbPassword, maxTriesForNewConnection, connRetrySleepTimeForNewConnection, 
										dbConnIsolationLevel, dsName);
			// A failed connect ends the fill, and the counters include only connections that did
			// connect.
			if (!(conn.connect())) {
				return false;
			} else {
				numTotalConnections++;
				numFreeConnections++;
				dbConnectionList.addLast(conn);
				Log.debug("New Connection: " + conn +
												"\t Number of Free Connections = " + numFreeConnections +
												"\t Number of Total Connections = " + numTotalConnections);
												
			}
		}
		return true;
                
  	}
	
	/**
	 * Only two transitions act. Going up with no cleanup pending also grows the pool, and going
	 * down flags a cleanup. Asking for up while cleanup is pending leaves the pool down yet
	 * returns true.
	 */
	protected synchronized boolean setIsAlive(boolean status) throws SQLException, DatabaseException		
	{
		if (isAlive == status) {
			return true;
		} else if (!isAlive && status && !cleaningNeeded) {
			isAlive = true;
			return createDatabaseConnectionObjects(-1);
		} else if (isAlive && !status && !cleaningNeeded) {
			isAlive = false;
			cleaningNeeded = true;
		} 
		return true;
	}
	
	protected boolean checkIsAlive() {
		return isAlive;
	}
	
	/**
	 * An empty free list while alive triggers one growth attempt, and the answer is true only if
	 * that attempt completes.
	 */
	protected synchronized boolean isConnectionAvailable() throws DatabaseException, SQLException {
		if(isAlive) {
			if (dbConnectionList.isEmpty()) {
				/* give the connection pool a chance to grow if required */
				if (createDatabaseConnectionObjects(-1)) {
					return true;
				} else {
					return false;
				}
			} else {
				return true;
			}
		} else {
			return false;
		}
	}
	
	protected synchronized boolean isCleaningNeeded() {
		if (!isAlive && numTotalConnections > 0) {
			// A pool that is no longer alive but still holds connections needs cleanup.
			return true;
		}
		if (cleaningNeeded) {
			return true;
		}
		return false;
	}
	
	protected synchronized boolean clearDatabaseConnectionObjects() {
		Log.debug("Clear Database Connections" +
												"\t Number of Free Connections = " + numFreeConnections +
												"\t Number of Total Connections = " + numTotalConnections);
		// Counters are reset and the stamp bumped first, so connections still checked out are
		// disconnected on release instead of being counted back in.
		numTotalConnections = 0;
		numFreeConnections = 0;
		incrementPoolStamp();
		if (dbConnectionList != null) {
			Iterator itr = dbConnectionList.iterator();
			while (itr.hasNext()) {
				DatabaseConnection dbConn = (DatabaseConnection)itr.next();
				try {
					// Only free-list connections are closed here; release handles the checked-out
					// ones when they come back.
					if (!dbConn.isClosed()) {
						dbConn.disconnect();
						Log.debug("DBConnection disconnected : " + dbConn.toString());
					}
				} catch(SQLException e) {
					Log.debug("Unable to explicitly disconnect probably the connections have already been dropped");
				}
			}
		}
		dbConnectionList.clear();
		cleaningNeeded = false;
		return true;
	}
	
	/**
	 * Polls every WAIT_TIME_FOR_CONNECTION_RELEASE ms until every counted connection is back in
	 * the free list. wait() requires the caller to hold this object's monitor, and any exception
	 * is logged before polling continues.
	 */
	private void waitForStaleConnectionRelease() {
		boolean allFree = false;
		while (!allFree) {
			allFree = true;
			if (numFreeConnections != numTotalConnections) {
				allFree = false;
			}
			try {
				if (!allFree) {
					wait(WAIT_TIME_FOR_CONNECTION_RELEASE);
				}
			} catch (Exception e) {
				Log.error("Error in Clearing Database Connection Objects", e);
			}
		}
	}
  
    /* Returns a free connection, growing the pool or waiting when the list is empty;
     * returns null when the database is not alive or no connection could be obtained.
     */
    protected synchronized DatabaseConnection getConnection()
                                        throws SQLException, DatabaseException {
		if (!isAlive) {
			logStats("getConnection()", "Database Not Alive");
			return null;
		}
		DatabaseConnection conn = null;
		int i = 0;
		// At most maxTriesForGettingConnection rounds run; with 0 or less, none run and only the
		// current free list is checked.
		for (; i<maxTriesForGettingConnection; i++) {
			if (!isAlive) {
				logStats("getConnection()", "Database Not Alive");
				return null;
			}
			if (!dbConnectionList.isEmpty()) {
				break;
			}
			// Growth stops at maxConnections, after which the thread waits for a release instead.
			if (createDatabaseConnectionObjects(-1)) {
				break;
			}
			try {
				Log.info(Thread.currentThread().getName() + " waiting to get connection");
				// wait gives up the monitor, so other threads can call release() during the sleep.
				wait(connRetrySleepTimeForGettingConnection);
			} catch(InterruptedException ie) {
				// Restores the interrupt flag and falls through to take whatever is free.
				Thread.currentThread().interrupt();
				break;
			};
		}
		try
		{
			if (dbConnectionList.isEmpty()) {
				logStats("getConnection()", "Connection List is Empty");
				return null;
			}
			numFreeConnections--;
			conn = (DatabaseConnection)dbConnectionList.removeFirst();
			// release compares this stamp with the pool's current one to detect connections handed
			// out before a clear.
			conn.setPoolStamp(getPoolStamp());
			return conn;
	    } catch(NoSuchElementException nsee) {
			return null;
		}
    };

	private void logStats(String during, String reason) {
		Log.debug(during + ":" + reason +
													"\t Number of Free Connections = " + numFreeConnections +
													"\t Number of Total Connections = " + numTotalConnections);
	}

	/**
	 * Frame 0 is this method itself, and start to end is a half-open range that must lie within
	 * the stack depth. Each frame is preceded by sep.
	 */
	public String getStackTrace(String sep, int start, int end) {
		StackTraceElement[] stackTraceArray = new Throwable().getStackTrace();
		StringBuffer stackTrace = new StringBuffer();
		for (int i = start; i < end; i++) {
			stackTrace.append(sep + stackTraceArray[i]);
		}
		return stackTrace.toString();
	}
  
    protected synchronized void release(DatabaseConnection conn)
    {
     if ( (conn != null)) {
	     // A stamp mismatch means the pool was cleared while this connection was out; its counters
	     // were already reset, so it is only disconnected.
	     if (conn.getPoolStamp() != getPoolStamp()) {
			Log.debug("connection discarded, conn:" + conn + ", poolMrgStamp:" + conn.getPoolManagerStamp() + ", poolStamp:" + conn.getPoolStamp());
			try {
				conn.disconnect();
			} catch (Exception e) {
				Log.debug("Unable to explicitly disconnect discarded connection");
			}
			return;
	    	}
		// The connection is added back before the autocommit check so that a failure there can
		// remove it again.
		numFreeConnections++;
		dbConnectionList.addLast(conn);
		try {
			if (!conn.getAutoCommit()) {
				conn.setAutoCommit(true);
				Log.warn("AutoCommit was false, this may lead to problems later");
			}
		} catch (SQLException sqle) {
			// A connection failing the autocommit check leaves the pool, and both counts drop so
			// that later growth can replace it.
			dbConnectionList.remove(conn);
			numFreeConnections--;
			numTotalConnections--;
			try {
				conn.disconnect();
			} catch (Exception e) {
				Log.debug("Unable to explicitly disconnect broken connection");
			}
		}
     	
     }
    }
	
	/**
	 * One shared monitoring connection is created lazily and re-initialised with the pool's
	 * settings on every call; it is initialised here, not connected.
	 */
	protected DatabaseConnection getMonitorConnection(){
		if(dummyConnection == null){
			dummyConnection = new DatabaseConnection();
		}
		
		synchronized (dummyConnection){
			dummyConnection.init(dbType, dbURL, dbUser, dbPassword, maxTriesForNewConnection, connRetrySleepTimeForNewConnection, 
										dbConnIsolationLevel, dsName);
			return dummyConnection;
		}
	}
	
	/**
	 * Disconnects the shared monitoring connection for any non-null conn passed in.
	 */
	protected void releaseMonitorConnection(DatabaseConnection conn) throws SQLException{
		if(conn == null){
			return;
		}
		synchronized (dummyConnection){
			dummyConnection.disconnect();
		}
	}
	
    public int getPoolId() {
     return poolId;
    }

  	public int getNumTotalConnections() {
		return numTotalConnections;
	}

  	/**
  	 * Values at or above maxConnections are ignored: with maxConnections 10, a value of 9 is
  	 * accepted and 10 is not.
  	 */
  	public void setMinConnections(int minConns) {
  		if(minConns < maxConnections){  
  			minConnections = minConns;
  		}
  	}

	
	@Override
	public String toString() {
		 return "Database " + poolId + " Num Conns " + numTotalConnections + " Min conns " + minConnections
						+ " Max conns " + maxConnections + " Free Cons " + numFreeConnections;
	} 
	
}
