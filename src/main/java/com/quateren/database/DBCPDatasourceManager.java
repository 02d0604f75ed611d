/*
 * Builds commons-dbcp BasicDataSource pools from the database properties and stores the result in
 * the inherited datasource field. The property-based constructor runs init, which walks every
 * configured connection entry and closes any BasicDataSource already held before replacing it.
 * setupDataSource turns the string properties into pool settings, falling back to the defaults
 * below whenever a value does not parse.
 */
package com.quateren.database;

import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class keeps a DBCP datasource built from the database properties
 */
public class DBCPDatasourceManager extends JNDIDatasourceDatabaseManager {
    final static Logger Log = LogManager.getLogger(DBCPDatasourceManager.class);

    /**
     * Fallbacks used by setupDataSource when the matching property string does not parse as an
     * int.
     */
    public static final int DEFAULT_MAXCONN = 32;
    public static final int DEFAULT_MINCONN = 4;
    public static final int DEFAULT_INCCONN = 2;
    public static final int DEFAULT_MAX_IDLE = 4;
    public static final int DEFAULT_MIN_IDLE = 4;
    public static final int DEFAULT_MAX_WAIT = 30000;
    public static final String DEFAULT_TIMEZONE = "GMT";

  protected DBCPDatasourceManager(DatabaseProperties initProperties) throws DatabaseException {
    init(initProperties);
  }
  
  protected DBCPDatasourceManager(DataSource datasource) throws DatabaseException{
    try {
      // A failure while closing the previous pool is only logged, so the given datasource is still
      // adopted.
      if(this.datasource != null && this.datasource instanceof BasicDataSource) {
        ((BasicDataSource)this.datasource).close();
      }
    } catch (Exception e){
      Log.error("Error while clearing existing datasource: ", e);
    }
    this.datasource = datasource;
  }
  
  /**
   * Rejects null properties and a db.count below 1 with a DatabaseException before any pool is
   * built.
   */
  private boolean init(DatabaseProperties dbProperites) throws DatabaseException {
    if (dbProperites == null) {
      Log.error("DB Properties is null");
      throw new DatabaseException("Database parameters not read");
    }
    if (dbProperites.getDbCount() <= 0) {
      Log.error("db.count must be 1 or greater");
      throw new DatabaseException("db.count must be 1 or greater");
    }
    List dbConnections = dbProperites.getDatabaseConnectionProperties();
    int dBCount = 0;
    // Each entry replaces the pool built before it: with two entries the first BasicDataSource is
    // closed and only the second remains in datasource.
    for (Iterator iter = dbConnections.iterator(); iter.hasNext();) {
      DatabaseConnectionProperties element = (DatabaseConnectionProperties) iter.next();
      try {
        DataSource resource = setupDataSource(element);
        try {
          if(datasource != null && datasource instanceof BasicDataSource) {
            ((BasicDataSource)datasource).close();
          }  
        } catch (Exception e){
          Log.error("Error while clearing existing datasource: ", e);
        }
        datasource = resource;
        dBCount++;
      } catch (Exception e) {
        Log.error("The specified datasource name is invalid");
        throw new DatabaseException("The specified datasource name is invalid.");
      }
    }
    return true;
  }
  
  /**
   * Each numeric property arrives as a string; a NumberFormatException keeps the default, so a
   * maxconn of "abc" leaves 32. Integer.parseInt(null) also throws NumberFormatException, so a
   * missing value falls back too.
   */
  public DataSource setupDataSource(DatabaseConnectionProperties dbProp) {
    int maxconn = DEFAULT_MAXCONN;
    int minconn = DEFAULT_MINCONN;
    int incconn = DEFAULT_INCCONN;
    int maxIdle = DEFAULT_MAX_IDLE;
    int minIdle = DEFAULT_MIN_IDLE;
    int maxWait = DEFAULT_MAX_WAIT;
    timezone = DEFAULT_TIMEZONE; 
    
    BasicDataSource ds = new BasicDataSource();
    ds.setDriverClassName(dbProp.getDriver());

    ds.setUsername(dbProp.getClearUserid());
    ds.setPassword(dbProp.getClearPwd());

    try {
      maxconn = Integer.parseInt(dbProp.getMaxconn());
    } catch (NumberFormatException nfe) {
      DatabaseManager.Log.error("Max Connections", nfe);
    }

    try {
      minconn = Integer.parseInt(dbProp.getMinconn());
    } catch (NumberFormatException nfe) {
      DatabaseManager.Log.error("Min Connections", nfe);
    }

    try {
      incconn = Integer.parseInt(dbProp.getIncconn());
    } catch (NumberFormatException nfe) {
      DatabaseManager.Log.error("Increment Connections", nfe);
    }

    try {
      maxIdle = Integer.parseInt(dbProp.getMaxIdle());
    } catch (NumberFormatException nfe) {
      DatabaseManager.Log.error("Max Idle Connections", nfe);
    }

    try {
      minIdle = Integer.parseInt(dbProp.getMinIdle());
    } catch (NumberFormatException nfe) {
      DatabaseManager.Log.error("Min Idle Connections", nfe);
    }

    try {
      maxWait = Integer.parseInt(dbProp.getMaxWait());
    } catch (NumberFormatException nfe) {
      DatabaseManager.Log.error("Max Wait For Connection", nfe);
    }

    // The timezone ends up as GMT whatever the properties say, since the ID of the GMT zone is
    // "GMT".
    timezone = TimeZone.getTimeZone("GMT").getID();
    ds.setUrl(dbProp.getUrl());
    ds.setMaxActive(maxconn);
    // minconn sets only how many connections are opened at start; the floor kept afterwards comes
    // from minIdle.
    ds.setInitialSize(minconn);
    // These eviction settings take effect only if a time between eviction runs is configured,
    // which this method does not set.
    ds.setNumTestsPerEvictionRun(3);
    ds.setMinEvictableIdleTimeMillis(60000);

    // maxWait is in milliseconds: with the default 30000, a borrower waits up to 30 seconds once
    // maxActive connections are all in use.
    ds.setMaxWait(maxWait);
    ds.setMinIdle(minIdle);
    ds.setMaxIdle(maxIdle); 
    return ds;
  }
}
