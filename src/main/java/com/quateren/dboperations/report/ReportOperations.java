/*
 * Creates, pages through and tears down the temporary tables and sequences that hold a report's
 * results in the report database, along with their bookkeeping entries. initReport clears
 * leftovers for an id, builds the sequence and table from the report query, records the table and
 * returns its row count, which getRows then reads page by page into a ReportData. SQL text comes
 * from ReportQueryStrings, and the numeric getDBType() value picks the per-engine branches and
 * error codes. The methods that open connections loop with one from the shared IDatabaseManager
 * and release it in finally. They turn SQLState ERR_CODE_DB_DOWN into QuaterenException E7240, and
 * some other errors may be retried through failedDatabaseConnection.
 */
package com.quateren.dboperations.report;

import com.quateren.database.DatabaseManagerFactory;
import com.quateren.database.DatabaseProperties;
import com.quateren.database.IDatabaseManager;
import com.quateren.logger.QuaterenLogger;
import com.quateren.util.QuaterenException;
import com.quateren.util.L10NConfig;
import com.quateren.util.report.ReportData;
import com.quateren.util.report.ReportDetails;
import com.quateren.util.report.ReportTableObject;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

/**
 * This class is used to perform all the DB operations required for Reports.
 */
public class ReportOperations {
    /**
     * Only gates the extra logInfo progress messages; calls to logError do not depend on it.
     */
    private boolean debug = false;
    /**
     * Left null when the constructor receives null; every database call reads it through
     * getDbManager, which fills it from DatabaseManagerFactory on first use.
     */
    private IDatabaseManager dbManager = null;

    /**
     * Vendor error codes compared with SQLException.getErrorCode() only when getDBType() returns
     * 1: the sequence codes drive the retry switch in initReport, and the table code silences
     * logging, triggers re-creation during the count step, or makes getRows throw
     * QuaterenException.
     */
    public static final int     ERR_ORACLE_SEQUENCE_NOT_FOUND    = 2289;
    public static final int     ERR_ORACLE_SEQUENCE_DROPPED      = 4016;
    public static final int     ERR_ORACLE_SEQUENCE_EXISTS       = 955;
    public static final int     ERR_ORACLE_TABLE_NOT_FOUND       = 942;


    /**
     * Checked only in the type 2 branch of initReport, where it makes the old sequence and table
     * be dropped before the next creation attempt.
     */
    public static final int     ERR_DB2_SEQUENCE_EXISTS          = 601;
    /**
     * ERR_SQL_* apply when getDBType() is 3 and ERR_MYSQL_* when it is 5; the *_EXIST codes make
     * initReport drop the table and retry creation, and the *_NOT_FOUND codes make the count step
     * recreate the table and make getRows throw QuaterenException.
     */
    public static final int     ERR_SQL_TABLE_EXIST=2714;
    public static final int     ERR_SQL_TABLE_NOT_FOUND=208;
    public static final int     ERR_MYSQL_TABLE_EXIST=1050;
    public static final int     ERR_MYSQL_TABLE_NOT_FOUND=1146;

    /**
     * Compared with getSQLState(), not with the vendor error code; in every catch block below a
     * match becomes QuaterenException E7240 before any rollback or retry decision, though the
     * finally block still releases the connection.
     */
    public static final String ERR_CODE_DB_DOWN = "70001";
    /**
     * Default constructor. It accepts a database manager
     * as a parameter.  The db manager is used for database
     * operations.
     */
    public ReportOperations(IDatabaseManager manager) {
        dbManager = manager;
    }

    /**
     * This method sets the debug mode.
     *
     * @param debug boolean value for sett.
     */
    public void setDebugMode(boolean debug) {
        // Takes effect on the next call, since every method reads the flag through isDebug() as it
        // goes.
        this.debug = debug;
    }

    /**
     * This method gets the current debug mode.
     *
     * @return boolean value for debug
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * This method resets the report-DB.  It drops the
     * temporary tables which are present in report-DB.
     * It also drops the temporary sequences.
     *
     * @return status of operation (boolean)
     */
    public boolean resetReportDB(String serverInfo) throws QuaterenException {
        // serverInfo only filters which tables getAllTemporaryTables lists; the sequence sweep
        // further down takes no filter and drops whatever sequences its query returns.
        if(isDebug()) {
            QuaterenLogger.logInfo("Resetting Report-DB, dropping all temporary tables");
        }

        Connection conn              = null;
        PreparedStatement stmt       = null;
        Statement cstmt              = null;
        ResultSet rs                 = null;

        // Each pass is a complete attempt with a fresh connection; the loop ends only by a return
        // or by QuaterenException.
        while(true) {
            try {
                // Cleared at the start of each attempt so that the batch statement is created anew
                // on the first listed table, instead of reusing one closed by the previous
                // attempt's finally block.
                cstmt = null;
                conn = getDbManager().getConnection();

                if (conn == null || conn.isClosed()) {
                    throw new QuaterenException("E7240");
                }
                // A blank listing query skips the table sweep entirely and goes straight to the
                // sequence step.
                String getAllTempTablesQuery = ReportQueryStrings.getAllTemporaryTables(serverInfo);
                if(StringUtils.isNotBlank(getAllTempTablesQuery)) {
                    stmt = conn.prepareStatement(getAllTempTablesQuery);
                    rs = stmt.executeQuery();

                    // Auto-commit is switched off only after the listing query has run, so the
                    // per-table batches and the sequence drops share one transaction that is
                    // committed at the end or rolled back in the catch block.
                    conn.setAutoCommit(false);
                    while(rs.next()) {
                        try {
                            if(cstmt == null)
                                cstmt = conn.createStatement();

                            // Each listed row yields two statements keyed by its GLOBALID; for
                            // example GLOBALID 42 batches dropTemporaryTableById("42") and
                            // deleteReportTableEntryById("42"), executed per row, and a failing
                            // row is skipped while the remaining rows are still processed.
                            String dropTempTableQuery = ReportQueryStrings.dropTemporaryTableById(Integer.toString(rs.getInt("GLOBALID")));
                            cstmt.addBatch(dropTempTableQuery);

                            String deleteReportTableEntryQuery = ReportQueryStrings.deleteReportTableEntryById(Integer.toString(rs.getInt("GLOBALID")));
                            cstmt.addBatch(deleteReportTableEntryQuery);

                            /*This call executes the drop table statement and
                              deletion of entry from Report Tables as one batch.
                              A failure here is ignored*/
                            cstmt.executeBatch();
                        } catch (SQLException sqle) {
                            //do nothing
                        }
                    }
                }

                if(isDebug()) {
                    QuaterenLogger.logInfo("Resetting Report-DB, all temporary tables owned by current server instance dropped");
                }

                // The listing handles are closed here because stmt, rs and cstmt are reassigned
                // for the sequence step; the finally block closes whatever they hold on exit.
                if(rs != null) {
                    rs.close();
                }
                if(stmt != null) {
                    stmt.close();
                }
                if(cstmt != null) {
                    cstmt.close();
                }

                String getAllSeqNamesQuery = ReportQueryStrings.getAllSequences();

                // Drop any sequences (if exist).
                if (StringUtils.isBlank(getAllSeqNamesQuery)) {
                    // No implementation available in the Query-Strings file
                    // for this DB type.
                    conn.commit();
                    return true;
                }

                // Unlike the table loop, a single failing sequence drop is not caught here, so it
                // aborts the whole reset into the catch block and rolls back the uncommitted work.
                stmt  = conn.prepareStatement(getAllSeqNamesQuery);
                cstmt = conn.createStatement();
                rs = stmt.executeQuery();
                while (rs.next()) {
                    // The first column of each row is taken as the sequence name handed to
                    // ReportQueryStrings.dropSequence.
                    cstmt.execute(ReportQueryStrings.dropSequence(rs.getString(1)));
                }

                if(isDebug()) {
                    QuaterenLogger.logInfo("Resetting Report-DB, all temporary sequences dropped");
                }

                conn.commit();
                return true;

            } catch (SQLException sqle) {
                if (ERR_CODE_DB_DOWN.equals(sqle.getSQLState())) {
                    throw new QuaterenException("E7240");
                }
                try {
                    if(isDebug()) {
                        QuaterenLogger.logInfo("Error in Resetting Report-DB, doing rollback on entire operation");
                    }
                    // conn is still null when getConnection itself threw, hence the check;
                    // rollback failures are ignored so that the retry decision below is still
                    // reached.
                    if (conn != null) conn.rollback();
                } catch (Exception ex) {
                    // Just ignore.
                }
                QuaterenLogger.logError("Error in resetReportDB", sqle);
                try {
                    // A true answer lets the while loop run the whole reset again, listing
                    // included, on a new connection; false or an exception from the manager
                    // returns false.
                    if(!getDbManager().failedDatabaseConnection(conn, sqle))
                        return false;
                } catch (SQLException sqle1) {
                    return false;
                }
            } finally {
                try {
                    // Auto-commit is restored on every exit so that the connection is handed to
                    // release in auto-commit mode.
                    if(conn != null)
                        conn.setAutoCommit(true);

                    if(rs != null) {
                        rs.close();
                    }
                    if(stmt != null) {
                        stmt.close();
                    }
                    if(cstmt != null) {
                        cstmt.close();
                    }
                } catch (SQLException sqle) {
                    // ignore this.
                }
                if(conn != null){
                    getDbManager().release(conn);
                }
            }
        }
    }

