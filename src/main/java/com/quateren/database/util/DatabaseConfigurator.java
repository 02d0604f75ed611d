/*
 * Turns database settings, read either from ini sections or from key/value parameters, into a
 * DatabaseProperties object that is stored in the shared DatabaseProperties pool map under the
 * pool name and returned. The ini path gets its connections from DatabaseConnectionProperties
 * already split into primary and backup lists and numbers them into two consecutive id ranges. The
 * parameter paths read db.count first, then build pool groups with getRangeList, flatten them with
 * getRequiredPoolArray and pass that id array on to DatabaseConnectionProperties. Database type
 * names map to the same integer codes in every path, with 1 used when no type is given.
 */
package com.quateren.database.util;

import com.quateren.database.DatabaseConnectionProperties;
import com.quateren.database.DatabaseProperties;
import com.quateren.exception.ConfigurationException;
import com.quateren.ini.parser.ConfigurationManager;
import com.quateren.ini.parser.IniConfiguration;
import com.quateren.ini.parser.IniSection;
import com.quateren.util.AbstractParameters;
import com.quateren.util.QuaterenException;
import com.quateren.util.JNIConfig;
import com.quateren.util.PropertiesParameters;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class DatabaseConfigurator {

   
	/**
	 * Builds a DatabaseProperties object based on the database section of the ini configuration
	 * 
	 * @param m_params
	 *            the ini configuration, or null to use the global one
	 * @param poolName
	 *            the pool name
	 * @return properties A DatabaseProperties instance
	 * @throws QuaterenException
	 */
	@SuppressWarnings("unchecked")
	public static DatabaseProperties buildDatabaseProperties(IniConfiguration m_params, String poolName) throws QuaterenException 
	{

		// Both sections come from the global configuration when no ini object is passed; section2
		// may be absent and is null-checked below, but section is dereferenced directly, so the
		// dbconfig section must exist.
		IniSection section = null;
		IniSection section2 = null;
		if (m_params == null) {
			section = ConfigurationManager.getIniConfiguration().getSection("quateren/db/dbconfig");
			section2 = ConfigurationManager.getIniConfiguration().getSection("quateren/config");
		} else {
			section = m_params.getSection("quateren/db/dbconfig");
			section2 = m_params.getSection("quateren/config");
		}

		DatabaseProperties databaseProperties = new DatabaseProperties();
		databaseProperties.setDebug(section.getStringValue("DEBUG"));
		databaseProperties.setDbType(getDBType(section));

		databaseProperties.setMaxTriesForGettingConnection(section.getIntValue("MaxTries"));
		databaseProperties.setConnRetrySleepTimeForGettingConnection(section.getIntValue("ConnRetrySleepTime"));
		databaseProperties.setMaxTriesForNewConnection(section.getIntValue("maxTriesForNewConnection"));
		databaseProperties.setConnRetrySleepTimeForNewConnection(section.getIntValue("connRetrySleepTimeForNewConnection"));


		// AutoRevert is on only when the ini value is exactly 1; any other number turns it off.
		databaseProperties.setAutoRevert(section.getIntValue("AutoRevert") == 1);
		databaseProperties.setMaxTriesForTransaction(section.getIntValue("MaxTransactionRetries"));
		databaseProperties.setSleepTimeMaxTriesForTransaction(section.getIntValue("TransactionRetrySleepTime"));

		if (section2 != null) {
			databaseProperties.setServerInfo(section2.getStringValue("serverInfo"));
		}

		// An absent or empty serverInfo, including the case where the quateren/config section is
		// missing, becomes the fixed marker SERVER_INFO_NOT_DEFINED.
		if (databaseProperties.getServerInfo() == null || databaseProperties.getServerInfo().equals("")) {
			databaseProperties.setServerInfo("SERVER_INFO_NOT_DEFINED");
		}

		// The returned list must hold at least two elements: element 0 is the list of primary
		// connections and element 1 the list of backups.
		List dbConnectionsList = DatabaseConnectionProperties.getDatabaseConnectionPropertiesInstance(m_params, null, poolName);
		List primaryDbConnections = (List) dbConnectionsList.get(0);
		List backupDbConnections = (List) dbConnectionsList.get(1);
		databaseProperties.poolRangeList = new ArrayList();
		// Ids run consecutively across both groups: with 2 primaries and 3 backups, primaryRange
		// is {0,1}, backupRange is {2,3,4}, and index ends at 5.
		int[] primaryRange = new int[primaryDbConnections.size()];
		int index = 0;
		for (int i = 0; i < primaryRange.length; i++) {
			primaryRange[i] = index++;
		}
		int[] backupRange = new int[backupDbConnections.size()];
		for (int i = 0; i < backupRange.length; i++) {
			backupRange[i] = index++;
		}
		databaseProperties.poolRangeList = new ArrayList();
		databaseProperties.poolRangeList.add(primaryRange);
		databaseProperties.poolRangeList.add(backupRange);
		// The connection list is rebuilt in the same order as the ids, primaries first and then
		// backups, so id n in poolRangeList refers to element n here; it is filled with nulls
		// first so that set() can place each entry by index.
		dbConnectionsList = new ArrayList();
		for (int i = 0; i < index; i++) {
			dbConnectionsList.add((null));
		}
		index = 0;
		for (int i = 0; i < primaryDbConnections.size(); i++) {
			dbConnectionsList.set(index++, primaryDbConnections.get(i));
		}
		for (int i = 0; i < backupDbConnections.size(); i++) {
			dbConnectionsList.set(index++, backupDbConnections.get(i));
		}
		databaseProperties.setDatabaseConnectionProperties(dbConnectionsList);
		// dbCount is derived from the number of connections rather than read from configuration,
		// and the pool type is loadbalancedpool even when there are no backups.
		databaseProperties.setDbCount(dbConnectionsList.size());
		databaseProperties.setPoolType("loadbalancedpool");
		DatabaseProperties.getDbPropertiesPool().put(poolName, databaseProperties);

		return databaseProperties;
	}
	
	/**
	 * Builds a DatabaseProperties object based on database config
	 * 
	 * @param m_params
	 *            the input parameters
	 * @param poolName
	 *            the pool name
	 * @return properties A DatabaseProperties instance
	 * @throws QuaterenException
	 */
	public static DatabaseProperties buildDatabaseProperties(AbstractParameters m_params, String poolName) throws QuaterenException {

		// Delegates with isEncrypted set to true, so the JNI flag is left as it is.
		return buildDatabaseProperties(m_params, poolName, true);

	}

	/**
	 * Builds a DatabaseProperties object based on database config
	 * 
	 * @param m_params
	 *            the input parameters
	 * @param poolName
	 *            the pool name
	 * @param isEncrypted
	 *            whether the connection settings are encrypted
	 * @return properties A DatabaseProperties instance
	 * @throws QuaterenException
	 */
	public static DatabaseProperties buildDatabaseProperties(AbstractParameters m_params, String poolName,
			boolean isEncrypted) throws QuaterenException {

		// disable JNI if flow is not encrypted
		if (!isEncrypted) {
			// This static flag affects every later user of JNIConfig, not only this pool, and
			// nothing in this class sets it back to true.
			JNIConfig.jniAvailable = false;
		}

		DatabaseProperties databaseProperties = new DatabaseProperties();
		databaseProperties.setDebug(m_params.get("DEBUG"));

		String dbtype = m_params.get("db.type");
		// A missing db.type gives code 1; a value that matches none of the names below leaves the
		// type as DatabaseProperties initialises it.
		if (dbtype == null) {
			databaseProperties.setDbType(1);
		}
		if ("oracle".equalsIgnoreCase(dbtype)) {
			databaseProperties.setDbType(1);
		} else if ("db2".equalsIgnoreCase(dbtype)) {
			databaseProperties.setDbType(2);
		} else if ("mssqlserver".equalsIgnoreCase(dbtype) || "sqlserver".equalsIgnoreCase(dbtype)) {
			databaseProperties.setDbType(3);
		} else if ("mysql".equalsIgnoreCase(dbtype)) {
			databaseProperties.setDbType(5);
		} else if ("postgresql".equalsIgnoreCase(dbtype)) {
			databaseProperties.setDbType(6);
		} else if ("sysqlserver".equalsIgnoreCase(dbtype)) {
			databaseProperties.setDbType(4);
		}

		// db.count is read through getRequired; a non-numeric value makes Integer.parseInt throw
		// NumberFormatException, which is not caught here.
		if (m_params.getRequired("db.count") != null) {
			databaseProperties.setDbCount(Integer.parseInt(m_params.getRequired("db.count")));
		}


		// When the count is zero or less the whole block is skipped, and the object is registered
		// with only debug, type and count set.
		if (databaseProperties.getDbCount() > 0) {
			String temp = null;

			temp = m_params.get("maxTriesForGettingConnection");
			if (temp != null) {
				// Each optional numeric setting keeps its previous value when the key is absent or
				// not a number, because the NumberFormatException is swallowed.
				try {
					databaseProperties.setMaxTriesForGettingConnection(Integer.parseInt(temp));
				} catch (NumberFormatException nfe) {
					// do nothing
				}
			}
			temp = m_params.get("connRetrySleepTimeForGettingConnection");
			if (temp != null) {
				try {
					// The two connection sleep times are parsed as long, while the retry counts
					// and the transaction sleep time are parsed as int.
					databaseProperties.setConnRetrySleepTimeForGettingConnection(Long.parseLong(temp));
				} catch (NumberFormatException nfe) {
					// do nothing
				}
			}

			temp = m_params.get("maxTriesForNewConnection");
			if (temp != null) {
				try {
					databaseProperties.setMaxTriesForNewConnection(Integer.parseInt(temp));
				} catch (NumberFormatException nfe) {
					// do nothing
				}
			}

			temp = m_params.get("connRetrySleepTimeForNewConnection");
			if (temp != null) {
				try {
					databaseProperties.setConnRetrySleepTimeForNewConnection(Long.parseLong(temp));
				} catch (NumberFormatException nfe) {
					// do nothing
				}
			}

			temp = m_params.get("autoRevert");
			if (temp != null) {
				// Only the exact string 1 turns autoRevert on; any other present value, such as
				// true, turns it off.
				if (temp.equals("1")) {
					databaseProperties.setAutoRevert(true);
				} else {
					databaseProperties.setAutoRevert(false);
				}
			}
			
			temp = m_params.get("MaxTransactionRetries");
			if (temp != null) {
				try {
					databaseProperties.setMaxTriesForTransaction(Integer.parseInt(temp));
				} catch (NumberFormatException nfe) {
					// do nothing
				}
			}
			
			temp = m_params.get("TransactionRetrySleepTime");
			if (temp != null) {
				try {
					databaseProperties.setSleepTimeMaxTriesForTransaction(Integer.parseInt(temp));
				} catch (NumberFormatException nfe) {
					// do nothing
				}
			}

			databaseProperties.setServerInfo(m_params.get("serverInfo"));
			if (databaseProperties.getServerInfo() == null || databaseProperties.getServerInfo().equals("")) {
				databaseProperties.setServerInfo("SERVER_INFO_NOT_DEFINED");
			}

			// Only this overload reads serverInstanceId; buildPlainDatabaseProperties does not.
			databaseProperties.setInstanceId(m_params.getRequired("serverInstanceId"));

			// getRangeList also sets the pool type; its groups are flattened in order so
			// DatabaseConnectionProperties receives every configured id, for example groups {0,2}
			// and {1} give {0,2,1}.
			databaseProperties.poolRangeList = getRangeList(databaseProperties, m_params,
					databaseProperties.getDbCount());
			int[] requiredPoolArray = getRequiredPoolArray(databaseProperties);
			databaseProperties
					.setDatabaseConnectionProperties(DatabaseConnectionProperties
							.getDatabaseConnectionPropertiesInstance(m_params, requiredPoolArray, poolName,
									isEncrypted));

		}

		DatabaseProperties.getDbPropertiesPool().put(poolName, databaseProperties);

		return databaseProperties;
	}

	/**
	 * Follows the same steps as the overload with isEncrypted, except that it never touches the
	 * JNI flag, reads neither the transaction retry settings nor serverInstanceId, and calls
	 * DatabaseConnectionProperties without the isEncrypted argument.
	 */
	public static DatabaseProperties buildPlainDatabaseProperties(PropertiesParameters m_params, String poolName)
			throws QuaterenException {

		DatabaseProperties databaseProperties = new DatabaseProperties();
		databaseProperties.setDebug(m_params.get("DEBUG"));

		String dbtype = m_params.get("db.type");
		if (dbtype == null) {
			databaseProperties.setDbType(1);
		}
		if ("oracle".equalsIgnoreCase(dbtype)) {
			databaseProperties.setDbType(1);
		} else if ("db2".equalsIgnoreCase(dbtype)) {
			databaseProperties.setDbType(2);
		} else if ("mssqlserver".equalsIgnoreCase(dbtype) || "sqlserver".equalsIgnoreCase(dbtype)) {
			databaseProperties.setDbType(3);
		} else if ("mysql".equalsIgnoreCase(dbtype)) {
			databaseProperties.setDbType(5);
		} else if ("postgresql".equalsIgnoreCase(dbtype)) {
			databaseProperties.setDbType(6);
		} else if ("sysqlserver".equalsIgnoreCase(dbtype)) {
			databaseProperties.setDbType(4);
		}

		if (m_params.getRequired("db.count") != null) {
			databaseProperties.setDbCount(Integer.parseInt(m_params.getRequired("db.count")));
		}

		if (databaseProperties.getDbCount() > 0) {
			String temp = null;

			temp = m_params.get("maxTriesForGettingConnection");
			if (temp != null) {
				try {
					databaseProperties.setMaxTriesForGettingConnection(Integer.parseInt(temp));
				} catch (NumberFormatException nfe) {
					// do nothing
				}
			}
			temp = m_params.get("connRetrySleepTimeForGettingConnection");
			if (temp != null) {
				try {
					databaseProperties.setConnRetrySleepTimeForGettingConnection(Long.parseLong(temp));
				} catch (NumberFormatException nfe) {
					// do nothing
				}
			}

			temp = m_params.get("maxTriesForNewConnection");
			if (temp != null) {
				try {
					databaseProperties.setMaxTriesForNewConnection(Integer.parseInt(temp));
				} catch (NumberFormatException nfe) {
					// do nothing
				}
			}

			temp = m_params.get("connRetrySleepTimeForNewConnection");
			if (temp != null) {
				try {
					databaseProperties.setConnRetrySleepTimeForNewConnection(Long.parseLong(temp));
				} catch (NumberFormatException nfe) {
					// do nothing
				}
			}

			temp = m_params.get("autoRevert");
			if (temp != null) {
				if (temp.equals("1")) {
					databaseProperties.setAutoRevert(true);
				} else {
					databaseProperties.setAutoRevert(false);
				}
			}

			databaseProperties.setServerInfo(m_params.get("serverInfo"));
			if (databaseProperties.getServerInfo() == null || databaseProperties.getServerInfo().equals("")) {
				databaseProperties.setServerInfo("SERVER_INFO_NOT_DEFINED");
			}

			databaseProperties.poolRangeList = getRangeList(databaseProperties, m_params,
					databaseProperties.getDbCount());
			int[] requiredPoolArray = getRequiredPoolArray(databaseProperties);
			databaseProperties
					.setDatabaseConnectionProperties(DatabaseConnectionProperties
							.getDatabaseConnectionPropertiesInstance(m_params, requiredPoolArray, poolName));

		}

		DatabaseProperties.getDbPropertiesPool().put(poolName, databaseProperties);

		return databaseProperties;
	}



	/**
	 * Flattens the pool range list into a single array of pool ids, in group order.
	 * 
	 * @param databaseProperties
	 * @return - array of all pool ids
	 */
	static int[] getRequiredPoolArray(DatabaseProperties databaseProperties) {

		// Two passes: the first sums the group sizes to size the array, the second copies ids in
		// list order; an empty range list gives an empty array.
		int length = 0;

		for (int i = 0; i < databaseProperties.poolRangeList.size(); i++) {
			length = length + ((int[]) databaseProperties.poolRangeList.get(i)).length;
		}

		int[] poolArray = new int[length];
		int k = 0;

		for (int i = 0; i < databaseProperties.poolRangeList.size(); i++) {
			int[] tempArray = (int[]) databaseProperties.poolRangeList.get(i);
			for (int j = 0; j < tempArray.length; j++) {
				poolArray[k++] = tempArray[j];
			}
		}

		return poolArray;
	}

	/**
	 * Fetches the dbpoolgroup.N.dbs entries from the parameters, which will be used to initialize a new database
	 * connectionproperties instance. Every pool id must be less than db.count and if no pool group is given, all
	 * db will be added with individual id
	 * 
	 * @param databaseProperties
	 * @param m_params
	 * @param dbCount
	 * @return - List of range of int
	 */
	static List getRangeList(DatabaseProperties databaseProperties, AbstractParameters m_params, int dbCount) {

		String poolIndexString = null;
		List rangeList = new ArrayList();
		String poolgroupRangePrefix = "dbpoolgroup.";
		String poolgroupRangesufix = ".dbs";
		String poolKey = "";
		int count = 0;
		HashMap input = new HashMap();

		// Groups are read from dbpoolgroup.0.dbs, dbpoolgroup.1.dbs and so on until the first
		// missing index, so with groups 0 and 2 but no 1 only group 0 is read.
		while ((poolIndexString = m_params.get((poolKey = poolgroupRangePrefix + String.valueOf(count)
				+ poolgroupRangesufix))) != null) {
			StringTokenizer stk = new StringTokenizer(poolIndexString, ",");
			// The array is sized from countTokens, and StringTokenizer skips empty tokens, so
			// "1,,2" yields two ids.
			int[] indexArray = new int[stk.countTokens()];
			int i = 0;
			while (stk.hasMoreTokens()) {
				String poolId = stk.nextToken().trim();
				// Duplicates are matched on the trimmed token text, and a repeat inside one group
				// is rejected just like one across groups.
				if (input.containsKey(poolId)) {
					throw new ConfigurationException("Pool ids cannot be shared across groups");
				} else {
					input.put(poolId, poolId);
				}

				// A non-numeric token throws NumberFormatException; with db.count 3, ids 0 to 2
				// pass and 3 is rejected.
				if (Integer.parseInt(poolId) >= dbCount) {
					throw new ConfigurationException("Pool ID cannot be more than or equal to db.count .Pool Id is "
							+ poolId);
				}

				indexArray[i++] = Integer.parseInt(poolId);
			}

			rangeList.add(indexArray);
			count++;
		}

		// With no groups configured, each database becomes its own one-element group, so db.count
		// 3 gives {0},{1},{2} and pool type default; any configured group makes the type
		// loadbalancedpool.
		if (rangeList.size() == 0) {
			databaseProperties.setPoolType("default");
			for (int i = 0; i < dbCount; i++) {
				rangeList.add(i, new int[] { i });
			}
		} else {
			databaseProperties.setPoolType("loadbalancedpool");
		}
		return rangeList;
	}

	/**
	 * Maps the isolation name, ignoring case, to the matching java.sql.Connection constant; a
	 * missing or unrecognised name gives -1.
	 */
	private static int getISOLATIONLevel(IniSection section) {
		String isolationLevel = section.getStringValue("db.connIsolationLevel");
		if (isolationLevel != null)
		{

			if ("TRANSACTION_NONE".equalsIgnoreCase(isolationLevel))
				return Connection.TRANSACTION_NONE;
			else if ("TRANSACTION_READ_COMMITTED".equalsIgnoreCase(isolationLevel))
				return Connection.TRANSACTION_READ_COMMITTED;
			else if ("TRANSACTION_READ_UNCOMMITTED".equalsIgnoreCase(isolationLevel))
				return Connection.TRANSACTION_READ_UNCOMMITTED;
			else if ("TRANSACTION_REPEATABLE_READ".equalsIgnoreCase(isolationLevel))
				return Connection.TRANSACTION_REPEATABLE_READ;
			else if ("TRANSACTION_SERIALIZABLE".equalsIgnoreCase(isolationLevel))
				return Connection.TRANSACTION_SERIALIZABLE;
			else
				return -1;
		}
		return -1;
	}
	
	/**
	 * Reads DbType from the ini section, ignoring case; mssqlserver and sqlserver both give 3, and
	 * a missing or unknown name gives 1.
	 */
	private static int getDBType(IniSection section) {
		 
		String dbtype = section.getStringValue("DbType");
		if (dbtype == null) {
			return 1;
		}
		if ("oracle".equalsIgnoreCase(dbtype)) {
			return 1;
		} else if ("db2".equalsIgnoreCase(dbtype)) {
			return 2;
		} else if ("mssqlserver".equalsIgnoreCase(dbtype) || "sqlserver".equalsIgnoreCase(dbtype)) {
			return 3;
		} else if ("mysql".equalsIgnoreCase(dbtype)) {
			return 5;
		} else if ("postgresql".equalsIgnoreCase(dbtype)) {
			return 6;
		} else if ("sysqlserver".equalsIgnoreCase(dbtype)) {
			return 4;
		}
		return 1;	
	}
}
