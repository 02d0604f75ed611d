package com.quateren.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is a DatabaseManager that manages multiple physical
 * database pools. It incorporates the fail-over feature that
 * switches between databases in a certain order when the current
 * database goes down.
 */

public class DatabaseManager extends AbstractDatabaseManager implements Runnable
{
	static final Logger Log = LogManager.getLogger(DatabaseManager.class);
    public static boolean DEBUG = true;

    /**
     * The number of retries for database to get a new connection from the
     * pool.
     */
    public static final int DEFAULT_DATABASE_RETRIES_FOR_NEW_CONNECTION = 2;

    /** The amount of time to wait in between retries. */
    public static final long DEFAULT_SLEEP_TIME_FOR_NEW_CONNECTION = 200;

    /**
     * The number of retries for database to get a connection from the pool.
     */
    public static final int DEFAULT_DATABASE_RETRIES_FOR_GETTING_CONNECTION = 2;

    /** The amount of time to wait in between retries. */
    public static final long DEFAULT_SLEEP_TIME_FOR_GETTING_CONNECTION = 200;

    /** The default maximum number of connections in the pool. */
    public static final int DEFAULT_MAXCONN = 10;

    /** The default Minimum number of connections in the pool. */
    public static final int DEFAULT_MINCONN = 4;

    /**
     * Amount by which the number of connections is incremented. This number is
     * added to the pool when there is an extra demand.
     */
    public static final int DEFAULT_INCCONN = 2;

    /** The default time zone. */
    public static final String DEFAULT_TIMEZONE = "GMT";
    
    /** Time in milliseconds the monitor thread waits between checks of the pools. */
    public static final long SLEEP_TIME_FOR_MONITOR_THREAD = 10 * 1000;

    /** The number of connection pools in this DatabaseManager. */
    private int numPools;

    /**
     * The ID of the connection pool that is currently active. This value is
     * negative if no pool is active.
     */
    private int activePoolID = -1;

    /** The list of database pools that this manager manages. */
    private Vector databasePoolList;

    /**
     * Keeps the monitor thread running as long as it is true.
     */
    private boolean keepAlive = true;

    /**
     * Flag that indicates whether data has to be automatically switched
     * from one connection pool to another when failures are encountered.
     */
    private boolean bAutoRevert = true;

    /** Time Zone for this Database Manager. */
    private String timezone;
    
    /** Server Info. Manager. */
    private String serverInfo;
    
    //Multithreading variable
    private boolean callGetConnectionFlag = true;
    
    /**
     * Guards callGetConnectionFlag. While the flag is false, one thread is inside
     * getConnectionWithoutTimeOut, and waiting threads are woken through this lock's notifyAll.
     */
    private Object getConnectionLock = new Object();
    /**
     * The basic constructor. <i>This constructor is protected to avoid the
     * user from directly creating DatabaseManager objects without intending to do so.</i>
     */
    protected DatabaseManager()
    {

    }
    
    /**
     * Constructor which initializes the database manager.
     * 
     * @param initProperties
     *            DatabaseProperties.
     * 
     * @throws DatabaseException
     * 
     */
    protected DatabaseManager(DatabaseProperties initProperties)
	    throws DatabaseException {
		init(initProperties);
    }

    /**
     * Used only by the factory DatabaseManagerFactory to initialize the 
     * DatabaseManager.
     * @param map
     * @throws DatabaseException
     */
    protected DatabaseManager( Map map) throws DatabaseException{
    	init(map);
    }
    
    private static Map dbPool = Collections.synchronizedMap(new HashMap());
    public static String DEFAULT_POOL_KEY = "DEFAULT_POOL_KEY";
    
    /**
     * Creates/returns the DatabaseManager registered under the default pool key.
     * @param dbProperites
     * @return the DatabaseManager, or null if initialization failed
     * @throws DatabaseException 
     * 
     */
    public static DatabaseManager getDatabaseManager(
	    DatabaseProperties dbProperites) throws DatabaseException {
		return getDatabaseManager(dbProperites,DEFAULT_POOL_KEY);
    }
    
