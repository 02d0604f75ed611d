/*
 * Provides static database helpers for code built on DBHandler. Sequence values come either from
 * the factory's sequence generator or from two private readers that query a pooled connection from
 * getDbMan() directly. Those readers retry on a new connection each time the manager's
 * failedDatabaseConnection treats an SQLException as a lost connection. dbdown applies the same
 * check for callers and reports the answer, and dbclean closes a result set and statement and
 * returns the connection.
 */
package com.quateren.database;

import com.quateren.dboperations.DBHandler;
import com.quateren.dboperations.DBOperationFactory;
import com.quateren.logger.QuaterenLogger;
import com.quateren.services.exception.FetchException;
import com.quateren.util.QuaterenException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * 
 * Class to perform database operation independent of the underlying
 * database Vendor (of some applciation).
 * It does so through DBOperationFactory
 * 
 */
public class DBHelper extends DBHandler  { 
	 
	/**
	 * The generator's result is cast to int, and a FetchException is rethrown wrapped in an
	 * QuaterenException.
	 */
	public static int getNextValForSequence(String seqName) throws QuaterenException{
		try{
			return (int)DBOperationFactory.getSequenceGenerator().getNextValForSequence(seqName);
		}catch(FetchException fe){
			throw new QuaterenException(fe);
		}
	}
		
	// Oracle only: reads the next value of the named sequence.
	private static final int getNextValFromOracleSeq(String seqName) throws QuaterenException {
		Connection		conn	= null;
		PreparedStatement		stmt	= null;
		ResultSet		rs		= null;
		int				ret		= -1;
		
		while(true){
			try {
				// Each pass takes its own connection, because the finally block has already
				// released the previous one before continue starts the next pass.
				conn = getDbMan().getConnection();
				// A null or closed connection is not retried: the E7240 thrown here is not an
				// SQLException, so the handler below does not see it.
				if(conn != null && !conn.isClosed())
					;
				else
					throw new QuaterenException("E7240");
				
				stmt = conn.prepareStatement( "Select " + seqName + ".nextval from dual");
				
				rs = stmt.executeQuery();
				// With no row returned, the method answers -1, the initial value of ret.
				if( rs.next() ) ret = rs.getInt(1);
				
				return ret;
			} catch (SQLException sqle) {
				QuaterenLogger.logError("Error in getUser", sqle);
				try{
					// True makes the loop try again, so only failedDatabaseConnection returning
					// false or throwing ends the retries.
					if (getDbMan().failedDatabaseConnection(conn, sqle))
						continue;
				}catch (SQLException e2) {
					throw new QuaterenException("E7240");
	  	 		}
				
				throw new QuaterenException("E7240");
				
			}finally{
			// This runs on return, throw and continue alike, so a retry never holds two
			// connections at once.
			try {
					if (rs != null) rs.close();
					if (stmt != null) stmt.close();
				} catch(SQLException sqle){ }	
				if (conn != null)
					getDbMan().release(conn);
			}
		}
	}
	
	// SQL Server: gets the next value through the nextVal stored procedure.
	private static final int getNextValFromSqlServerProc(String seqName) throws QuaterenException{
		Connection		conn	= null;
		PreparedStatement		stmt	= null;
		ResultSet		rs		= null;
		// Parameter 1 is the procedure's integer result and parameter 2 is the sequence name,
		// matching the registerOutParameter and setString calls below.
		String			procedureCall = "{ ? = CALL nextVal(?) }";
		int 			seqVal = -1;
	
			while(true){
				try {
				conn = getDbMan().getConnection();
				if(conn != null && !conn.isClosed())
					;
				else
					throw new QuaterenException("E7240");
				CallableStatement cst = conn.prepareCall(procedureCall);
				// Holding the callable statement in stmt lets the finally block close it.
				stmt = cst;
				cst.setString(2,seqName);
				cst.registerOutParameter(1,Types.INTEGER);
				
				cst.executeUpdate();
				seqVal = cst.getInt(1);
			
				return seqVal;
			
			} catch (SQLException sqle) {
				QuaterenLogger.logError("Error in getUser", sqle);
				try{
					if (getDbMan().failedDatabaseConnection(conn, sqle))
						continue;
				}catch (SQLException e2) {
					throw new QuaterenException("E7240");
				}
				
				throw new QuaterenException("E7240");
				
			}finally{
			try {
				if (rs != null) rs.close();
				if (stmt != null) stmt.close();
			} catch(SQLException sqle){ }	
				if (conn != null)
					getDbMan().release(conn);
			}
		}
			
	}
		
	/**
	 * Returns true when the manager treats sqle as a lost connection, so the caller may retry. If
	 * the manager does not, it logs and throws E7240, and it returns false if the check itself
	 * fails with an SQLException.
	 */
	public static boolean dbdown(String method, SQLException sqle, DatabaseConnection conn) throws QuaterenException
	{
		try
		{
			if( !getDbMan().failedDatabaseConnection(conn, sqle) )
			{
				QuaterenLogger.logError("DB Error in (" + method + "): ", sqle);
				throw new QuaterenException("E7240");
			}
			return true;
		}
		catch(SQLException se)
		{
			return false;
		}
	}
	
	/**
	 * Any argument may be null, and close errors are ignored. The connection goes back through
	 * DatabaseManagerFactory rather than getDbMan(), and the result is always true.
	 */
	public static boolean dbclean(ResultSet rs, Statement stmt, Connection conn)
	{
		if( rs != null )
		{
			try{
				rs.close();
			}catch( SQLException e){
			}
		}
		if( stmt != null )
		{
			try{
				stmt.close();
			}catch( Exception e ){
			}
		}
		if( conn != null )
		{
			DatabaseManagerFactory.getInstance().release(conn);
		}
		return true;
	}

	
}
