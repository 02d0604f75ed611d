package com.quateren.core.database;

import com.quateren.core.lang.QuaterenException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Super class for Database Managers; deals with database fail overs.
 */
public abstract class FailoverDatabaseManager extends AbstractDatabaseManager
{
	private static final Logger logger = LogManager.getLogger(FailoverDatabaseManager.class);
	
	/**
	 * Contains the error code that indicate a failover <tt>Key</tt> is
	 * <tt>Integer</tt> error code
	 */

	private Hashtable hashDBFOErrCodes;

	/**
	 * Contains the sql state that indicate a failover <tt>Key</tt> is
	 * <tt>String</tt> sql state
	 */
	private Hashtable hashDBFOSqlStates;

	/**
	 * Rebuilds both tables on every call: first the fixed default codes, then the TYPE=1 rows of
	 * ARDBERRCODES on top.
	 */
	protected synchronized void loadDBFailoverInfo() throws QuaterenException
	{
		logger.debug("Loading DBFailover codes");

		hashDBFOErrCodes = new Hashtable();
		hashDBFOSqlStates = new Hashtable();

		/*
		 * Hardcoded default error codes that indicate failover
		 */
		int defaultErrorCodes[] = { 1033, 1034, 1089, 1017, 17002, 17410 };

		/* Load the default error codes */
		for (int i = 0; defaultErrorCodes != null && i < defaultErrorCodes.length; i++)
		{
			Integer errorCode = new Integer(defaultErrorCodes[i]);
			// Key and value are the same Integer; failedDatabaseConnection only checks whether the
			// key is present.
			hashDBFOErrCodes.put(errorCode, errorCode);
		}


		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int maxTries = 3;
		int ctr=0;
		// Up to 3 attempts. A retry happens only for an SQLException with a failover error code,
		// after the provider has been notified, so the next getConnection may go to the other
		// database.
		while(ctr++ < maxTries)
		{
			try
			{
				conn = getConnectionProv().getConnection();
				stmt = conn.prepareStatement("SELECT * FROM ARDBERRCODES WHERE TYPE=1");
				rs = stmt.executeQuery();
	
				while (rs.next())
				{
					int tmp = rs.getInt("ERRCODE");
					String state = StringUtils.upperCase(StringUtils.trim(rs.getString("ERRSTATE")));
	
					hashDBFOErrCodes.put(new Integer(tmp), new Integer(tmp));
					if (hashDBFOSqlStates != null && state != null)
						hashDBFOSqlStates.put(state, state);
				}
			}
			catch(java.sql.SQLException sqle)
			{
				logger.error("Exception occured while retrieving DBFailoverInfo", sqle);
				try
				{
					if(failedDatabaseConnection(conn, sqle))
					{
						if(ctr == maxTries)
						{
							String msg = "Error while loading DBFailOver info from database even after "+maxTries+" attempts";
							logger.error(msg);
							throw new QuaterenException(msg, sqle);
						}
						else
						{
							logger.debug("Trying again to load the error codes");
							// continue still runs the finally block, so the resources of the
							// failed attempt are released before the next try.
							continue;
						}
					}
				}
				catch (SQLException excp)
				{
					// a failure while notifying is ignored; the original exception is reported below
				}
				// Reached for error codes that are not failover codes, and when the failure
				// notification itself throws.
				throw new QuaterenException("SQLException occured while retrieving DBFailoverInfo", sqle);
			} 
			finally
			{
				DBHelper.dbclean(rs, stmt, conn);
				rs = null;
				stmt = null;
				conn = null;
			}
			// Reached only after a successful read; it leaves the retry loop.
			break;
		}
		logger.info("Successfully loaded DBFO error codes");
	}

	public boolean failedDatabaseConnection(java.sql.Connection conn, java.sql.SQLException sqle) throws java.sql.SQLException
	{
		int errorCode = sqle.getErrorCode();
		logger.debug("SQL Error Code : " + errorCode);
		logger.debug("SQL State : " + sqle.getSQLState());

		// Only error codes decide a failover; the SQL states loaded above are not looked at here.
		boolean isFailOver = hashDBFOErrCodes.containsKey(new Integer(errorCode));
		if (isFailOver)
		{
			getConnectionProv().notifyFailureException(conn, sqle);
			return true;
		}

		return false;
	}

	/**
	 * Not suppoerted anymore. Use
	 * {@link #failedDatabaseConnection(Connection, SQLException)} method to
	 * indicate connection failure.
	 * 
	 * @see ConnectionProvider#notifyFailureException(java.sql.Connection, java.sql.SQLException)
	 */
	public boolean failedDatabaseConnection(java.sql.Connection conn, int errorCode) throws java.sql.SQLException
	{
		throw new UnsupportedOperationException("Use failedDatabaseConnection(Connection conn, SQLException sqle) instead");
	}

	/**
	 * Not supported anymore. Use
	 * {@link #failedDatabaseConnection(Connection, SQLException)} method to
	 * indicate connection failure.
	 * @see ConnectionProvider#notifyFailureException(java.sql.Connection, java.sql.SQLException)
	 */
	public boolean failedDatabaseConnection(java.sql.Connection conn, java.sql.SQLException sqle, int retryCount) throws java.sql.SQLException
	{
		throw new UnsupportedOperationException("Use failedDatabaseConnection(Connection conn, SQLException sqle) instead");
	}
}
