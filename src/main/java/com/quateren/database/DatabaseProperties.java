package com.quateren.database;

import com.quateren.database.util.DatabaseConfigurator;
import com.quateren.ini.parser.IniConfiguration;
import com.quateren.util.AbstractParameters;
import com.quateren.util.QuaterenException;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This bean holds all the properties related to Database and its connectivity and connection pool.
 */
public class DatabaseProperties {
    /**
     * The key is not final, so reassigning it changes which entry the no-argument getInstance
     * returns.
     */
    public static String DEFAULT_POOL_KEY = "DEFAULT_POOL_KEY";

    public static final String DEFAULT_POOL_TYPE = "default";
    public static final String LOADBALANCED_POOL_TYPE = "loadbalancedpool";

    private int dbType;

    //  connection isolation default is -1 which will take the default value of the driver.
    private int dbConnIsolationLevel = -1;

    private String hackHTTPS;

    private int maxTriesForGettingConnection;
    private long connRetrySleepTimeForGettingConnection;
    private int maxTriesForNewConnection;
    private long connRetrySleepTimeForNewConnection;
    private boolean autoRevert = true;
    private int dbCount;
    private String debug;
    private String serverInfo;

    /**
     * List of all the DatabaseConnectionProperty
     */
    private List databaseConnectionProperties = null;

    private String instanceId;

    /**
     * List of all the Ranges
     */
    public List poolRangeList;
    private String poolType;

    /**
     * This holds the max number of tries to be made for each transaction
     */
    private int maxTriesForTransaction;
    /**
     * This holds the sleep time between each attempts for a transaction.
     */
    private long sleepTimeMaxTriesForTransaction;

    /**
     * This maps pool name to instance. getInstance(String) only reads it and returns null for an
     * unknown name. It is a plain HashMap with no synchronization.
     */
    private static Map dbPropertiesPool = new HashMap();

    /**
     * This only looks up the default pool and never builds one. It returns null until an instance
     * has been stored under DEFAULT_POOL_KEY.
     */
    public static DatabaseProperties getInstance() {
        return getInstance(DEFAULT_POOL_KEY);
    }

    public static DatabaseProperties getInstance(String poolName) {
        return ((DatabaseProperties)dbPropertiesPool.get(poolName));
    }

    public static DatabaseProperties getInstance(AbstractParameters m_params) throws QuaterenException {
        return getInstance(m_params, DEFAULT_POOL_KEY);
    }

    /**
     * Building is delegated to DatabaseConfigurator. The lookup overloads only see instances that
     * end up in dbPropertiesPool.
     */
    public static DatabaseProperties getInstance(AbstractParameters m_params, String poolName) throws QuaterenException {
        return DatabaseConfigurator.buildDatabaseProperties(m_params, poolName);
    }

    public static DatabaseProperties getInstance(IniConfiguration m_params) throws QuaterenException {
        return getInstance(m_params, DEFAULT_POOL_KEY);
    }

    public static DatabaseProperties getInstance(IniConfiguration configuration, String poolName) throws QuaterenException {
        return DatabaseConfigurator.buildDatabaseProperties(configuration, poolName);
    }

    //getter setter for connection retry sleep time

    public long getConnRetrySleepTimeForGettingConnection() {
        return connRetrySleepTimeForGettingConnection;
    }

    public void setConnRetrySleepTimeForGettingConnection(long connRetrySleepTimeForGettingConnection) {
        this.connRetrySleepTimeForGettingConnection = connRetrySleepTimeForGettingConnection;
    }

    public long getConnRetrySleepTimeForNewConnection() {
        return connRetrySleepTimeForNewConnection;
    }

    public void setConnRetrySleepTimeForNewConnection(long connRetrySleepTimeForNewConnection) {
        this.connRetrySleepTimeForNewConnection = connRetrySleepTimeForNewConnection;
    }

    public List getDatabaseConnectionProperties() {
        return databaseConnectionProperties;
    }

    public void setDatabaseConnectionProperties(List databaseConnectionProperties) {
        this.databaseConnectionProperties = databaseConnectionProperties;
    }

    public int getDbConnIsolationLevel() {
        return dbConnIsolationLevel;
    }

