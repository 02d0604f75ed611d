package com.quateren.core.database;

import com.quateren.core.lang.QuaterenException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Source of connections. The shown implementations are pool-backed, composite and failover
 * providers. The composite routes disposeConnection and notifyFailureException to the connection's
 * own provider.
 */
public interface ConnectionProvider {

	/**
	 * 
	 * Creates or returns connection from pool and returns it
	 * 
	 */
	public abstract Connection getConnection() throws SQLException;

	/**
	 * 
	 * Handles release of connection
	 * 
	 */
	public void disposeConnection(Connection conn) throws SQLException;


	/**
	 * 
	 * Close the connection provider
	 * If the implemented class is a Composite provider, all the embedded providers are closed
	 * 
	 */
	public void close() throws QuaterenException;


	/**
	 * 
	 * If true, releases connections to database as early as possible - when connection is released by the client
	 * If false, releases at predefined intervals - for example - end of transaction, end of code block, etc.
	 * 
	 */
	public boolean supportsAggressiveRelease();
	
	/**
	 * 
	 * @return true if the connection provider handles failover
	 */
	public boolean supportsFailover();

	/**
	 * 
	 * Called by the client on a SQL Exception 
	 *
	 */	
	public void notifyFailureException(Connection conn, SQLException sqle)throws SQLException;

	/**
	 * 
	 * Indicates whether connections are available from this connection provider or not
	 * 
	 * 
	 *
	 */
	public boolean isAlive();

	/**
	 * 
	 * Provides the reason as to why the connection provider is unavailable
	 * 
	 */
	public String getUnavailabilityReason();

	/**
	 * 
	 * Initialize the connection provider again - Creates connems if required
	 * If the implemented class is a Composite provider, all the embedded providers are re-initialized
	 * 
	 * 
	 */
	public void reinitialize() throws SQLException;
	
	/**
	 * Used to identify the provider in log and error messages.
	 */
	public String getName();



}
