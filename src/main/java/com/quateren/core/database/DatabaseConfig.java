/*
 * Holds connection-pool settings: pool sizing, retry counts and sleep times for creating and for
 * obtaining connections, the monitor interval, an auto-revert flag, a validation query and
 * connection details. Both constructors copy the tunable values from a DefaultDatabaseConfig, and
 * the no-arg constructor uses a fresh one. Connection info and the two lists start out null until
 * their setters are called. Some setters check their argument before storing it, but the
 * constructor assigns fields directly and so bypasses those checks.
 */
package com.quateren.core.database;

import java.util.List;

/**
 * The configuration for the connection pool.
 */
/**
 * @exclude
 */
public class DatabaseConfig {
	private int initialConnections;
	private int incrementConnections;
	private int maxConnections;
	private int maxTriesForNewConnection;
	private long connRetrySleepTimeForNewConnection;
	private int maxTriesForGettingConnection;
	private long connRetrySleepTimeForGettingConnection;
	private long monitorSleepTime;
	/**
	 * This one field is shared by two pairs of accessors, isAutoRevertEnabled/setAutoRevertEnabled
	 * and isAutoRevert/setAutoRevert, so a change through either pair shows through both.
	 */
	private boolean autoRevert;
	private String validationQuery;
	private ConnectionInfo connectionInfo;
	/**
	 * These are raw Lists with no element type. No constructor fills them, so they stay null until
	 * their setters are called.
	 */
	private List connectionInfoList;
	private List connectionsGroupInfoList;

	/**
	 * Delegates to the copying constructor with a new DefaultDatabaseConfig, so a bare
	 * DatabaseConfig starts from the default values.
	 */
	public DatabaseConfig() {
		this(new DefaultDatabaseConfig());
	}

	/**
	 * Copies the values one field at a time. connectionInfo and the two lists are not copied and
	 * stay null. Direct assignment skips the validate methods, so default values are never checked
	 * here.
	 */
	public DatabaseConfig(DefaultDatabaseConfig defaultDBConfig) {

		initialConnections = defaultDBConfig.getInitialConnections();
		incrementConnections = defaultDBConfig.getIncrementConnections();
		maxConnections = defaultDBConfig.getMaxConnections();
		maxTriesForNewConnection = defaultDBConfig.getMaxTriesForNewConnection();
		maxTriesForGettingConnection = defaultDBConfig
				.getMaxTriesForGettingConnection();
		connRetrySleepTimeForNewConnection = defaultDBConfig
				.getConnRetrySleepTimeForNewConnection();
		connRetrySleepTimeForGettingConnection = defaultDBConfig
				.getConnRetrySleepTimeForGettingConnection();
		autoRevert = defaultDBConfig.isAutoRevertEnabled();
		monitorSleepTime = defaultDBConfig.getMonitorSleepTime();
		validationQuery = defaultDBConfig.getValidationQuery();
	}

	public boolean isAutoRevertEnabled() {
		return autoRevert;
	}

