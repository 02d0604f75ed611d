/*
 * Fetches the next value of an Oracle sequence by selecting its nextval from dual over a
 * connection borrowed from DatabaseManagerFactory. Both methods loop: each pass borrows a
 * connection, runs the query, reads the first column and releases the connection in finally. A
 * failed SQL call is passed to failedDatabaseConnection; true repeats the loop and false ends it
 * with a FetchException. The retry variant also counts attempts and passes that count to a
 * three-argument form of the check.
 */
package com.quateren.dboperations;

import com.quateren.database.DatabaseManagerFactory;
import com.quateren.services.exception.FetchException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OracleSequenceGenerator implements SequenceGenerator {

	private static Logger Log = LogManager.getLogger(OracleSequenceGenerator.class);	
	
	/**
	 * Ignores its argument; DBOperationFactory passes null.
	 */
	public void init(Properties props) {
	}
	

	public long getNextValForSequence(String seqName) throws FetchException {
		Connection conn = null;
        PreparedStatement prepStmt = null;
        ResultSet rst = null;
        // Returned unchanged as -1 when the query yields no row.
        long ret = -1;        
        
        while(true){
            try{
                // Reset on every pass so that, if getConnection throws, the catch passes null
                // rather than the connection released in the previous finally.
                conn = null;
                conn = DatabaseManagerFactory.getInstance().getConnection();
                if (conn != null && !conn.isClosed()){                	
                	// seqName is concatenated into the SQL as given, so it must be a valid Oracle
                	// sequence name.
                	prepStmt = conn.prepareStatement("select "+seqName+".nextval from dual");
                    rst = prepStmt.executeQuery();
                    if (rst.next())
                    {
                        ret = rst.getLong(1);
                    }
                    // The break takes effect after finally, so the connection is already released
                    // when ret is returned.
                    break;
                }
                else {                    
                    throw new FetchException("E7240");
                }
           }
            catch(SQLException sqle){
                try {
                    // On true the loop starts a fresh attempt; on false the original SQLException
                    // is wrapped in a FetchException and thrown.
                    if(!DatabaseManagerFactory.getInstance().failedDatabaseConnection(conn, sqle))
                    {  
                        throw new FetchException(sqle, "Exception while executing sql : ");
                    }
                } catch (SQLException e) {
                    // A failure in the check itself is logged, but the FetchException still
                    // carries the query's SQLException as its cause.
                    Log.error("Error while checking failed database connection",e);
                    throw new FetchException(sqle, "Exception while executing sql : ");
                }    
            }
            finally{
                try{
                    if (null != rst) 
                        rst.close();
                }catch (SQLException sqle){
                    Log.error("Error while closing result set",sqle);
                }
                try{
                    if (null != prepStmt) 
                        prepStmt.close();
                }
                catch (SQLException sqle){
                    Log.error("Error while closing Prepared statement",sqle);
                }
                // conn is not cleared here; the reset at the top of the loop covers the next pass.
                if (conn != null) {
                    DatabaseManagerFactory.getInstance().release(conn);
                }
            } //end finally block
        } //end outer while()
        return ret;
	}

	public long getNextValForSequenceWithRetries(String sequenceName) throws FetchException {
		Connection conn = null;
        PreparedStatement prepStmt = null;
        ResultSet rst = null;
        long ret = -1;
        // Counts attempts and is never reset inside the loop.
        int retryCount = 0;
        
        while(true){
            try{
            	// Incremented before getConnection, so a failure on the first try reports 1, on
            	// the second 2, and so on.
            	retryCount++;
                conn = null;
                conn = DatabaseManagerFactory.getInstance().getConnection();
                if (conn != null && !conn.isClosed()){                	
                	prepStmt = conn.prepareStatement("select "+sequenceName+".nextval from dual");
                    rst = prepStmt.executeQuery();
                    if (rst.next())
                    {
                        ret = rst.getLong(1);
                    }
                    break;
                }
                else {                    
                    throw new FetchException("E7240");
                }
           }
            catch(SQLException sqle){
                try {
                    // The three-argument overload receives retryCount along with the connection
                    // and exception; its boolean result drives the loop as in
                    // getNextValForSequence.
                    if(!DatabaseManagerFactory.getInstance().failedDatabaseConnection(conn, sqle, retryCount))
                    {  
                        throw new FetchException(sqle, "Exception while executing sql : ");
                    }
                } catch (SQLException e) {
                    Log.error("Error while checking failed database connection",e);
                    throw new FetchException(sqle, "Exception while executing sql : ");
                }    
            }
            finally{
                try{
                    if (null != rst) 
                        rst.close();
                }catch (SQLException sqle){
                    Log.error("Error while closing result set",sqle);
                }
                try{
                    if (null != prepStmt) 
                        prepStmt.close();
                }
                catch (SQLException sqle){
                    Log.error("Error while closing Prepared statement",sqle);
                }
                if (conn != null) {
                    DatabaseManagerFactory.getInstance().release(conn);
                }
            } //end finally block
        } //end outer while()
        return ret;
	}
}
