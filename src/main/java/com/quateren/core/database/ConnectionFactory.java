/*
 * Creates JDBC connections through makeConnection and defines hooks to activate, passivate,
 * validate and destroy them, plus the ConnectionInfo it was built with.
 */
package com.quateren.core.database;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionFactory {

	void activateConnection(Connection conn) throws Exception;

	void destroyConnection(Connection conn) throws Exception;

	Connection makeConnection() throws SQLException;

	void passivateConnection(Connection conn) throws Exception;

	boolean validateConnection(Connection conn);

	public ConnectionInfo getConnectionInfo();
}
