/*
 * Builds and caches lists of database connection settings read from one of three sources: prefixed
 * parameters, a properties-file variant, or INI sections. Each loader first checks a static map
 * keyed by pool name and returns the stored list if there is one. Otherwise it reads the settings,
 * recovers user ids and passwords through the secure store or a crypter, and stores the finished
 * list under that name only after every entry succeeds. Parameter-based loaders return a list
 * indexed by database number, while the INI loader returns a list whose first two elements are the
 * primary and backup connection lists. Overloads without a pool name or with a database count fill
 * in defaults and delegate to the fuller forms.
 */
package com.quateren.database;

import com.quateren.crypto.api.CryptoFactory;
import com.quateren.crypto.api.CryptoUtilException;
import com.quateren.crypto.impl.SecureStoreUtil;
import com.quateren.ini.parser.ConfigurationManager;
import com.quateren.ini.parser.IniConfiguration;
import com.quateren.ini.parser.IniSection;
import com.quateren.util.AbstractParameters;
import com.quateren.util.QuaterenException;
import com.quateren.util.JNIConfig;
import com.quateren.util.PropertiesParameters;
import org.apache.commons.lang.StringUtils;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DatabaseConnectionProperties {

	private static final Logger Log = LogManager
	.getLogger(DatabaseConnectionProperties.class);
	
	static {
			// Runs once when the class loads. A CryptoUtilException from the initializer is logged
			// rather than rethrown, so the class still loads even if that initialization fails.
			if (JNIConfig.jniAvailable) {
		try {
			SecureStoreUtil.initVPASCryptoUtil();
			Log.debug("SecureStoreUtil initialized successfully");
		} catch (CryptoUtilException e) {
			Log.error("Failed to intialize non JNI based SecureStoreUtil", e);
		}
		} else {
			Log.info("Quateren JNI loading is disabled");
		}
	}


	private String driver;

	private String url;

	/**
	 * Clear-text user id, either read directly or produced by decrypting encUserid. It is also the
	 * key used to look up the password in the secure store.
	 */
	private String clearUserid;

	/**
	 * Encrypted user id as read from the uid key; only the encrypted branch of the parameter
	 * loader sets it.
	 */
	private String encUserid;

	/**
	 * Encrypted password as read; only the properties-file loader sets it.
	 */
	private String encPassword;

	/**
	 * Clear-text password for connecting. Depending on the loader it comes straight from config,
	 * from the secure store, or from decrypting encPassword.
	 */
	private String clearPwd;

	private String dsname;

	/**
	 * Pool sizing values are kept as the raw strings read from configuration and are null when not
	 * set; nothing in this class parses or checks them.
	 */
	private String maxconn;

	private String minconn;

	private String incconn;

	/**
	 * Filled from the singular timezone key by the parameter loaders; the INI loader leaves it
	 * null.
	 */
	private String timezones;
	
	/**
	 * Name of a pool managed by the application server; for INI entries that set it, the other
	 * connection fields stay null.
	 */
	private String appServerConnectionPoolName;
	
	private String minIdle;

	private String maxIdle;
	
	private String maxWait;

	/**
	 * Pool name used by every overload that takes no pool name, so those calls share one cache
	 * slot.
	 */
	public static String DEFAULT_POOL_KEY = "DEFAULT_POOL_KEY";

	/**
	 * Maps each pool name to its loaded list and is shared by all loaders. A name is written once
	 * and never replaced, so whichever loader fills a name first decides the shape and content
	 * that later calls get.
	 */
	private static Map dbConnectionPropertiesPool = new java.util.HashMap();
	
	/**
	 * Protected so that instances come from the static loaders, which fill them through the
	 * setters.
	 */
	protected DatabaseConnectionProperties() {

	}
	/**
	 * Returns the cached properties of the default pool<br>
	 * 
	 * @return the cached list, or null if the pool was not loaded yet
	 */
	public static List getInstance() {
		return getInstance(DEFAULT_POOL_KEY);
	}

	
	/**
	 * Reads the cache without loading anything. The list shape depends on which loader filled it:
	 * indexed by database number for parameter loaders, or primary list then backup list for the
	 * INI loader.
	 */
	public static List getInstance(String poolName) {
		List dbConnectionPropertiesList = (List) dbConnectionPropertiesPool
				.get(poolName);
		return dbConnectionPropertiesList;
	}

	
	/**
	 * gets the Database Connection properties
	 * 
	 * @param m_params
	 *            the config params
	 * @param dbCount
	 *            number of databases
	 * @return the list of connection properties
	 * @throws QuaterenException
	 *             if the properties cannot be loaded
	 */
	public static List getDatabaseConnectionPropertiesInstance(
			AbstractParameters m_params, int dbCount) throws QuaterenException {
		return getDatabaseConnectionPropertiesInstance(m_params, dbCount,
				DEFAULT_POOL_KEY);
	}

	/**
	 * gets the Database Connection properties
	 * 
	 * @param m_params
	 *            the config params
	 * @param dbCount
	 *            number of databases
	 * @param poolName
	 *            the poolname to use
	 * @return the list of connection properties
	 * @throws QuaterenException
	 *             if the properties cannot be loaded
	 */
	public static List getDatabaseConnectionPropertiesInstance(
			AbstractParameters m_params, int dbCount, String poolName)
			throws QuaterenException {
		List databaseConnectionPropertiesList = (List) dbConnectionPropertiesPool
				.get(poolName);
		// The cache is checked before the index array is built, so a cached pool returns without
		// consulting m_params or dbCount.
		if (databaseConnectionPropertiesList != null) {
			return databaseConnectionPropertiesList;
		}
		// Databases are numbered 0 to dbCount-1, so dbCount 3 gives {0, 1, 2}. A dbCount of 0
		// gives an empty array, and a negative value makes the array allocation throw.
		int[] poolArray = new int[dbCount];
		for (int i = 0; i < dbCount; i++) {
			poolArray[i] = i;
		}
		return getDatabaseConnectionPropertiesInstance(m_params, poolArray, poolName);
	}

	/**
	 * Returns the largest entry, or 0 for an empty array; the loaders use it to size their
	 * index-addressed lists. For {2, 0, 5} the scan keeps 2, skips 0, then takes 5.
	 */
	public static int findMax(int[] poolArray) {
		if (poolArray.length == 0) {
			return 0;
		}
		int max = poolArray[0];
		for (int i = 1; i < poolArray.length; i++) {
			if (poolArray[i] > max) {
				max = poolArray[i];
			}
		}
		return max;
	}

	/**
	 * gets the Database Connection properties
	 * 
	 * @param m_params
	 *            the config params
	 * @param poolArray
	 *            the database indexes to load
	 * @return the list of connection properties
	 * @throws QuaterenException
	 *             if the properties cannot be loaded
	 */
	public static List getDatabaseConnectionPropertiesInstance(
			AbstractParameters m_params, int[] poolArray) throws QuaterenException {
		return getDatabaseConnectionPropertiesInstance(m_params, poolArray,
				DEFAULT_POOL_KEY);
	}

	/**
	 * gets the Database Connection properties
	 * 
	 * @param m_params
	 *            the config params
	 * @param poolArray
	 *            the database indexes to load
	 * @param poolName
	 *            the poolname to use
	 * @return the list of connection properties
	 * @throws QuaterenException
	 *             if the properties cannot be loaded
	 */
	public static List getDatabaseConnectionPropertiesInstance(
			AbstractParameters m_params, int[] poolArray, String poolName)
			throws QuaterenException {
		// Defaults to encrypted mode, so user ids are expected in encrypted form and passwords
		// come from the secure store.
		return getDatabaseConnectionPropertiesInstance(m_params, poolArray,
				poolName, true);
	}

	/**
	 * gets the Database Connection properties
	 * 
	 * @param m_params
	 *            the config params
	 * @param poolArray
	 *            the database indexes to load
	 * @param poolName
	 *            the poolname to use
	 * @param isEncrypted
	 *            is it in encrypted format
	 * @return the list of connection properties
	 * @throws QuaterenException
	 *             if the properties cannot be loaded or decrypted
	 */
	public static List getDatabaseConnectionPropertiesInstance(
			AbstractParameters m_params, int[] poolArray, String poolName,
			boolean isEncrypted) throws QuaterenException {
		// Both stay null in clear mode and are only dereferenced inside isEncrypted branches.
		EncryptionProperties encryptionProperties = null;
		String masterKey = null;
		List databaseConnectionPropertiesList = (List) dbConnectionPropertiesPool
				.get(poolName);
		if (databaseConnectionPropertiesList != null) {
			return databaseConnectionPropertiesList;
		}
		// Index 0 is always allocated, so an empty poolArray still returns a one-element list
		// holding null.
		int maxPoolIndex = findMax(poolArray);
		if (isEncrypted) {
			// The encryption settings come from the same parameters, and the master key is turned
			// into the String form that the decrypt call below takes.
			encryptionProperties = EncryptionProperties.getInstance(m_params);
			masterKey = new String(encryptionProperties.getMasterKey());
			String device = encryptionProperties.getDevice();
			// With a hardware signer (not soft sign), the signer is initialized once before any
			// entry is read, using the encoded PIN, the session count and the device. Any nonzero
			// return aborts the whole load, and nothing is cached.
			if (!encryptionProperties.isSoftSign()) {
				String pin = encryptionProperties.getEncodedPin();
				int rc = SecureStoreUtil.InitSigner(pin, encryptionProperties
						.getNoOfSession(), device);
				if (rc != 0) {
					Log.debug("Failed to load Quateren JNI, + InitSigner failed");
					throw new QuaterenException(
							"INIT_ERROR",
							"InitSigner() FAILED to execute, please check your hardware encryption configuration");
				}
			}
		}
		// Pre-filled with maxPoolIndex + 1 nulls so that set() can place each database at its own
		// number. For poolArray {0, 3} the list has four slots, and slots 1 and 2 stay null. A
		// negative index makes set() throw.
		databaseConnectionPropertiesList = new java.util.ArrayList();
		for (int i = 0; i <= maxPoolIndex; i++) {
			databaseConnectionPropertiesList.add(null);
		}

		for (int i = 0; i < poolArray.length; i++) {
			// The prefix is built from the database number, for example db.3. for index 3.
			String prefix = "db." + poolArray[i] + ".";
			DatabaseConnectionProperties databaseConnectionProperties = new DatabaseConnectionProperties();

			databaseConnectionProperties.setDriver(m_params.getPrefixed(prefix,
					"driver", true));
			databaseConnectionProperties.setUrl(m_params.getPrefixed(prefix,
					"url", true));
			databaseConnectionProperties.setAppServerConnectionPoolName(m_params.getPrefixed(prefix,
			"AppServerConnectionPoolName", false));
			// Set here in both modes. In encrypted mode the secure-store value below replaces it,
			// and in clear mode the same key is read again.
			databaseConnectionProperties.setClearPwd(m_params.getPrefixed(
			prefix, "password", true));
			if (isEncrypted) {
				// In encrypted mode the uid key holds the encrypted user id, and dsname is also
				// read; clear mode does not read dsname.
				databaseConnectionProperties.setEncUserid(m_params
						.getPrefixed(prefix, "uid", true));
				databaseConnectionProperties.setDsname(m_params.getPrefixed(
						prefix, "dsname", true));
				byte[] cuserbytes = null;
				try {
					// Decrypts the user id with the master key, passing the soft-sign flag so one
					// call serves both signing modes. The decrypted bytes become clearUserid,
					// which then keys the password lookup.
					cuserbytes = SecureStoreUtil.decrypt3DES64(masterKey,
							databaseConnectionProperties.getEncUserid(),
							encryptionProperties.isSoftSign());
				} catch (CryptoUtilException e) {
					Log.error("Failed to decrypt database user id specified.", e);
					throw new QuaterenException("INIT_ERROR",
							"Failed to decrypt database user id specified.", e);
				}
				databaseConnectionProperties.setClearUserid(new String(
						cuserbytes));

				try {
					// The password is fetched from the secure store by clear user id, so
					// decrypting the user id must succeed first.
					databaseConnectionProperties.setClearPwd(SecureStoreUtil.getKeyValue(
							databaseConnectionProperties.getClearUserid(),
							false));
				} catch (CryptoUtilException e) {
					Log.debug("Failed to decrypt database password specified. ");
					throw new QuaterenException("INIT_ERROR",
							"Failed to decrypt database password specified.", e);
				}
			} else {
				databaseConnectionProperties.setClearUserid(m_params
						.getPrefixed(prefix, "uid", true));
				databaseConnectionProperties.setClearPwd(m_params.getPrefixed(
						prefix, "password", true));
			}

			databaseConnectionProperties.setMaxconn(m_params.getPrefixed(
					prefix, "maxconn", false));
			databaseConnectionProperties.setMinconn(m_params.getPrefixed(
					prefix, "minconn", false));
			databaseConnectionProperties.setIncconn(m_params.getPrefixed(
					prefix, "incconn", false));
			databaseConnectionProperties.setTimezones(m_params.getPrefixed(
					prefix, "timezone", false));
			databaseConnectionProperties.setMaxIdle(m_params.getPrefixed(
					prefix, "maxidle", false));
			databaseConnectionProperties.setMinIdle(m_params.getPrefixed(
					prefix, "minidle", false));
			databaseConnectionProperties.setMaxWait(m_params.getPrefixed(
					prefix, "maxwait", false));
			// Placed by database number, not loop position; a duplicate number in poolArray
			// overwrites the earlier entry.
			databaseConnectionPropertiesList.set(poolArray[i],
					databaseConnectionProperties);
		}
		// Cached only after every entry is built. An exception above leaves the pool uncached, so
		// a later call repeats the whole load.
		dbConnectionPropertiesPool.put(poolName, databaseConnectionPropertiesList);
		return databaseConnectionPropertiesList;
	}

	/**
	 * gets the Database Connection properties
	 * 
	 * @param m_params
	 *            the config params
	 * @param poolArray
	 *            the database indexes to load
	 * @param poolName
	 *            the poolname to use
	 * @return the list of connection properties
	 * @throws QuaterenException
	 *             if the properties cannot be loaded
	 */
	public static List getDatabaseConnectionPropertiesInstance(
			PropertiesParameters m_params, int[] poolArray, String poolName)
			throws QuaterenException {
		List databaseConnectionPropertiesList = (List) dbConnectionPropertiesPool
				.get(poolName);
		if (databaseConnectionPropertiesList != null) {
			return databaseConnectionPropertiesList;
		}
		// This properties-file variant does no signer setup and no secure-store lookup; each
		// password is decrypted with the crypter's master key instead.
		int maxPoolIndex = findMax(poolArray);
		databaseConnectionPropertiesList = new java.util.ArrayList();
		for (int i = 0; i <= maxPoolIndex; i++) {
			databaseConnectionPropertiesList.add(null);
		}

		for (int i = 0; i < poolArray.length; i++) {
			String prefix = "db." + poolArray[i] + ".";
			DatabaseConnectionProperties databaseConnectionProperties = new DatabaseConnectionProperties();

			databaseConnectionProperties.setDriver(m_params.getPrefixed(prefix,
					"driver", true));
			databaseConnectionProperties.setUrl(m_params.getPrefixed(prefix,
					"url", true));

			// The user id is read in clear, and dsname is always read in this variant.
			databaseConnectionProperties.setClearUserid(m_params.getPrefixed(
					prefix, "uid", true));
			databaseConnectionProperties.setDsname(m_params.getPrefixed(prefix,
					"dsname", true));
			// The password is kept encrypted under encPassword, as the command-line crypter's
			// default software key writes it, and decrypted with that key. It does not read
			// maxidle, minidle or maxwait.
			databaseConnectionProperties.setEncPassword(m_params.getPrefixed(
					prefix, "encPassword", true));
			try {
				// A decryption failure aborts the load with INIT_ERROR before anything is cached,
				// as in the parameter loader.
				databaseConnectionProperties.setClearPwd(CryptoFactory.getSunCrypter()
						.decryptUsingMasterKeyb64(databaseConnectionProperties.getEncPassword()));
			} catch (CryptoUtilException e) {
				Log.error("Failed to decrypt database password specified.", e);
				throw new QuaterenException("INIT_ERROR",
						"Failed to decrypt database password specified.", e);
			}
			databaseConnectionProperties.setMaxconn(m_params.getPrefixed(prefix,
					"maxconn", false));
			databaseConnectionProperties.setMinconn(m_params.getPrefixed(prefix,
					"minconn", false));
			databaseConnectionProperties.setIncconn(m_params.getPrefixed(prefix,
					"incconn", false));
			databaseConnectionProperties.setTimezones(m_params.getPrefixed(
					prefix, "timezone", false));

			// Same placement as the parameter loader: the slot equals the database number, and
			// gaps stay null.
			databaseConnectionPropertiesList.set(poolArray[i],
					databaseConnectionProperties);
		}
		dbConnectionPropertiesPool.put(poolName, databaseConnectionPropertiesList);
		return databaseConnectionPropertiesList;
	}

	
	
	/**
	 * gets the Database Connection properties
	 * 
	 * @param m_params
	 *            the config params
	 * @param dbCount
	 *            number of databases
	 * @return the list of connection properties
	 * @throws QuaterenException
	 *             if the properties cannot be loaded
	 */
	public static List getDatabaseConnectionPropertiesInstance(
			IniConfiguration m_params, int dbCount) throws QuaterenException {
		return getDatabaseConnectionPropertiesInstance(m_params, dbCount,
				DEFAULT_POOL_KEY);
	}

	public static List getDatabaseConnectionPropertiesInstance(
			IniConfiguration m_params, int dbCount, String poolName)
			throws QuaterenException {
		List databaseConnectionPropertiesList = (List) dbConnectionPropertiesPool
				.get(poolName);
		if (databaseConnectionPropertiesList != null) {
			return databaseConnectionPropertiesList;
		}
		// Builds {0, ..., dbCount-1} the same way as the other count-based overload before
		// delegating to the INI loader.
		int[] poolArray = new int[dbCount];
		for (int i = 0; i < dbCount; i++) {
			poolArray[i] = i;
		}

		return getDatabaseConnectionPropertiesInstance(m_params, poolArray, poolName);
	}
	
	/**
	 * gets the Database Connection properties
	 * 
	 * @param m_params
	 *            the config params
	 * @param poolArray
	 *            the database indexes to load
	 * @return the list of connection properties
	 * @throws QuaterenException
	 *             if the properties cannot be loaded
	 */
	public static List getDatabaseConnectionPropertiesInstance(
			IniConfiguration m_params, int[] poolArray) throws QuaterenException {
		return getDatabaseConnectionPropertiesInstance(m_params, poolArray, DEFAULT_POOL_KEY);
	}

	/**
	 * gets the Database Connection properties
	 * 
	 * @param m_params
	 *            the config params, or null to use the global ini configuration
	 * @param poolArray
	 *            the database indexes to load
	 * @param poolName
	 *            the poolname to use
	 * @return a list holding the primary connections at index 0 and the
	 *         backup connections at index 1
	 * @throws QuaterenException
	 *             if the properties cannot be loaded or decrypted
	 */
	public static List getDatabaseConnectionPropertiesInstance(
			IniConfiguration m_params, int[] poolArray, String poolName)
			throws QuaterenException
	{
		List databaseConnectionPropertiesList = (List) dbConnectionPropertiesPool
				.get(poolName);
		if (databaseConnectionPropertiesList != null) {
			return databaseConnectionPropertiesList;
		}
		// Encryption settings come from the no-argument instance, not from m_params. Outside
		// soft-sign mode the secure-store crypto is initialized before any password lookup, and
		// its error code is carried into the thrown exception.
		EncryptionProperties encryptionProperties = EncryptionProperties
				.getInstance();
		if (!encryptionProperties.isSoftSign()) {
			try {
				SecureStoreUtil.initVPASCryptoUtil();
			} catch (CryptoUtilException e) {
				throw new QuaterenException(e.getErrorCode(),
						"Failed to Initialize Hardware Security Module. "
								+ e.getMessage(), e);
			}
		}
		databaseConnectionPropertiesList = new java.util.ArrayList();
		List primaryConnections = new java.util.ArrayList();
		List backupConnections = new java.util.ArrayList();
		IniSection primarySection = null;
		IniSection dbSection = null;
		// A null m_params selects the process-wide INI configuration for both the primary and
		// dbconfig sections.
		if (m_params == null) {
			primarySection = ConfigurationManager.getIniConfiguration()
					.getSection("quateren/db/primarydb");
			dbSection = ConfigurationManager.getIniConfiguration().getSection(
					"quateren/db/dbconfig");
		}
		else {
			primarySection = m_params.getSection("quateren/db/primarydb");
			dbSection = m_params.getSection("quateren/db/dbconfig");
		}
		// Entries are numbered from 1, so the first keys read are URL.1, Username.1, Datasource.1
		// and AppServerConnectionPoolName.1. The count is advanced before the stop check.
		int count = 1;
		boolean isPoolManagedByApp = false;
		while (primarySection != null) {
			DatabaseConnectionProperties databaseConnectionProperties = new DatabaseConnectionProperties();
			String url = primarySection.getStringValue("URL." + count);
			String userName = primarySection.getStringValue("Username." + count);
			String dsn = primarySection.getStringValue("Datasource." + count);
			String appManagedDatasourceName = primarySection.getStringValue("AppServerConnectionPoolName." + count);
			count++;
			
			// Stops when URL or Username is missing, unless the entry names an app-server pool and
			// none was seen yet. Example: index 1 has only a pool name, so it is kept and
			// isPoolManagedByApp becomes true; index 2 with only a pool name then stops the loop.
			// Entries with both URL and Username always continue.
			if (((url == null) || (userName == null))
					&& (StringUtils.isEmpty(appManagedDatasourceName) || isPoolManagedByApp)) {
				break;
			}
			// Without an app-server pool name the entry is a direct connection. URL, user and
			// datasource come from the numbered keys, while the driver and pool limits come from
			// dbconfig and are shared by every entry.
			if(StringUtils.isEmpty(appManagedDatasourceName)){
				databaseConnectionProperties.setDriver(dbSection
						.getStringValue("Driver"));
				databaseConnectionProperties.setDsname(dsn);
				databaseConnectionProperties.setUrl(url);
				databaseConnectionProperties.setClearUserid(userName);
				databaseConnectionProperties.setMaxconn(dbSection
						.getStringValue("MaxConnections"));
				databaseConnectionProperties.setMinconn(dbSection
						.getStringValue("MinConnections"));
				databaseConnectionProperties.setIncconn(dbSection
						.getStringValue("IncConnections"));
				 databaseConnectionProperties.setMaxIdle(dbSection
				 .getStringValue("MaxIdle"));
				 databaseConnectionProperties.setMinIdle(dbSection
				 .getStringValue("MinIdle"));
				 databaseConnectionProperties.setMaxWait(dbSection
				 .getStringValue("MaxWait"));
				
					// The password is fetched from the secure store by user name, so a
					// CryptoUtilException aborts the load with nothing cached.
					try {
						databaseConnectionProperties.setClearPwd(SecureStoreUtil.getKeyValue(
								databaseConnectionProperties.getClearUserid(),
								false));
					} catch (CryptoUtilException e) {
						Log.error("Failed to decrypt the database password", e);
						throw new QuaterenException("INIT_ERROR",
								"Failed to decrypt the database password", e);
					}
			}else{
				// App-server entries keep only the pool name; driver, URL, user and password stay
				// null.
				databaseConnectionProperties.setAppServerConnectionPoolName(appManagedDatasourceName);
				isPoolManagedByApp = true;
			}
			
			primaryConnections.add(databaseConnectionProperties);
		}
		// At least one primary entry is required. This also covers an absent primary section,
		// because the loop then never runs.
		if (primaryConnections.size() == 0) {
			Log.error("No db primary Section sepecified in the ini file ");
			throw new QuaterenException("Primary DB section not defined ");
		}
		
		Log.info(primaryConnections.size()+" - No of connection found back up section");
		
		IniSection backupSection = null;
		if (m_params == null) {
			backupSection = ConfigurationManager.getIniConfiguration()
					.getSection("quateren/db/backupdb");
		}
		else {
			backupSection = m_params.getSection("quateren/db/backupdb");
		}
		count = 1;
		// Backup entries use the same numbering but have no app-server option. The loop stops at
		// the first index missing URL or Username, and an absent section just yields an empty
		// list.
		while (backupSection != null) {
			DatabaseConnectionProperties databaseConnectionProperties = new DatabaseConnectionProperties();
			String url = backupSection.getStringValue("URL." + count);
			String userName = backupSection.getStringValue("Username." + count);
			String dsn = backupSection.getStringValue("Datasource." + count);
			count++;
			if ((url == null) || (userName == null)) {
				break;
			}
			databaseConnectionProperties.setDriver(dbSection
					.getStringValue("Driver"));
			databaseConnectionProperties.setDsname(dsn);
			databaseConnectionProperties.setUrl(url);
			databaseConnectionProperties.setClearUserid(userName);
			databaseConnectionProperties.setMaxconn(dbSection
					.getStringValue("MaxConnections"));
			databaseConnectionProperties.setMinconn(dbSection
					.getStringValue("MinConnections"));
			databaseConnectionProperties.setIncconn(dbSection
					.getStringValue("IncConnections"));
			databaseConnectionProperties.setMaxIdle(dbSection
					.getStringValue("MaxIdle"));
			databaseConnectionProperties.setMinIdle(dbSection
					.getStringValue("MinIdle"));
			databaseConnectionProperties.setMaxWait(dbSection
					.getStringValue("MaxWait"));
			try {
				databaseConnectionProperties.setClearPwd(SecureStoreUtil.getKeyValue(
						databaseConnectionProperties.getClearUserid(),
						false));
			} catch (CryptoUtilException e) {
				Log.error("Failed to decrypt the database password", e);
				throw new QuaterenException("INIT_ERROR",
						"Failed to decrypt the database password", e);
			}
			backupConnections.add(databaseConnectionProperties);
		}
		
		if (backupConnections.size() == 0) {
			Log.info("No backup db Section found  in ini file ");
		} else {
			Log.info(backupConnections.size()+" - No of connection found back up section");
		}
		
		// Three nulls are added, then the two lists are inserted at 0 and 1, shifting the nulls
		// right. The result has five elements: primary, backup, null, null, null.
		for (int i = 0; i <= 2; i++) {
			databaseConnectionPropertiesList.add(null);
		}
		databaseConnectionPropertiesList.add(0, primaryConnections);
		databaseConnectionPropertiesList.add(1, backupConnections);
		// Cached under poolName like the other loaders, so getInstance on this name returns this
		// nested shape.
		dbConnectionPropertiesPool.put(poolName, databaseConnectionPropertiesList);
		
		return databaseConnectionPropertiesList;
	}
	
	/**
	 * Holds whatever password the loader resolved: plain from config, from the secure store, or
	 * decrypted from encPassword. It is null for app-server entries.
	 */
	public String getClearPwd() {
		return clearPwd;
	}

	public void setClearPwd(String clearPwd) {
		this.clearPwd = clearPwd;
	}

	public String getClearUserid() {
		return clearUserid;
	}

	public void setClearUserid(String clearUserid) {
		this.clearUserid = clearUserid;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getEncUserid() {
		return encUserid;
	}

	public void setEncUserid(String encUserid) {
		this.encUserid = encUserid;
	}

	public String getIncconn() {
		return incconn;
	}

	public void setIncconn(String incconn) {
		this.incconn = incconn;
	}

	public String getMaxconn() {
		return maxconn;
	}

	public void setMaxconn(String maxconn) {
		this.maxconn = maxconn;
	}

	public String getMinconn() {
		return minconn;
	}

	public void setMinconn(String minconn) {
		this.minconn = minconn;
	}

	public String getTimezones() {
		return timezones;
	}

	public void setTimezones(String timezones) {
		this.timezones = timezones;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDsname() {
		return dsname;
	}

	public void setDsname(String dsname) {
		this.dsname = dsname;
	}

	public String getAppServerConnectionPoolName() {
		return appServerConnectionPoolName;
	}

	public void setAppServerConnectionPoolName(String appServerConnectionPoolName) {
		this.appServerConnectionPoolName = appServerConnectionPoolName;
	}

	public String getMaxIdle() {
		return maxIdle;
	}

	public void setMaxIdle(String maxIdle) {
		this.maxIdle = maxIdle;
	}

	public String getMaxWait() {
		return maxWait;
	}

	public void setMaxWait(String maxWait) {
		this.maxWait = maxWait;
	}

	public String getMinIdle() {
		return minIdle;
	}

	public void setMinIdle(String minIdle) {
		this.minIdle = minIdle;
	}

	public String getEncPassword() {
		return encPassword;
	}

	public void setEncPassword(String encPassword) {
		this.encPassword = encPassword;
	}

	

}
