/*
 * Turns flat string parameters into named IniSection objects for database pooling, primary and
 * backup connection lists, the crypto device, general config and system identity, and passes every
 * section through setDefaultValues before returning it. initConnectionProperties is the shared
 * step behind both connection-list builders. It sets up the secure store, starts a hardware signer
 * when getEncryptionConfig names a device, decrypts each database user id and keeps one section
 * per database in connectionSections. The primary and backup builders then copy entries out of
 * that array by the indexes listed in dbpoolgroup.0.dbs and dbpoolgroup.1.dbs.
 */
package com.quateren.util;

import com.quateren.crypto.api.CryptoUtilException;
import com.quateren.crypto.impl.SecureStoreUtil;
import com.quateren.ini.parser.ConfigurationManager;
import com.quateren.ini.parser.IniSection;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Builds IniSection objects from flat parameters. Section names carry the application name, e.g.
 * "quateren/app/db/dbconfig". Any key that is still unset is then filled from the default section
 * that has the unprefixed name.
 */
public class PropertiesConverterUtil {

	/**
	 * Instance variables
	 */
	private IniSection[] connectionSections = null;

	AbstractParameters params = null;

	/**
	 * Inserted after "quateren/" when section names are built and stripped again in
	 * setDefaultValues to find the default section, so both directions depend on the same value.
	 */
	private String applicationName = null;

	/**
	 * Constructor for PropertiesConverterUtil class
	 * 
	 * @param applicationName
	 * @param params
	 */
	public PropertiesConverterUtil(String applicationName,
			AbstractParameters params) {
		

		this.params = params;
		this.applicationName = applicationName;
	}

	/**
	 * Builds the application specific database configuration section.
	 * 
	 * @return
	 */
	public IniSection getDbConfig() {

		// With applicationName "app" this gives "quateren/app/db/dbconfig". setDefaultValues strips
		// the name back out to find the defaults.
		String sectionName = "quateren/db/dbconfig"
				.replaceAll("quateren/", "quateren/" + applicationName + "/");
		IniSection section = new IniSection(sectionName);

		String maxConnection = null;
		String minConnection = null;
		String incConnection = null;
		String driver = null;

		// Parameter names are mapped to different section keys here; for example,
		// maxTriesForGettingConnection is stored as MaxTries and
		// connRetrySleepTimeForGettingConnection as ConnRetrySleepTime.
		section.setValue("DbType", params.get("db.type"));
		section.setValue("MaxTries", params.get("maxTriesForGettingConnection"));
		section.setValue("maxTriesForNewConnection", params.get("maxTriesForNewConnection"));
		section.setValue("ConnRetrySleepTime", params.get("connRetrySleepTimeForGettingConnection"));
		section.setValue("connRetrySleepTimeForNewConnection", params.get("connRetrySleepTimeForNewConnection"));
		section.setValue("AutoRevert", params.get("autoRevert"));
		
		// A missing or non-numeric db.count makes Integer.parseInt throw NumberFormatException
		// before any per-database value is read.
		int dbCount = Integer.parseInt(params.get("db.count"));
		
		String maxIdle = null;
		String minIdle = null;
		String maxWait = null;
		
		// Each pass overwrites the same seven locals, so only the last index survives. With
		// db.count 3 the section gets db.2.driver, db.2.maxconn and the other db.2 values; with
		// db.count 0 the loop does not run and all seven stay null.
		for(int i = 0 ; i < dbCount ; i++) {
			
			driver = params.get("db." + i + "." + "driver");
			
			maxConnection = params.get("db." + i + "." + "maxconn");
			minConnection = params.get("db." + i + "." + "minconn");
			incConnection = params.get("db." + i + "." + "incconn");

			maxIdle = params.get("db." + i + "." + "maxidle");
			minIdle = params.get("db." + i + "." + "minidle");
			maxWait = params.get("db." + i + "." + "maxwait");
		}

		section.setValue("Driver", driver);
		section.setValue("MaxConnections", maxConnection);
		section.setValue("MinConnections", minConnection);
		section.setValue("IncConnections", incConnection);
		section.setValue("MaxIdle", maxIdle);
		section.setValue("MinIdle", minIdle);
		section.setValue("MaxWait", maxWait);

		return setDefaultValues(section);
	}