    /**
     * This method resets the report-DB by id.  It drops the
     * temporary table and temporary sequence for the given id.
     *
     * @param id the temporary table id.
     *
     * @return status of operation (boolean)
     */
    public boolean resetReportDBById(String id) throws QuaterenException {

        if(isDebug()) {
            QuaterenLogger.logInfo("Resetting Report-DB by id, dropping the temporary table and sequence for a user");
        }

        Connection conn              = null;
        PreparedStatement cstmt      = null;
        while(true) {
            try {
                // Drop the sequence (skipped for MSSQL and MYSQL)
                dropSequence(id);

                // dropSequence above has already used and released its own connection, and its
                // false result on an expected error is ignored, so a missing sequence does not
                // stop the table drop.
                conn = getDbManager().getConnection();
                if (conn == null || conn.isClosed()) {
                    throw new QuaterenException("E7240");
                }
                String dropTempTableQuery = ReportQueryStrings.dropTemporaryTableById(id);
                if(StringUtils.isNotBlank(dropTempTableQuery)) {
                    cstmt = conn.prepareStatement(dropTempTableQuery);
                    cstmt.execute();
                    cstmt.close();
                }
                // A blank drop query also counts as success, with nothing executed.
                return true;
            } catch (SQLException sqle) {
                if (ERR_CODE_DB_DOWN.equals(sqle.getSQLState())) {
                    throw new QuaterenException("E7240");
                }
                try {
                    if(conn != null)
                        conn.rollback();
                } catch (SQLException sqle1) {
                    // ignore this.
                }

                // The error codes listed per type below (ERR_ORACLE_TABLE_NOT_FOUND for 1, -204
                // for 2, 3701 for 3, 1051 for 5) clear isLog, which both silences the error log
                // and makes the method return false without consulting the manager.
                boolean isLog = true;
                //Applicable for Oracle
                if(getDBType()==1) {
                    if (sqle.getErrorCode() == ERR_ORACLE_TABLE_NOT_FOUND) {
                        isLog = false;
                    }
                }

                    // Checking is applicable for DB2
                    else if(getDBType()==2) {
                        if(sqle.getErrorCode()== -204) {
                            isLog = false;
                        }
                          }
                             //Applicable for SQL
                             else if(getDBType()==3)
                             {
                                if(sqle.getErrorCode()==3701)
                                   {
                                       isLog=false;
                                   }
                             }

                              //Applicable for MYSQL
                              else if(getDBType()==5)
                              {
                               if(sqle.getErrorCode()==1051)
                               {
                                isLog=false;
                               }
                              }
                if(isLog)
                    QuaterenLogger.logError("Error in resetReportDBById", sqle);
                if(isDebug()) {
                    QuaterenLogger.logInfo("Resetting Report-DB by id, error occurred in dropping");
                }
                if(!isLog)
                    return false;

                // Only errors outside that list reach failedDatabaseConnection; a true answer
                // repeats the whole body, including dropSequence, on a new connection.
                try {
                    if(!getDbManager().failedDatabaseConnection(conn, sqle))
                        return false;
                } catch (SQLException sqle1) {
                    return false;
                }
            } finally {
                try {
                    if(cstmt != null)
                        cstmt.close();
                } catch (SQLException sqle) {
                    // ignore this.
                }
                if(conn != null){
                    getDbManager().release(conn);
                }
            }
        }
    }

    /**
     * This method drop the sequence by id.  It drops the
     * temporary sequence for the given id.
     *
     * @param id the temporary sequence id.
     *
     * @return status of operation (boolean)
     */
    public boolean dropSequence(String id) throws QuaterenException {
        // MSSQL and MYSQL have no sequences to drop
        if(getDBType()== 3 || getDBType()==5) return true;
        if(isDebug()) {
            QuaterenLogger.logInfo("Dropping Report Sequence");
        }

        Connection conn              = null;
        Statement cstmt              = null;
        while(true) {
            try {
                conn = getDbManager().getConnection();
                if (conn == null || conn.isClosed()) {
                    throw new QuaterenException("E7240");
                }

                // The statement is built from id alone; a blank query counts as success without
                // touching the database.
                String dropSequenceQuery = ReportQueryStrings.dropSequenceById(id);
                if(StringUtils.isNotBlank(dropSequenceQuery)) {
                    cstmt = conn.createStatement();
                    cstmt.execute(dropSequenceQuery);
                    cstmt.close();
                }
                return true;
            } catch (SQLException sqle) {
                if (ERR_CODE_DB_DOWN.equals(sqle.getSQLState())) {
                    throw new QuaterenException("E7240");
                }

                try {
                    if(conn != null)
                        conn.rollback();
                } catch (SQLException sqle1) {
                    // ignore this.
                }

                // ERR_ORACLE_SEQUENCE_NOT_FOUND for type 1 and -204 for type 2 return false at
                // once with no error log and no retry; types 3 and 5 never get here because of the
                // early return above.
                boolean isLog = true;
                if (getDBType() == 1) {
                    if(sqle.getErrorCode() == ERR_ORACLE_SEQUENCE_NOT_FOUND) {
                        isLog = false;
                    }

                }
                else if(getDBType()==2)
                {
                     if(sqle.getErrorCode()==-204)
                     {
                     isLog=false;
                     }
                }

                if(isLog)
                    QuaterenLogger.logError("Report: Error in dropping the sequence", sqle);
                if(isDebug()) {
                    QuaterenLogger.logInfo("Could not drop the sequence");
                }
                if(!isLog) {
                    return false;
                }
                try {
                    if(!getDbManager().failedDatabaseConnection(conn, sqle))
                        return false;
                } catch (SQLException sqle1) {
                    return false;
                }
            } finally {
                try {
                    if(cstmt != null)
                        cstmt.close();
                } catch (SQLException sqle) {
                    // ignore this.
                }
                if(conn != null){
                    getDbManager().release(conn);
                }
            }
        }
    }