    /**
     * Creates/returns a DatabaseManager for a given unique poolName in the same JVM. 
     * Calling this with the a different poolName irrespective the DatabaseProperties 
     * will return a different DatabaseManager instance.
     * 
     * @param dbProperites
     * @param poolName
     * @return
     * @throws DatabaseException
     */
    public static DatabaseManager getDatabaseManager(
	    DatabaseProperties dbProperites, String poolName)
	    throws DatabaseException {
    	// This map is separate from the one in DatabaseManagerFactory, so a manager created here
    	// is not returned by DatabaseManagerFactory.getInstance, and the reverse.
    	DatabaseManager dbManager = (DatabaseManager)dbPool.get(poolName);
    	if(dbManager == null){
    		// The second lookup under the class lock makes two threads asking for the same
    		// poolName end up with one manager between them.
    		synchronized (DatabaseManager.class) {
    			dbManager = (DatabaseManager)dbPool.get(poolName);
    			if(dbManager == null){
    			 	dbManager = new DatabaseManager();
    				// A manager whose init returns false is not cached, so the next call for this
    				// poolName tries again.
    				if(dbManager.init(dbProperites) == false) return null;
    				dbPool.put(poolName, dbManager);    				
    			}
    			return dbManager;
			}
    	}
    	return dbManager;
    }