	/**
	 * Builds the backup list from the comma-separated, zero-based database indexes in
	 * dbpoolgroup.1.dbs. When that parameter is missing or blank, no URL, Username or Datasource
	 * entries are added, and there is no fallback to all databases.
	 */
	public IniSection getBackupDbConnConfig() {
		String sectionName = "quateren/db/backupdb"
				.replaceAll("quateren/", "quateren/" + applicationName + "/");
		IniSection section = new IniSection(sectionName);
		// Must run before connectionSections is indexed below; it rebuilds the array and repeats
		// the crypto setup and decryption on every call.
		initConnectionProperties();

		String poolIndex = params.get("dbpoolgroup.1.dbs");

		int poolId = 0;
		int count = 1;
		String url = null;
		String uid = null;
		String dsn = null;
		String stringPoolId = null;

		if (poolIndex != null && poolIndex.trim().length() > 0) {
			StringTokenizer stk = new StringTokenizer(poolIndex, ",");

			while (stk.hasMoreTokens()) {
				stringPoolId = stk.nextToken().trim();
				// Each token must be a number from 0 to db.count minus 1. A non-number throws
				// NumberFormatException, and an index outside that range throws
				// ArrayIndexOutOfBoundsException on the next line.
				poolId = Integer.parseInt(stringPoolId);
				Map values = connectionSections[poolId].getValues();
				
				poolId++; // connection section keys are 1-based
				url = (String) values.get("URL" + "." + poolId);
				uid = (String) values.get("Username" + "." + poolId);
				dsn = (String) values.get("Datasource" + "."
						+ poolId);

				// Entries are renumbered by their position in the list, not by database index:
				// with "2,0" the section gets URL.1 from connectionSections[2]'s URL.3 and URL.2
				// from connectionSections[0]'s URL.1.
				section.setValue("URL" + "." + count, url);
				section.setValue("Username" + "." + count, uid);
				section.setValue("Datasource" + "." + count, dsn);
				count++;
			}
		}
				
		return setDefaultValues(section);
	}

	/**
	 * Works like the backup builder but reads dbpoolgroup.0.dbs, and a missing or blank list
	 * copies every database instead of none.
	 */
	public IniSection getPrimaryDbConnConfig() {
		String sectionName = "quateren/db/primarydb"
				.replaceAll("quateren/", "quateren/" + applicationName + "/");
		IniSection section = new IniSection(sectionName);
		initConnectionProperties();

		String poolIndex = params.get("dbpoolgroup.0.dbs");
		
		int poolId = 0;
		int count = 1;
		String url = null;
		String uid = null;
		String dsn = null;
		String stringPoolId = null;

		if (poolIndex == null || poolIndex.trim().length() == 0) {
			// fall back
			for (int i = 0; i < connectionSections.length; i++) {
				// The fallback keeps the keys as initConnectionProperties built them, URL.1 to
				// URL.n in database order; since each section uses its own suffix, no entry
				// overwrites another.
				Set entrySet = connectionSections[i].getValues().entrySet();
				Iterator iterator = entrySet.iterator();			
				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();
					section.setValue((String) entry.getKey(), entry.getValue());
				}
			}
		}
		
		else
		{
			StringTokenizer stk = new StringTokenizer(poolIndex, ",");

			while (stk.hasMoreTokens()) {
				stringPoolId = stk.nextToken().trim();
				poolId = Integer.parseInt(stringPoolId);
				Map values = connectionSections[poolId].getValues();
				poolId++; // connection section keys are 1-based
				url = (String) values.get("URL" + "." + poolId);
				uid = (String) values.get("Username" + "." + poolId);
				dsn = (String) values.get("Datasource" + "."
						+ poolId);

				section.setValue("URL" + "." + count, url);
				section.setValue("Username" + "." + count, uid);
				section.setValue("Datasource" + "." + count, dsn);
				count++;
			}
		}
				