    /**
     * This method initiates the report.  It creates a temporary
     * sequence and a temporary table, so that later when the
     * user wants to extract the data on different pages, he
     * can do so because the results are stored in a temporary
     * table.
     *
     * @param id the temporary sequence id.
     * @param rd the ReportDetails object.
     * @param inputParams the HashMap object of the input parameters.
     *
     * @return no of records in the result (int)
     */
    public int initReport(String id, ReportDetails rd, HashMap inputParams, ReportTableObject reportTabObj) throws QuaterenException {

        QuaterenLogger.logInfo("Initializing Report, Id = " + rd.getReportId());
        QuaterenLogger.logDebug("Input Parameters for the report = " + inputParams);

        Connection conn = null;
        Statement stmt  = null;
        ResultSet rs    = null;
        int count       = 0;
        // Both values come from DatabaseProperties, falling back to 3 attempts and 20 ms; each
        // retry loop below gives up with -1 once attempts reaches QUERY_MAX_RETRIES.
        int QUERY_MAX_RETRIES = getMaxTransactionReTries();
        long transactionRetrySleepTime = getTransactionRetrySleepTime();

        while (true) {
            try {

                // Ensure that we do not have a sequence or temporary table
                // present.  If such case, we drop it first.
                QuaterenLogger.logDebug("Resetting the report database: drop temporary table and temporary sequence with ID = "+id);
                // Its boolean result is ignored, because a missing table or sequence is the normal
                // case here; it uses and releases its own connections before this method takes
                // one.
                resetReportDBById(id);

                conn = getDbManager().getConnection();
                if (conn == null || conn.isClosed()) {
                    throw new QuaterenException("E7240");
                }

                stmt = conn.createStatement();

                // Turns on driver translation of JDBC escape syntax for every statement later run
                // through stmt.
                stmt.setEscapeProcessing(true);


                String createSequenceQuery = ReportQueryStrings.createSequence(id);
                QuaterenLogger.logDebug("Sequence creation query : " + createSequenceQuery);
                // MSSQL and MYSQL need no sequence
                if(getDBType()==3 || getDBType()==5);

                else if(StringUtils.isBlank(createSequenceQuery)) {
                    // Reached only for database types other than 3 and 5, because the preceding if
                    // ends in an empty statement; for those other types a blank sequence query
                    // stops initialisation with -1 before any table is built.
                    return -1;
                }

                // The query with inputParams applied is passed to createTemporaryTable for every
                // type and, for type 2, also to populateDB2Table.
                String baseQuery = rd.getQueryWithParameters(inputParams);

                String createQuery = ReportQueryStrings.createTemporaryTable(id, baseQuery, rd);
                QuaterenLogger.logDebug("Temporary table creation query : " + createQuery);
                if(createQuery == null)
                {
                    QuaterenLogger.logError("Report table creation query found to be NULL");
                    return -1;
                }

                if(getDBType()==1) {
                    int attempts = 0;
                    // For type 1 the sequence and the table are created within one attempt.
                    // ERR_ORACLE_SEQUENCE_EXISTS drops both leftovers and sleeps, the not-found
                    // and dropped codes only sleep, and any other code is rethrown to the outer
                    // handler. With 3 allowed attempts, three caught failures leave attempts at 3
                    // and the method returns -1, while a success breaks out with attempts below 3.
                    for(attempts = 0; attempts < QUERY_MAX_RETRIES; attempts++)
                    {
                       try {
                           stmt.execute(createSequenceQuery);
                           // Auto-commit is turned off only after the sequence statement succeeds,
                           // so the table creation and the later steps run without auto-commit
                           // until the commit at the end or the outer rollback.
                           conn.setAutoCommit(false);
                           stmt.execute(createQuery);
                           break; //Breaking as no exception occurred
                         }
                       catch (SQLException se) {
                           int errorCode = se.getErrorCode();
                           QuaterenLogger.logDebug("Create sequence failed with error code = " + errorCode +", error message :"+ se.getMessage());
                           switch(errorCode) {
                               case ERR_ORACLE_SEQUENCE_EXISTS:
                                     // dropSequence and dropTemporaryTableById each take a second
                                     // connection from the manager while conn is still held.
                                     dropSequence(id);
                                     dropTemporaryTableById(id);
                                     //Sleep for some time before retrying
                                     try {
                                          Thread.sleep(transactionRetrySleepTime);
                                       }
                                     catch (InterruptedException e){}
                                    break;
                               case ERR_ORACLE_SEQUENCE_NOT_FOUND:
                               case ERR_ORACLE_SEQUENCE_DROPPED:
                                      //Sleep for some time before retrying
                                      try {
                                          Thread.sleep(transactionRetrySleepTime);
                                      }
                                    catch (InterruptedException e){}
                                    break;
                               default:
                                      throw se;
                       } // end switch
                    } //end catch
                 } //end for loop
                  if (attempts == QUERY_MAX_RETRIES){
                      QuaterenLogger.logError("Tried unsuccessfully " + QUERY_MAX_RETRIES + " times to create the temporary sequence. Could not create sequence.");
                      return -1;
                  }
                }
                else if(getDBType()==2)
                {
                    int attempts = 0;
                    //1: execute the query for creation of sequence
                   for(attempts = 0; attempts < QUERY_MAX_RETRIES; attempts++) {
                       try {
                               stmt.execute(createSequenceQuery);
                               conn.setAutoCommit(false);
                               break; //breaking as no exception occurred
                       }
                      catch (SQLException se) {
                          int errorCode = se.getErrorCode();
                          QuaterenLogger.logDebug("Create sequence failed with error code = " + errorCode +", error message :"+ se.getMessage());
                          switch(errorCode) {
                              case ERR_DB2_SEQUENCE_EXISTS:
                                      dropSequence(id);
                                      dropTemporaryTableById(id);
                                      //Sleep for some time before retrying
                                      try {
                                          Thread.sleep(transactionRetrySleepTime);
                                      }
                                      catch (InterruptedException e){}
                                  break;
                              case -204:
                                  //Sleep for some time before retrying
                                  try {
                                      Thread.sleep(transactionRetrySleepTime);
                                  }
                                  catch (InterruptedException e){}
                                  break;
                              default:
                                     throw se;
                          } // end switch
                      } //end catch
                  } // end for loop
                   if (attempts == QUERY_MAX_RETRIES){
                       QuaterenLogger.logError("Tried unsuccessfully " + QUERY_MAX_RETRIES + " times to create the temporary sequence. Could not create sequence.");
                       return -1;
                   }

                    //2: activate the temporary table
                    stmt.execute(createQuery);
                    conn.setAutoCommit(false);
                    // Unlike the other types, type 2 fills the table with a separate statement
                    // built from baseQuery, run after activeDB2Table for the same id.
                    stmt.execute(ReportQueryStrings.activeDB2Table(id));

                    // 3: populate the temporary table
                    stmt.execute(ReportQueryStrings.populateDB2Table(id,baseQuery));
                }
              //checking applicable for SQL Server
                 else if(getDBType()==3)
                 {
                    int attempts = 0;
                      // Types 3 and 5 create no sequence and retry only the table creation; an
                      // existing table is dropped and the loop sleeps before the next attempt,
                      // while any other code goes to the outer handler. These branches leave
                      // auto-commit as the manager supplied it, so the commit at the end runs only
                      // if it came with auto-commit off.
                      for(attempts = 0; attempts < QUERY_MAX_RETRIES; attempts++)
                       {
                          try {

                            stmt.execute(createQuery);
                               break; //breaking as no exception occured

                        }
                      catch (SQLException se) {
                          QuaterenLogger.logDebug("Table creation creation failed with error code = " + se.getErrorCode() +", error message :"+ se.getMessage());

                          if(se.getErrorCode()==ERR_SQL_TABLE_EXIST)    {
                          //drop procedure logic

                           dropTemporaryTableById(id);
                          try {
                           Thread.sleep(transactionRetrySleepTime);
                              }
                          catch (InterruptedException e){}

                      }

                       else {
                               throw se;
                      }
                   } //end catch
                  }
                 if (attempts == QUERY_MAX_RETRIES){
                       QuaterenLogger.logError("Tried unsuccessfully " + QUERY_MAX_RETRIES + " times to create the temporary table. Could not create table.");
                       return -1;
                   }
               }
                 //checking applicable for MYSQL Server
                 else if(getDBType()==5)
                 {
                    int attempts = 0;
                      for(attempts = 0; attempts < QUERY_MAX_RETRIES; attempts++)
                       {
                          try {

                            stmt.execute(createQuery);
                            // The alter statement expects the table made by createQuery to be
                            // named ARTT_ followed by id, for example id 17 gives ARTT_17, and
                            // adds an auto-increment ARTT_COUNT key column to it;
                            // ERR_MYSQL_TABLE_EXIST from either statement drops the table and
                            // tries again.
                            String tempTableName = "ARTT_" + id;

                            stmt.execute(" alter table " + tempTableName + " add column ARTT_COUNT bigint not null auto_increment key");
                               break; //breaking as no exception occured

                        }
                      catch (SQLException se) {
                          QuaterenLogger.logDebug("Table creation creation failed with error code = " + se.getErrorCode() +", error message :"+ se.getMessage());

                          if(se.getErrorCode()==ERR_MYSQL_TABLE_EXIST)
                          {
                          //drop procedure logic

                           dropTemporaryTableById(id);
                          try {
                           Thread.sleep(transactionRetrySleepTime);
                              }
                          catch (InterruptedException e){}

                      }

                       else {
                               throw se;
                      }
                   } //end catch
                  }
                 if (attempts == QUERY_MAX_RETRIES){
                       QuaterenLogger.logError("Tried unsuccessfully " + QUERY_MAX_RETRIES + " times to create the temporary table. Could not create table.");
                       return -1;
                   }
               }

                //Dropping sequence after creating the table

                  String dropSequenceQuery = ReportQueryStrings.dropSequenceById(id);
                  // This step runs on conn for every database type, with no early return for types
                  // 3 and 5 as in dropSequence(String); a blank query skips it and a failing one
                  // goes to the outer handler.
                  if(StringUtils.isNotBlank(dropSequenceQuery)) {
                     stmt.execute(dropSequenceQuery);
                  }

                try {
                    // Its false result, given when the session already has an entry or on an
                    // expected error code, is ignored; only a QuaterenException stops
                    // initialisation, after rolling back conn.
                    insertReportTableEntry(reportTabObj);
                } catch (QuaterenException ae) {
                    QuaterenLogger.logError("Failed while inserting the report table entry.", ae);
                    if (conn != null) conn.rollback();
                    throw ae;
                }

                QuaterenLogger.logDebug("Retrieving the report query result count...");

                String countTableRowsQuery = ReportQueryStrings.countRowsInTemporaryTable(id);
                QuaterenLogger.logDebug("Query to get the result count :: "+countTableRowsQuery);
                // A missing table during the count is repaired by re-running createQuery and
                // sleeping, using per type ERR_SQL_TABLE_NOT_FOUND, ERR_ORACLE_TABLE_NOT_FOUND,
                // -204 or ERR_MYSQL_TABLE_NOT_FOUND; any other code, or any other database type,
                // is rethrown to the outer handler.
                int attempts = 0;
                for(attempts = 0; attempts < QUERY_MAX_RETRIES; attempts++)
                {
                     try
                     {
                         //retrieving the result count
                         stmt.execute(countTableRowsQuery);
                         break; //Breaking as no exception occured.
                      }
                    catch (SQLException e) {
                          int errorCode = e.getErrorCode();
                          QuaterenLogger.logDebug("Error while getting the result count. Error code = " + errorCode +", error message :"+ e.getMessage());

                          //recreating the table if it is missing

                          if(getDBType()==3)
                          {
                            if(errorCode == ERR_SQL_TABLE_NOT_FOUND)
                            {
                              stmt.execute(createQuery);
                              // and also wait till it finishes
                               try
                               {
                                 Thread.sleep(transactionRetrySleepTime);
                                }
                               catch (InterruptedException ie) {}
                            }
                            else
                             throw e;
                           }
                        else if(getDBType() ==1) {
                            if(errorCode == ERR_ORACLE_TABLE_NOT_FOUND) {
                                  stmt.execute(createQuery);
                                  // and also wait till it finishes
                                  try {
                                      Thread.sleep(transactionRetrySleepTime);
                                  }
                                  catch (InterruptedException ie) {}
                            } else
                                  throw e;
                     }
                         else if (getDBType()==2) {
                             if( errorCode == -204) {
                                 stmt.execute(createQuery);
                                 try {
                                    Thread.sleep(transactionRetrySleepTime);
                                 }
                                 catch (InterruptedException ie) {}
                             }
                             else {
                                 throw e;
                             }
                         }
                       else if(getDBType()==5)
                       {

                        if(errorCode == ERR_MYSQL_TABLE_NOT_FOUND)
                        {
                          stmt.execute(createQuery);
                          // and also wait till it finishes
                           try
                           {
                             Thread.sleep(transactionRetrySleepTime);
                            }
                           catch (InterruptedException ie) {}
                       }
                       else
                        throw e;
                       }
                       else
                        throw e;
                   } //end catch
                }// end for loop
                  if (attempts == QUERY_MAX_RETRIES){
                       QuaterenLogger.logError("Tried unsuccessfully " + QUERY_MAX_RETRIES + " times to get the result count. Could not retrieve the result count.");
                       return -1;
                    }
                 // After a successful execute the count sits in the first column of the first row;
                 // the result of rs.next() is not checked.
                 rs = stmt.getResultSet();
                 rs.next();

                 count = rs.getInt(1);

                 QuaterenLogger.logDebug("Report, Id = " + rd.getReportId() + ", initialized successfully with " + count + " results.");

                 rs.close();
                 stmt.close();
                 // Commit is needed only when an earlier branch turned auto-commit off; in
                 // auto-commit mode each statement has already been committed.
                 if(!conn.getAutoCommit())
                    conn.commit();

                 return count;
            } catch (SQLException sqle) {
                QuaterenLogger.logError("Error in Initializing the report :: ", sqle);
                // Set to -1 first so that each break below makes the method return -1; a true
                // answer from failedDatabaseConnection instead restarts from resetReportDBById on
                // a new connection.
                count = -1;
                if (ERR_CODE_DB_DOWN.equals(sqle.getSQLState())) {
                    throw new QuaterenException("E7240");
                }
                try {
                    if(conn != null)
                        conn.rollback();
                } catch (Exception ex) {
                    // Just ignore.
                }

                try {
                    if(!getDbManager().failedDatabaseConnection(conn, sqle))
                        break;
                } catch (SQLException sqle1) {
                    break;
                }
            } finally {
                try {
                    // Restoring auto-commit here covers types 1 and 2, which switch it off during
                    // creation.
                    if(conn != null)
                        conn.setAutoCommit(true);

                    if(rs != null) {
                        rs.close();
                    }
                    if(stmt != null) {
                        stmt.close();
                    }
                } catch (SQLException sqle) {
                    // ignore this.
                }
                if(conn != null) {
                    getDbManager().release(conn);
                }
            }
        }
        // Reached only through a break in the catch block, so the value is always -1.
        return count;
    }