    /**
     * Initializes the database manager, by creating a database pool for each
     * of the database connection properties.
     * 
     * @param dbProperites
     *            The database properties.
     *  @return boolean true if initializtion was successful
     * @throws DatabaseException
     *            When the initialization failed.
     */
    private boolean init(
            DatabaseProperties dbProperites) throws DatabaseException {
        if (dbProperites == null) {
            Log.error("DB Properties is null");
            return false;
        }
        // A zero or negative count is rejected before any pool is built, and no monitor thread is
        // started.
        if (dbProperites.getDbCount() <= 0) {
            Log.error("db.count must be 1 or greater");
            return false;
        }
	    numPools = dbProperites.getDbCount();
	    databasePoolList = new Vector();

	    boolean isInitialized = false;

	    int maxconn = DEFAULT_MAXCONN;
	    int minconn = DEFAULT_MINCONN;
	    int incconn = DEFAULT_INCCONN;
	    timezone = DEFAULT_TIMEZONE;
	    int maxtriesforgettingconn = DEFAULT_DATABASE_RETRIES_FOR_GETTING_CONNECTION;
	    int maxtriesfornewconn = DEFAULT_DATABASE_RETRIES_FOR_NEW_CONNECTION;
	    long sleeptimefornewconn = DEFAULT_SLEEP_TIME_FOR_NEW_CONNECTION;
	    long sleeptimeforgettingconn = DEFAULT_SLEEP_TIME_FOR_GETTING_CONNECTION;
	    /** @todo Need validations for all inputs. */
	    if (dbProperites.getMaxTriesForNewConnection() != 0) {
	        maxtriesfornewconn = dbProperites.getMaxTriesForNewConnection();
	    }

	    if (dbProperites.getConnRetrySleepTimeForNewConnection() != 0) {
	        sleeptimefornewconn = dbProperites
	                .getConnRetrySleepTimeForNewConnection();
	    }

	    if (dbProperites.getMaxTriesForGettingConnection() != 0) {
	        maxtriesforgettingconn = dbProperites
	                .getMaxTriesForGettingConnection();
	    }

	    if (dbProperites.getConnRetrySleepTimeForGettingConnection() != 0) {
	        sleeptimeforgettingconn = dbProperites
	                .getConnRetrySleepTimeForGettingConnection();
	    }

	    bAutoRevert = dbProperites.isAutoRevert();
	    List dbConnections = dbProperites.getDatabaseConnectionProperties();
	    int dBCount = 0;
	    //iterate through the database connections, init the databases
	    // and add them to the list.
	    for (Iterator iter = dbConnections.iterator(); iter.hasNext();) {
	    	DatabaseConnectionProperties element = (DatabaseConnectionProperties) iter.next();
	    	String userid = element.getClearUserid();
	        String pwd = element.getClearPwd();
	        String type = "oracle";
	        // Codes 1 to 6 map to a type name. Any other code falls back to "oracle".
	        if(dbProperites.getDbType() == 1)
	        {
	            type = "oracle";
	        }
	        else if(dbProperites.getDbType() == 2)
	        {
	            type = "db2";
	        }
	        else if(dbProperites.getDbType() == 3)
	        {
	            type = "mssqlserver";
	        }
	        else if(dbProperites.getDbType() == 5)
	        {            
	            type = "mysql";
	        }
	        else if(dbProperites.getDbType() == 6)
	        {            
	            type = "postgresql";
	        }
	        else if(dbProperites.getDbType() == 4)
	        {
	            type = "sysqlserver";
	        }
	        
	        String driver = element.getDriver();
	        String url = element.getUrl();
	
	        try {
	            // Integer.parseInt throws NumberFormatException for null as well as for bad text.
	            // Because these variables live outside the loop, a failed parse keeps the previous
	            // entry's value, and falls back to the default only for the first entry.
	            maxconn = Integer.parseInt(element.getMaxconn());
	        } catch (NumberFormatException nfe) {
	        	Log.error("Max Connections", nfe);
	        }
	
	        try {
	            minconn = Integer.parseInt(element.getMinconn());
	        } catch (NumberFormatException nfe) {
	        	Log.error("Min Connections", nfe);
	        }
	
	        try {
	            incconn = Integer.parseInt(element.getIncconn());
	        } catch (NumberFormatException nfe) {
	        	Log.error("Increment Connections", nfe);
	        }
	        timezone = TimeZone.getTimeZone(DEFAULT_TIMEZONE).getID();
	        // Open a new database.
	        Database db = new Database();
	        boolean success = false;
	
	        // Connect to the database and save the results.
	        try {
	        	success = db.init(maxconn, minconn, incconn, driver, type, url, userid,
	            pwd, element.getDsname(), maxtriesforgettingconn,
	            sleeptimeforgettingconn, maxtriesfornewconn,
	            sleeptimefornewconn,dbProperites.getDbConnIsolationLevel());	            
	        } catch(DatabaseException dbEx){
	            // A DatabaseException aborts the whole init: the remaining pools are not built and
	            // no monitor thread starts. Any other exception is logged, and the pool is still
	            // added as not successful.
	            throw dbEx;
	        }catch (Exception e) {
	        	Log.error("Within Database Manager", e);
	        } 
	        // Add this pool to the vector.
	        databasePoolList.add(dBCount, db);
	
	        // If this is the first successful initialization of a
	        // database, let it be the master.
	        if (success) {
	            // Only the first pool that initializes becomes active; later successes leave it
	            // unchanged. If none succeed, activePoolID stays -1 until the monitor thread or a
	            // getConnection call revives a pool.
	            if (!isInitialized) {
	                setActivePool(dBCount);
	            }
	            isInitialized = true;            
	        }
	        // dBCount advances for failed pools too, so a pool's ID always equals its position in
	        // databasePoolList and in the configured list. release and notifyPoolFailure index by
	        // that ID.
	        dBCount++;
	    }

            setServerInfo( dbProperites.getServerInfo());
	    // Start the monitor thread.
	    if (bAutoRevert) {
	        // The thread is a daemon, so it does not keep the JVM running. It starts only after
	        // every pool is in the list, so run sees the full list.
	        Thread newThread = new Thread(this, "MTHREAD");
	        newThread.setDaemon(true);
	        newThread.start();
	    }
	    // true is returned even when no pool initialized. That case shows up later as
	    // getConnection returning null.
	    return true;
    }

    /**
     * Sets the currently active pool to the given poolID.
     * 
     * @param poolId
     *            The ID of the pool to be active.
     * 
     * @return true.
     */
    private synchronized boolean setActivePool(int poolId) {
        activePoolID = poolId;
        return true;
    }

