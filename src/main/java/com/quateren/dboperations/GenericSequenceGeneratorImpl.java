/*
 * Hands out sequence numbers per table name from in-memory SQLSequence blocks and calls a stored
 * procedure when a block runs out. init must run first to set the procedure name, which each
 * SQLSequence created later and the direct getNextValForSequenceDB call both use. The first
 * request for a table reads its block size from ARSEQUENCETABLE, builds an SQLSequence and caches
 * it in memSequence, so later requests for that table share one counter. The database methods
 * borrow a connection from DatabaseManagerFactory, release it in finally, and loop again only when
 * failedDatabaseConnection returns true.
 */
package com.quateren.dboperations;

import com.quateren.database.DatabaseManagerFactory;
import com.quateren.services.exception.FetchException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GenericSequenceGeneratorImpl implements SequenceGenerator {
	private static Logger Log = LogManager.getLogger(GenericSequenceGeneratorImpl.class);	
	/**
	 * Property key read by init; DBOperationFactory sets it to nextVal.
	 */
	public static final String STORED_PROC_NAME = "storedprocname";
		
	private String storedProcName;
	/**
	 * Maps table name to its SQLSequence. The synchronized wrapper serializes single get and put
	 * calls, while createSeqInMemory guards the check-then-put.
	 */
	private Map memSequence = Collections.synchronizedMap(new HashMap());
	
	public void init(Properties props){
		// props must be non-null. A missing key leaves storedProcName null, and each SQLSequence
		// then keeps its own nextVal default.
		storedProcName = props.getProperty(STORED_PROC_NAME);		
	}
	
	private synchronized SQLSequence createSeqInMemory(String tableName) throws FetchException{
		// The block size is read from the database before the map is checked, so every call here
		// queries ARSEQUENCETABLE, even when another thread has just created the entry.
		long blockSize = getSequenceBlockSize(tableName);
		SQLSequence seq = (SQLSequence)memSequence.get(tableName);
		// Checking again under the lock means two threads that both missed in
		// getNextValForSequence end up sharing one SQLSequence rather than holding two counters.
		if(seq == null){
			seq = new SQLSequence(tableName, storedProcName, blockSize);
			memSequence.put(tableName, seq);
		}
		return seq;
	}
	
	/**
	 * Example: with no cached entry for ORDERS, the first call builds its SQLSequence and returns
	 * that object's first value; later calls only increment it in memory until its block is used
	 * up.
	 */
	public long getNextValForSequence(String tableName) throws FetchException{
		// Read outside the create lock first; only a miss goes through the synchronized create.
		SQLSequence seqObject = (SQLSequence)memSequence.get(tableName);
		if(seqObject == null){
			seqObject = createSeqInMemory(tableName);
		}
		return seqObject.getNextSeq();		
	}
	
	/**
	 * Calls the stored procedure directly, without the in-memory block, so each call costs one
	 * round trip and returns the raw procedure result.
	 */
	public long getNextValForSequenceDB(String tableName) throws FetchException{
		Connection dbconn = null;
        CallableStatement prepStmt = null;
        ResultSet rst = null;
        while(true)
        {
            try
            {
                dbconn = DatabaseManagerFactory.getInstance().getConnection();
                if (dbconn != null && !dbconn.isClosed()){                	
                	// The call has one output parameter (index 1, the result) and one input
                	// parameter (index 2, the table name).
                	prepStmt = dbconn.prepareCall("{? = call "+storedProcName+"(?) }");
                    // Registered as INTEGER but read with getLong, which widens the driver's value
                    // to long.
                    prepStmt.registerOutParameter(1, java.sql.Types.INTEGER);
                    prepStmt.setString(2, tableName);
                    prepStmt.execute();
                    long seqNo = prepStmt.getLong(1);
                    // Returning inside try still runs finally, so the statement is closed and the
                    // connection released before the value reaches the caller.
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
                    // True lets the loop try again with a new connection; false wraps the
                    // SQLException in a FetchException.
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
	 * Same lookup as getNextValForSequence, but a used-up block is refilled through
	 * SQLSequence.getNextSeqWithRetries.
	 */
	public long getNextValForSequenceWithRetries(String tableName) throws FetchException{
		SQLSequence seqObject = (SQLSequence)memSequence.get(tableName);
		if(seqObject == null){
			seqObject = createSeqInMemory(tableName);
		}
		return seqObject.getNextSeqWithRetries();		
	}
	
	
	
	/**
	 * Returns the increment_val column of the ARSEQUENCETABLE row whose sequence_id equals
	 * seqTable, or 1000 when no row matches. createSeqInMemory uses the result as the SQLSequence
	 * block size.
	 */
	public long getSequenceBlockSize(String seqTable) throws FetchException{
        
        Connection dbconn = null;
        PreparedStatement prepStmt = null;
        ResultSet rst = null;
        while(true)
        {
            try
            {
                dbconn = DatabaseManagerFactory.getInstance().getConnection();
                if (dbconn != null && !dbconn.isClosed()){               
                    prepStmt = dbconn.prepareStatement("select * from ARSEQUENCETABLE WHERE sequence_id = ?");
                    prepStmt.setString(1, seqTable);
                    rst = prepStmt.executeQuery();
                    if(rst.next()){
                        // Only the first matching row is read, and the int is widened to the long
                        // return type.
                        return rst.getInt("increment_val");
                    }
                    else
                    {
                        // Default block size when the table has no row for this sequence.
                        return 1000;
                    }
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