    /**
     * This method gets the report data between start position:{from} and length:{num} from
     * a predefined temporary table id:{id} and filles it in ReportData argument {rd}.
     *
     * @param id the temporary table id.
     * @param from  the start position of the records
     * @param num	the length of the records to be included
     * @param rd 	the ReportData object
     * @param dataFormatter the instance of ReportDataFormatter
     * @param escapeSpecialChars
     * @param l10nConfig locale, timezone and date format for the datetime values in the ReportData
     *
     * @return boolean
     */
    public boolean getRows(String id, int from, int num, ReportData rd, ReportDataFormatter dataFormatter, boolean escapeSpecialChars, L10NConfig l10nConfig)
    throws QuaterenException {
        if(isDebug()) {
            QuaterenLogger.logInfo("Getting data from report");
        }

        Connection conn              = null;
        PreparedStatement stmt       = null;
        ResultSet rs                 = null;

       // One formatter, built from the date format and locale of l10nConfig, serves every date
       // column of every attempt; its time zone is set from l10nConfig before each value is
       // formatted.
       SimpleDateFormat sdf = new SimpleDateFormat(l10nConfig.getDateFormat(), l10nConfig.getLocale());

        while(true) {
            try {
                conn = getDbManager().getConnection();
                if (conn == null || conn.isClosed()) {
                    throw new QuaterenException("E7240");
                }
                // The generic row query is the default; for types 3 and 1 an engine-specific
                // variant replaces it unless ReportQueryStrings.reportID matches one of the listed
                // report ids ignoring case. reportID is a static field, not a parameter, so the
                // choice follows whatever value it holds at call time.
                String sql = ReportQueryStrings.getRowsFromTemporaryTable(id);
                if(getDBType()==3)
                {
                   if(!(ReportQueryStrings.reportID.equalsIgnoreCase("AAC.ViewUserCreationReport")||ReportQueryStrings.reportID.equalsIgnoreCase("RF.ViewUntrustedIpReport")||ReportQueryStrings.reportID.equalsIgnoreCase("RF.ViewExceptionUserReport")||ReportQueryStrings.reportID.equalsIgnoreCase("RF.ViewNegativeCountryReport")||ReportQueryStrings.reportID.equalsIgnoreCase("Rf.ViewTrustedAggregatorReport")||ReportQueryStrings.reportID.equalsIgnoreCase("Rf.ViewTrustedIPReport")||ReportQueryStrings.reportID.equalsIgnoreCase("RF.ViewListAddonReport") ||ReportQueryStrings.reportID.equalsIgnoreCase("RF.ViewMappingAddonReport")||ReportQueryStrings.reportID.equalsIgnoreCase("WF.ViewOathReport")))
                   {
                    sql=ReportQueryStrings.getRowsFromTemporaryTable_mssql(id);
                   }

                }
               //checking applicable for oracle
                else if(getDBType()==1)
                {
                    if(!(ReportQueryStrings.reportID.equalsIgnoreCase("AAC.ViewUserCreationReport")||ReportQueryStrings.reportID.equalsIgnoreCase("RF.ViewUntrustedIpReport")||ReportQueryStrings.reportID.equalsIgnoreCase("RF.ViewExceptionUserReport") ||ReportQueryStrings.reportID.equalsIgnoreCase("RF.ViewNegativeCountryReport")||ReportQueryStrings.reportID.equalsIgnoreCase("Rf.ViewTrustedAggregatorReport")||ReportQueryStrings.reportID.equalsIgnoreCase("Rf.ViewTrustedIPReport")||ReportQueryStrings.reportID.equalsIgnoreCase("RF.ViewListAddonReport") ||ReportQueryStrings.reportID.equalsIgnoreCase("RF.ViewMappingAddonReport")||ReportQueryStrings.reportID.equalsIgnoreCase("WF.ViewOathReport")))
                    {
                        sql = ReportQueryStrings.getRowsFromTemporaryTable_oracle(id);
                     }
                 }

                stmt = conn.prepareStatement(sql);
                // The two placeholders get the first and last positions of the page: from 11 and
                // num 10 bind 11 and 20, and num 0 binds an upper bound below from.
                stmt.setInt(1,from);
                stmt.setInt(2,from+num-1);
                try {
                    rs = stmt.executeQuery();
                } catch (SQLException se) {
                            // The codes listed per type (ERR_ORACLE_TABLE_NOT_FOUND; 3701 or
                            // ERR_SQL_TABLE_NOT_FOUND; -204; 1051 or ERR_MYSQL_TABLE_NOT_FOUND)
                            // are wrapped in QuaterenException, which bypasses the SQLException
                            // handler and is never retried; other errors are rethrown as
                            // SQLException and go through the retry decision.
                            if(getDBType() ==1) {
                                if (se.getErrorCode() == ERR_ORACLE_TABLE_NOT_FOUND) {
                                    throw new QuaterenException(se);
                                } else {
                                    throw se;
                                }
                            }
                            //checking applicable for SQL Server
                            else if(getDBType()==3)
                            {
                                if((se.getErrorCode()==3701)||(se.getErrorCode()==ERR_SQL_TABLE_NOT_FOUND))
                                {
                                    throw new QuaterenException(se);
                                }
                                else
                                {
                                    throw se;
                                   }
                             }
                             else if(getDBType()==2)
                             {
                                if(se.getErrorCode()==-204)
                                   {
                                    throw new QuaterenException(se);
                                    }
                                 else
                                 {
                                    throw se;
                                  }
                             }
                             else if(getDBType()==5)
                             {
                                 if((se.getErrorCode()==1051)||(se.getErrorCode()==ERR_MYSQL_TABLE_NOT_FOUND))
                                 {
                                 throw new QuaterenException(se);
                                 }
                               else
                               {
                               throw se;
                               }
                             }


                    }

                ResultSetMetaData metaData = rs.getMetaData();

                ArrayList listColumnNames = rd.getDisplayNames();
                int numColumns = metaData.getColumnCount();
                // Display names supplied by the caller are kept; only a null or empty list is
                // replaced by the result set's column names in column order and stored back into
                // rd.
                if(listColumnNames == null || listColumnNames.size() < 1) {
                    listColumnNames = new ArrayList();
                    //they are not set by the calling method, ie we need to create them
                    for(int i=1; i<=numColumns; i++) {
                            listColumnNames.add(metaData.getColumnName(i));
                    }
                    rd.setDisplayNames(listColumnNames);
                }

                ArrayList listEachRecord = null;

                while(rs.next()) {
                    listEachRecord = new ArrayList();
                    for(int i=1; i<=numColumns; i++) {
                        // data starts empty, so a null date value and any read or format failure
                        // both yield an empty string; a SQL NULL in other columns comes back null
                        // from getString and is added as null.
                        String data = "";
                        try {
                            // Type names are compared ignoring case, so any column the driver
                            // reports as DATE, TIMESTAMP or DATETIME is formatted as a date.
                            if(metaData.getColumnTypeName(i).equalsIgnoreCase("DATE")
                            			|| metaData.getColumnTypeName(i).equalsIgnoreCase("TIMESTAMP")
										|| metaData.getColumnTypeName(i).equalsIgnoreCase("DATETIME") ) {
			        			// Timestamp value is required with respect to Timezone GMT.
			        			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			        			// The GMT calendar makes the driver read the stored value as GMT
			        			// wall time; sdf then shows the same instant in the l10nConfig
			        			// zone, so a stored 09:00 appears as 14:30 for a zone five and a
			        			// half hours ahead of GMT.
			        			Timestamp timestamp = rs.getTimestamp(i, cal);

                                if (timestamp != null) {
                                    // Get date and set value in the proper format.
                                    java.util.Date date = new java.util.Date(timestamp.getTime());
                                    sdf.setTimeZone(TimeZone.getTimeZone(l10nConfig.getTimezone()));
                                    data = sdf.format(date);
                                }
                            } else if(metaData.getColumnTypeName(i).equalsIgnoreCase("BLOB")) {
                                Blob temp = rs.getBlob(i);
                                long l = 1;
                                // JDBC blob positions start at 1, and the whole length, narrowed
                                // to int, is read in one call; the bytes are decoded with the
                                // platform default charset.
                                data = new String(temp.getBytes(l, (int) temp.length()));

                            } else {
                                data = rs.getString(i);
                            }
                        } catch (Exception e) {
                            data = "";
                        }
                        listEachRecord.add(data);
                    }
                    // Each row's list is handed over once it is complete, with values in column
                    // order.
                    rd.setDisplayValue(listEachRecord);
                }
                if(isDebug()) {
                    QuaterenLogger.logInfo("Obtained data from report");
                }

                //formatting the report data
                dataFormatter.format(rd, escapeSpecialChars);
                if(isDebug()) {
                    QuaterenLogger.logInfo("report data formatted");
                }
                return true;
            } catch (SQLException sqle) {
                if (ERR_CODE_DB_DOWN.equals(sqle.getSQLState())) {
                    throw new QuaterenException("E7240");
                }
                QuaterenLogger.logError("Report: Error in getting the data", sqle);
                try {
                    // A true answer runs the query again on a new connection; false or an
                    // exception breaks out and the method returns false.
                    if(!getDbManager().failedDatabaseConnection(conn, sqle))
                        break;
                } catch (SQLException sqle1) {
                    break;
                }
            } finally {
                try {
                    if(rs != null) {
                        rs.close();
                    }
                    if(stmt != null) {
                        stmt.close();
                    }
                } catch (SQLException sqle) {
                    //ignore this.
                }
                if(conn != null) {
                    getDbManager().release(conn);
                }
            }
        }
        return false;
    }

