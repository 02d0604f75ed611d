/*
 * Adapts a ConnectionPool to ConnectionProvider: getConnection wraps each borrowed connection in a
 * PooledConnection that records this provider and the pool. Pool QuaterenExceptions are rethrown
 * as SQLExceptions that carry only the message. Liveness, unavailability reason and failure
 * notices are all handed to the pool.
 */
package com.quateren.core.database;

import com.quateren.core.lang.QuaterenException;

import java.sql.Connection;
import java.sql.SQLException;

public class PoolBackedConnectionProvider implements ConnectionProvider
{
	private ConnectionPool pool;
	private String name;
	
	public PoolBackedConnectionProvider(String name, ConnectionPool pool)
	{
		this.name = name;
		this.pool = pool;
	}
	
	@Override
	public void close() throws QuaterenException 
	{
		pool.close();		
	}

	@Override
	public void disposeConnection(Connection conn) throws SQLException 
	{
		try
		{
			PooledConnection pooledConn = (PooledConnection) conn;
			// The underlying connection is invalidated in the pool, then clearDelegate removes it
			// from the wrapper.
			pool.invalidateConnection(pooledConn.getDelegate());
			pooledConn.clearDelegate();
		}catch(QuaterenException e){
			// The QuaterenException becomes an SQLException to fit the interface; only its message is
			// carried over.
			throw new SQLException(e.getMessage());
		}
	}

	@Override
	public Connection getConnection() throws SQLException 
	{
		try
		{
			Connection connection = pool.borrowConnection();
			PooledConnection pooledConnection = 
					new PooledConnection(this, pool, connection);
			return pooledConnection;
		}catch(QuaterenException e){
			throw new SQLException(e.getMessage());
		}	
	}

	@Override
	public void notifyFailureException(Connection conn, SQLException sqle) 
																throws SQLException {
		// Only the exception is passed on; the conn argument is not used.
		pool.notifyFailureException(sqle);
	}

	@Override
	public boolean supportsAggressiveRelease() 
	{
		return false;
	}
	
	@Override
	public boolean supportsFailover() {
		return false;
	}

	@Override
	public boolean isAlive() 
	{
		return pool.isAlive();
	}
	
	@Override
	public String getUnavailabilityReason()
	{
		return pool.getUnavailabilityReason();
	}

	@Override
	public void reinitialize() throws SQLException 
	{
		try {
			// Recreates the whole pool; FailoverConnectionProvider reaches this through
			// reinitializeConnProvider when switching.
			pool.recreate();
		} catch(QuaterenException e){
			throw new SQLException(e.getMessage());
		}
	}
	
	@Override
	public String getName() {
		return name;
	}
	
}
