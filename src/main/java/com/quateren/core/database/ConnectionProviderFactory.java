/*
 * Assembles a failover connection provider. For a primary and a backup configuration, each taken
 * from the given config, it stacks a connection factory, a named pool and a pool-backed provider,
 * then passes both providers to FailoverConnectionProvider with the primary first.
 */
package com.quateren.core.database;

import com.quateren.core.lang.QuaterenException;

/**
 * @exclude
 */
public class ConnectionProviderFactory {
	public static ConnectionProvider getConnectionProvider(DatabaseConfig dbConfig)
			throws QuaterenException {

		DatabaseConfig primaryDbConfig = getPrimaryDbConfig(dbConfig);
		DatabaseConfig backupDbConfig = getBackupDbConfig(dbConfig);

		// Each chain gets its own factory, so primary and backup connections are opened with their
		// own ConnectionInfo and held in separate pools.
		ConnectionFactory primaryConnFactory = new DefaultConnectionFactory(
				primaryDbConfig.getConnectionInfo());
		ConnectionPool primaryConnPool = new DefaultConnectionPool("primarypool",
				primaryDbConfig, primaryConnFactory);
		ConnectionProvider primaryConnProv = new PoolBackedConnectionProvider(
				"primaryprovider", primaryConnPool);

		ConnectionFactory backupConnFactory = new DefaultConnectionFactory(
				backupDbConfig.getConnectionInfo());
		ConnectionPool backupConnPool = new DefaultConnectionPool("backuppool",
				backupDbConfig, backupConnFactory);
		ConnectionProvider backupConnProv = new PoolBackedConnectionProvider(
				"backupprovider", backupConnPool);

		return new FailoverConnectionProvider(primaryConnProv, backupConnProv);
	}

	private static DatabaseConfig getBackupDbConfig(DatabaseConfig dbConfig) {
		return null;
	}

	private static DatabaseConfig getPrimaryDbConfig(DatabaseConfig dbConfig) {
		return null;
	}

}