    /**
     * This method gets the report data between start position:{from} and length:{num} from
     * a predefined temporary table id:{id} and filles it in ReportData argument {rd}.
     *
     * @param id the temporary table id.
     * @param from  the start position of the records
     * @param num	the length of the records to be included
     * @param rd 	the ReportData object
     * @param dataFormatter the instance of ReportDataFormatter
     * @param escapeSpecialChars
     * @param preferredTimezone this is the timezone in which the datetime value in the ReportData needs
     * to be set
     *
     * @return boolean
     */
	public boolean getRows(String id, int from, int num, ReportData rd, ReportDataFormatter dataFormatter,
			boolean escapeSpecialChars, String preferredTimezone) throws QuaterenException {

		// Only the time zone is set; the date format and locale are whatever a new L10NConfig
		// carries.
		L10NConfig l10nConfig = new L10NConfig();
			l10nConfig.setTimezone(preferredTimezone);

		return getRows(id, from, num, rd, dataFormatter, escapeSpecialChars, l10nConfig);
	}


    /**
     * This method gets the next value for temp table name generation as unique among other instances.
     *
     * @return int
     */
    public int getNextSeqNumberForTempTable() throws QuaterenException {

        Connection conn              = null;
        PreparedStatement stmt       = null;
        ResultSet rs                 = null;
        // Stays -1 when no query exists for this database type or the query yields no row;
        // otherwise the first column of the first row is returned.
        int nextRandomValue          = -1;

        while(true) {
            try {
                conn = getDbManager().getConnection();
                if (conn == null || conn.isClosed()) {
                    throw new QuaterenException("E7240");
                }
                String seqQuery = ReportQueryStrings.getNextSeqNumberForTempTableString();
                if(seqQuery == null)
                    return nextRandomValue;

                stmt = conn.prepareStatement(seqQuery);
                rs = stmt.executeQuery();

                if(rs.next()){
                    nextRandomValue = rs.getInt(1);
                }
                return nextRandomValue;

            } catch (SQLException sqle) {
                if (ERR_CODE_DB_DOWN.equals(sqle.getSQLState())) {
                    throw new QuaterenException("E7240");
                }
                try {
                    // Unlike most methods here, failure is not reported as a plain false: a true
                    // answer retries through continue, with the finally block releasing the
                    // connection first, while false or an exception falls through to logging and
                    // QuaterenException E7240.
                    if(getDbManager().failedDatabaseConnection(conn, sqle))
                        continue;
                } catch (SQLException sqle1) {
                    // ignore this.
                }

                QuaterenLogger.logError("Error in getNextSeqNumberForTempTable", sqle);
                throw new QuaterenException("E7240");

            } finally {
                try {
                    if(stmt != null)
                        stmt.close();
                } catch (SQLException sqle) {
                    // ignore this.
                }
                if(conn != null) {
                    getDbManager().release(conn);
                }
            }
        }
    }

