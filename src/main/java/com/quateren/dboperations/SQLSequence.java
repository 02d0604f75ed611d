/*
 * Serves numbers for one named sequence from a block held in memory and calls a stored procedure
 * only when the block is used up. currentSeq starts at 0, so the first request always goes to the
 * database. After that, each request adds one until currentSeq reaches a multiple of blocksize,
 * and the next request fetches again. Both getters are synchronized on the instance, so callers of
 * the same sequence are served one at a time, and a database fetch holds the lock. The two private
 * fetch methods borrow a connection, release it in finally, and repeat only while
 * failedDatabaseConnection returns true.
 */
package com.quateren.dboperations;

import com.quateren.database.DatabaseManagerFactory;
import com.quateren.services.exception.FetchException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SQLSequence {
	private static Logger Log = LogManager.getLogger(SQLSequence.class);
	
	/**
	 * Replaced by the constructor argument. It must be non-zero, since the long % operator throws
	 * ArithmeticException on zero.
	 */
	private long blocksize = 1000;
	/**
	 * 0 marks an empty block, so the first getNextSeq call fetches from the database.
	 */
	private long currentSeq = 0;
	private String sequenceName;
	private String storedProc = "nextVal";
	/**
	 * Field initializers run in textual order, so this string is built with the nextVal default;
	 * the constructor rebuilds it when another procedure name is given.
	 */
	private String storedProcCall = "{? = call "+storedProc+"(?) }";
	
	public SQLSequence(String _sequenceName, String _storedProc, long blockSize) {
		sequenceName = _sequenceName;
		blocksize = blockSize;
		// A null procedure name keeps the nextVal default and its prebuilt call string.
		if(_storedProc != null) {
			storedProc = _storedProc; 
			storedProcCall = "{? = call "+storedProc+"(?) }";
		}
	}
	
	public synchronized long getNextSeq() throws FetchException {
		// Example with blocksize 1000: the database returns 5000, which is bumped to 5001; calls
		// then give 5002 up to 6000, and the call after 6000 fetches again. A fetched 5042 is
		// returned as is and followed by 5043 to 6000.
		if (currentSeq%blocksize == 0) {
			currentSeq = getNextValForSequenceDB(sequenceName);
			
			// A fetched multiple of blocksize would otherwise be returned and trigger another
			// fetch on the very next call, so it is skipped.
			if (currentSeq%blocksize == 0) currentSeq = currentSeq + 1;
			
		} else {
			currentSeq = currentSeq + 1;
		}
		return currentSeq;
	}
	
	/**
	 * Same as getNextSeq, fetching a new block through the retrying DB call
	 * @return the next sequence value
	 * @throws FetchException
	 */

	public synchronized long getNextSeqWithRetries() throws FetchException {
		// Same block arithmetic as getNextSeq; only the fetch goes through
		// getNextValForSequenceDBWithRetries.
		if (currentSeq%blocksize == 0) {
			currentSeq = getNextValForSequenceDBWithRetries(sequenceName);
			
			if (currentSeq%blocksize == 0) currentSeq = currentSeq + 1;
			
		} else {
			currentSeq = currentSeq + 1;
		}
		return currentSeq;
	}

	
	/**
	 * Returns the last value handed out, or 0 before the first fetch; it never touches the
	 * database.
	 */
	public synchronized long getCurrentSeq() {
		return currentSeq;
	}

	
	/**
	 * Runs the configured procedure with the sequence name as input and returns its INTEGER
	 * output, read as long.
	 */
	private long getNextValForSequenceDB(String tableName) throws FetchException{
		Connection dbconn = null;
        CallableStatement prepStmt = null;
        ResultSet rst = null;
        while(true)
        {
            try
            {
                dbconn = DatabaseManagerFactory.getInstance().getConnection();
                if (dbconn != null && !dbconn.isClosed()){                	
                	prepStmt = dbconn.prepareCall(storedProcCall);
                    prepStmt.registerOutParameter(1, java.sql.Types.INTEGER);
                    prepStmt.setString(2, tableName);
                    prepStmt.execute();
                    long seqNo = prepStmt.getLong(1);
                    // finally still runs after this return, closing the statement and releasing
                    // the connection.
                    return seqNo;
                }
                else {           
                    throw new FetchException("E7240");
                }
           }
            catch(SQLException sqle)
            {
            	try {
            		Log.error("Exception while executing sql : ",sqle);
                    // On true the loop borrows a new connection and calls again; on false it ends
                    // with a FetchException wrapping the original error.
                    if(!DatabaseManagerFactory.getInstance().failedDatabaseConnection(dbconn, sqle))
                    {   
                        throw new FetchException(sqle, "Exception while executing sql : ");
                    }
                } catch (SQLException e) {
                    Log.error("Exception while executing sql : ",e);
                    throw new FetchException(sqle, "Exception while executing sql : ");
                }
            }
            finally
            {
                try
                {
                    if (null != rst) 
                        rst.close();
                }//end inner try
                catch (SQLException sqle)
                {
                }
                try
                {
                    if (null != prepStmt) 
                        prepStmt.close();
                }//end inner try
                catch (SQLException sqle)
                {
                }
                // Clearing dbconn keeps a released connection out of the failure check if the next
                // getConnection call throws.
                if (dbconn != null) {
                    DatabaseManagerFactory.getInstance().release(dbconn);
                    dbconn = null;
                }
            } //end finally block
        } //end outer while()		
	}


	/**
	 * Runs the same steps as getNextValForSequenceDB, including the two-argument failure check.
	 */
	private long getNextValForSequenceDBWithRetries(String tableName) throws FetchException{
		Connection dbconn = null;
        CallableStatement prepStmt = null;
        ResultSet rst = null;
        while(true)
        {
            try
            {
                dbconn = DatabaseManagerFactory.getInstance().getConnection();
                if (dbconn != null && !dbconn.isClosed()){                	
                	prepStmt = dbconn.prepareCall(storedProcCall);
                    prepStmt.registerOutParameter(1, java.sql.Types.INTEGER);
                    prepStmt.setString(2, tableName);
                    prepStmt.execute();
                    long seqNo = prepStmt.getLong(1);
                    return seqNo;
                }
                else {           
                    throw new FetchException("E7240");
                }
           }
            catch(SQLException sqle)
            {
            	try {
            		Log.error("Exception while executing sql : ",sqle);
                    if(!DatabaseManagerFactory.getInstance().failedDatabaseConnection(dbconn, sqle))
                    {   
                        throw new FetchException(sqle, "Exception while executing sql : ");
                    }
                } catch (SQLException e) {
                    Log.error("Exception while executing sql : ",e);
                    throw new FetchException(sqle, "Exception while executing sql : ");
                }
            }
            finally
            {
                try
                {
                    if (null != rst) 
                        rst.close();
                }//end inner try
                catch (SQLException sqle)
                {
                }
                try
                {
                    if (null != prepStmt) 
                        prepStmt.close();
                }//end inner try
                catch (SQLException sqle)
                {
                }
                if (dbconn != null) {
                    DatabaseManagerFactory.getInstance().release(dbconn);
                    dbconn = null;
                }
            } //end finally block
        } //end outer while()		
	}
	
}
