/*
 * Pools FlexiThread objects through commons-pool, with a ThreadFactory that makes a new one
 * whenever no idle thread is available. Borrowing and returning log any exception instead of
 * throwing it.
 */
package com.quateren.notification.processor.util;

import com.quateren.logger.QuaterenLogger;
import com.quateren.thread.util.FlexiThread;

import org.apache.commons.pool.impl.GenericObjectPool;

public class GenericThreadPool extends GenericObjectPool {

	public GenericThreadPool() {
		super(getThreadFactory());
	}

	public GenericThreadPool( int maxActive ) {
		super(getThreadFactory(), maxActive);
	}

	public GenericThreadPool( Config config ) {
		super(getThreadFactory(), config);
	}
	
	private static ThreadFactory getThreadFactory(){
		return new ThreadFactory();
	}
	
	/**
	 * Returns null on failure; ThreadUtil then creates a thread itself.
	 */
	public FlexiThread borrowThread(){
		try {
			return (FlexiThread)borrowObject();
		} catch (Exception e) {
			QuaterenLogger.logException(e, "ARAF::Exception in borrowing pooled SMTPtransport");
		}
		return null;
	}
	
	public void returnThread(Thread thread){
		try {
			returnObject(thread);
		} catch (Exception e) {
			QuaterenLogger.logException(e, "ARAF::Exception in returning pooled SMTPtransport");
		}
	}
}