    /**
     * This method checks the table space for the Report Database.  It does NOT check
     * if there is enough space available or not.  It just checks if the user connected
     * to report-db is having permission to work with the tables for report.
     * It creates and drops a check table in one transaction.
     *
     * @return status of operation (boolean)
     */
    public boolean checkTableSpace() throws QuaterenException {
        Connection conn   = null;
        Statement stmt = null;
        while(true){
            try {
                conn = getDbManager().getConnection();
                if (conn == null || conn.isClosed()) {
                    throw new QuaterenException("E7240");
                }
                // Start a transaction
                conn.setAutoCommit(false);
                stmt = conn.createStatement();
                // The table made by the first statement is removed by the second before commit, so
                // both create and drop rights are exercised; any failure goes to the rollback
                // below.
                stmt.execute(ReportQueryStrings.getCreateCheckTableSpaceString());
                stmt.execute(ReportQueryStrings.getDropCheckTableSpaceString());
                conn.commit();
                return true;
            } catch (SQLException sqle) {
                if (ERR_CODE_DB_DOWN.equals(sqle.getSQLState())) {
                    throw new QuaterenException("E7240");
                }
                // Logged at info level rather than as an error; after rollback the manager decides
                // whether to try again, otherwise the method returns false.
                QuaterenLogger.logInfo("Checking report table space failed due to: " + sqle.getMessage());
                try{
                    if(conn != null)
                        conn.rollback();
                } catch (Exception ex) {
                    // Just ignore.
                }
                try {
                    if(!getDbManager().failedDatabaseConnection(conn, sqle))
                        break;
                } catch (SQLException sqle1) {
                    break;
                }
            } finally {
                try{
                    if(conn != null)
                        conn.setAutoCommit(true);
                    if(stmt != null)
                        stmt.close();
                } catch(SQLException sqle) {
                    // Ignore this error.
                }
                if(conn != null) {
                    getDbManager().release(conn);
                }
            }
        }
        return false;
    }