    /**
     * Figures out the next active pool, and marks it as such. Just one pool
     * becomes the active pool.
     * 
     * @return true if some database turns out to be alive, false otherwise.
     */
    private boolean updateActivePool() {
        // The search starts after the current pool and wraps with modulo, checking at most
        // numPools pools, with the current one last. For example, with 3 pools and active 1, it
        // checks 2, 0, 1. With no active pool (-1), it starts at 0.
        int poolIndex = activePoolID;
        boolean alive = false;
        int iter = 0;

        // Iterate through the pools, starting after the current one, finding
        // the first one that is alive and has a working connection. Note that
        // even if this returns true, it is only the first such pool that was
        // found. Another may be alive having a better priority.
        while ((!alive) && (iter < numPools)) {
            poolIndex++;
            alive = ((Database) databasePoolList.get(poolIndex % numPools))
                    .checkIsAlive();
            iter++;
        }

        // If none found, then there is no alive database in the entire list.
        if (!alive) {
        	Log.error("No database is alive");
            return false;
        }

        // Set the active database pool accordingly.
        setActivePool(poolIndex % numPools);
        return true;
    }
    
    /**
     * Only one thread at a time runs getConnectionWithoutTimeOut. Other callers wait on
     * getConnectionLock and return null once more than 5000 ms have passed since their first wait.
     * A null can also come from getConnectionWithoutTimeOut itself.
     */
    public Connection getConnection() throws SQLException
    {
        boolean localCallGetConnectionFlag = false;        
     	DatabaseConnection dbConn = null;
     	long timeBeforeWait = 0;
     	long timeAfterWait = 0;
     	long waitTime = 0;
        Log.debug("getConnection: Trying to get lock localCallGetConnectionFlag " + localCallGetConnectionFlag + " callGetConnectionFlag " + callGetConnectionFlag );
        synchronized(getConnectionLock)
        {
            while (true)
            {
                if(callGetConnectionFlag)
                {
                    Log.debug("getConnection: In if(callGetConnectionFlag)");
                    callGetConnectionFlag = false;
                    localCallGetConnectionFlag = true;
                    break;
                }
                else
                {
                    try
                    {
                        Log.debug("getConnection: In NOT if(callGetConnectionFlag)");
                        if (timeBeforeWait == 0)
                        {
                           timeBeforeWait = System.currentTimeMillis();
                        }
                        // The wait can end early on notifyAll or spuriously, so the loop checks
                        // the flag again. A woken thread may still find the flag taken by another
                        // waiter.
                        getConnectionLock.wait(5000);
                        timeAfterWait = System.currentTimeMillis();
                        waitTime = timeAfterWait - timeBeforeWait;
                        // The wait time counts from the first wait, not the latest one. For
                        // example, a thread woken at 3000 ms that loses the flag waits again; when
                        // it wakes at 8000 ms it gives up and returns null.
                        if(waitTime <= 5000)
                        {
                            continue;
                        }
                        Log.debug("getConnection: WAIT TIME OUT "+waitTime);
                        break;                            	                            
                    }
                    catch(Exception exp)
                    {
                        // An interrupt does not end the wait; the deadline still counts from
                        // timeBeforeWait.
                        continue;
                    }
                }
            }
        }
        if (localCallGetConnectionFlag)
        {
           try
           {
                Log.debug("getConnection: Calling borrowObject");
                dbConn = getConnectionWithoutTimeOut();
                Log.debug("getConnection: Out of borrowObject");
           }
           catch(SQLException exp)
           {
                throw exp;
           } 
           finally
           {
                synchronized(getConnectionLock)
                {
                    // This runs in finally so the flag is handed back even when the borrow throws.
                    // Otherwise every later caller would wait out the full timeout.
                    callGetConnectionFlag = true;
                    Log.debug("getConnection: Calling Notify");
                    getConnectionLock.notifyAll();
                }
           }
        }                
        return dbConn;
    }    

