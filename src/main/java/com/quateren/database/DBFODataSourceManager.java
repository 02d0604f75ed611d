/*
 * Serves connections straight from a supplied DataSource, with no pool logic of its own, and
 * releases them by closing them. All three failure checks return false, so callers relying on them
 * never retry. The timezone is just a held value that defaults to GMT.
 */
package com.quateren.database;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * This class is implementation for {@link IDatabaseManager} backed by a plain
 * {@link DataSource}. DBFO is not handled here; connection failures are never
 * reported as retryable.
 * 
 * 
 */
public class DBFODataSourceManager implements IDatabaseManager {

  private DataSource datasource;

  private String timezone = "GMT";
  
  public DBFODataSourceManager(DataSource datasource){
    this.datasource = datasource;
  }
  
  public Connection getConnection() throws SQLException {
    return datasource.getConnection();
  }

  /**
   * A null connection is ignored, and a close failure is logged rather than thrown.
   */
  public void release(Connection conn) {
    try {
      if (conn != null) {
        conn.close();
      }
    } catch (SQLException e) {
      DatabaseManager.Log.error("Error occured while releasing DB connection", e);
    }
  }

  public boolean failedDatabaseConnection(Connection conn, int errorCode) throws SQLException {
    return false;
  }

  public boolean failedDatabaseConnection(Connection conn, SQLException sqle) throws SQLException {
    return false;
  }

  public boolean failedDatabaseConnection(Connection conn, SQLException sqle, int retryCount) throws SQLException {
    return false;
  }

  public String getTimezone() {
    return timezone;
  }

  public void setTimezone(String timezone) {
    this.timezone = timezone;
  }

  /**
   * Borrows a connection only to read the user name from its metadata, and releases it in finally.
   * Returns null when the lookup fails; if getConnection itself throws, release gets null and does
   * nothing.
   */
  public String getDBUser() {
    Connection conn = null;
    try {
      conn = getConnection();
      return conn.getMetaData().getUserName();
    } catch (SQLException e) {
      DatabaseManager.Log.error("Error occured while getting DB User", e);
    } finally {
      release(conn);
    }
    return null;
  }

  public void close() {
   // DO NOTHING
  }
}
