/*
 * Opens JDBC connections through DriverManager, using the URL, user name and password of one
 * ConnectionInfo. The constructor loads the driver class first and turns a missing class into a
 * RuntimeException, so a bad driver name fails at construction rather than on the first
 * connection. activateConnection applies the configured transaction isolation level.
 * passivateConnection clears warnings, rolls back uncommitted work and restores auto-commit.
 */
package com.quateren.core.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Creates a connection to the database.
 * 
 * @see com.quateren.core.database.ConnectionProvider
 */

/**
 * @exclude
 */
public class DefaultConnectionFactory implements ConnectionFactory {
	private ConnectionInfo connInfo;

	public DefaultConnectionFactory(ConnectionInfo connInfo) {
		this.connInfo = connInfo;
		try {
			// Loading the class lets a JDBC driver register itself with DriverManager before
			// makeConnection is called.
			Class.forName(connInfo.getDriverClass());
		} catch (ClassNotFoundException ex) {
			throw new RuntimeException(
					"Could not load the driver " + ex.getMessage(), ex);
		}
	}
	
	public void activateConnection(Connection conn) throws Exception {
		if (conn instanceof Connection) {
			((Connection) conn).setTransactionIsolation(connInfo
					.getTransactionIsolationLevel());
		}		
	}

	public void destroyConnection(Connection conn) throws Exception {
		if(conn instanceof Connection) {
			((Connection) conn).close();
		}
	}

	/**
	 * Each call opens a new physical connection; this class caches nothing.
	 */
	public Connection makeConnection() throws SQLException {
		return DriverManager.getConnection(connInfo.getUrl(), connInfo
				.getUserName(), connInfo.getPassword());
	}

	public void passivateConnection(Connection conn) throws Exception {
		
		if ( conn != null && conn instanceof Connection) {
			((Connection)conn).clearWarnings();
			
			// A rollback happens only when auto-commit is off and the connection is not read-only.
			// Auto-commit is then switched back on, so the next use starts in auto-commit mode
			// with no pending work.
			if (!((Connection)conn).getAutoCommit() && !((Connection)conn).isReadOnly() ) {
				((Connection)conn).rollback();
			}
			
			((Connection)conn).setAutoCommit(true);
		}
		
	}

	public boolean validateConnection(Connection conn) {
		throw new UnsupportedOperationException();
	}

	public ConnectionInfo getConnectionInfo() {
		return connInfo;
	}
}