     /**
     * Obtains a connection from the active pool, by calling its own
     * getConnection method. If not successful, then it automatically
     * reverts to the next active pool or any subsequent pool, as needed.
     * 
     *  @return Connection, the database connection if successful, null otherwise.
     * @throws SQLException 
     */
    public DatabaseConnection getConnectionWithoutTimeOut() throws SQLException {
     // Now, go through our chosen list, and return the first 
        // (and only) connection we can get, if any.
        Log.debug("Get Connection called");
        try{
	        //Get the currently active pool.
	        int activePool = activePoolID;
	        // activePool is a snapshot of the active pool. Comparing it with activePoolID after
	        // updateActivePool shows whether a different pool was chosen. A negative value means
	        // no pool has come up since init; with auto-revert on, null is returned at once.
	        if (activePool < 0 && bAutoRevert) {
	            return null;
	        }
	        Log.debug("Get Connection activePool: " + activePool);
	     // Check for liveliness.
	        if (activePoolID < 0 || !((Database) databasePoolList.get(activePoolID)).checkIsAlive()) {
	            // Note that we will proceed with whatever active pool we have
	            Log.debug("Get Connection updateActivePool called");            
	            updateActivePool();
	            // If still on the original active pool, then there is no
	            // success with any of the other pools, else we continue.
	            // In other words, if all subsequent connections fail,
	            // then we return null.
	            if (activePool == activePoolID) {
	                // Reached when updateActivePool switched nowhere: either no pool answered, or
	                // only the current one did.
	                Log.debug("Get Connection AutoRevert: " + bAutoRevert);
	                // With auto-revert off, no monitor thread runs, so this loop does its revival
	                // work inline, stopping at the first pool that connects.
	                if (!bAutoRevert) {
	                    boolean found = false;
	
	                    // Try and find a new pool.
	                    for (int i = 0; i < numPools; i++) {
	                        // if this pool needs cleaning.
	                        if (((Database) databasePoolList.get(i))
	                                .isCleaningNeeded()) {
	                            Log.debug("Cleaning pool, id: " + i);
	                            ((Database) databasePoolList.get(i))
	                                    .clearDatabaseConnectionObjects();
	                        }
	
	                        // Get a connection to the database, close it,
	                        // and re-initialize the connection pool.
	                        DatabaseConnection tconn = ((Database) databasePoolList
	                                .get(i)).getMonitorConnection();
	                        if (tconn != null) {
	                            if (tconn.connect()) {
	                                ((Database) databasePoolList.get(i))
	                                        .releaseMonitorConnection(tconn);
	                                ((Database) databasePoolList.get(i))
	                                        .setIsAlive(true);
	                                Log.debug("Connected to the database");
	                                // Choose the best new active pool.
	                                if (i < activePoolID) {
	                                    setActivePool(i);
	                                }
	                                if (activePoolID == -1) {
	                                    setActivePool(i);
	                                }
	
	                                found = true;
	                                break;
	                            }
	                        }
	                    }
	                    if (!found) {
	                        Log.debug("No pool is ready to come alive");
	                        return null;
	                    }
	                }
	            }
	        }
	        int borrowPoolID = activePoolID;
	        DatabaseConnection conn = ((Database) databasePoolList.get(borrowPoolID))
	                .getConnection();
	        Log.debug("Get Connection Object: " + conn);
	        if (conn != null) {
	            // The stamp records the pool ID, so release returns the connection to the pool it
	            // came from even after failover has changed activePoolID.
	            conn.setPoolManagerStamp(borrowPoolID);
	            conn.setTimeBorrowed(new Date());
	            conn.setTimeReleased(null);
	            // This takes a stack walk on every successful borrow.
	            conn.setBorrowerStackTrace(new Throwable().getStackTrace());
	        }
	        return conn;
        } catch(DatabaseException dbEx){
        	Log.error("Exception in get connection", dbEx);
            return null;
        } catch (SQLException dbEx){
        	Log.error("Exception in get connection", dbEx);
            return null;
        }        
    }
    /**
     * Returns the DatabaseConnection back to the pool it was borrowed from.
     * 
     * @param conn
     *            The connection to be released.
     * 
     */