	public void setAutoRevertEnabled(boolean autoRevertEnabled) {
		this.autoRevert = autoRevertEnabled;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	/**
	 * The check runs before assignment, so a rejected value throws and leaves the previous value
	 * in place.
	 */
	public void setMaxConnections(int maxConnections) {
		this.validateMaxConnections(maxConnections);
		this.maxConnections = maxConnections;
	}

	private void validateMaxConnections(int maxConnections) {
		if (maxConnections == 0) {
			throw new IllegalArgumentException(
					"maxConnections should not be 0 or negative");
		}
	}

	public List getConnectionInfoList() {
		return connectionInfoList;
	}

	public void setConnectionInfoList(List connectionInfoList) {
		this.connectionInfoList = connectionInfoList;
	}

	public List getConnectionsGroupInfoList() {
		return connectionsGroupInfoList;
	}

	public void setConnectionsGroupInfoList(List connectionsGroupInfoList) {
		this.connectionsGroupInfoList = connectionsGroupInfoList;
	}

	public int getIncrementConnections() {
		return incrementConnections;
	}

	public void setIncrementConnections(int incrementConnections) {
		this.validateIncrementConnections(incrementConnections);
		this.incrementConnections = incrementConnections;
	}

	/**
	 * The check reads the current initialConnections and maxConnections, so the order of setter
	 * calls matters. For example, with initial 5 and max 5, an increment of 0 is accepted. After
	 * setMaxConnections(10), the same 0 is rejected. Changing initial or max later does not
	 * re-check the increment already stored.
	 */
	private void validateIncrementConnections(int incrementConnections) {

		if (this.initialConnections != this.maxConnections
				&& incrementConnections <= 0) {
			throw new IllegalArgumentException(
					"incrementConnections should not be 0 or negative when initialConnections is not same as maxConnections");
		}

	}

	public int getInitialConnections() {
		return initialConnections;
	}

	public void setInitialConnections(int initialConnections) {
		this.initialConnections = initialConnections;
	}

	public int getMaxTriesForGettingConnection() {
		return maxTriesForGettingConnection;
	}

	public void setMaxTriesForGettingConnection(int maxTriesForGettingConnection) {
		this.validateMaxTriesForGettingConnection(maxTriesForGettingConnection);
		this.maxTriesForGettingConnection = maxTriesForGettingConnection;
	}

	/**
	 * Any value below 1 throws IllegalArgumentException, for example 0 or -3.
	 */
	private void validateMaxTriesForGettingConnection(
			int maxTriesForGettingConnection) {
		if (maxTriesForGettingConnection <= 0) {
			throw new IllegalArgumentException(
					"maxTriesForGettingConnection should not be 0 or negative");
		}
	}

	/**
	 * Same rule as for getting a connection: any value below 1 is rejected.
	 */
	private void validateMaxTriesForNewConnection(int maxTriesForNewConnection) {
		if (maxTriesForNewConnection <= 0) {
			throw new IllegalArgumentException(
					"maxTriesForNewConnection should not be 0 or negative");
		}

	}

	public int getMaxTriesForNewConnection() {
		return maxTriesForNewConnection;
	}

	public void setMaxTriesForNewConnection(int maxTriesForNewConnection) {
		this.validateMaxTriesForNewConnection(maxTriesForNewConnection);
		this.maxTriesForNewConnection = maxTriesForNewConnection;
	}

	public long getConnRetrySleepTimeForGettingConnection() {
		return connRetrySleepTimeForGettingConnection;
	}

	/**
	 * There is no validation, so any long is stored, including zero or a negative value.
	 */
	public void setConnRetrySleepTimeForGettingConnection(
			long connRetrySleepTimeForGettingConnection) {
		this.connRetrySleepTimeForGettingConnection = connRetrySleepTimeForGettingConnection;
	}

	public long getConnRetrySleepTimeForNewConnection() {
		return connRetrySleepTimeForNewConnection;
	}

	public void setConnRetrySleepTimeForNewConnection(
			long connRetrySleepTimeForNewConnection) {
		this.connRetrySleepTimeForNewConnection = connRetrySleepTimeForNewConnection;
	}

	public long getMonitorSleepTime() {
		return monitorSleepTime;
	}

	/**
	 * Stored without checks, like the other sleep times.
	 */
	public void setMonitorSleepTime(long monitorSleepTime) {
		this.monitorSleepTime = monitorSleepTime;
	}

	public boolean isAutoRevert() {
		return autoRevert;
	}

	public void setAutoRevert(boolean autoRevert) {
		this.autoRevert = autoRevert;
	}

	public String getValidationQuery() {
		return validationQuery;
	}

	public void setValidationQuery(String validationQuery) {
		this.validationQuery = validationQuery;
	}

	/**
	 * Protected, so it is reachable from subclasses and from this package. The factory in this
	 * package reads it to build each DefaultConnectionFactory.
	 */
	protected ConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	protected void setConnectionInfo(ConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

}
