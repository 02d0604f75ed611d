/*
 * Keeps a pool of JDBC connections: idle ones wait in a FIFO list and leased ones are tracked in a
 * set. borrowConnection hands out the head of the list. When the list is empty it either grows the
 * pool through the ConnectionFactory or, once totalConnections reaches the maximum, waits on the
 * pool's monitor until returnConnection or invalidateConnection calls notifyAll. initialize must
 * run before any borrow, because initPool creates both collections; it also starts a daemon timer
 * whose task borrows a connection, runs the validation query, and on failure marks the pool dead
 * and rebuilds it. Callers and the timer thread share isAlive, totalConnections and the
 * collections.
 */
package com.quateren.core.database;

import com.quateren.core.lang.QuaterenException;
import com.quateren.logger.QuaterenLogger;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultConnectionPool implements ConnectionPool {

	private static Logger logger = LogManager.getLogger(DefaultConnectionPool.class);
	
	/**
	 * Idle connections: borrowing removes from the front and returning appends to the back, so the
	 * longest-idle connection is reused first; null until initPool runs and again after close.
	 */
	LinkedList pool;
	/**
	 * Connections handed out and not yet given back; returnConnection and invalidateConnection act
	 * only on members, so foreign or already-cleared connections are ignored.
	 */
	Set leasedConnections;
	ConnectionFactory connFactory;
	DatabaseConfig dbConfig;
	/**
	 * Count of connections created and not destroyed, idle plus leased; it is compared with
	 * getMaxConnections to decide between growing and waiting.
	 */
	int totalConnections;
	/**
	 * True after a successful build or growth, false after a failed build, a failed monitor check
	 * or notifyFailureException; the monitor rebuilds the pool only while it is false.
	 */
	private boolean isAlive;
	private String name;
	private String unavailabilityReason;
	private Timer poolMonitorTimer;
	private boolean closed = true;

	/**
	 * Static, so it is shared by every pool in the JVM: the database metadata and the START banner
	 * are logged only for the first connection made by any pool.
	 */
	private static boolean showMetaInfoOnlyOnce = true;
	
	public DefaultConnectionPool(String name, DatabaseConfig dbConfig, ConnectionFactory connFactory) {
		this.name = name;
		this.dbConfig = dbConfig;
		this.connFactory = connFactory;
		closed = false;
	}
	
	private void startPoolMonitorDaemonTask(){
		this.poolMonitorTimer = new Timer(true); // we are using daemon thread to do the work.
		TimerTask poolMonitorTask = new PoolMonitorTask();
		// The first check runs one monitor period after start and then once every period (default
		// 60000 ms).
		poolMonitorTimer.schedule(poolMonitorTask, 
				dbConfig.getMonitorSleepTime(), dbConfig.getMonitorSleepTime());
		logger.debug("Pool Monitor Timer [" + poolMonitorTimer.toString() + "] started" );
	}

	/**
	 * totalConnections goes up only after each connection succeeds; if one throws, the connections
	 * already added stay in the pool, and the callers then clear it.
	 */
	private void addConnectionsToPool(int numOfConnections, int maxTries) throws SQLException{
		for(int i=0; i<numOfConnections; i++) {
                addConnectionToPool(maxTries, i+1, numOfConnections);
            	totalConnections ++;
        }

		logger.debug(this.name + " - Pool Statistics - " + getPoolStatisticsString());		
		logger.info("               --- [ END ] CONNECTION POOL --- : " + this.name);

	}

	private void addConnectionToPool(int maxTries, int connectionNumber, int numOfConnections) throws SQLException{
        String connectionInfoStr = this.getConnectionInfoString();
        int i = 1;
        // The loop runs i = 1 to maxTries inclusive: with maxTries 3 it becomes 4, so attempts 1,
        // 2 and 3 are made, and a failure at i = 3 meets (i+1) == 4 and is rethrown.
        maxTries++;
        while(i<maxTries){
			Connection conn = null;
			try {
				conn = connFactory.makeConnection();

				synchronized (this) {
					if(showMetaInfoOnlyOnce) {
						DatabaseMetaData metaInfo = conn.getMetaData();
						QuaterenLogger.logInfo("Database name: " +metaInfo.getDatabaseProductName());
						QuaterenLogger.logInfo("Database product version: " +metaInfo.getDatabaseProductVersion());
						QuaterenLogger.logInfo("JDBC driver name: "+metaInfo.getDriverName());
						QuaterenLogger.logInfo("JDBC driver version: "+metaInfo.getDriverVersion());
						showMetaInfoOnlyOnce = false;
						logger.info("               --- [ START ] CONNECTION POOL --- : " + this.name);
						logger.info("Adding " + numOfConnections + " connection(s) to the pool - " + this.name);
					}
				}


				this.pool.addLast(conn);

				logger.info("Connection : " + connectionNumber);
				logger.info("CONNECTED - Attempt : " + i + ", " + connectionInfoStr);
				break;
			} catch (SQLException sqle) {
				// A non-null conn means makeConnection succeeded and a later step failed, so the
				// connection is destroyed rather than left open.
				if(conn != null) {
					try {
						connFactory.destroyConnection(conn);
					} catch(Exception e) {
					}
				}
				String msg = "Attempt : " + i + " - failed, " + connectionInfoStr + ", Could not connect to database due to: " + sqle.getMessage();
				logger.error(msg);
				
				// if retry expires, pass the exception to caller
				if((i+1) == maxTries) {
					throw sqle;
				}
				
				//sleep for, so that DB might get the time to recover, 
				//only if it is in newly created state
				try {
					// The sleep happens only between failed attempts, and an interrupt just cuts
					// it short.
					Thread.sleep(dbConfig.getConnRetrySleepTimeForNewConnection());
				} catch (InterruptedException e) {
				}
			}
			i++;
		}

	}
	
	/**
	 * Three paths: take an idle connection, wait when the pool is at its maximum, or grow the
	 * pool, which also rebuilds it when it is not alive.
	 */
	public synchronized Connection borrowConnection() throws QuaterenException {
		if(closed) {
			throw new QuaterenException("Pool is closed. Can not borrow connection");
		}
		if (pool.isEmpty()) {
			
			// are all connection already taken?
			if(totalConnections == dbConfig.getMaxConnections()) {
				logger.debug(Thread.currentThread().getName() + " : trying to retrieve connection from the pool - " + this.name);				
				logger.warn("Pool is out of connections, Reached maximum.");
				if(logger.isDebugEnabled()) {
					logger.debug(this.name + " - Pool Statistics - " + "Total Connections : " + totalConnections + 
							", Active connections : " + getActiveConnections() +
							", Free/idle connections : " + getIdleConnections());
				}
				
				long startTime = System.currentTimeMillis();					
					
				// 0 means wait with no time limit; otherwise it is a total deadline: with 1000 ms,
				// a thread woken after 300 ms with nothing free waits only 700 ms more.
				long sleepTime = dbConfig.getConnRetrySleepTimeForGettingConnection();
						
				do{	
					try {
						
						if(sleepTime == 0){
							logger.debug(Thread.currentThread().getName() + " : waiting unitil the time connection is available in the pool");
							//wait until connection is mandatory, i.e. connection should be avaialble in the pool
							wait(); // Wait until someone calls notify/notifyall							
						} else {
							long totalWaitedTime = System.currentTimeMillis() - startTime;
							long remainingWaitTime = sleepTime - totalWaitedTime; 
							if(remainingWaitTime <=0) {
								logger.debug(Thread.currentThread().getName() + 
										" : Waiting is complete, No free connections are available. " +
										"Throwing an exception (" + ConnectionsExhausetdException.class.getSimpleName() + ")");

								unavailabilityReason = "No more connections are available in the pool";	
								throw new ConnectionsExhausetdException("No more connections are available in the pool, Try increasing the max size of the pool; " +
										" Pool Statistics - " + getPoolStatisticsString());
							}
							if(logger.isDebugEnabled()) {
								logger.debug(Thread.currentThread().getName() +
										" : Waiting for " + remainingWaitTime + 
										" milli seconds OR unitl the time connection is available whichever is earlier " +
										"to see if any connections will be avalable in the pool");
							}
							//wait until remainingWaitTime or until one more connection is libaration and then check for connection
							wait(remainingWaitTime); // Wait for specified amount of time or until someone calls notify/notifyall
						}
					} catch(InterruptedException ie) {
						//ignore it
					}
					
					// notifyAll can wake several borrowers for one returned connection, so the
					// list is checked again after every wake-up.
					if(!pool.isEmpty()) {
						if(logger.isDebugEnabled()) {
							logger.debug(Thread.currentThread().getName() + " : connections available in the pool now");
							logger.debug(Thread.currentThread().getName() + " : Borrowing connection from the pool - " + this.name);
						}
						
						Connection conn = (Connection) this.pool.removeFirst(); 
						leasedConnections.add(conn);
						return conn;					
					}
				} while(totalConnections == dbConfig.getMaxConnections());

				
	
			}
			try {
				int numOfConnections = 0;
				int maxTries = 0;
				
				// alive means - pool is initialized and there is no error with the pool
				if(this.isAlive) {
					// While alive, growth is capped by the remaining headroom: with increment 2,
					// max 32 and 31 in total, one connection is added.
					numOfConnections = Math.min(dbConfig.getIncrementConnections(), 
							(dbConfig.getMaxConnections() - totalConnections));
					maxTries = dbConfig.getMaxTriesForGettingConnection();
				} else {
					// A dead pool is rebuilt with the initial count capped at max, using the retry
					// count for new connections.
					numOfConnections = Math.min(dbConfig.getInitialConnections(), 
							dbConfig.getMaxConnections());
					maxTries = dbConfig.getMaxTriesForNewConnection();
				}
				addConnectionsToPool(numOfConnections, maxTries);				
				isAlive = true;
			} catch (SQLException sqle) {
				// A failed growth leaves the pool dead and empty and keeps the SQL message for
				// getUnavailabilityReason.
				isAlive = false;
                clearPool();
				unavailabilityReason = sqle.getMessage();
				throw new QuaterenException(sqle);
			} 
		}
		logger.debug(Thread.currentThread().getName() + " : Borrowing connection from the pool - " + this.name);
		
		Connection conn = (Connection) this.pool.removeFirst();
		leasedConnections.add(conn);

		return conn;
	}

    /**
     * Idle connections are destroyed, and leased ones are only dropped. Connections leased before
     * this are no longer in leasedConnections, so returnConnection ignores them.
     */
    private synchronized void clearPool() {
        Iterator iter = pool.iterator();
        while (iter.hasNext()) {
            try {
                connFactory.destroyConnection((Connection) iter.next());
            } catch(Exception e) {
            }
        }
        pool.clear();
        leasedConnections.clear();
        totalConnections = 0;
    }
	
	/**
	 * Closing twice returns at once. Only idle connections are destroyed here. leasedConnections
	 * is kept, so connections returned later are still recognised and destroyed by
	 * returnConnection's closed branch. Every failure is logged and reported once at the end.
	 */
	public synchronized void close() throws QuaterenException {
		
		if(closed) {
			return;
		}
		if(logger.isDebugEnabled()){
			logger.debug("Closing pool - " + this.name);
			logger.debug("Stopping Pool Monitor Daemon [" + poolMonitorTimer.toString() + "] for pool - " + this.name);
		}
		poolMonitorTimer.cancel();
		
		boolean errorOccured = false;
		
		Iterator iter = pool.iterator();
		while (iter.hasNext()) {
			Connection connection = (Connection) iter.next();
			try {
				connFactory.destroyConnection(connection);
			} catch(Exception e){
				errorOccured = true;
				logger.warn("failure while closing underlying connection" + e.getMessage(), e);
			}
		}
		closed = true;
		pool.clear();
		pool = null;
		totalConnections = 0;
		isAlive = false;
		unavailabilityReason = "Pool is closed";
		
		if(errorOccured) {
			throw new QuaterenException("while closing underlying connections from the pool - " + this.name);
		}
			
	}
	
	/**
	 * Computed as total minus idle rather than from the size of leasedConnections.
	 */
	public synchronized int getActiveConnections() {
		return totalConnections - pool.size();
	}

	protected synchronized int getLeasedConnections() {
		return leasedConnections.size();
	}
	
	public synchronized int getIdleConnections() {
		return pool.size();
	}
	
	public synchronized int getTotalConnections() {
		return totalConnections;
	}

	/**
	 * A connection whose passivation fails is destroyed, and the count drops so a later borrow can
	 * replace it. After close the connection is destroyed without touching the count, which close
	 * already zeroed. Otherwise the connection goes back to the idle list.
	 */
	public synchronized void returnConnection(Connection conn) {
			
		if(leasedConnections.contains(conn)) {
		
			boolean errorPassivating = false;
			
			try {
				connFactory.passivateConnection(conn);
			}catch(Exception e) {
				errorPassivating = true;
				String msg = "Will destroy the connection, as eror occured while passivating connection : ";
				logger.info(msg+e.getMessage());
			}	
			
			if(errorPassivating) {
				try{
					connFactory.destroyConnection(conn);
				} catch(Exception e) {
					//try our best
				}
				totalConnections--;
			} else if(closed) {
				try{
					connFactory.destroyConnection(conn);
				} catch(Exception e) {
					//try our best
				}
			} else {
				logger.debug(Thread.currentThread().getName() + " : Returning connection back to the pool - " + this.name);
				pool.addLast(conn);
			}
		} else {
			//it is not where it belongs to, silently ignore it.
			return;
		}
			
		leasedConnections.remove(conn);
		// Wakes borrowers waiting at the maximum, both when a connection returns to the list and
		// when one is destroyed and frees room to grow.
		notifyAll(); // Tell waiting thread that an object is available.
	}
	
	public synchronized void invalidateConnection(Connection conn) throws QuaterenException {
		if(leasedConnections.contains(conn)) {
			leasedConnections.remove(conn);
			try {
				connFactory.destroyConnection(conn);
			} catch(Exception e) {
				throw new QuaterenException("while destroying connection - " + e.getMessage(), e);
			} finally {
				// Runs even if destroying fails, so the count and the waiting borrowers stay
				// consistent with the lease having been dropped.
				totalConnections--;
				notifyAll();			
			}
		}
	}

	public boolean isAlive() {
		return this.isAlive;
	}	
	
	private String getConnectionInfoString() {
		return this.connFactory.getConnectionInfo().toString();
	}

	/**
	 * The monitor starts even when initPool fails, so it keeps retrying the build. closed is reset
	 * whether or not initPool succeeds.
	 */
	public void initialize() throws QuaterenException{
		try {
			initPool();			
		} finally {
			closed = false;
			startPoolMonitorDaemonTask();
		}
	}
	
	/**
	 * Each call creates new collections, so a rebuild discards the old lists and any leases they
	 * held; the initial size is capped at the maximum.
	 */
	private void initPool() throws QuaterenException{		
		validatePoolParameters();
		pool = new LinkedList();
		leasedConnections = new HashSet();
		
		int numOfConnections;

		if(this.dbConfig.getInitialConnections() > this.dbConfig.getMaxConnections()) {
			String msg = "Initial connections larger than the max connections, using max connections as initialconnections";
			logger.warn("Initial connections larger than the max connections, using max connections as initialconnections");
			numOfConnections = dbConfig.getMaxConnections();
		} else {
			numOfConnections = dbConfig.getInitialConnections();
		}
		try {
			addConnectionsToPool(numOfConnections, dbConfig.getMaxTriesForNewConnection());
		} catch(SQLException sqle){
			String msg = "while initializing the pool   - " + this.name + " : " + sqle.getMessage();
			isAlive = false;
			clearPool();
			unavailabilityReason = sqle.getMessage();
			throw new QuaterenException(msg, sqle);
		}					
		
		isAlive = true;
	}
	
	private void validatePoolParameters(){
		
	}
	private String getPoolStatisticsString(){
		return "Total Connections : " + totalConnections +
		", Active connections : " + getActiveConnections() +
		", Free/idle connections : " + getIdleConnections();
	}

	/**
	 * Lets code outside the pool report a database failure; the next borrow or monitor run then
	 * rebuilds the pool from the not-alive path.
	 */
	public synchronized void notifyFailureException(SQLException sqle) {
		clearPool();
		isAlive = false;
		unavailabilityReason = sqle.getMessage();
	}

	public String getUnavailabilityReason() {
		return unavailabilityReason;
	}

	/**
	 * close cancels the old timer and initialize starts a new one, so exactly one monitor runs per
	 * pool; partial close failures are ignored.
	 */
	public synchronized void recreate() throws QuaterenException {
		if(closed) {
			throw new QuaterenException("Pool is already closed. Can not recreate");
		}
		try {
			close();
		} catch(QuaterenException e){
			//we might not have closed completely if underlying connections are destroyed 
			//but this is fine case, so ignore.
		} 
		//initialize will start the monitor thread as well
		initialize();		
	}

	public String getName() {
		return name;
	}
	
	private class PoolMonitorTask extends TimerTask {

		@Override
		public synchronized void run() {
			
			logger.debug("Monitor Daemon [" + Thread.currentThread().getName() +
					"] Verifying pool - " +
					"[" + DefaultConnectionPool.this.name + "]");
			
			// check if pool is alive
			if(DefaultConnectionPool.this.isAlive){
				try {
					verifyPoolValidityAndChangeStatus();
				} catch (ConnectionsExhausetdException e) {
					// although it is exception, it is valid case and we don't do any thing about that
					logger.debug("Currently all the connections are exhausted from the pool. Will verify during next iteration");
					// Exhaustion ends this run without changing the pool's state.
					return;
				}
				// verification might have made pool dead. 
				// Need to let the next section of the code ie. creating pool 
				// to retrive the unavailabilityReason
				// So, if it made dead, then no return;
			}
			if(DefaultConnectionPool.this.isAlive){
				logger.debug("pool - [" + DefaultConnectionPool.this.name + "] is alive");
				return;
			}
			
			//check is pool is dead
			if(!DefaultConnectionPool.this.isAlive){
				try {
					logger.info("Pool - [" + DefaultConnectionPool.this.name + "] found to be not alive; Trying to recreate");
					// The pool is locked and isAlive checked again because a borrower may have
					// rebuilt the pool since the check above.
					synchronized (DefaultConnectionPool.this) {
						if(!DefaultConnectionPool.this.isAlive) {
							initPool();
						}
					}
					logger.info("Pool - [" + DefaultConnectionPool.this.name + "] initialized");
				} catch(QuaterenException e) {
					logger.error("PoolMonitorTask - error initializing pool - [" + DefaultConnectionPool.this.name + "] due to : " + e.getMessage(), e);	
				}
			}
		}
		
		/**
		 * Borrows like any caller, so the check may grow the pool or wait for a free connection. A
		 * borrow failure marks the pool dead. A validation failure invalidates that connection and
		 * then clears the pool. Success returns the connection.
		 */
		private void verifyPoolValidityAndChangeStatus(){
			Connection conn = null;
			try {
				logger.debug("Retrieving connection for verification of pool [" + DefaultConnectionPool.this.name + "]");
				conn = DefaultConnectionPool.this.borrowConnection();
			} catch(QuaterenException e){
				logger.error("Error occured while retrieving the connection. " ,e);
				logger.error("Marking the pool [" + DefaultConnectionPool.this.name + "] dead");
				DefaultConnectionPool.this.isAlive = false;
                clearPool();
				DefaultConnectionPool.this.unavailabilityReason = e.getMessage();
				return;
			}
			// connection is got, validate it
			try{
				validateConnection(conn);
			} catch(SQLException e) {
				logger.error("Error occured while validating connection. " + e.getMessage(),e);
				logger.error("Marking the pool [" + DefaultConnectionPool.this.name + "] dead");

				try {
					DefaultConnectionPool.this.invalidateConnection(conn);
				} catch(QuaterenException e1){
					
				}
				DefaultConnectionPool.this.isAlive = false;
                clearPool();
				DefaultConnectionPool.this.unavailabilityReason = e.getMessage();
				return;
			}
			// validation is successful, return the contection back to the pool 
			DefaultConnectionPool.this.returnConnection(conn);
		}
		
		private void validateConnection(Connection conn) throws SQLException{
			logger.debug("Validating connection for verification of pool [" + DefaultConnectionPool.this.name + "]");
			Statement stmt = null;
			ResultSet rs = null;
			try {
				stmt = conn.createStatement();
				rs = stmt.executeQuery(dbConfig.getValidationQuery());
				// An empty result counts as a failed validation, not only an SQL error.
				if(!rs.next()){
					throw new SQLException("Validation query did not return any record");
				}
			} finally{
				cleanup(stmt,rs);
			}
		}
		
		/**
		 * The result set is closed before its statement, and close errors are swallowed so cleanup
		 * never hides the validation outcome.
		 */
		private void cleanup(Statement stmt, ResultSet rs){			
	        if(rs != null) {
	            try { rs.close(); } catch (SQLException e) { }
	        }
	        if(stmt != null) {
	            try { stmt.close(); } catch (Exception e) { }
	        }
		}
	}

	protected ConnectionFactory getConnectionFactory() {
		return connFactory;
	}
			
}