    /*
     * 0 = Connection.TRANSACTION_NONE :  0(0x0000) The constant indicating that transactions are not supported.
     * 1 = TRANSACTION_READ_UNCOMMITTED : 1 (0x0001) The constant indicating that dirty reads, non-repeatable reads and phantom reads can occur.
     * 2 = Connection.TRANSACTION_READ_COMMITTED : 2 (0x0002) The constant indicating that dirty reads are prevented; non-repeatable reads and phantom reads can occur.
     * 4 = Connection.TRANSACTION_REPEATABLE_READ : 4 (0x0004) The constant indicating that dirty reads and non-repeatable reads are prevented; phantom reads can occur.
     * 8 = Connection.TRANSACTION_SERIALIZABLE    : 8 (0x0008) The constant indicating that dirty reads, non-repeatable reads and phantom reads are prevented.
     * Default value is -1, which indicate use default value of the driver
     */
    private void setDbConnIsolationLevel(int dbConnIsolationLevel) {
        this.dbConnIsolationLevel = dbConnIsolationLevel;
    }

    public int getDbType() {
        return dbType;
    }

    /**
     * Setting type 3 (mssqlserver) also forces READ_UNCOMMITTED (1), overriding any level set
     * before. This is the only path that changes the level, since the setter is private; other
     * types leave the current level untouched.
     */
    public void setDbType(int dbType) {
        this.dbType = dbType;

        // set the isolation rule to READ_UNCOMMITTED for the mssqlserver[3]
        if(3 == dbType) {
            setDbConnIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED);
        }

    }

    //getter setter for hackHTTPS
    public String getHackHTTPS() {
        return hackHTTPS;
    }

    public void setHackHTTPS(String hackHTTPS) {
        this.hackHTTPS = hackHTTPS;
    }

    //getter setter for max tries for getting a connection
    public int getMaxTriesForGettingConnection() {
        return maxTriesForGettingConnection;
    }

    public void setMaxTriesForGettingConnection(int maxTriesForGettingConnection) {
        this.maxTriesForGettingConnection = maxTriesForGettingConnection;
    }

    //getter setter for max tries for getting new connection
    public int getMaxTriesForNewConnection() {
        return maxTriesForNewConnection;
    }

    public void setMaxTriesForNewConnection(int maxTriesForNewConnection) {
        this.maxTriesForNewConnection = maxTriesForNewConnection;
    }

    public boolean isAutoRevert() {
        return autoRevert;
    }

    public void setAutoRevert(boolean autoRevert) {
        this.autoRevert = autoRevert;
    }

    //getter setter of number of database connection used
    public int getDbCount() {
        return dbCount;
    }

    public void setDbCount(int dbCount) {
        this.dbCount = dbCount;
    }

    public String getDebug() {
        return debug;
    }

    public void setDebug(String debug) {
        this.debug = debug;
    }

    public String getServerInfo() {
        return serverInfo;
    }

    public void setServerInfo(String serverInfo) {
        this.serverInfo = serverInfo;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }



    public List getPoolRangeList() {
        return poolRangeList;
    }

    public String getPoolType() {
        return poolType;
    }

    public void setPoolType(String poolType) {
        this.poolType = poolType;
    }

    public static Map getDbPropertiesPool() {
        return dbPropertiesPool;
    }

    /**
     * This replaces the whole registry, so instances stored in the previous map are no longer
     * found by getInstance.
     */
    public static void setDbPropertiesPool(Map dbPropertiesPool) {
        DatabaseProperties.dbPropertiesPool = dbPropertiesPool;
    }

    public int getMaxTriesForTransaction() {
        return maxTriesForTransaction;
    }

    public void setMaxTriesForTransaction(int maxTriesForTransaction) {
        this.maxTriesForTransaction = maxTriesForTransaction;
    }

    public long getSleepTimeMaxTriesForTransaction() {
        return sleepTimeMaxTriesForTransaction;
    }

    public void setSleepTimeMaxTriesForTransaction(long sleepTimeMaxTriesForTransaction) {
        this.sleepTimeMaxTriesForTransaction = sleepTimeMaxTriesForTransaction;
    }
}
