package com.quateren.database;

import com.quateren.exception.ParameterException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds several Database pools, grouped by int[] index arrays into databasePoolList. Group 0 is
 * the primary. One group is active at a time, and its pools are load-balanced. When none of its
 * pools can serve, the next alive group takes over. As a Runnable it also revives dead pools and
 * reverts to group 0.
 */
public class MultiPoolDatabaseManager extends AbstractDatabaseManager implements Runnable
{
	public static boolean DEBUG = true;
	
	/**
	 * Default number of connection attempts for connections
	 */
	public static final int DEFAULT_DATABASE_RETRIES_FOR_NEW_CONNECTION = 2;

    /**
     * Default time in milliseconds to sleep after each connect retry
     */
	public static final long DEFAULT_SLEEP_TIME_FOR_NEW_CONNECTION = 200;

    /**
     * Default number of retries for getting a connection from pool
     */ 
	public static final int DEFAULT_DATABASE_RETRIES_FOR_GETTING_CONNECTION  = 2;

    /**
     * Default time in milliseconds  to sleep after each attempt to get
     * a connection from pool.
     */ 
	public static final long DEFAULT_SLEEP_TIME_FOR_GETTING_CONNECTION = 200;

    /**
     * Default max connections in pool if pool is used
     */
	public static final int DEFAULT_MAXCONN = 10;

    /**
     * Default min connections in pool if pool is used
     */
	public static final int DEFAULT_MINCONN = 4;

    /**
     * Default number of connections to increase by if growing the pool
     */
	public static final int DEFAULT_INCCONN = 2;
	
	public static final String DEFAULT_TIMEZONE = "GMT";
	
	/**
	 *  Time to sleep after each cycle of pools for monitoring as
	 *  as alive or not.
	 */
	public static final long SLEEP_TIME_FOR_MONITOR_THREAD = 10 * 1000;

	public static final int PRIMARY_POOL_ID = 0;
		
	private int numPools;
	private int noOfPoolGroups;
	/**
	 * -1 means no group is active, and getConnection then returns null.
	 */
	private int activePoolGroupID = -1;
	private List poolRangeList;
	/**
	 * Indexed by pool id, which is the position in the connection properties list.
	 */
	private Vector databasePoolList;
	private boolean keepAlive = true;
	private boolean bAutoRevert = true;
	
	private String timezone;
	private String serverInfo;
	
	private boolean isPrimaryUp = false ;
	private LoadBalancer loadBalancer;
	
	private static final Logger Log = LogManager.getLogger(MultiPoolDatabaseManager.class);
	
	public MultiPoolDatabaseManager(DatabaseProperties dbProperites) throws DatabaseException	
	{
		init(dbProperites);
	}
	
