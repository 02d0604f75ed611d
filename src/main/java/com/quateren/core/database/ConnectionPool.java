/*
 * A named JDBC connection pool that lends connections through borrowConnection and takes them back
 * through returnConnection or invalidateConnection, reporting idle, active and total counts.
 * CompositeFailoverDatabaseManager calls initialize right after constructing each pool.
 */
package com.quateren.core.database;

import com.quateren.core.lang.QuaterenException;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionPool {

	
	public void initialize() throws QuaterenException ;

	/**
	 * Failures come back as QuaterenException, not SQLException.
	 */
	public Connection borrowConnection() throws QuaterenException ;

	public void returnConnection(Connection conn);

	public void invalidateConnection(Connection conn) throws QuaterenException ;
	
	/**
	 * 
	 * Close the connection pool
	 *
	 */
	public void close() throws QuaterenException ;

	public int getIdleConnections();

	public int getActiveConnections();

	public int getTotalConnections();

	/**
	 * 
	 * Indicates whether connections are available from this pool or not
	 * 
	 * 
	 *
	 */
	public boolean isAlive();

	public void notifyFailureException(SQLException sqle);

	public String getUnavailabilityReason();

	public void recreate() throws QuaterenException;

	public String getName();
}
