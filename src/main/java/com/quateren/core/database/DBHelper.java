package com.quateren.core.database;

import java.sql.SQLException;

/**
 * @exclude
 */
public class DBHelper {
	public static boolean isDbUnavailable(SQLException sqle) {
		return true;
	}
}