	private void init(DatabaseProperties dbProperites) throws DatabaseException {

		if( dbProperites == null ) {
			Log.error("DB Properties is null");
			throw new DatabaseException("DB properties is null");
		}
		if (dbProperites.getDbCount() <= 0) {
			Log.error("db.count must be 1 or greater");
			throw new DatabaseException("DB count must be greater than 1");
		}

		numPools = dbProperites.getDbCount();
		databasePoolList = new Vector();
		// Pre-filled with nulls so that set(poolrange[j], db) works in any index order. Every
		// index in the ranges must be below db count.
		databasePoolList.setSize(numPools);
		
		boolean isInitialized = false;
		
		int maxconn = DEFAULT_MAXCONN;
		int minconn = DEFAULT_MINCONN;
		int incconn = DEFAULT_INCCONN;
		timezone = DEFAULT_TIMEZONE;

		int maxtriesforgettingconn = DEFAULT_DATABASE_RETRIES_FOR_GETTING_CONNECTION;
		int maxtriesfornewconn = DEFAULT_DATABASE_RETRIES_FOR_NEW_CONNECTION;
		long sleeptimefornewconn = DEFAULT_SLEEP_TIME_FOR_NEW_CONNECTION;
		long sleeptimeforgettingconn = DEFAULT_SLEEP_TIME_FOR_GETTING_CONNECTION;
		// A zero in the properties means unset, so the default is kept.
		if (dbProperites.getMaxTriesForNewConnection() != 0)
			maxtriesfornewconn = dbProperites.getMaxTriesForNewConnection();
		if (dbProperites.getConnRetrySleepTimeForNewConnection() != 0)
			sleeptimefornewconn = dbProperites.getConnRetrySleepTimeForNewConnection();
		if (dbProperites.getMaxTriesForGettingConnection() != 0)
			maxtriesforgettingconn = dbProperites.getMaxTriesForGettingConnection();
		if (dbProperites.getConnRetrySleepTimeForGettingConnection() != 0)
			sleeptimeforgettingconn = dbProperites.getConnRetrySleepTimeForGettingConnection();

		bAutoRevert = dbProperites.isAutoRevert();
		
		poolRangeList = dbProperites.getPoolRangeList();
		noOfPoolGroups = poolRangeList.size();
		
		List dbConnections = dbProperites.getDatabaseConnectionProperties();
		for(int i=0; i< noOfPoolGroups; i++)
		{
			int poolrange[] = (int[])poolRangeList.get(i);
			for(int j=0;j<poolrange.length;j++)
			{
				
				DatabaseConnectionProperties element = (DatabaseConnectionProperties) dbConnections.get(poolrange[j]);
				
				String userid = element.getClearUserid();
				String pwd = element.getClearPwd();
				String type = "oracle";
				if (dbProperites.getDbType() == 1) {
					type = "oracle";
				} else if (dbProperites.getDbType() == 2) {
					type = "db2";
				}
				
				String driver = element.getDriver();
				String url = element.getUrl();
		
				// On a non-numeric value the error is logged and the value from the previous pool,
				// or the default, is kept. These variables live outside the loop.
				try {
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
				Database db = new Database();
		
				boolean success = false;
				
				// An init failure leaves success false, but the pool is still stored so the
				// monitor thread can bring it up later.
				try {
					success = db.init(maxconn, minconn, incconn, driver, type, url, userid,
							pwd, element.getDsname(), maxtriesforgettingconn, 
							sleeptimeforgettingconn, maxtriesfornewconn, sleeptimefornewconn,
							dbProperites.getDbConnIsolationLevel(),poolrange[j]);
				} catch (Exception e) {
					Log.error("Exception while initializing pool in MultiPoolDatabase Manager :"+poolrange[j],e);				
				}
				
				databasePoolList.set(poolrange[j],db);
				
				if(success){
					
					// The first group with any successfully started pool becomes active; later
					// groups never change it. Example: group 0 fails entirely and a pool of group
					// 1 starts, giving active group 1 with isPrimaryUp false.
					if(!isInitialized){						
						setActivePoolRange(i);
						Log.info("Active pool is set to :"+activePoolGroupID);
					}
					isInitialized = true;
				}				
			}
		}
		
		setServerInfo(dbProperites.getServerInfo());
		
		if(activePoolGroupID == -1)
			throw new DatabaseException("No active Pool found");
		
		Thread newThread = new Thread(this, "MTHREAD");
		// Daemon, so the monitor does not keep the JVM running.
		newThread.setDaemon(true);
		newThread.start();
		
		initiateLoadbalancer();
	}

	/**
	 * isPrimaryUp is true only for group 0. The monitor thread reads it to decide on auto-revert.
	 */
	private synchronized void setActivePoolRange(int poolIndex) {
		
		activePoolGroupID = poolIndex;
		if(activePoolGroupID==0){
			isPrimaryUp = true;
		}
		else{
			isPrimaryUp = false;
		}
	}

	/**
	 * Replaces the balancer with a fresh one over the active group, so rotation restarts. With no
	 * active group the array is null, and the ParameterException this raises is only logged.
	 */
	private void initiateLoadbalancer() {
		
		loadBalancer = new RoundRobinLoadBalancer();

		try {
			loadBalancer.init(getActivePoolArray(), null);
		} catch (ParameterException e) {
			Log.error("Unable to initialize the load balancer", e);
		}
		
	}

	private Database[] getActivePoolArray() {
		
		if(activePoolGroupID < 0)
			return null;
		
		int activePoolArray[] = (int[]) poolRangeList.get(activePoolGroupID);
		
		Database pools[] = new Database[activePoolArray.length];
		
		for(int i=0;i<activePoolArray.length;i++)
			pools[i] = (Database)databasePoolList.get(activePoolArray[i]);
		 
		return pools;
	}
	
	/* Checks if at least one pool is alive.
	 *  
	 */
	private boolean checkAlivePoolGroup(int poolIndex)
	{
		int poolArray[] = (int[]) poolRangeList.get(poolIndex);
		
		for(int i=0;i<poolArray.length;i++)
		{
			if(((Database)databasePoolList.get(poolArray[i])).checkIsAlive())
				return true;
		}	

		return false;
		
	}

    /**
     * Get a connection.
     * 
     * The connection is taken from a pool of the active pool group,
     * selected by the load balancer. If no pool of the active group
     * can provide one, a failover to another alive pool group is made.
     * 
     * @return Connection from a pool or null if not possible to get 
     * a connection.
     */
    public synchronized Connection getConnection() throws SQLException
    {	
        DatabaseConnection conn = null;
        try{
        	int activePool = activePoolGroupID;        	
        	Database pool = null;
        	if(activePool < 0)
        		return null;        	
        		        	
        	// Each null from the balancer moves to the next alive group. The loop ends when a pool
        	// is found or failover returns -1. Once -1 is stored, later calls return null at once
        	// until the monitor thread reverts to group 0.
        	while(activePool>-1 && pool==null)
        	{
        		pool = loadBalancer.selectPool();
        		if(pool==null)
        		{
        			activePool = initiateFailOver(); 
        			setActivePoolRange(activePool);
        			initiateLoadbalancer();
        		}
        	}
        	
        	if(pool==null)
        		return null;
        	
        	conn = (DatabaseConnection)pool.getConnection();
        
        	if(Log.isDebugEnabled())
       	 		Log.debug("get Connection :"+conn);
		
        	// The stamp records the pool id so release() returns the connection to the same pool.
        	// The borrow time and stack trace are recorded, and the release time is cleared.
        	if(conn != null ){        
        		conn.setPoolManagerStamp(pool.getPoolId());
        		conn.setTimeBorrowed(new java.util.Date());
        		conn.setTimeReleased(null);
        		conn.setBorrowerStackTrace(new Throwable().getStackTrace());
        	}
        
        }catch(DatabaseException dbEx){        
        	Log.error("Exception in get connection",dbEx);        
        	return null;        
        }
		return conn;
    }
    
    /*
     * Implemented a failover mechanism (move away from primary) when the active database goes down.
     * It is a round robin approach of searching the pool group that succeeds to make the new active DB.
     * For Ex:
     * 1. If DB1 is the active pool group and fails, it starts from DB2. 
     * 2. If DB n is the active pool group and fails, it starts from DB0.     
     *  
     */
    private int initiateFailOver(){
    	int poolIndex = activePoolGroupID;
		boolean alive = false;
		int iter = 0;
		
		Log.info("Failover started searching new poolgroup . Pool group failed id :" + poolIndex);
		
		while(!alive && iter < noOfPoolGroups){
		
			//check the succeeding database cyclically
			poolIndex++;
			poolIndex = poolIndex % noOfPoolGroups;
			alive =  checkAlivePoolGroup(poolIndex);
			iter++;
		}	
		
		if(!alive){
			Log.error("No database is alive");
			return -1;
		}

		return poolIndex;
    }
    
    /**
     * Release a connection.
     * This is done by the caller of getConnection.
     * 
     * The connection is returned to the pool that stamped it.
     *
     */
    public void release(DatabaseConnection conn)
    {
		if(Log.isDebugEnabled())
			Log.debug("Release connection "+conn);
		
		if(conn == null){
			return;
		}
		
		// The connection must carry the stamp set by getConnection; it picks the owning pool.
		int poolId = conn.getPoolManagerStamp();		
		Database db = (Database)databasePoolList.get(poolId); 
		db.release(conn);		
		conn.setTimeReleased(new java.util.Date());
    }

    /**
     * Sets the state of the pool as failed.  The parameter specifies
     * the state of the pool at the time the caller attempted to 
     * make the database operation.  If the system state is different
     * at the time of failure, then no action is taken.
     */
    protected synchronized void notifyPoolFailure(int poolId, int poolStamp) throws SQLException, DatabaseException
    {  
		Database database = (Database)databasePoolList.get(poolId);
		if(database.getPoolStamp() == poolStamp) {
			database.setIsAlive(false);
		}
    }
    
    /**
     * Get the DB user of the first pool in the active group
     */
    public String getDBUser(){
    	int group = activePoolGroupID;
    	if(group < 0)
    		return null;
    	Database db = (Database)databasePoolList.get(((int[])poolRangeList.get(group))[0]);
    	return db.dbUser;
    }
    
    /**
     * Get the DS name
     */
    public String getDSName(){
    	int group = activePoolGroupID;
    	if(group < 0)
    		return null;
    	Database db = (Database)databasePoolList.get(((int[])poolRangeList.get(group))[0]);
    	return db.dsName;
    }
    
    /**
     * Get the DB pwd
     */
    public String getPassword(){
    	int group = activePoolGroupID;
    	if(group < 0)
    		return null;
    	Database db = (Database)databasePoolList.get(((int[])poolRangeList.get(group))[0]);
    	return db.dbPassword;
    }

    /**
     * Balances the connections in the pools by growing every pool to the
     * highest number of connections found across the pools.
     */
    private void balancePoolConnections() {
    	
		//Sets all the pool to this value so that each pool will have the same min connections.
		int maxConns = getMaxConns();
		
		for(int i=0; i< noOfPoolGroups; i++) {
			int poolrange[] = (int[])poolRangeList.get(i);
			for(int j=0;j<poolrange.length;j++) {
				
				Database db = (Database)databasePoolList.get(poolrange[j]);
				if(db == null)
					continue;
				
				try {
					//Balance the connections in the pool.
					db.createDatabaseConnectionObjects(maxConns);				
				} catch (SQLException ex) {
					Log.debug("Error on trying to balance connections "+ex);
				} catch (DatabaseException ex) {
					Log.debug("Error on trying to balance connections "+ex);		
				}
			}
		}
    }
    
    /**
     * Returns the highest number of connections across the database pools.
     */
    private int getMaxConns(){
    	
    	// Stays 0 when no pool exists; null slots are skipped.
    	int max=0;
    	
		for(int i=0; i< noOfPoolGroups; i++) {
			
			int poolrange[] = (int[])poolRangeList.get(i);
			for(int j=0;j<poolrange.length;j++) {
				
				Database db = (Database)databasePoolList.get(poolrange[j]);
				if(db == null)
					continue;				
				int val = db.getNumTotalConnections();
				if(val>max) max = val;								
			}
		}
		
	Log.debug("Max Conns across pool "+max);
		
	return max;
   }

	/**
	 * Each cycle balances the pools, checks every pool and then considers auto-revert. The sleep
	 * follows each pool, so a pass over 5 pools takes about 50 seconds.
	 */
	public void run() {	
		boolean signalled = false;
		Log.info("MTHREAD:STARTED");
		
		while(true)
		{
			balancePoolConnections();
			
			for(int i=0; i< noOfPoolGroups; i++)
			{
				int poolrange[] = (int[])poolRangeList.get(i);
				for(int j=0;j<poolrange.length;j++)
				{					
					Log.debug("MTHREAD:POOLNUM: "+poolrange[j]);
					
					try{						
					Database db = (Database)databasePoolList.get(poolrange[j]);					
					if(db == null)
						continue;
					
					if(!db.checkIsAlive())
					{
						Log.info("MTHREAD:NOTALIVE"+poolrange[j]);
					
						// The pool's lock is held while it is cleared, probed with a monitor
						// connection and marked alive.
						synchronized(db)
						{
							if(db.isCleaningNeeded())
								db.clearDatabaseConnectionObjects();
							
							DatabaseConnection conn = db.getMonitorConnection();
							if(conn != null && conn.connect())
							{
								db.releaseMonitorConnection(conn);
								//Sets all the pool to this value so that each pool will have the same min connections.
								int maxConns = getMaxConns();
								// A revived pool is raised to the largest pool size so it can take
								// its share of load.
								if(maxConns>0)
								{
									Log.debug("Setting the db "+db+" min connections to "+maxConns);
									db.setMinConnections(maxConns);
								}
								db.setIsAlive(true);
								Log.info("MTHREAD:Pool become active = "+poolrange[j]);
							}
							else
							{
								Log.debug("MTHREAD:Failed to get Connection"+poolrange[j]);
								
							}
						}
					}					
					}catch(SQLException sqle){
						sqle.printStackTrace();
					}
					catch(DatabaseException dbEx){
						Log.error("Error in MTHREAD",dbEx);
					}
					
					// Leaves both loops once keepAlive is false.
					if(!keepAlive)
					{
						signalled = true;
						break;
					}
					
					try{
						Thread.sleep(SLEEP_TIME_FOR_MONITOR_THREAD);
					}
					catch(Exception ie){						
					}
				}
				if(signalled) break;
			}
			
			synchronized (this) {
				// Reverting needs every pool of group 0 alive, whereas failover accepts a group
				// with just one alive pool.
				if (!isPrimaryUp && bAutoRevert) { // Reverts to the primary pool group
													// once all of its pools are alive again.
						
					if (checkPrimaryAlive()) {
						
						setActivePoolRange(MultiPoolDatabaseManager.PRIMARY_POOL_ID);
						initiateLoadbalancer();
					}
					Log.info("MTHREAD:Active Pool set to " + activePoolGroupID);
				}
			}
			
			if(signalled) break;			
		}
		
	}

    private boolean checkPrimaryAlive() {
	
		int poolArray[] = (int[]) poolRangeList.get(0);

		for (int i = 0; i < poolArray.length; i++) {
		    
			if (!((Database) databasePoolList.get(poolArray[i])).checkIsAlive()) 
			{
				return false;
			}
		}
		
		return true;
	
    }
    
	public String getTimezone() {
		return this.timezone;
	}

    /*
     * Sets timezone to be used for the database
     */
    public void setTimezone(String timezone){
    	this.timezone = timezone;
    }

    public String getServerInfo() {
    	return serverInfo;
    }

	private void setServerInfo(String serverInfo) {
		this.serverInfo = serverInfo;
	}

	/**
	 * @return Returns the poolRangeList.
	 */
	public List getPoolRangeList() {
		return poolRangeList;
	}
	
	/**
	 * @param poolRangeList The poolRangeList to set.
	 */
	public void setPoolRangeList(List poolRangeList) {
		this.poolRangeList = poolRangeList;
	}
	
	/**
	 * @return Returns the databaseCount.
	 */
	public int getDatabaseCount() {
		return noOfPoolGroups;
	}
	/**
	 * @param databaseCount The databaseCount to set.
	 */
	public void setDatabaseCount(int databaseCount) {
		this.noOfPoolGroups = databaseCount;
	}	
	
	
	Vector getDatabasePoolList()
	{
		return databasePoolList;
	}
}