    @Override
    public synchronized void release(DatabaseConnection conn) {
    	Log.debug( "Release connection " + conn);
        // A null connection is ignored.
        if (conn == null) {
            return;
        }
        //Release the connection to the proper pool.
        int poolId = conn.getPoolManagerStamp();
        ((Database) databasePoolList.get(poolId)).release(conn);
        conn.setTimeReleased(new Date());
    }

    
    /**
     * Marks the database pool as "not alive" when notified by DatabaseConnection after 
     * a failure to get a connection. Called by the DatabaseConnection object whenever it 
     * cannot get a connection to a database.
     * 
     * @param poolId
     *            The poolID of the pool having the failed connection.
     * @param poolStamp
     *            The poolstamp of the pool, the last time the connection was obtained.
     */
    @Override
    protected synchronized void notifyPoolFailure(int poolId, int poolStamp)
                throws SQLException, DatabaseException{
        Log.debug("Pool failure notified, poolid:" + poolId + ", poolStamp:" + poolStamp);                
    	Database database = ((Database) databasePoolList.get(poolId));
        // Only a failure carrying the pool's current stamp marks the pool dead. A report whose
        // stamp differs from the pool's present one is ignored.
        if(database.getPoolStamp() == poolStamp){
        	Log.debug("Pool failure marked, poolid:" + poolId + ", poolStamp:" + poolStamp);
        	database.setIsAlive(false);
        }        
    }


    /**
     * Returns the Database User Information.
     *
     * @return String the username.
     */
    @Override
    public String getDBUser() {
    	// If no pool is active (-1), null is returned; the same holds for getDSName and
    	// getPassword.
    	if (activePoolID < 0)
    		return null;
    	Database db = (Database) databasePoolList.get(activePoolID);
    	return db.dbUser;
    }
    
    /**
     * Returns the Datasource name.
     *
     * @return String the dataource name.
     */
    @Override
    public String getDSName() {
    	if (activePoolID < 0)
    		return null;
    	Database db = (Database) databasePoolList.get(activePoolID);
    	return db.dsName;
    }
    
    /**
     * Returns the password for the database instance.
     * 
     * @return String the password.
     */
    @Override
    public String getPassword() {
    	if (activePoolID < 0)
    		return null;
    	Database db = (Database) databasePoolList.get(activePoolID);
    	return db.dbPassword;
    }