   /**
     * This method drops the temporary table for the given id.
     *
     * @param id the temporary table id.
     *
     * @return status of operation (boolean)
     */
    public boolean dropTemporaryTableById(String id) throws QuaterenException {

        if(isDebug()) {
            QuaterenLogger.logInfo("Dropping the temporary table for a user");
        }

        Connection conn              = null;
        Statement cstmt              = null;
        while(true) {
            try {
                conn = getDbManager().getConnection();
                if (conn == null || conn.isClosed()) {
                    throw new QuaterenException("E7240");
                }
                // Only the table is dropped, not the sequence; initReport calls this between
                // creation attempts while still holding its own connection.
                String dropTableQuery = ReportQueryStrings.dropTemporaryTableById(id);
                if(StringUtils.isNotBlank(dropTableQuery)) {
                    cstmt = conn.createStatement();
                    cstmt.execute(dropTableQuery);
                    cstmt.close();
                }
                return true;
            } catch (SQLException sqle) {
                if (ERR_CODE_DB_DOWN.equals(sqle.getSQLState())) {
                    throw new QuaterenException("E7240");
                }
                try {
                    if(conn != null)
                        conn.rollback();
                } catch (Exception ex) {
                    // Ignore
                }
                // Dropping a table that is not there gives an expected code per type
                // (ERR_ORACLE_TABLE_NOT_FOUND, -204, 3701, 1051), which returns false quietly;
                // other codes are logged and passed to failedDatabaseConnection.
                boolean isLog = true;

                if (getDBType() == 1) {
                    if (sqle.getErrorCode() == ERR_ORACLE_TABLE_NOT_FOUND) {
                        isLog = false;
                    }
                } else if(getDBType()==2) {
                    if(sqle.getErrorCode()==-204)
                    {
                        isLog= false;
                      }
                  } else if(getDBType()==3)
                  {
                    if(sqle.getErrorCode()==3701)
                    {
                        isLog=false;
                    }
                  }
                      else if(getDBType()==5)
                      {

                      if(sqle.getErrorCode()==1051)
                      {
                      isLog=false;
                      }
                      }
                if(isLog)
                    QuaterenLogger.logError("Error in Dropping Temporary table ", sqle);
                if(isDebug()) {
                    QuaterenLogger.logInfo("Could not drop temporary table ");
                }

                if(!isLog)
                    return false;

                try{
                    if(!getDbManager().failedDatabaseConnection(conn, sqle))
                        return false;
                } catch (SQLException sqle1) {
                    return false;
                }
            } finally {
                try {
                    if(cstmt != null)
                        cstmt.close();
                } catch (SQLException sqle) {
                    // ignore this.
                }
                if(conn != null){
                    getDbManager().release(conn);
                }
            }
        }
    }

    /**
     * This method deletes the entry for the temporary table for the given id.
     *
     * @param id the temporary table id.
     *
     * @return status of operation (boolean)
     */
    public boolean deleteReportTableEntryById(String id) throws QuaterenException {

        if(isDebug()) {
            QuaterenLogger.logInfo("Dropping the entry for temporary table from ARREPORTTABLES");
        }

        Connection conn              = null;
        Statement cstmt              = null;
        while(true) {
            try {
                conn = getDbManager().getConnection();
                if (conn == null || conn.isClosed()) {
                    throw new QuaterenException("E7240");
                }

                // Removes only the bookkeeping row for id; unlike the drop methods, the catch
                // block below does not roll back.
                String deleteReportTableEntryQuery = ReportQueryStrings.deleteReportTableEntryById(id);
                if(StringUtils.isNotBlank(deleteReportTableEntryQuery)) {
                    cstmt = conn.createStatement();
                    cstmt.execute(deleteReportTableEntryQuery);
                    cstmt.close();
                }
                return true;
            } catch (SQLException sqle) {
                if (ERR_CODE_DB_DOWN.equals(sqle.getSQLState())) {
                    throw new QuaterenException("E7240");
                }

                // The same per-type code list as the drop methods decides whether a failure
                // returns false silently or is logged and passed to the retry decision.
                boolean isLog = true;

                if (getDBType() == 1) {
                    if (sqle.getErrorCode() == ERR_ORACLE_TABLE_NOT_FOUND) {
                        isLog = false;
                    }
                } else if(getDBType()==2) {
                      if(sqle.getErrorCode()==-204)
                         {
                            isLog= false;
                         }
                       }
                       else if(getDBType()==3)
                       {
                          if(sqle.getErrorCode()==3701)
                          {
                              isLog=false;
                          }
                       }
                      else if(getDBType()==5)
                      {

                      if(sqle.getErrorCode()==1051)
                      {
                      isLog=false;
                      }
                      }
                if(isLog)
                    QuaterenLogger.logError("Error in Dropping the entry for temporary table from ARREPORTTABLES", sqle);
                if(isDebug()) {
                    QuaterenLogger.logInfo("Error in dropping entry from ARREPORTTABLES");
                }

                if(!isLog)
                    return false;

                try{
                    if(!getDbManager().failedDatabaseConnection(conn, sqle))
                        return false;
                } catch (SQLException sqle1) {
                    return false;
                }
            } finally {
                try {
                    if(cstmt != null)
                        cstmt.close();
                } catch (SQLException sqle) {
                    // ignore this.
                }
                if(conn != null){
                    getDbManager().release(conn);
                }
            }
        }
    }

