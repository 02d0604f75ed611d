/*
 * Builds two CompositeConnectionProviders, primary and backup, each a round-robin group of
 * pool-backed providers over freshly initialized pools, and joins them in a
 * FailoverConnectionProvider that honours the auto-revert setting. getConnection and the inherited
 * close both go through that failover provider. Construction fails with QuaterenException when the
 * failover provider reports itself not alive; only after the providers are built does
 * loadDBFailoverInfo run.
 */
package com.quateren.core.database;

import com.quateren.core.lang.QuaterenException;
import com.quateren.database.DatabaseConnectionProperties;
import com.quateren.database.DatabaseProperties;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CompositeFailoverDatabaseManager extends FailoverDatabaseManager {

	private static final Logger logger = LogManager.getLogger(CompositeFailoverDatabaseManager.class);
	
	/**
	 * Set once while the constructor runs; getConnectionProv returns it so the inherited close
	 * shuts it down.
	 */
	ConnectionProvider failoverConnProv;
	
	

	public CompositeFailoverDatabaseManager(DatabaseProperties dbProperties) throws QuaterenException {
		initializeProvider(dbProperties);
		
		loadDBFailoverInfo();
	}

	private void initializeProvider(DatabaseProperties dbProperties)
			throws QuaterenException {
		
		boolean bAutoRevert = dbProperties.isAutoRevert();
		
		ConnectionProvider primaryCompConnProv = getPrimaryCompositeConnProvider(dbProperties);
			
		ConnectionProvider backupCompConnProv = getBackupCompositeConnProvider(dbProperties);
	
		failoverConnProv = new FailoverConnectionProvider(primaryCompConnProv, backupCompConnProv, bAutoRevert);
		if(!failoverConnProv.isAlive())
			throw new QuaterenException(failoverConnProv.getUnavailabilityReason());

		
	}

	// TODO:One common method with similar methid below in same class
	private ConnectionProvider getPrimaryCompositeConnProvider(
			DatabaseProperties dbProperties) {
		// Each int in a range is an index into this list. Example: ranges {0,1} and {2} give
		// primary pools PrimaryProvider->pool_1 from entry 0 and ->pool_2 from entry 1, and backup
		// pool BackupProvider->pool_1 from entry 2.
		List connsList = dbProperties.getDatabaseConnectionProperties();
		
		List poolRangeList = dbProperties.getPoolRangeList();
		
		// The range list needs an element at 0 and each index must fit connsList, or get throws
		// IndexOutOfBoundsException.
		int primaryRange[] = (int[]) (int[]) poolRangeList.get(0);
		
		int primaryRangeLength = primaryRange.length;
		
		List primaryProvList = new ArrayList();
			
		// All members share the provider name; only the pool name differs, by 1-based position in
		// the range.
		for(int i=0; i < primaryRangeLength; i++){
			String provName = "PrimaryProvider";
			String poolName = provName + "->pool_" + (i+1);
		
			DatabaseConnectionProperties connProp = (DatabaseConnectionProperties)connsList.get((primaryRange[i]));
			
			DatabaseConfig dbConfig = getDbConfig(dbProperties, connProp);
			
			ConnectionInfo connInfo = getConnectionInfo(dbProperties, connProp);
	
			ConnectionPool connPool = getConnectionPool(poolName, dbConfig, connInfo);
			
											
			ConnectionProvider connProv = getConnProvider(provName, connPool);
			
			primaryProvList.add(connProv);
		}
		
		// Round-robin picks spread requests across the primary pools.
		ProviderSwitchingStrategy primaryStrategy = new RoundRobinSwitchingStrategy();
					
		ConnectionProvider primaryCompConnProv = new CompositeConnectionProvider("PrimaryCompProv", 
				primaryProvList,
				primaryStrategy);
		
		return primaryCompConnProv;
		
	}
	// TODO:One common method with similar methid above in same class
	private ConnectionProvider getBackupCompositeConnProvider(
			DatabaseProperties dbProperties) {
		List connsList = dbProperties.getDatabaseConnectionProperties();
		
		List poolRangeList = dbProperties.getPoolRangeList();
		
		// A second range element is required for the backup group.
		int backupRange[] = (int[]) (int[]) poolRangeList.get(1);
		
		int primaryRangeLength = backupRange.length;
		
		List backupProvList = new ArrayList();
			
		for(int i=0; i < primaryRangeLength; i++){			
			String provName = "BackupProvider";
			String poolName = provName + "->pool_" + (i+1);
			DatabaseConnectionProperties connProp = (DatabaseConnectionProperties)connsList.get((backupRange[i]));
			
			DatabaseConfig dbConfig = getDbConfig(dbProperties, connProp);
			
			ConnectionInfo connInfo = getConnectionInfo(dbProperties, connProp);

			ConnectionPool connPool = getConnectionPool(poolName, dbConfig, connInfo);
										
			ConnectionProvider connProv = getConnProvider(provName, connPool);
			
			backupProvList.add(connProv);
		}
		
		ProviderSwitchingStrategy backupStrategy = new RoundRobinSwitchingStrategy(); 
					
		ConnectionProvider backupCompConnProv = new CompositeConnectionProvider(
				"BackupCompProv", backupProvList, backupStrategy);
		
		return backupCompConnProv;
	}


	public Connection getConnection() throws SQLException {
		return failoverConnProv.getConnection();
	}

	private DatabaseConfig getDbConfig(DatabaseProperties dbProperties, DatabaseConnectionProperties connProp) {

		DatabaseConfig dbConfig = new DatabaseConfig();
		
		// Null or blank values keep the DatabaseConfig defaults; non-numeric text makes
		// Integer.parseInt throw NumberFormatException and aborts construction.
		if (connProp.getMinconn() != null
				&& !StringUtils.isBlank(connProp.getMinconn()))
		dbConfig.setInitialConnections(Integer.parseInt(connProp.getMinconn()));
		if (connProp.getIncconn() != null
				&& !StringUtils.isBlank(connProp.getIncconn()))
		dbConfig.setIncrementConnections(Integer.parseInt(connProp.getIncconn()));
		if (connProp.getMaxconn() != null
				&& !StringUtils.isBlank(connProp.getMaxconn()))
		dbConfig.setMaxConnections(Integer.parseInt(connProp.getMaxconn()));
		// Retry counts, sleep times and auto-revert come from the shared properties, so every pool
		// gets the same values.
		dbConfig.setMaxTriesForNewConnection(dbProperties.getMaxTriesForNewConnection());
		dbConfig.setMaxTriesForGettingConnection(dbProperties.getMaxTriesForGettingConnection());
		dbConfig.setConnRetrySleepTimeForNewConnection(dbProperties.getConnRetrySleepTimeForNewConnection());
		dbConfig.setConnRetrySleepTimeForGettingConnection(dbProperties.getConnRetrySleepTimeForGettingConnection());
		dbConfig.setAutoRevert(dbProperties.isAutoRevert());
		
		// database type selects the validation query: 1 Oracle, 3 SQL Server, 2 DB2, 5 MySQL
		if(dbProperties.getDbType() == 1){
			dbConfig.setValidationQuery("SELECT * FROM CAT");
		} else if(dbProperties.getDbType() == 3){
			dbConfig.setValidationQuery("SELECT * FROM SYSOBJECTS");
		} else if(dbProperties.getDbType() == 2){
			dbConfig.setValidationQuery("SELECT * FROM SYSCAT.SEQUENCES");
		} else if(dbProperties.getDbType() == 5){
			dbConfig.setValidationQuery("SELECT 1");
		} 
		
		// Any other database type keeps the default validation query.
		return dbConfig;
	}

	private ConnectionInfo getConnectionInfo(
			DatabaseProperties dbProperties, DatabaseConnectionProperties connProp) {
		// Credentials are read in clear form, and the isolation level is shared by all pools.
		ConnectionInfo connInfo = new ConnectionInfo(connProp.getUrl(), 
				connProp.getClearUserid(),
				connProp.getClearPwd(),
				connProp.getDsname(),
				dbProperties.getDbConnIsolationLevel(),
				connProp.getDriver());
		return connInfo;
	}

	private ConnectionProvider getConnProvider(
			String provName,
			ConnectionPool connPool) {
		ConnectionProvider connProvider = new PoolBackedConnectionProvider(
				provName, connPool);
		return connProvider;
	}


	private ConnectionPool getConnectionPool(String poolName, DatabaseConfig dbConfig, ConnectionInfo connInfo) {
		
		ConnectionFactory connFactory = new DefaultConnectionFactory(connInfo);
		ConnectionPool connPool = new DefaultConnectionPool(poolName, dbConfig,	connFactory);
		// An initialize failure is only logged; the pool is still returned and joins its group, so
		// an unreachable database does not stop construction here.
		try {
			connPool.initialize();
		} catch (QuaterenException e) {
			logger.error("Error while initializing pool : [" + poolName + "]",  e);
		}
		return connPool;
	}




	/**
	 * Returns the failover provider, letting the inherited close reach every pool.
	 */
	@Override
	protected ConnectionProvider getConnectionProv() {
		return failoverConnProv;
	}

	
	
}
