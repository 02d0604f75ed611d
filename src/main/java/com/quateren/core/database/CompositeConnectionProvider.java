/*
 * Presents several ConnectionProviders as one: each getConnection asks a ProviderSwitchingStrategy
 * for a member, and on failure marks it dead or exhausted and recurses until a member hands out a
 * connection or all are marked. Both marker sets are emptied on success and before the final
 * throw, so they only span one search. Disposal and failure notices are routed to the member that
 * owns the PooledConnection, while close and reinitialize reach only live members and gather
 * errors into one exception.
 */
package com.quateren.core.database;

import com.quateren.core.lang.QuaterenException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CompositeConnectionProvider implements ConnectionProvider {


	private static Logger logger = LogManager.getLogger(CompositeConnectionProvider.class);
	private final List connProvList;

	private ConnectionProvider currConnProvider;

	private ProviderSwitchingStrategy strategy;


	private String name;

	/**
	 * Starts at -1 before any pick; the previous index is handed back to the strategy so it can
	 * choose the next member.
	 */
	private int currSelectedIndex = -1;

	/**
	 * Members found unusable during the current search; a HashSet never counts the same member
	 * twice.
	 */
	private Set deadConnProv;
	private Set exhaustedConnProv;

	
	public CompositeConnectionProvider(String name, List connProvList, ProviderSwitchingStrategy strategy){
		this.connProvList = connProvList;
		this.strategy = strategy;		
		this.deadConnProv = new HashSet();
		this.exhaustedConnProv = new HashSet();
		this.name = name;
	}
	

	/* (non-Javadoc)
	 * @see com.quateren.core.database.ConnectionProvider#close()
	 */
	public void close() throws ConnectionProviderException {

		boolean errorOccured = false;
		// The loop keeps going after a failure so every live member gets a close attempt.
		Iterator iter = connProvList.iterator();
		while (iter.hasNext()) {
			ConnectionProvider connProv = (ConnectionProvider) iter.next();
			
			if(connProv.isAlive()){

				try {
					connProv.close();
				} catch (QuaterenException e) {
					logger.info(connProv.getName() + " : " + e.getMessage(), e);
					errorOccured = true;
				}
			}


		}

		if (errorOccured)
			throw new ConnectionProviderException("occured while closing all or some of the connectio providers; Look at the log for more detail");
	}
	
	

	/* (non-Javadoc)
	 * @see com.quateren.core.database.ConnectionProvider#disposeConnection(java.sql.Connection)
	 */
	public void disposeConnection(Connection conn) throws SQLException {

		// Only PooledConnection instances work here; any other Connection fails the cast.
		PooledConnection pooledConn = (PooledConnection) conn;
		pooledConn.getProvider().disposeConnection(pooledConn);

	}
	
	/**
	 * The recursive retries re-enter this same lock, since Java monitors are reentrant. Ending the
	 * recursion relies on the strategy moving to members not yet marked, because re-marking one
	 * leaves the counts unchanged.
	 */
	public synchronized Connection getConnection() throws SQLException {
		
		// Example: with two members, A throwing SQLException (dead 1) and B exhausted (exhausted
		// 1) gives 1 + 1 = 2, so the next call gives up.
		if(deadConnProv.size() + exhaustedConnProv.size() == connProvList.size())
			handleUnavailabilityAndThrowException();

		currSelectedIndex = strategy.selectProvider(connProvList, currSelectedIndex);
		
		currConnProvider = (ConnectionProvider) connProvList.get(currSelectedIndex);
		
		// A member that reports itself not alive is marked dead without being asked for a
		// connection.
		if(currConnProvider.isAlive()){
			try {
				Connection conn = currConnProvider.getConnection();
				deadConnProv.clear();
				exhaustedConnProv.clear();
				return conn;
			} catch (SQLException e) {
				deadConnProv.add(currConnProvider);
				logger.info("Connection Provider - " + currConnProvider.getName() + ", is unavailailabe due to :" + currConnProvider.getUnavailabilityReason());
				return getConnection();
			} catch (ConnectionsExhausetdException e){
				exhaustedConnProv.add(currConnProvider);
				logger.info("Connection Provider - " + currConnProvider.getName() + ", is unavailailabe due to :" + currConnProvider.getUnavailabilityReason());
				return getConnection();
			}
		} else {
			deadConnProv.add(currConnProvider);
			return getConnection();
		}
		
	}
	
	
	/**
	 * Logs every member's reason, then throws SQLException only when all members are dead,
	 * otherwise ConnectionsExhausetdException; in the example above dead is 1 of 2, so the
	 * exhausted exception is chosen.
	 */
	private void handleUnavailabilityAndThrowException()
			throws SQLException {

		StringBuffer msg = new StringBuffer(
				"None of the connection providers are available - ");
		Iterator iter = connProvList.iterator();
		while (iter.hasNext()) {
			ConnectionProvider connProv = (ConnectionProvider) iter.next();

			msg
					.append("\n \t \t\t Provider [")
					.append(connProv.getName())
					.append("] : ")
					.append(connProv.getUnavailabilityReason());

		}

		logger.info(msg.toString());

		if(deadConnProv.size() == connProvList.size()){
			deadConnProv.clear();
			exhaustedConnProv.clear();
			throw new SQLException(msg.toString());
		} else {
			deadConnProv.clear();
			exhaustedConnProv.clear();
			throw new ConnectionsExhausetdException(msg.toString());
		}

	}
	


	/* (non-Javadoc)
	 * @see com.quateren.core.database.ConnectionProvider#notifyFailureException(java.sql.Connection, java.sql.SQLException)
	 */
	public void notifyFailureException(Connection conn, SQLException sqle)
			throws SQLException {
		PooledConnection pooledConn = (PooledConnection) conn;
		pooledConn.getProvider().notifyFailureException(pooledConn, sqle);
		
	}

	/* (non-Javadoc)
	 * @see com.quateren.core.database.ConnectionProvider#supportsAggressiveRelease()
	 */
	public boolean supportsAggressiveRelease() {
		return false;
		
	}

	/* (non-Javadoc)
	 * @see com.quateren.core.database.ConnectionProvider#supportsFailover()
	 */
	public boolean supportsFailover() {
		return true;
		
	}

	/* (non-Javadoc)
	 * @see com.quateren.core.database.ConnectionProvider#isAlive()
	 */
	public boolean isAlive() {

		// An empty member list yields false.
		Iterator iter = connProvList.iterator();
		while (iter.hasNext()) {
			ConnectionProvider connProv = (ConnectionProvider) iter.next();
			
			if(connProv.isAlive())
				return true;

		}
		
		return false;

	}

	/* (non-Javadoc)
	 * @see com.quateren.core.database.ConnectionProvider#getUnavailabilityReason()
	 */
	public String getUnavailabilityReason() {
		StringBuffer unavailabilityReason = new StringBuffer();
		
		Iterator iter = connProvList.iterator();
		while (iter.hasNext()) {
			ConnectionProvider connProv = (ConnectionProvider) iter.next();
			

			// The buffer is never null, so a ';' precedes every entry and the result starts with
			// ';'.
			if(unavailabilityReason != null)
				unavailabilityReason.append(";");
			

			unavailabilityReason.append("\n [")
			.append(connProv.getName())
			.append("] - ")
			.append(connProv.getUnavailabilityReason());				
			

		}
		
		
		return unavailabilityReason.toString();

	}

	/* (non-Javadoc)
	 * @see com.quateren.core.database.ConnectionProvider#reinitialize()
	 */
	public void reinitialize() throws SQLException {
		
		// Mirrors close: only live members are reinitialized, failures are logged and one
		// SQLException follows the loop.
		boolean errorOccured = false;
		Iterator iter = connProvList.iterator();
		while (iter.hasNext()) {
			ConnectionProvider connProv = (ConnectionProvider) iter.next();
			
			if(connProv.isAlive()){

				try {
					connProv.reinitialize();
				} catch (SQLException e) {
					logger.info(connProv.getName() + " : " + e.getMessage(), e);
					errorOccured = true;
				}
			}


		}

		if (errorOccured)
			throw new SQLException("occured while closing all or some of the connectio providers; Look at the log for more detail");


	}


	/* (non-Javadoc)
	 * @see com.quateren.core.database.ConnectionProvider#getName()
	 */
	public String getName() {
		return name;
	}



}
