/*
 * Hands out sequence numbers by keeping one SQLSequence object per sequence name in a synchronized
 * map and passing each next-value request to it. The first request for a name reads that
 * sequence's block size from ARSEQUENCTTABLE and builds the object with it and the stored
 * procedure name set by init, so init must run before any sequence is created.
 * getNextValForSequenceDB skips the cache and calls the stored procedure itself. Both database
 * methods borrow a pooled connection from DatabaseManagerFactory and release it in finally. They
 * loop to try again only while the factory classifies the SQLException as a connection failure.
 */
package com.quateren.dboperations;

import com.quateren.database.DatabaseManagerFactory;
import com.quateren.services.exception.FetchException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SQLServerSequenceGenerator implements SequenceGenerator  {

	/**
	 * Property key that init reads to get the name of the stored procedure called for sequence
	 * values.
	 */
	public static final String STORED_PROC_NAME = "storedprocname";
	private static Logger Log = LogManager.getLogger(SQLServerSequenceGenerator.class);

	private String storedProcName;
	/**
	 * Maps a sequence name to its SQLSequence. The synchronized wrapper makes each single get or
	 * put atomic, while creating an entry is guarded by the lock in createSeqInMemory.
	 */
	private Map memSequence= Collections.synchronizedMap(new HashMap());
	
	@Override
	public void init(Properties props){
		storedProcName = props.getProperty(STORED_PROC_NAME);
	}

	/**
	 * Checks the map again under the instance lock, so two threads that both missed in
	 * getNextValForSequence end up with the same SQLSequence. The block size query runs on every
	 * call, even when another thread has already stored the entry.
	 */
	private synchronized SQLSequence createSeqInMemory(String seqName) throws FetchException {
		long blockSize = getSequenceBlockSize(seqName);
		
		SQLSequence seq=(SQLSequence)memSequence.get(seqName);
		if (null==seq){
			seq=new SQLSequence(seqName, storedProcName, blockSize);
			memSequence.put(seqName, seq);
		}
		return seq;
	}

	@Override
	public long getNextValForSequence(String seqName) throws FetchException {
		// Unlocked fast path: only a miss pays for the synchronized creation and the block size
		// query.
		SQLSequence seqObject=(SQLSequence)memSequence.get(seqName);
		if (null==seqObject){
			seqObject=createSeqInMemory(seqName);
		}
		return seqObject.getNextSeq();
	}

	/**
	 * Calls the stored procedure as {? = call proc(?)}, passing the sequence name and returning
	 * the procedure's integer return value.
	 */
	public long getNextValForSequenceDB(String seqName) throws FetchException {
		
		Connection conn = null;
		CallableStatement cst = null;
		ResultSet rs = null;
		long seqNo=0L;

		// Retries with a fresh connection as long as the failure is reported as a connection failure
		for (;;) {
			try {
					conn=DatabaseManagerFactory.getInstance().getConnection();
					// A null or closed connection fails at once with a FetchException, which the
					// retry loop does not catch.
					if (conn == null || conn.isClosed()) {
						throw new FetchException("E7240");
					}
					cst = conn.prepareCall("{? = call "+this.storedProcName+"(?) }");
					cst.registerOutParameter(1, Types.INTEGER);
					cst.setString(2, seqName);
					cst.execute();
					seqNo = cst.getLong(1);
					return seqNo;

				} catch (SQLException sqle) {
					try {
						Log.error("Exception while executing sql : ",sqle);
						// True means the factory treats the error as a lost connection, and the
						// loop repeats with a newly obtained connection. Otherwise the SQL error
						// is wrapped and thrown.
						if (!DatabaseManagerFactory.getInstance().failedDatabaseConnection(conn, sqle)) {
							throw new FetchException(sqle, "Exception while executing sql : ");
						}
					} catch (SQLException sqle1) {
						Log.error("Exception while executing sql : ",sqle1);
						// If classifying the error itself fails, the original SQL error is wrapped
						// rather than the secondary one.
						throw new FetchException(sqle, "Exception while executing sql : ");
					}
				} finally {
					try {
						if (rs != null)	rs.close();
					} catch (SQLException sqle) {
					//do nothing
					}
					try {
						if (cst != null) cst.close();
					} catch (SQLException sqle) {
					//do nothing
					}
					// Releasing in finally returns the connection after success, retry and failure
					// alike. Clearing the variable keeps the released connection from being
					// referenced again.
					if (conn != null)DatabaseManagerFactory.getInstance().release(conn);
					conn = null;
				}
				
			}
	
	}

	@Override
	public long getNextValForSequenceWithRetries(String seqName)
			throws FetchException {
		// Same lookup as getNextValForSequence, but the value comes from the SQLSequence's
		// retrying variant.
		SQLSequence seqObject=(SQLSequence)memSequence.get(seqName);
		if (null==seqObject){
			seqObject=createSeqInMemory(seqName);
		}
		return seqObject.getNextSeqWithRetries();
	}

	/**
	 * Returns increment_val of the matching row, or 1000 when no row has this sequence_id. For
	 * example, no row gives 1000 and a row with increment_val 50 gives 50.
	 */
	public long getSequenceBlockSize(String seqName) throws FetchException {
		
		Connection conn = null;
		PreparedStatement cst = null;
		ResultSet rs = null;
		long blockSize=1000L;

		// Retries with a fresh connection as long as the failure is reported as a connection failure
		for (;;) {
			try {
					conn=DatabaseManagerFactory.getInstance().getConnection();
					if (conn == null || conn.isClosed()) {
						throw new FetchException("E7240");
					}
					cst = conn.prepareStatement("select * from ARSEQUENCTTABLE WHERE sequence_id = ?");
					cst.setString(1, seqName);
					rs = cst.executeQuery();
					if(rs.next()){
						blockSize = rs.getInt("increment_val");
					}
					return blockSize;

				} catch (SQLException sqle) {
					try {
						Log.error("Exception while executing sql : ",sqle);
						if (!DatabaseManagerFactory.getInstance().failedDatabaseConnection(conn, sqle)) {
							throw new FetchException(sqle, "Exception while executing sql : ");
						}
					} catch (SQLException sqle1) {
						Log.error("Exception while executing sql : ",sqle1);
						throw new FetchException(sqle, "Exception while executing sql : ");
					}
				} finally {
					try {
						if (rs != null)	rs.close();
					} catch (SQLException sqle) {
					//do nothing
					}
					try {
						if (cst != null) cst.close();
					} catch (SQLException sqle) {
					//do nothing
					}
					if (conn != null)DatabaseManagerFactory.getInstance().release(conn);
					conn = null;
				}
			}

	}
}
