package com.quateren.database;

import com.quateren.logger.QuaterenLogger;
import com.quateren.util.QuaterenException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base for managers whose connections are DatabaseConnection instances. The error tables are
 * static, so every instance shares them, and a reload through either loader changes what all
 * managers see.
 */
public abstract class AbstractDatabaseManager implements IDatabaseManager {
  private static final Logger logger = LogManager.getLogger(AbstractDatabaseManager.class);
  private static Hashtable hashDBFOErrCodes = null;
  private static Hashtable hashDBFOSqlStates = null;
  private static Hashtable hashActionableDBFOErrCodes = null;
  private static Hashtable hashActionableDBFOSqlStates = null;

  /**
   * Loads the database error codes used for DB
   * FailOver detection. This method loads only
   * those error codes which contain the
   * failover action
   * 
   * @return true if any error code was read from the database, false otherwise
   * @throws QuaterenException If any error occurs
   */
  public static synchronized boolean loadAllDBFailOverInfo() throws QuaterenException {
    // Fresh tables replace the old ones on every call, so codes removed from ARDBERRCODES
    // disappear after a reload. The defaults below are always present.
    hashDBFOErrCodes = new Hashtable();
    hashDBFOSqlStates = new Hashtable();

    // Adding few default errors
    int[] defaultErrorCodes = { 1033, 1034, 1089, 1017, 17002, 17410 };
    // Defaults are stored before the query, so they survive a failed query or an empty result.
    // retVal only reflects rows read from the database.
    for (int i = 0; defaultErrorCodes != null && i < defaultErrorCodes.length; i += 1) {
      Integer errorCode = new Integer(defaultErrorCodes[i]);
      hashDBFOErrCodes.put(errorCode, errorCode);
    }
    IDatabaseManager dbMan = DatabaseManagerFactory.getInstance();
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean retVal = false;
    // A second pass happens only when the manager reports the SQL error as a failover. The finally
    // block releases the old connection before the next pass takes a new one.
    boolean repeat = true;
    while (repeat) {
      repeat = false;
      retVal = false;
      conn = null;
      try {
        conn = dbMan.getConnection();
        if (conn == null || conn.isClosed()) {
          throw new QuaterenException("E7240");
        }
        // Only TYPE=1 rows with ACTION=0 are loaded here. The ACTION-aware tables are filled only
        // by loadAllDBFailOverInfoWithRetry.
        stmt = conn.prepareStatement("SELECT * FROM ARDBERRCODES WHERE TYPE=1 AND ACTION=0");
        rs = stmt.executeQuery();
        // Retrieve by column name
        while (rs.next()) {
          int tmp = rs.getInt("ERRCODE");
          // States are trimmed and upper-cased because lookups upper-case the exception's state. A
          // null ERRSTATE adds no state entry.
          String state = StringUtils.upperCase(StringUtils.trim(rs.getString("ERRSTATE")));
          hashDBFOErrCodes.put(new Integer(tmp), new Integer(tmp));
          if (hashDBFOSqlStates != null && state != null) {
            hashDBFOSqlStates.put(state, state);
          }
          retVal = true;
        }
        return retVal;
      } catch (SQLException sqle) {
          QuaterenLogger.logException(sqle, "Error in listAllDBFailOver");
          try {
            // When dbMan is an AbstractDatabaseManager, this call reads the tables being loaded.
            // They already hold the defaults, so no nested lazy load starts.
            if (conn != null && dbMan.failedDatabaseConnection(conn, sqle)) {
              repeat = true;
            }
          } catch (SQLException sqle1) {
            repeat = false; // Dont repeat
          }
          if (!repeat) {
            // A SQL error that is not a failover, or one that fails to classify, ends the load
            // with E7113. The tables keep the defaults and any rows read so far.
            throw new QuaterenException("E7113");
          }
      } finally {
        try {
          if (rs != null) {
            rs.close();
          }
          if (stmt != null) {
            stmt.close();
          }
        } catch (Exception ignored) {
        }
        // Runs on every exit, including the early return, so each retry starts with the previous
        // connection released.
        if (conn != null)
          dbMan.release(conn);
      }
    }
    return retVal;
  }

  public abstract void release(DatabaseConnection conn);

  public abstract String getDSName();

  public abstract String getDBUser();

  public abstract String getPassword();