    /**
     * This is the method used by the monitor thread. The thread goes around the
     * database pools, checks if it is alive. When the pool is not alive and
     * needs cleaning, then the connection is cleaned. Then it checks if a
     * connection can be obtained, and if not, just waits until the end of the
     * check period. Otherwise, it immediately sets the alive bit to true. This
     * makes the correction even before the application can get a connection to
     * the database.
     */
    public void run() {
    	// Only SQLException and DatabaseException are caught per pool; any other exception ends
    	// the monitor thread.
    	Log.debug("MTHREAD:STARTED");

        boolean signalled = false;

        do {
            // Iterate through the pool list and check to see which is alive.
            for (int i = 0; i < numPools; i++) {
            	Log.debug("MTHREAD:POOLNUM: " + i);

                try {
                    if (!((Database) databasePoolList.get(i)).checkIsAlive()) {
                    	Log.debug("MTHREAD:NOTALIVE");

                        if (((Database) databasePoolList.get(i)).isCleaningNeeded()) {
                            ((Database) databasePoolList.get(i))
                                    .clearDatabaseConnectionObjects();
                        }

                        DatabaseConnection conn = ((Database) databasePoolList
                                .get(i)).getMonitorConnection();
                        if ((conn != null) && conn.connect()) {
                        	Log.debug("MTHREAD:REINITIALIZING");

                            // Connected to the database.
                            ((Database) databasePoolList.get(i))
                                    .releaseMonitorConnection(conn);
                            ((Database) databasePoolList.get(i))
                                    .setIsAlive(true);

                            // Choose the best new active pool.
                            // If no active set, make this the active pool.
                            Log.debug("MTHREAD:Initial Active Pool = " + activePoolID);

                            // Pool order is priority. A revived pool with a lower index than the
                            // active one takes over, which moves work back toward the first
                            // configured pool.
                            if (i < activePoolID) {
                                setActivePool(i);
                            }
                            // When no pool is active, any revived pool becomes active.
                            if (activePoolID == -1) {
                                setActivePool(i);
                            }

                            Log.debug("MTHREAD:Active Pool set to " + activePoolID);

                        } else {
                        	Log.debug("MTHREAD:conn = " + conn);
                        	
                        }
                    }
                } catch (SQLException sqle) {
                    sqle.printStackTrace();
                }catch (DatabaseException dbEx) {                    
                	Log.error("Error in MTHREAD", dbEx);
                }

                // Check if we have to terminate this thread.
                if (!keepAlive) {
                    signalled = true;
                    break;
                }
                // Wait for a certain time before the next check.
                try {
                    // The sleep comes after each pool, not each round. With 3 pools, a given pool
                    // is checked about every 30 seconds.
                    Thread.sleep(SLEEP_TIME_FOR_MONITOR_THREAD);
                } catch (Exception ie) {
                }
            }
        } while (!signalled);
    }

    /**
     * get the set time zone interface.
     * 
     * @return timezone The time zone of this database manager.
     */
    @Override
    public String getTimezone() {

        return timezone;
    }

    /**
     * Changes the set time zone.
     * 
     * @param timezone
     *            The time zone to set.
     */
    @Override
    public void setTimezone(String timezone) {

        this.timezone = timezone;
    }

     /**
     * Returns the database server info
     * 
     * @return string server information
     */
    @Override
    public String getServerInfo(){
        return  serverInfo;
    }
    /**
     *  Sets the server information for the database.
     *
     * @param serverInfo The server info
     */
    private void setServerInfo(String serverInfo){        
        this.serverInfo = serverInfo;
    }