		return setDefaultValues(section);
	}

	/**
	 * Order matters. The crypto util is initialised first, then the HSM signer if a device is
	 * configured, and only then are the uids decrypted. Every crypto failure is rethrown as a
	 * RuntimeException wrapping an INIT_ERROR QuaterenException.
	 */
	public void initConnectionProperties() {
		int dbCount = Integer.parseInt(params.get("db.count"));
		
		try {
			SecureStoreUtil.initVPASCryptoUtil();
		} catch (CryptoUtilException e1) {
			QuaterenException ae = new QuaterenException(
					"INIT_ERROR",
					"Failed to initialize Secure store util.", e1);
			throw new RuntimeException(ae);
		}
		
		
		// The device name is read after defaults are merged into the encryption section. A null or
		// blank name means software mode, and isSoftSign is then passed to every decrypt call
		// below.
		IniSection encryptSection = getEncryptionConfig();
		String deviceName = encryptSection.getStringValue("HSMDevice");
		boolean isSoftSign = (deviceName == null || deviceName.trim().length() == 0);
		if (!isSoftSign) {
			int rc = 0;

			String pin = null;
			try {
				// The PIN is looked up in the secure store under the device name and handed to
				// InitSigner. A failed lookup and a non-zero return code both end in a
				// RuntimeException.
				pin = SecureStoreUtil.getKeyValue(deviceName, true);
	
				rc = SecureStoreUtil.InitSigner(pin, 1, deviceName);
			} catch (CryptoUtilException e1) {
				QuaterenException ae = new QuaterenException(
						"INIT_ERROR",
						"Failed to get the master key label from secure store.",
						e1);
				throw new RuntimeException(ae);
			}

			if (rc != 0) {
				QuaterenException e = new QuaterenException(
						"INIT_ERROR",
						"InitSigner() FAILED to execute, please check your hardware encryption configuration");
				throw new RuntimeException(e);
			}
		}
			
		connectionSections = new IniSection[dbCount];

		String encUid = null;
		String uid = null;
		String dsn = null;
		String url = null;
		
		// The Base64-decoded encryption.key parameter becomes the master key; if the decoded text
		// is blank after trimming, the master key label from the secure store is used instead.
		String masterKey = new String(com.quateren.crypto.Base64.decode(params
				.get("encryption.key")));

		if (masterKey == null || masterKey.trim().length() == 0) {
			try {
				masterKey = SecureStoreUtil.getMasterKeyLabel();
			} catch (CryptoUtilException e) {
				QuaterenException ae = new QuaterenException(
						"INIT_ERROR",
						"Failed to get the master key label from secure store.",
						e);
				throw new RuntimeException(ae);
			}
		}

		for(int i = 0 ; i < dbCount ; i++)
		{
			// Reads db.i.url, db.i.uid and db.i.dsname for each index; only the user id is
			// decrypted, while the URL and data source name are stored as given.
			url = params.get("db." + i + "."+"url");
			encUid = params.get("db." + i + "."+"uid");
			try {
				
				uid = new String(SecureStoreUtil.decrypt3DES64(masterKey, encUid, isSoftSign));				
				
			} catch (CryptoUtilException e) {
				QuaterenException ae = new QuaterenException(
						"INIT_ERROR",
						"Failed to decrypt the database user id specified.", e);
				throw new RuntimeException(ae);
			}
			dsn = params.get("db." + i + ".dsname");
												
			// Keys carry the 1-based number i+1, so db.0 is stored as URL.1, Username.1 and
			// Datasource.1; the list builders above rely on this when they add 1 to the pool
			// index.
			connectionSections[i] = new IniSection();
			connectionSections[i].setValue("URL" + "."
					+ (i +1), url);
			connectionSections[i].setValue("Username" + "."
					+ (i+1), uid);
			connectionSections[i].setValue("Datasource" + "."
					+ (i+1), dsn);
		}
	}

	/**
	 * An encryption.method of "software" or "S/W" clears both device keys, and any other value
	 * takes both from encryption.device. The parameter must be present, since equals is called on
	 * the returned value.
	 */
	public IniSection getEncryptionConfig() {
				
		String sectionName = "quateren/crypto/device"
				.replaceAll("quateren/", "quateren/" + applicationName + "/");
		IniSection section = new IniSection(sectionName);

		if (params.get("encryption.method").equals("software") || params.get("encryption.method").equals("S/W")) {
			section.setValue("MasterHSMDevice", null);
			section.setValue("HSMDevice", null);
		} else {
			section.setValue("MasterHSMDevice", params.get("encryption.device"));
			section.setValue("HSMDevice", params.get("encryption.device"));			
		}
		
		// Both PIN location keys are filled from encryption.PINLOCATION in either mode.
		section.setValue("MasterHSMDevicePinLocation",
				params.get("encryption.PINLOCATION"));
		section.setValue("HSMDevicePinLocation", params
				.get("encryption.PINLOCATION"));

		return setDefaultValues(section);
	}

	/**
	 * Returns the config
	 * 
	 * @return
	 */
	public IniSection getConfig() {

		// Built directly rather than through replaceAll. The resulting name is the same,
		// "quateren/app/config".
		IniSection section = new IniSection("quateren/" + applicationName
				+ "/config");

		section.setValue("JNILibraryPath", params
				.get("JNI_LIBRARY_PATH"));

		return setDefaultValues(section);
	}

	/**
	 * Returns the System section
	 * 
	 * @return
	 */
	public IniSection getSystem() {
		IniSection section = new IniSection("quateren/" + applicationName
				+ "/system");

		section.setValue("InstanceId", params
				.get("serverInstanceId"));

		return setDefaultValues(section);
	}

	/**
	 * Fills in every key of the matching default section that is missing from
	 * the application specific section. If no default section exists, the
	 * section is returned unchanged.
	 * 
	 * @param section
	 * @return
	 */

	private IniSection setDefaultValues(IniSection section) {
		// Maps "quateren/app/db/dbconfig" back to "quateren/db/dbconfig" for the default lookup.
		String sectionName = section.getSectionName().replaceAll(
				"quateren/" + applicationName + "/", "quateren/");
		IniSection defaultSection = ConfigurationManager
				.getDefaultIniConfiguration().getSection(sectionName);

		if (defaultSection == null) {
			return section;
		}

		Map map = defaultSection.getValues();
		Set set = map.entrySet();

		Iterator iterator = set.iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			String key = (String) entry.getKey();
			// Application values win: a key is taken from the defaults only when getStringValue
			// returns null for it here. For example, a section holding MaxTries "5" keeps "5" even
			// if the default section has "3".
			String value = section.getStringValue(key);

			if (value == null) {
				// This param is not available in app specific value,
				// so use the default one
				section.setValue(key, entry.getValue());
			}
		}

		return section;
	}
}