  public abstract void setTimezone(String tz);

  public abstract String getTimezone();

  public abstract String getServerInfo();

  /**
   * Receives the stamps read from the failed connection, so the implementation can tell which pool
   * manager and pool to fail.
   */
  protected abstract void notifyPoolFailure(int poolManagerStamp, int poolStamp) throws SQLException, DatabaseException;

  public void close() {
    throw new UnsupportedOperationException("Unsupported in this version, "
        + "It is here only for upward compatibility(To avaoid compile time error)");
  }

  /**
   * These overloads cast, so conn must be a DatabaseConnection; any other Connection gives
   * ClassCastException.
   */
  public boolean failedDatabaseConnection(Connection conn, int errorCode) throws SQLException {
    return failedDatabaseConnection((DatabaseConnection) conn, errorCode);
  }

  public boolean failedDatabaseConnection(Connection conn, SQLException sqle) throws SQLException {
    return failedDatabaseConnection((DatabaseConnection) conn, sqle);
  }

  public void release(Connection conn) {
    release((DatabaseConnection) conn);
  }

  /**
   * Return <code>true</code> if this DB operation needs to be retried because
   * the error code indicates a fail over case
   * 
   * @param dbconn JDBC Connection object
   * @param errorCode
   * @return true if the operation needs to be retried
   * @throws SQLException
   */
  public boolean failedDatabaseConnection(DatabaseConnection dbconn, int errorCode) throws SQLException {
    // The class lock is taken before the instance lock, the same order the static loaders use.
    synchronized (AbstractDatabaseManager.class) {
    synchronized (this) {
    boolean isDBFailOver = false;
    try {
      // A null connection counts as retryable, and no pool is notified.
      if (dbconn == null) {
        return true;
      }
      isDBFailOver = isDBFailOver(errorCode);
      if (!isDBFailOver) {
        return false;
      }
      // Needs to be failed, before we lose the values
      int poolId = dbconn.getPoolManagerStamp();
      logger.info("Failover detected : (poolmanager::pool)=" + dbconn.getPoolManagerStamp() + "::" + dbconn.getPoolStamp());
      notifyPoolFailure(poolId, dbconn.getPoolStamp());
      return true;
    } catch (DatabaseException dbEx) {
      logger.error("Exception in DBFO", dbEx); // Ignore any exception as we are as
                                                           // anyway in catch
      return false;
    }
    }
    }
  }

  /**
   * Return <code>true</code> if this DB operation needs to be retried because
   * the exception indicates a fail over case
   * 
   * @param dbconn JDBC Connection object
   * @param sqle SQL Exception
   * @return true if the operation needs to be retried
   * @throws SQLException
   */
  public boolean failedDatabaseConnection(DatabaseConnection dbconn, SQLException sqle)
      throws SQLException {
    // The class lock is taken before the instance lock, the same order the static loaders use.
    synchronized (AbstractDatabaseManager.class) {
    synchronized (this) {
    logger.debug("SQL Error code: " + sqle.getErrorCode());
    logger.debug("SQL STATE : " + sqle.getSQLState());
    logger.debug(sqle);
    boolean isDBFailOver = false;
    try {
      if (dbconn == null) {
        return true;
      }
      // Unlike the int overload, this one also matches on SQL state and on the DB2 disconnect
      // class.
      isDBFailOver = isDBFailOver(sqle);
      if (!isDBFailOver) {
        return false;
      }
      // Needs to be failed, before we lose the values
      int poolId = dbconn.getPoolManagerStamp();
      logger.info("Failover detected : (poolmanager::pool)=" + dbconn.getPoolManagerStamp() + "::" + dbconn.getPoolStamp());
      notifyPoolFailure(poolId, dbconn.getPoolStamp());
      return true;
    } catch (DatabaseException dbEx) {
      logger.error("Exception in DBFO", dbEx);// ignore any exception as we are as anyway in catch
      return false;
    }
    }
    }
  }
  
  public boolean failedDatabaseConnection(Connection conn, SQLException sqle, int retryCount) throws SQLException{
    return failedDatabaseConnection((DatabaseConnection) conn, sqle, retryCount);
  }
  
