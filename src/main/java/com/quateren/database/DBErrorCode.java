package com.quateren.database;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * This class contains database error codes for each database
 * type
 * 
 */
public class DBErrorCode {
	public static final String UNIQUE_CONSTRAINT_ERROR = "UNIQUE_CONSTRAINT_ERROR";

	private static DBErrorCode dbErrorCode;

	private HashMap errorCodeMap;

	/**
	 * Types other than 1, 3 and 5 leave the map empty.
	 */
	private DBErrorCode(int dbType) {
		errorCodeMap = new HashMap();

		if (dbType == 1) {
			errorCodeMap.put(UNIQUE_CONSTRAINT_ERROR, new Integer(1));
		} else if (dbType == 3) {
			errorCodeMap.put(UNIQUE_CONSTRAINT_ERROR, new Integer(2627));
		} else if (dbType == 5) {
			errorCodeMap.put(UNIQUE_CONSTRAINT_ERROR, new Integer(1062));
		}
	}

	/**
	 * Initialize the Database error code
	 */
	public static void init(DatabaseProperties dbProperties) {
		// Each call replaces the shared instance; getInstance returns null before the first call.
		dbErrorCode = new DBErrorCode(dbProperties.getDbType());
	}

	/**
	 * Returns an instance of this class.
	 * 
	 * @return the instance created by {@link #init(DatabaseProperties)}
	 */
	public static DBErrorCode getInstance() {
		return dbErrorCode;
	}

	public boolean isUniqueConstraint(SQLException sqe) {
		// If the map has no entry for this type, or init never ran, this throws
		// NullPointerException.
		int errorCode = ((Integer) errorCodeMap.get(UNIQUE_CONSTRAINT_ERROR)).intValue();
		if (errorCode == sqe.getErrorCode()) {
			return true;
		}
		return false;
	}
}