    /**
     * This method inserts the entry for the temporary table for the given report-id and session-id.
     *
     * @param reportTabObj the report table entry to insert.
     *
     * @return status of operation (boolean)
     */
    public boolean insertReportTableEntry(ReportTableObject reportTabObj) throws QuaterenException {

        if(isDebug()) {
            QuaterenLogger.logInfo("Inserting an entry in ARREPORTTABLES");
        }

        Connection conn              = null;
        Statement cstmt              = null;
        while(true) {
            try {

                //checking whether there is an entry for the given session id
                if(getReportIdForSessionId(reportTabObj.sessionId)!=null){
                     // An existing entry for the session makes the method return false without
                     // inserting. The lookup uses and releases its own connection before this
                     // method takes one, and a lookup that fails and returns null lets the insert
                     // go ahead.
                     return false;
                }

                conn = getDbManager().getConnection();
                if (conn == null || conn.isClosed()) {
                    throw new QuaterenException("E7240");
                }
                // The replacement is written into the caller's object, so after this call the
                // caller sees SERVER_INFO_NOT_DEFINED in serverInfo.
                if(reportTabObj.serverInfo == null || reportTabObj.serverInfo.equals(""))
                {
                    reportTabObj.serverInfo = "SERVER_INFO_NOT_DEFINED";
                }

                String insertReportTableEntryQuery = ReportQueryStrings.insertReportTableEntry(reportTabObj.sessionId,
                								reportTabObj.reportId,
                								reportTabObj.serverInfo);
                if(StringUtils.isNotBlank(insertReportTableEntryQuery)) {
                    cstmt = conn.createStatement();
                    cstmt.execute(insertReportTableEntryQuery);
                    cstmt.close();
                }
                return true;
            } catch (SQLException sqle) {
                if (ERR_CODE_DB_DOWN.equals(sqle.getSQLState())) {
                    throw new QuaterenException("E7240");
                }
                // Expected codes make the insert return false without logging or retrying;
                // initReport ignores that false and goes on to count rows.
                boolean isLog = true;
                if (getDBType() == 1) {
                    if (sqle.getErrorCode() == ERR_ORACLE_TABLE_NOT_FOUND) {
                        isLog = false;
                    }
                }
                else if(getDBType()==2) {
                      if(sqle.getErrorCode()==-204)
                     {
                        isLog= false;
                     }
                   }
                   else if(getDBType()==3)
                   {
                      if(sqle.getErrorCode()==3701)
                      {
                        isLog=false;
                      }
                   }
                    else if(getDBType()==5)
                    {

                 if(sqle.getErrorCode()==1051)
                      {
                          isLog=false;
                      }
                    }
                if(isLog) {
                    QuaterenLogger.logError("Error in inserting an entry in ARREPORTTABLES", sqle);
                }
                if(isDebug()) {
                    QuaterenLogger.logInfo("Error in inserting an entry in ARREPORTTABLES");
                }
                if(!isLog)
                    return false;

                try {
                    if(!getDbManager().failedDatabaseConnection(conn, sqle))
                        return false;
                } catch (SQLException sqle1) {
                    return false;
                }
            } finally {
                try {
                    if(cstmt != null)
                        cstmt.close();
                } catch (SQLException sqle) {
                    // ignore this.
                }
                if(conn != null){
                    getDbManager().release(conn);
                }
            }
        }
    }
    /**
     * This method gets the report table id corresponding to a session id.
     *
     * @param sessionId the session id.
     *
     * @return report id for the given session id.
     */
    public String getReportIdForSessionId(String sessionId) throws QuaterenException {

        if(isDebug()) {
            QuaterenLogger.logInfo("Inserting an entry in ARREPORTTABLES");
        }

        Connection conn              = null;
        Statement cstmt              = null;
        ResultSet rs                 = null;
        while(true) {
            try {
                conn = getDbManager().getConnection();
                if (conn == null || conn.isClosed()) {
                    throw new QuaterenException("E7240");
                }
                // The first matching row wins: its REPORTID is read as an int and returned as a
                // decimal string, so 305 becomes "305"; on that early return the finally block
                // closes the statement and, with it, its result set.
                String getReportIdQuery = ReportQueryStrings.getReportIdForSessionId(sessionId);

                if(StringUtils.isNotBlank(getReportIdQuery)) {
                    cstmt = conn.createStatement();
                    rs = cstmt.executeQuery(getReportIdQuery);
                    if(rs.next()){
                         return Integer.toString(rs.getInt("REPORTID"));
                     }
                    cstmt.close();
                }
                return null;
            } catch (SQLException sqle) {
                if (ERR_CODE_DB_DOWN.equals(sqle.getSQLState())) {
                    throw new QuaterenException("E7240");
                }
                boolean isLog = true;
                if (getDBType() == 1) {
                    if (sqle.getErrorCode() == ERR_ORACLE_TABLE_NOT_FOUND) {
                        isLog = false;
                    }
                }
                else if(getDBType()==2) {
                      if(sqle.getErrorCode()==-204)
                         {
                            isLog= false;
                         }
                       }

                       else if(getDBType()==3)
                       {
                          if(sqle.getErrorCode()==3701)
                          {
                            isLog=false;
                          }
                       }
                       else if(getDBType()==5)
                       {

                     if(sqle.getErrorCode()==1051)
                      {
                      isLog=false;
                      }
                   }
                if(isLog)
                    QuaterenLogger.logError("Could not retrieve session id from ARREPORTTABLES ", sqle);

                // Expected codes skip both the error log and the retry decision and end in the
                // null return at the bottom.
                if(!isLog)
                    break;

                try{
                    if(!getDbManager().failedDatabaseConnection(conn, sqle))
                        break;
                } catch (SQLException sqle1) {
                    break;
                }
            } finally {
                try {
                    if(cstmt != null)
                        cstmt.close();
                } catch (SQLException sqle) {
                    // ignore this.
                }
                if(conn != null){
                    getDbManager().release(conn);
                }
            }
        }
        // Reached through break after an expected error code or a failure the manager declines to
        // retry, so callers such as insertReportTableEntry see it exactly like the no-entry case.
        return null;
    }

    /**
     * This method cleans up all entries in ARREPORTTABLES filtered by the given server info.
     *
     * @return status of operation (boolean)
     */
    public boolean cleanReportTableEntries(String serverInfo) throws QuaterenException {

        if(isDebug()) {
            QuaterenLogger.logInfo("Cleaning up ARREPORTTABLES");
        }

        Connection conn              = null;
        Statement cstmt              = null;
        while(true) {
            try {
                conn = getDbManager().getConnection();
                if (conn == null || conn.isClosed()) {
                    throw new QuaterenException("E7240");
                }

                // A single statement built from serverInfo is run; a blank query counts as success
                // without touching the database.
                String cleanReportTableEntriesQuery = ReportQueryStrings.cleanReportTableEntries(serverInfo);
                if(StringUtils.isNotBlank(cleanReportTableEntriesQuery)) {
                    cstmt = conn.createStatement();
                    cstmt.execute(cleanReportTableEntriesQuery);
                    cstmt.close();
                }
                return true;
            } catch (SQLException sqle) {
                if (ERR_CODE_DB_DOWN.equals(sqle.getSQLState())) {
                    throw new QuaterenException("E7240");
                }
                // The per-type code list shared with the other bookkeeping methods decides between
                // a silent false and a logged error passed to failedDatabaseConnection.
                boolean isLog = true;
                if (getDBType() == 1) {
                    if (sqle.getErrorCode() == ERR_ORACLE_TABLE_NOT_FOUND) {
                        isLog = false;
                    }
                }
                else if(getDBType()==2) {
                      if(sqle.getErrorCode()==-204)
                         {
                            isLog= false;
                         }
                       }

                       else if(getDBType()==3)
                       {
                         if(sqle.getErrorCode()==3701)
                         {
                             isLog=false;
                         }
                       }
                       else if(getDBType()==5){

                          if(sqle.getErrorCode()==1051)
                          {
                          isLog=false;
                          }
                       }
                if(isLog)
                    QuaterenLogger.logError("Error in cleaning up ARREPORTTABLES", sqle);
                if(isDebug()) {
                    QuaterenLogger.logInfo("Error in cleaning up ARREPORTTABLES");
                }
                if(!isLog)
                    return false;

                try{
                    if(!getDbManager().failedDatabaseConnection(conn, sqle))
                        return false;
                } catch (SQLException sqle1) {
                    return false;
                }
            } finally {
                try {
                    if(cstmt != null)
                        cstmt.close();
                } catch (SQLException sqle) {
                    // ignore this.
                }
                if(conn != null){
                    getDbManager().release(conn);
                }
            }
        }
    }

	/**
	 * This method gets the instance of DatabaseManager. If null, it gets an instance of the default DatabaseManager.
	 *
	 * @return IDatabaseManager
	 */
    public IDatabaseManager getDbManager() {
        // Every database call in this class goes through here, so a null given to the constructor
        // or to setDbManager is replaced by DatabaseManagerFactory.getInstance() on next use.
        if(dbManager == null)
            dbManager = DatabaseManagerFactory.getInstance();
        return dbManager;
    }

	/**
	 * This method sets the IDatabaseManager instance.
	 *
	 */
    public void setDbManager(IDatabaseManager dbManager) {
        this.dbManager = dbManager;
    }

	/**
	 * This method gets the type of database being used from the database properties file.
	 *
	 */
    public static int getDBType() {
        // Read from DatabaseProperties on every call and never cached; the methods above compare
        // it with 1, 2, 3 and 5, and any other value skips all the per-type branches.
        return DatabaseProperties.getInstance().getDbType();
    }
    private static int getMaxTransactionReTries(){
        int maxTries = DatabaseProperties.getInstance().getMaxTriesForTransaction();
        // A non-positive setting falls back to 3, so a configured 0 or -1 still gives each retry
        // loop 3 attempts.
        if (maxTries <= 0){
          maxTries = 3;
        }
        return maxTries;
    }
    private static long getTransactionRetrySleepTime(){
        long transactionRetrySleepTime = DatabaseProperties.getInstance().getSleepTimeMaxTriesForTransaction();
        // The value is passed to Thread.sleep and so is in milliseconds; a non-positive setting
        // falls back to 20 ms.
        if (transactionRetrySleepTime <= 0){
          transactionRetrySleepTime = 20L;
        }
        return transactionRetrySleepTime;
    }
}
