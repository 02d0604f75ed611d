/*
 * Supplies JDBC connections from an application-server DataSource that is looked up by name
 * through JNDI. The properties constructor validates the settings and looks up each configured
 * pool name, storing the result in a static field shared by every instance. getConnection,
 * getDBUser and release all work through that shared DataSource. The failure checks always answer
 * false, and close throws.
 */
package com.quateren.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * DatabaseManager implementation that gets connections from a Application server's datasource
 */
public class JNDIDatasourceDatabaseManager implements IDatabaseManager {

	/**
	 * Static, so a lookup or setDatasource call made through one instance changes the source for
	 * all of them; getConnection returns null while it is unset.
	 */
	protected static DataSource datasource;
	protected String timezone;
	
	public static DataSource getDatasource() {
		return datasource;
	}
	
	/**
	 * Package-private to limit instantiation to this package.
	 */
	JNDIDatasourceDatabaseManager() {
		//do nothing. It just controls the instantiations of this class.
	}
	
	/**
	 * To set the datasource.
	 * 
	 * @param datasource
	 */
	public static void setDatasource(DataSource datasource) {
		JNDIDatasourceDatabaseManager.datasource =  datasource;
	}
	
	/**
	 * Constructor is given database properties.
	 * 
	 * @param initProperties
	 */
	protected JNDIDatasourceDatabaseManager(DatabaseProperties initProperties) throws DatabaseException {
		init(initProperties);
	}

	private boolean init(DatabaseProperties dbProperites) throws DatabaseException {
		if( dbProperites == null ) {
			DatabaseManager.Log.error("DB Properties is null");
			throw new DatabaseException("Database parameters not read");
		}
		// A count of zero or less is rejected before any JNDI lookup is attempted.
		if (dbProperites.getDbCount() <= 0) {
			DatabaseManager.Log.error("db.count must be 1 or greater");
			throw new DatabaseException("db.count must be 1 or greater");
		}
		
		List dbConnections = dbProperites.getDatabaseConnectionProperties();
		int dBCount = 0;
		Iterator iter = dbConnections.iterator();
		
		// Each successful lookup overwrites the shared field, so with several entries the last
		// name looked up becomes the source.
		while(iter.hasNext()) {
			DatabaseConnectionProperties element = (DatabaseConnectionProperties) iter.next();
			String datasourceName = element.getAppServerConnectionPoolName();
			DataSource resource;
			try {
				InitialContext context = new InitialContext();
				resource = (DataSource)context.lookup(datasourceName);		
				datasource =  resource;
				dBCount++;
			} catch (NamingException e) {
				DatabaseManager.Log.error("The specified datasource name is invalid");
				throw new DatabaseException("The specified datasource name is invalid.");
			}			
		}
		return true;
	}

	public void close() {
		throw new UnsupportedOperationException("");
	}

	/**
	 * Returns false whatever the connection or error code.
	 */
	public boolean failedDatabaseConnection(Connection conn, int errorCode)
			throws SQLException {
		return false;
	}

	public boolean failedDatabaseConnection(Connection conn, SQLException sqle)
			throws SQLException {
		return false;
	}

	public boolean failedDatabaseConnection(Connection conn, SQLException sqle,
			int retryCount) throws SQLException {
		return false;
	}

	public Connection getConnection() throws SQLException {
		if(JNDIDatasourceDatabaseManager.datasource != null){
			return JNDIDatasourceDatabaseManager.datasource.getConnection();
		}
		// Returns null rather than throwing when no DataSource has been set.
		return null;
	}

	public void release(Connection conn) {
		try{
			if(conn != null){
				conn.close();
			}
		}catch(SQLException e){
			DatabaseManager.Log.error("Error occured while releasing DB connection", e);
		}
	}
	
        public String getDBUser() {
		Connection conn = null;
		// The finally block releases the connection on every path. release ignores null, so a
		// missing DataSource is handled too.
		try {
			conn = getConnection();
			if (conn == null) {
				return null;
			}
			// The user name comes from the live connection's metadata, not from configuration.
			return conn.getMetaData().getUserName();	
		} catch (SQLException e) {
			DatabaseManager.Log.error("Error occured while getting DB User", e);
			return null;
		}finally{
			release(conn);
		}
	}
	
	public String getTimezone() {
		return timezone;
	}

	/*
	 * Sets timezone to be used for the database
	 */
	public void setTimezone(String timezone){
		this.timezone = timezone;
	}
}