  /**
   * This method is used to check whether the error should be retried or
   * not, based on the ACTION of the error code. If the error is a DBFO error,
   * the connection is failed over. For errors that need to be retried, the
   * method waits for sometime before returning once the retry count is above one.
   *
   * @param dbconn
   *          the connection
   * @param sqle
   *          the SQL Exception occurred
   * @param retryCount
   *          the number of retry times for a db operation
   * @return true if the operation needs to be retried
   * @throws SQLException
   */
  public boolean failedDatabaseConnection(DatabaseConnection dbconn, SQLException sqle, int retryCount)
      throws SQLException {
    // Classified under the class lock before the instance lock is taken, so the wait below does
    // not hold the class lock.
    boolean failOver = false;
    boolean txnRetry = false;
    if (dbconn != null) {
      synchronized (AbstractDatabaseManager.class) {
        failOver = isDBFailOverWithAction(sqle);
        txnRetry = !failOver && isTxnRetry(sqle);
      }
    }
    synchronized (this) {
    logger.debug("SQL Error code: " + sqle.getErrorCode());
    logger.debug("SQL STATE : " + sqle.getSQLState());
    logger.debug(sqle);
    try {
      if (dbconn == null) {
        return true;
      }
      // For given error code, determine whether the connection retry is
      // needed. If it is DBFO error then fail connection.
      if (failOver) {
        // Needs to be failed, before we lose the values
        int poolId = dbconn.getPoolManagerStamp();
        logger.info("Failover detected : (poolmanager::pool)=" + dbconn.getPoolManagerStamp() + "::" + dbconn.getPoolStamp());
        notifyPoolFailure(poolId, dbconn.getPoolStamp());
        return true;
      }
      DatabaseProperties props = DatabaseProperties.getInstance();
      int maxTransasctionRetries = props.getMaxTriesForTransaction();
      long sleepForMaxTransactionRetries = props.getSleepTimeMaxTriesForTransaction();
      // Determine if transaction retry is needed.
      if (!txnRetry) {
        return false;
      }
      // Give the pool some time before the transaction is retried again
      if (retryCount > 1) {
        try {
          wait(sleepForMaxTransactionRetries);
        } catch (InterruptedException e) {
          logger.debug("The thread waiting while transaction retry");
        }
      }
      DatabaseConnection con = dbconn;
      @SuppressWarnings("unused")
      int poolId = con.getPoolManagerStamp();
      logger.info("Transaction retry detected : (poolmanager::pool)=" + dbconn.getPoolManagerStamp() + "::" + dbconn.getPoolStamp());
      // The limit is checked after sleeping. With max tries 3: retryCount 1 returns true at once,
      // 2 and 3 wait and return true, and 4 waits and then returns false.
      if (retryCount > maxTransasctionRetries) {
        return false;
      }
      logger.debug(Thread.currentThread().getName() + " : waiting unitil the time connection is available in the pool");
      return true;
    } catch (DatabaseException dbEx) {
      // ignore any exception as we are as anyway in catch
      logger.error("Exception in DBFO", dbEx);
      return false;
    }
    }
  }

  /**
   * Return true if "errorCode" is one of the error codes that require that the
   * connection be discarded.
   *
   * @param errorCode
   * @return true, if "errorCode" is a fail over error code, false otherwise
   */
  private boolean isDBFailOver(int errorCode) {
    // loadAllDBFailOverInfo stores the defaults before touching the database, so after a failed
    // load the lookup still sees them.
    if (hashDBFOErrCodes == null) { // error codes haven't been loaded yet
      try {
        loadAllDBFailOverInfo();
      } catch (QuaterenException e) {
        logger.error("QuaterenException occured", e);
      }
    }
    boolean isFailOver = hashDBFOErrCodes.containsKey(new Integer(errorCode));
    return isFailOver;
  }
  
