/*
 * Presents a primary and a backup ConnectionProvider as one provider, handing out connections from
 * whichever one is current. getConnection uses the current provider; if that provider reports not
 * alive, or its getConnection throws, doSwitchOver moves to the other one. It reinitializes that
 * other provider if needed, and throws an SQLException with both unavailability reasons if it
 * still cannot be used. Disposal and failure notices go to the provider that made the connection,
 * read from the PooledConnection. When autoRevert is set, a daemon timer moves back to the primary
 * once it is alive again, locking the same instance monitor as getConnection.
 */
package com.quateren.core.database;

import com.quateren.core.lang.QuaterenException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FailoverConnectionProvider implements ConnectionProvider
{
	private static Logger logger = LogManager.getLogger(FailoverConnectionProvider.class);
	private ConnectionProvider primaryConnProv;
	private ConnectionProvider backupConnProv;
	/**
	 * Starts as the primary; changed only by doSwitchOver, the revert task and
	 * setCurrConnProvider.
	 */
	private ConnectionProvider currConnProvider;
	private boolean autoRevert = false; //default is false.

	/**
	 * The Monitor daemon will ensure that the current connection is pointing to Primary
	 * Connection Provider. If it finds that its pointing to Backup, it will check
	 * if the primary is alive. If so, it will revert back to it. 
	 */
	Timer autoRevertMonitorTimer;
	/**
	 * Used as both the first delay and the period, in milliseconds: the first check runs one
	 * minute after construction, then once every minute.
	 */
	private static final int AUTO_REVERT_MONITOR_SLEEPTIME = 60000;
	
	private String name;
	
	
	public FailoverConnectionProvider(ConnectionProvider primaryConnProv, 
			ConnectionProvider backupConnProv)
	{
		this(primaryConnProv, backupConnProv, false);
	}
	
	public FailoverConnectionProvider(ConnectionProvider primaryConnProv, 
								ConnectionProvider backupConnProv, boolean autoRevert)
	{
		this.primaryConnProv = primaryConnProv;
		this.backupConnProv = backupConnProv;
		// Always starts on the primary, without checking whether it or the backup is alive.
		this.currConnProvider = primaryConnProv;
		this.autoRevert = autoRevert;
		if(autoRevert){
			startAutoRevertMonitorTask();
		}
	}
	
	//Note that daemon is true for us.
	private void startAutoRevertMonitorTask(){
		logger.debug("Starting Auto Revert Monitor daemon");
		// A daemon timer, so its thread does not keep the JVM running; close cancels it.
		autoRevertMonitorTimer = new Timer(true);
		TimerTask autoRevertMonitorTask = new AutoRevertMonitorTask();
		autoRevertMonitorTimer.schedule(autoRevertMonitorTask, 
					AUTO_REVERT_MONITOR_SLEEPTIME, 
					AUTO_REVERT_MONITOR_SLEEPTIME);
	}
	
	@Override
	public synchronized void disposeConnection(Connection conn) throws SQLException 
	{
		// The cast expects a PooledConnection, whose getProvider names the provider that created
		// it. A connection taken from the primary therefore goes back to the primary even after
		// the current provider has moved to the backup.
		PooledConnection pooledConnection = (PooledConnection) conn;
		pooledConnection.getProvider().disposeConnection(conn);
	}

	@Override
	public synchronized Connection getConnection() throws SQLException
	{	
		// Example: the primary is current and alive but its getConnection throws, so doSwitchOver
		// moves to the backup and the line after this block borrows from the backup.
		if(currConnProvider.isAlive())
		{
			try{
				return currConnProvider.getConnection();
			}catch(SQLException sql){
				doSwitchOver();	
			}
		}
		else
			doSwitchOver();
		
		// Reached only if doSwitchOver did not throw; a failure here goes to the caller with no
		// second switch.
		return currConnProvider.getConnection();
	}
	
	private void doSwitchOver() throws SQLException
	{
		// The direction depends only on identity with the primary, so any other current provider,
		// including one set through setCurrConnProvider, leads to the primary.
		if(currConnProvider==primaryConnProv)
			swithOverToBackup();
		else
			switchOverToPrimary();
	}
	
	private void switchOverToPrimary() throws SQLException
	{
		logger.info("Backup connection provider is unavailable : " +
				"Reason - "+backupConnProv.getUnavailabilityReason() +
				" Checking if Primary connection provider is available");
		
		if(primaryConnProv.isAlive())
		{
			logger.info("Primary connection provider is available; " +
						"Switching to Primary connection provider");
			currConnProvider = primaryConnProv;
		}
		else
		{
			logger.info("Primary connection provider is unavailable. " +
					"Trying to reinitialize");
			// A successful reinitialize switches at once, without checking isAlive again.
			if(reinitializeConnProvider(primaryConnProv))
			{
				logger.info("Reinitialized; Switching to Primary connection provider");
				currConnProvider = primaryConnProv;
			}
			else
				logAndThrowException();
		}
	}
	
	private void swithOverToBackup() throws SQLException
	{
		logger.info("Primary connection provider is unavailable : " +
				"Reason - "+primaryConnProv.getUnavailabilityReason() +
				" Checking if Backup connection provider is available");
		
		if(backupConnProv.isAlive())
		{
			logger.info("Backup connection provider is available; " +
					"Switching to Backup connection provider");
			currConnProvider = backupConnProv;
		}
		else
		{
			logger.info("Backup connection provider is unavailable. " +
					"Trying to reinitialize");
			// Same steps as switchOverToPrimary, in the other direction: check isAlive, else
			// reinitialize, else throw.
			if(reinitializeConnProvider(backupConnProv))
			{
				logger.info("Reinitialized; Switching to Backup connection provider");
				currConnProvider = backupConnProv;
			}
			else
				logAndThrowException();
		}	
	}
	
	private void logAndThrowException() throws SQLException
	{
		// The reasons are read again at throw time, so they reflect each provider's state after
		// the reinitialize attempt.
		String msg1 = "Both Primary & Backup connection provider are unavailable";
		String msg2 = "Reason for Primary : " +primaryConnProv.getUnavailabilityReason();
		String msg3 = "Reason for Backup : "+backupConnProv.getUnavailabilityReason();
		
		if(logger.isInfoEnabled())
		{
			logger.info("Reinitialization failed");
			logger.info(msg1);
			logger.info(msg2);
			logger.info(msg3);
		}
		// One SQLException carries all three messages, joined by "; ".
		throw new SQLException(msg1+"; "+msg2+"; "+msg3);
	}
	/**
	 * returns true if reinitialization was successful.
	 */
	private boolean reinitializeConnProvider(ConnectionProvider connProv)
	{
		// A failed reinitialize is logged at info and reported only as false; its SQLException
		// does not reach the caller.
		try {
			connProv.reinitialize();
		} catch (SQLException e) {
			logger.info(e.getMessage(), e);
			return false;
		}
		return true;
	}
	
	@Override
	public synchronized void notifyFailureException(Connection conn, SQLException sqle) throws SQLException
	{
		PooledConnection pooledConnection = (PooledConnection) conn;
		pooledConnection.getProvider().notifyFailureException(conn, sqle);		
	}

	@Override
	public boolean supportsAggressiveRelease()
	{
		return false;
	}

	@Override
	public boolean supportsFailover() 
	{
		return true;
	}

	@Override
	public boolean isAlive()
	{
		// True if either provider is alive, even while the current one is down.
		return primaryConnProv.isAlive() || backupConnProv.isAlive();
	}
	
	public String getUnavailabilityReason()
	{
		return "Primary : "+primaryConnProv.getUnavailabilityReason()+
				" & Backup :"+backupConnProv.getUnavailabilityReason();
	}

	@Override
	public void reinitialize() throws SQLException 
	{
		throw new UnsupportedOperationException("As of now not supported");
		
	}

	@Override
	public synchronized void close() throws ConnectionProviderException 
	{
		// Cancelled first, so the revert task does not swap providers while they are being closed.
		if(autoRevertMonitorTimer != null)
			autoRevertMonitorTimer.cancel();
		
		boolean errorPrimary = false;
		
		try{
			primaryConnProv.close();
		}catch(QuaterenException e){
			errorPrimary = true;
			throw new ConnectionProviderException("While closing  Primary Connectoin Provider", e);
		}
		finally{
			// The backup is closed in finally, so it is still attempted when closing the primary
			// throws; if both fail, the exception from this block is the one thrown, with the
			// combined message.
			try{
				backupConnProv.close();
			}catch(QuaterenException e){
				if(errorPrimary)
					throw new ConnectionProviderException("While closing  Primary and Backup Connectoin Provider", e);
				else
					throw new ConnectionProviderException("While closing  Backup Connectoin Provider", e);
			}
		}
	}
	
	/**
	 * Package-level accessors that do not take the instance lock, unlike getConnection and the
	 * revert task.
	 */
	ConnectionProvider getCurrConnProvider()
	{
		return currConnProvider;
	}

	void setCurrConnProvider(ConnectionProvider currConnProvider)
	{
		this.currConnProvider = currConnProvider;
	}

	@Override
	public String getName() 
	{
		return name;
	}
	
	private class AutoRevertMonitorTask extends TimerTask{
		public void run() {
			// Locks the outer instance, the same monitor as getConnection, so a revert cannot
			// interleave with a switch.
			synchronized(FailoverConnectionProvider.this){
			logger.debug("Auto Revert; Checking if the current provider is Backup Provider.");
			if(currConnProvider == backupConnProv){
				logger.debug("Bacup is the current provider, checking if Primary is alive.");
				// Only checks isAlive; unlike doSwitchOver it never reinitializes the primary.
				if(primaryConnProv.isAlive()){
					logger.debug("Primary Provider is alive; Reverting to Primary provider.");
					currConnProvider = primaryConnProv;
				}else{
					logger.debug("Primary Provider is not alive yet.");
				}
			}else{
				logger.debug("Primary provider is current; Returning.");
			}
			}
		}		
	}
}
