/*
 * Holds connection-pool settings as mutable fields that start from private constants and are read
 * and changed through getters and setters. The getter names match the settings
 * DefaultConnectionPool reads from its DatabaseConfig, so the same meanings apply there: counts of
 * connections, retry counts, and sleep and monitor times in milliseconds. No setter checks its
 * value, so ranges and consistency, such as initial not exceeding max, are left to the reader of
 * the settings.
 */
package com.quateren.core.database;

/**
 * <p>This class is holding the default values for the connection pool properties.</p>
 */
public class DefaultDatabaseConfig {

    // default values
    private static final int INITIAL_CONNECTIONS = 5;
    /**
     * Connections added at a time when an alive pool runs out of idle connections below the
     * maximum.
     */
    private static final int INCREMENT_CONNECTIONS = 2;
    private static final int MIN_IDLE_CONNECTIONS = 3;
    private static final int MAX_IDLE_CONNECTIONS = 10;
    /**
     * A retry count of 3 means up to three connect attempts before the failure is passed on.
     */
    private static final int MAX_TRIES_NEW_CONNECTION = 3;
    private static final int MAX_TRIES_GETTING_CONNECTION = 3;
    /**
     * Milliseconds; for the getting-connection wait, 0 would mean waiting without a time limit.
     */
    private static final long CONN_RETRY_SLEEP_TIME_GETTING_CONNECTION = 1000; // one second
    private static final long CONN_RETRY_SLEEP_TIME_NEW_CONNECTION = 1000; // one second
    /**
     * Upper bound on connections created at once; an initial count above it is capped to it.
     */
    private static final int MAX_CONNECTIONS = 32;
    private static final int CONN_RETRY_SLEEP_TIME = 100;
    /**
     * 60000 ms, which is both the delay before the first monitor check and the period between
     * checks.
     */
    private static final int MONITOR_SLEEP_TIME = 1000*60; // one minute
    private static final boolean AUTO_REVERT = false;
    private static final boolean PROFILING = true;
    /**
     * The validation query must return at least one row for a connection to count as valid.
     */
    private static final String DEFAULT_VALIDATION_QUERY =  "SELECT * FROM CAT";

    private int initialConnections = INITIAL_CONNECTIONS;
    private int incrementConnections = INCREMENT_CONNECTIONS;
    private int maxConnections = MAX_CONNECTIONS;
    private int minIdleConnections = MIN_IDLE_CONNECTIONS;
    private int maxIdleConnections = MAX_IDLE_CONNECTIONS;
    private int maxTriesForNewConnection = MAX_TRIES_NEW_CONNECTION;
    /**
     * Pause between failed attempts when opening new connections.
     */
    private long connRetrySleepTimeForNewConnection = CONN_RETRY_SLEEP_TIME_NEW_CONNECTION; // one second;

    private int maxTriesForGettingConnection = MAX_TRIES_GETTING_CONNECTION;
    /**
     * Total time a borrower waits for a free connection when the pool is at its maximum.
     */
    private long connRetrySleepTimeForGettingConnection = CONN_RETRY_SLEEP_TIME_GETTING_CONNECTION; // one second;

    private int connRetrySleepTime = CONN_RETRY_SLEEP_TIME;
    private int monitorSleepTime = MONITOR_SLEEP_TIME;
    private boolean profilingEnabled  = PROFILING;

    private boolean autoRevertEnabled = AUTO_REVERT;
    
      /** Query used to validate connection and pool */
    private String validationQuery = DEFAULT_VALIDATION_QUERY;

    /**
     * @return boolean which tells auto-revert enabled or not
     */
    public boolean isAutoRevertEnabled() {
        return autoRevertEnabled;
    }

    /**
     * Stored as given, with no check.
     */
    public void setAutoRevertEnabled(boolean autoRevertEnabled) {
        this.autoRevertEnabled = autoRevertEnabled;
    }


    public int getConnRetrySleepTime() { return connRetrySleepTime; }
    public void setConnRetrySleepTime(int connRetrySleepTime) {
        this.connRetrySleepTime = connRetrySleepTime;
    }

    public int getIncrementConnections() {
        return incrementConnections;
    }

    public void setIncrementConnections(int incrementConnections) {
        this.incrementConnections = incrementConnections;
    }

    public int getInitialConnections() {
        return initialConnections;
    }

    public void setInitialConnections(int initialConnections) {
        this.initialConnections = initialConnections;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    /**
     * Stored as given; a value below the initial count makes the pool start with max connections
     * instead.
     */
    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public int getMaxIdleConnections() {
        return maxIdleConnections;
    }

    public void setMaxIdleConnections(int maxIdleConnections) {
        this.maxIdleConnections = maxIdleConnections;
    }

    public int getMinIdleConnections() {
        return minIdleConnections;
    }

    public void setMinIdleConnections(int minIdleConnections) {
        this.minIdleConnections = minIdleConnections;
    }

    public int getMonitorSleepTime() {
        return monitorSleepTime;
    }

    /**
     * Read once, when the monitor timer is scheduled, so a later change affects only timers
     * started afterwards.
     */
    public void setMonitorSleepTime(int monitorSleepTime) {
        this.monitorSleepTime = monitorSleepTime;
    }


    public boolean isProfilingEnabled() {
        return profilingEnabled;
    }


    public void setProfilingEnabled(boolean profilingEnabled) {
        this.profilingEnabled = profilingEnabled;
    }

    public int getMaxTriesForGettingConnection() {
        return maxTriesForGettingConnection;
    }

    public void setMaxTriesForGettingConnection(int maxTriesForGettingConnection) {
        this.maxTriesForGettingConnection = maxTriesForGettingConnection;
    }

    public int getMaxTriesForNewConnection() {
        return maxTriesForNewConnection;
    }

    public void setMaxTriesForNewConnection(int maxTriesForNewConnection) {
        this.maxTriesForNewConnection = maxTriesForNewConnection;
    }    

    public long getConnRetrySleepTimeForGettingConnection() {
        return connRetrySleepTimeForGettingConnection;
    }

    public void setConnRetrySleepTimeForGettingConnection(long connRetrySleepTimeForGettingConnection) {
        this.connRetrySleepTimeForGettingConnection = connRetrySleepTimeForGettingConnection;
    }

    public long getConnRetrySleepTimeForNewConnection() {
        return connRetrySleepTimeForNewConnection;
    }

    public void setConnRetrySleepTimeForNewConnection(long connRetrySleepTimeForNewConnection) {
        this.connRetrySleepTimeForNewConnection = connRetrySleepTimeForNewConnection;
    }

    
    public String getValidationQuery() {
		return validationQuery;
	}

	/**
	 * Stored as given; a null or empty query is not rejected here.
	 */
	public void setValidationQuery(String validationQuery) {
		this.validationQuery = validationQuery;
	}

}