  /**
   * Return true if "sqle" matches one of the error codes that require that the
   * connection be discarded.
   *
   * @param sqle
   * @return true, if "sqle" matches one of the error codes that require that
   *        the connection to be discarded, false otherwise
   */
  private boolean isDBFailOver(SQLException sqle) {
    if (sqle == null) {
      return false;
    }
    boolean isMatched = false;
    if (DatabaseManager.DEBUG) {
      QuaterenLogger.logError("isDBFailOver:Checking SQL Exception: " + sqle);
    }
    int errorCode = sqle.getErrorCode();
    // A DB2 disconnect comes with error code 0, so it is recognised by the
    // exception class name.
    if (errorCode == 0) {
      String exceptionClass = "com.ibm.db2.jcc.b.DisconnectException";
      if (sqle.getClass().getName().equals(exceptionClass)) {
        return true;
      }
    }
    if (hashDBFOErrCodes == null) { // error codes haven't been loaded yet
      try {
        loadAllDBFailOverInfo();
      } catch (QuaterenException e) {
        logger.error("QuaterenException occured", e);
      }
    }
    // The error code is checked first; the SQL state is consulted only when the code has no entry.
    isMatched = hashDBFOErrCodes.containsKey(new Integer(errorCode));
    // Check against both error code & sql state error
    if (!isMatched) {
      String sqlState = sqle.getSQLState();
      if (sqlState == null) {
        return false;
      }
      sqlState = StringUtils.upperCase(sqlState);
      isMatched = hashDBFOSqlStates.containsKey(sqlState);
    }

    return isMatched;
  }
  
  /**
  *
  * Return true if "sqle" matches one of the error codes that require that the
  * connection be discarded, and the errors do actually mean a database
  * failover. Other sql exceptions should be thrown up to the calling process as
  * a SQL exception.
  *
  * @param sqle
  * @return true, if "sqle" matches one of the error codes that require that
  *        the connection to be discarded as well as a dbFailover. Otherwise
  *        false.
  */
private boolean isDBFailOverWithAction(SQLException sqle) {
   if (sqle == null) {
     return false;
   }
   if (DatabaseManager.DEBUG) {
     QuaterenLogger.logError("isDBFailOver:Checking SQL Exception: " + sqle);
   }
   int errorCode = sqle.getErrorCode();
   // A DB2 disconnect comes with error code 0, so it is recognised by the
   // exception class name.
   boolean isFailOver = false;
   if (errorCode == 0) {
     String exceptionClass = "com.ibm.db2.jcc.b.DisconnectException";
     if (sqle.getClass().getName().equals(exceptionClass)) {
       return true;
     }
   }
   // The actionable loader also rebuilds hashDBFOErrCodes and hashDBFOSqlStates, keeping only
   // ACTION=0 rows plus the defaults.
   if (hashActionableDBFOErrCodes == null) { // error codes haven't been
                                             // loaded yet
     try {
       loadAllDBFailOverInfoWithRetry();
     } catch (QuaterenException e) {
        logger.error("QuaterenException occured", e);
     }
   }
   // Only action 0 means failover. A code entry with any other action returns false without
   // checking the SQL state. Defaults carry action 0 unless a TYPE=1 row for the same code
   // overrides it.
   isFailOver = hashActionableDBFOErrCodes.containsKey(new Integer(errorCode));
   if (isFailOver) {
      int action = ((Integer) hashActionableDBFOErrCodes.get(new Integer(errorCode))).intValue();
      if (action == 0)
        return true;
      else
        return false;
   }

   // Didn't find a match with error code, so check against the
   // sql state error
   if (!isFailOver) {
      String sqlState = sqle.getSQLState();
      if (sqlState == null) {
        return false;
      }
      sqlState = StringUtils.upperCase(sqlState);
      isFailOver = hashActionableDBFOSqlStates.containsKey(sqlState);
      if (isFailOver) {
         int sqlAction = ((Integer) hashActionableDBFOSqlStates.get(StringUtils.upperCase(sqle.getSQLState()))).intValue();
         if (sqlAction == 0) {
           return true;
         }
         else {
           return false;
         }
      }
   }
   return isFailOver;
}

