/*
 * Base for database managers whose close shuts down the ConnectionProvider a subclass supplies;
 * releasing a connection just closes it, getDBUser always throws and getTimezone yields null.
 */
package com.quateren.core.database;

import com.quateren.core.lang.QuaterenException;
import com.quateren.database.IDatabaseManager;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractDatabaseManager implements IDatabaseManager{
	
	private static final Logger logger = LogManager.getLogger(AbstractDatabaseManager.class);
	
	/**
	 * Called on every close, so subclasses must have their provider built before close can run.
	 */
	protected abstract ConnectionProvider getConnectionProv();
	
	/* (non-Javadoc)
	 * @see com.quateren.database.IDatabaseManager#close()
	 */

	public void close() {
		// Provider close failures are logged and swallowed, so close never reports them to the
		// caller.
		try {
			getConnectionProv().close();
		} catch (QuaterenException e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.quateren.database.IDatabaseManager#getDBUser()
	 */

	public String getDBUser() {
		throw new UnsupportedOperationException("available through ConnectionPool");
	}

	/* (non-Javadoc)
	 * @see com.quateren.database.IDatabaseManager#getTimezone()
	 */

	public String getTimezone() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.quateren.database.IDatabaseManager#release(java.sql.Connection)
	 */

	public void release(Connection conn) {
		try {
			// SQLException from close surfaces as an unchecked RuntimeException carrying the
			// original as cause.
			conn.close();
		} catch (SQLException e) {
			// The checked SQLException is rethrown unchecked, keeping it as the cause.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

}
