/*
 * Fetches the next value of a named DB2 sequence by running a VALUES NEXTVAL FOR statement on a
 * connection taken from the DatabaseManagerFactory singleton. Both public methods use the same
 * loop. Each pass borrows a connection, runs the query, reads the first column, and releases the
 * connection in finally. An SQLException goes to the factory's failedDatabaseConnection check: a
 * true answer makes the loop try again with a fresh connection, while a false answer or an
 * SQLException from the check ends it with a FetchException.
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

public class DB2SequenceGeneratorImpl implements SequenceGenerator {
    private static Logger Log = LogManager.getLogger(DB2SequenceGeneratorImpl.class);

    /**
     * Takes no settings; DBOperationFactory passes null here.
     */
    public void init(Properties props) {
    }

    public long getNextValForSequence(String seqName) throws FetchException {

        Connection dbconn = null;
        PreparedStatement prepStmt = null;
        ResultSet rst = null;
        // Stays -1 and is returned as such when the query yields no row.
        long ret = -1;        
        
        // Repeats only after failedDatabaseConnection returns true; a successful read, a
        // FetchException or a failed check leaves the loop.
        while(true)
        {
            try
            {
                dbconn = DatabaseManagerFactory.getInstance().getConnection();
                // isClosed can itself throw SQLException, which then goes through the same failure
                // check as a failed query.
                if (dbconn != null && !dbconn.isClosed()){  
                	// The sequence name is concatenated into the SQL text as given, so it must be
                	// a valid DB2 sequence identifier.
                	prepStmt = dbconn.prepareStatement("VALUES NEXTVAL FOR " + seqName);
                    rst = prepStmt.executeQuery();
                    if (rst.next())
                    {
                        ret = rst.getLong(1);
                    }
                    // The break leaves the loop only after the finally block below has closed the
                    // statement and released the connection.
                    break;
                }
                else {                    
                    throw new FetchException("E7240");
                }
           }
            catch(SQLException sqle)
            {
                try {
                    // On true the catch ends without throwing and the while loop starts another
                    // attempt; on false the original SQLException is wrapped and thrown.
                    if(!DatabaseManagerFactory.getInstance().failedDatabaseConnection(dbconn, sqle))
                    {  
                        throw new FetchException(sqle, "Exception while executing sql : ");
                    }
                } catch (SQLException e) {
                    Log.error("Error while checking failed database connection",e);
                    // Wraps the query's exception rather than the one from the check, so callers
                    // see the original cause.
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
                    Log.error("Error while closing result set",sqle);
                }
                try
                {
                    if (null != prepStmt) 
                        prepStmt.close();
                }//end inner try
                catch (SQLException sqle)
                {
                    Log.error("Error while closing Prepared statement",sqle);
                }
                // Clearing dbconn after release keeps a released connection from reaching
                // failedDatabaseConnection if the next getConnection call throws.
                if (dbconn != null) {
                    DatabaseManagerFactory.getInstance().release(dbconn);
                    dbconn = null;
                }
            } //end finally block
        } //end outer while()
        return ret;
    }

    /**
     * Runs the same steps as getNextValForSequence, including the two-argument
     * failedDatabaseConnection check, and keeps no attempt count.
     */
    public long getNextValForSequenceWithRetries(String seqName) throws FetchException {

        Connection dbconn = null;
        PreparedStatement prepStmt = null;
        ResultSet rst = null;
        long ret = -1;        
        
        while(true)
        {
            try
            {
                dbconn = DatabaseManagerFactory.getInstance().getConnection();
                
                if (dbconn != null && !dbconn.isClosed()){  
                	prepStmt = dbconn.prepareStatement("VALUES NEXTVAL FOR " + seqName);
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
            catch(SQLException sqle)
            {
                try {
                    if(!DatabaseManagerFactory.getInstance().failedDatabaseConnection(dbconn, sqle))
                    {  
                        throw new FetchException(sqle, "Exception while executing sql : ");
                    }
                } catch (SQLException e) {
                    Log.error("Error while checking failed database connection",e);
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
                    Log.error("Error while closing result set",sqle);
                }
                try
                {
                    if (null != prepStmt) 
                        prepStmt.close();
                }//end inner try
                catch (SQLException sqle)
                {
                    Log.error("Error while closing Prepared statement",sqle);
                }
                if (dbconn != null) {
                    DatabaseManagerFactory.getInstance().release(dbconn);
                    dbconn = null;
                }
            } //end finally block
        } //end outer while()
        return ret;
    }

}
