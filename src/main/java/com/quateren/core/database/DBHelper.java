package com.quateren.core.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * @exclude
 */
public class DBHelper {
	public static boolean isDbUnavailable(SQLException sqle) {
		return true;
	}

	/**
	 * Closes the result set and statement and hands the connection back to its own pool (closing a
	 * PooledConnection returns it). Close errors are swallowed; the result is always true.
	 */
	public static boolean dbclean(ResultSet rs, Statement stmt, Connection conn) {
		if (rs != null) {
			try { rs.close(); } catch (SQLException e) { }
		}
		if (stmt != null) {
			try { stmt.close(); } catch (SQLException e) { }
		}
		if (conn != null) {
			try { conn.close(); } catch (SQLException e) { }
		}
		return true;
	}
}
