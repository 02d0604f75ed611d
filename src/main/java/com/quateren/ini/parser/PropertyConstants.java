/*
 * Holds the key names of settings that may appear inside INI sections. Each value is used as an
 * exact, case-sensitive key for the map that IniSection reads with getStringValue, getIntValue and
 * getBooleanValue.
 */
package com.quateren.ini.parser;

/**
 * <CODE>PropertyConstants</CODE> holds a list of properties that may be 
 * specified into the INI file.
 */
public interface PropertyConstants {
	
	/**
	 * IniSection.getInstance builds each key from a setter name with its first letter lowercased,
	 * so setDbType would read the key "dbType" rather than this value.
	 */
	public static final String DB_TYPE = "DbType";
    public static final String DRIVER = "Driver";
    public static final String MAX_CONNECTIONS = "MaxConnections";
    public static final String MIN_CONNECTIONS = "MinConnections";
    public static final String INC_CONNECTIONS = "IncConnections";
    /**
     * This value and the next start in lower case while their neighbours do not; a lookup finds an
     * entry only if the case matches exactly.
     */
    public static final String MAX_RETRY_GET_NEW_CONNECTIONS = "maxTriesForNewConnection";
    public static final String MAX_RETRY_GET_NEW_CONNECTIONS_SLEEP_TIME = "connRetrySleepTimeForNewConnection";
    public static final String DB_MAX_TRIES = "MaxTries";
    public static final String DB_CONN_RETRY_SLEEP_TIME = "ConnRetrySleepTime";
    public static final String AUTO_REVERT = "AutoRevert";
    public static final String MONITOR_SLEEP_TIME = "MonitorSleepTime";
    public static final String PROFILING = "Profiling";
    public static final String ENABLE_BRAND_LICENSING = "EnableBrandLicensing";
  
    public static final String MAX_RETRY_TRANSACTIONS = "MaxTransactionRetries";
    public static final String MAX_RETRY_TRANSACTIONS_SLEEP_TIME = "TransactionRetrySleepTime";
    public static final String MAX_IDLE = "MaxIdle";
    public static final String MIN_IDLE = "MinIdle";
    public static final String MAX_WAIT 	="MaxWait";
    public static final String DATASOURCE 	= "Datasource";
    public static final String URL 			= "URL";
    public static final String USERNAME 	= "Username";
    public static final String MASTER_HSM_DEVICE		= "MasterHSMDevice";
    public static final String MASTER_HSM_DEVICE_PINLOCATION = "MasterHSMDevicePinLocation";
    /**
     * This value differs from MASTER_HSM_DEVICE, so the two constants name separate entries in a
     * section.
     */
    public static final String MASTER_HSM_DEVICE_PARAM		= "HSMDevice";
    public static final String MASTER_HSM_DEVICE_PINLOCATION_PARAM = "HSMDevicePinLocation";
    public static final String GROUP_ENROLLMENT_LINK = "groupEnrollmentLink";
    /**
     * The value is written in upper case, matching the constant name, unlike the mixed-case keys
     * around it.
     */
    public static final String LOGIN_URL = "LOGIN_URL";
    public static final String AUDIT_LOG = "auditLog";
    public static final String CACHE_POLLING_INTERVAL = "cachePollingInterval";
    public static final String SERVER_INFO ="ServerInfo";
    public static final String NAME="Name";
    public static final String RES="Res";
    public static final String JNI_LIBRARY_PATH ="JNILibraryPath";
    public static final String SERVER_INSTANCE_ID = "InstanceId";
    public static final String SSL_CONTEXT_ALGORITHM_KEY = "sslContextAlgorithm";

}