  /**
   * Determine if the ERROR CODE will be retried or not. Based upon the
   * ACTION defined in the Error Code Table this value will be returned.
   *
   * @param sqle
   * @return true, if retry error. false otherwise
   */
  private boolean isTxnRetry(SQLException sqle) {
    // This is the inverse of isDBFailOverWithAction for known entries: any nonzero action means
    // retry the transaction. Action 0 and unknown codes or states mean no retry.
    if (sqle == null) {
      return false;
    }
    if (DatabaseManager.DEBUG) {
      QuaterenLogger.logError("isDBFailOver:Checking SQL Exception: " + sqle);
    }
    int errorCode = sqle.getErrorCode();
    boolean isFailOver = false;

    if (hashActionableDBFOErrCodes == null) { // error codes haven't been
                                                     // loaded yet
      try {
        loadAllDBFailOverInfoWithRetry();
      } catch (QuaterenException e) {
        logger.error("QuaterenException occured", e);
      }
    }
    // A code entry decides the result; the SQL state is used only when the code is unknown.
    isFailOver = hashActionableDBFOErrCodes.containsKey(new Integer(errorCode));
    if (!isFailOver) {
      String sqlState = sqle.getSQLState();
      if (sqlState == null) {
        return false;
      }
      sqlState = StringUtils.upperCase(sqlState);
      isFailOver = hashActionableDBFOSqlStates.containsKey(sqlState);
      if (isFailOver) {
        int sqlAction = ((Integer) hashActionableDBFOSqlStates.get(StringUtils.upperCase(sqle.getSQLState()))).intValue();
        if (sqlAction == 0) {
          return false;
        }
        else {
          return true;
        }
      } 
      return isFailOver;
    }
    int action = ((Integer) hashActionableDBFOErrCodes.get(new Integer(errorCode))).intValue();
    if (action == 0) {
      return false;
    } else {
      return true;
    }
  }
  
  /**
   * Loads the database error codes and their actions for DB FailOver detection.
   *
   * @return true if any error code was read from the database, false otherwise
   * @throws QuaterenException
   */
  public static synchronized boolean loadAllDBFailOverInfoWithRetry() throws QuaterenException {
    // All four tables are replaced, including the two that loadAllDBFailOverInfo fills.
    hashDBFOErrCodes = new Hashtable();
    hashDBFOSqlStates = new Hashtable();

    hashActionableDBFOErrCodes = new Hashtable();
    hashActionableDBFOSqlStates = new Hashtable();

    // Adding few default errors
    int[] defaultErrorCodes = { 1033, 1034, 1089, 1017, 17002, 17410 };
    for (int i = 0; defaultErrorCodes != null
        && i < defaultErrorCodes.length; i += 1) {
      Integer errorCode = new Integer(defaultErrorCodes[i]);
      hashDBFOErrCodes.put(errorCode, errorCode);
      hashActionableDBFOErrCodes.put(errorCode, new Integer(0));
    }

    IDatabaseManager dbMan = DatabaseManagerFactory.getInstance();
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean retVal = false;
    boolean repeat = true;

    while (repeat) {
      repeat = false;
      retVal = false;
      conn = null;
      try {
        conn = dbMan.getConnection();
        if (conn == null || conn.isClosed()) {
          throw new QuaterenException("E7240");
        }
        stmt = conn.prepareStatement("SELECT * FROM ARDBERRCODES WHERE TYPE=1");
        rs = stmt.executeQuery();
        // Retrieve by column name
        while (rs.next()) {
          int tmp = rs.getInt("ERRCODE");
          String state = StringUtils.upperCase(StringUtils.trim(rs.getString("ERRSTATE")));
          int action = rs.getInt("ACTION");

          // Only ACTION=0 rows feed the plain failover tables, the same filter
          // loadAllDBFailOverInfo uses. Every TYPE=1 row goes into the actionable tables with its
          // action.
          if (action == 0) {
            hashDBFOErrCodes.put(new Integer(tmp), new Integer(tmp));
            if (hashDBFOSqlStates != null && state != null && action == 0) {
              hashDBFOSqlStates.put(state, state);
            }
          }

          // A later row with the same code or state overwrites the earlier action. If several
          // codes share one state, the state keeps the last row's action.
          hashActionableDBFOErrCodes.put(new Integer(tmp), new Integer(action));
          if (hashActionableDBFOSqlStates != null && state != null)
            hashActionableDBFOSqlStates.put(state, new Integer(action));
          retVal = true;
        }
        return retVal;
      } catch (SQLException sqle) {
          QuaterenLogger.logException(sqle, "Error in listAllDBFailOver");
          try {
            if (conn != null && dbMan.failedDatabaseConnection(conn, sqle))
              repeat = true;
          } catch (SQLException sqle1) {
            repeat = false; // Dont repeat
          }
          if (!repeat)
            throw new QuaterenException("E7113");
      } finally {
        try {
          if (rs != null)
            rs.close();
          if (stmt != null)
            stmt.close();
        } catch (Exception ignored) {
        }
        if (conn != null)
          dbMan.release(conn);
      }
    }
    return retVal;
  }

}