    private boolean init(Map map) throws DatabaseException{
    	if (map == null) {
            Log.error("DB Properties is null");
            return false;
        }
    	// A missing or non-numeric entry here, or in the numeric keys below, throws
    	// NumberFormatException rather than DatabaseException.
    	int dbCount =
    					Integer.parseInt((String) map.get("dbcount"));
        if (dbCount <= 0) {
            Log.error("db.count must be 1 or greater");
            return false;
        }
	    numPools = dbCount;
	    databasePoolList = new Vector();

	    boolean isInitialized = false;

	    int maxconn = DEFAULT_MAXCONN;
	    int minconn = DEFAULT_MINCONN;
	    int incconn = DEFAULT_INCCONN;
	    timezone = DEFAULT_TIMEZONE;
	    int maxtriesforgettingconn = DEFAULT_DATABASE_RETRIES_FOR_GETTING_CONNECTION;
	    int maxtriesfornewconn = DEFAULT_DATABASE_RETRIES_FOR_NEW_CONNECTION;
	    long sleeptimefornewconn = DEFAULT_SLEEP_TIME_FOR_NEW_CONNECTION;
	    long sleeptimeforgettingconn = DEFAULT_SLEEP_TIME_FOR_GETTING_CONNECTION;
	    /** @todo Need validations for all inputs. */	   
	    maxtriesforgettingconn = Integer.parseInt((String) map.get("MaxTries")); 	    
	    sleeptimeforgettingconn = Integer.parseInt((String) map.get("ConnRetrySleepTime")); 
	    maxtriesfornewconn = Integer.parseInt((String) map.get("maxTriesForNewConnection"));
	    sleeptimefornewconn = Integer.parseInt((String) map.get("connRetrySleepTimeForNewConnection"));

	    // Only 1 turns auto-revert on; any other number turns it off.
	    int autoRevert = Integer.parseInt((String) map.get("AutoRevert"));
	    bAutoRevert = autoRevert == 1? true :false;

	    int dBCount = 0;
	    // Init the primary database and add it to the list.
	    
	    	String userid = (String) map.get("primary.user");
	    	String pwd = (String)map.get("primary.password");
	        String type = (String)map.get("Dbtype");
	        String driver = (String) map.get("Driver");
	        String url = (String) map.get("primary.url");
	
	            maxconn = Integer.parseInt((String) map.get("MaxConnections")); 	            
	            minconn = Integer.parseInt((String) map.get("MinConnections")); 	           
	            incconn = Integer.parseInt((String) map.get("IncConnections")); 	           
	        
	        String dsn = (String) map.get("primary.dsn");
	        timezone = TimeZone.getTimeZone(DEFAULT_TIMEZONE).getID();
	        // Open a new database.
	        Database db = new Database();
	        boolean success = false;
	       int  dbConnIsolationLevel = -1;
	       // Only "mssqlserver", in any letter case, passes isolation level 1; every other type
	       // passes -1. A missing "Dbtype" throws NullPointerException here.
	       if(type.equalsIgnoreCase("mssqlserver")){
	    	   dbConnIsolationLevel = 1;
	       }
	        // Connect to the database and save the results.
	        try {
	        	success = db.init(maxconn, minconn, incconn, driver, type, url, userid,
	            pwd, dsn, maxtriesforgettingconn,
	            sleeptimeforgettingconn, maxtriesfornewconn,
	            sleeptimefornewconn,dbConnIsolationLevel);	            
	        } catch(DatabaseException dbEx){
	        	Log.error("Primary database initialization failed: ",dbEx);
	            // In this path a primary failure of any kind aborts init, wrapped in a
	            // DatabaseException if needed.
	            throw dbEx;
	        }catch (Exception e) {
	        	Log.error("Primary database initialization failed: ", e);
	        	throw new DatabaseException(e.getMessage());
	        } 
	        // Add this pool to the vector.
	        databasePoolList.add(dBCount, db);
	
	        // If this is the first successful initialization of a
	        // database, let it be the master.
	        if (success) {
	            if (!isInitialized) {
	                // The primary is always pool 0.
	                setActivePool(0);
	            }
	            isInitialized = true;            
	        }
	        
	        
	        // The backup reuses the primary's driver, type, pool sizes, retry settings and
	        // isolation level; only credentials, URL and data source name differ.
	        userid = (String) map.get("backup.user");
	    	pwd = (String)map.get("backup.password");
	    	url = (String) map.get("backup.url");
	    	dsn = (String) map.get("backup.dsn");
	    	success = false;
	    	try {
                db = new Database();
	            success = db.init(maxconn, minconn, incconn, driver, type, url, userid,
	                pwd, dsn, maxtriesforgettingconn,
	                sleeptimeforgettingconn, maxtriesfornewconn,
	                sleeptimefornewconn,dbConnIsolationLevel);
	            // The backup is added at index 1 only if its init succeeds. A failed backup is
	            // logged and skipped, so the list holds one or two pools.
	            if(success) {
	            	databasePoolList.add(++dBCount,db);
	            	if (!isInitialized) {
	            		setActivePool(dBCount);
	            	}
	            	isInitialized = true;
	            }
	        } catch(DatabaseException dbEx){
	        	Log.error("Backup database initialization failed: ",dbEx);   	
	        }catch (Exception e) {
	        	Log.error("Backup database initialization failed: ",e);
	        }
	        // Only the pools actually in the list are searched and monitored.
	        numPools = databasePoolList.size();
	       

            // This path always sets a fixed server info string.
            setServerInfo( "SERVER_INFO_NOT_DEFINED");
	    // Start the monitor thread.
	    if (bAutoRevert) {
	        Thread newThread = new Thread(this, "MTHREAD");
	        newThread.setDaemon(true);
	        newThread.start();
	    }
	    return true;
    }

}
