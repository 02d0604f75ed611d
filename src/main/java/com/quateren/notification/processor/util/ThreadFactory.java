/*
 * Supplies new FlexiThread objects to GenericThreadPool; activation, passivation and destruction
 * leave them untouched.
 */
package com.quateren.notification.processor.util;

import com.quateren.thread.util.FlexiThread;

import org.apache.commons.pool.PoolableObjectFactory;

public class ThreadFactory implements PoolableObjectFactory {

	public Object makeObject() throws Exception {
		return new FlexiThread();
	}

	public void destroyObject( Object object ) throws Exception {
		//return pool nothing to do here
	}

	/**
	 * Any non-null object counts as valid, whatever state its thread is in.
	 */
	public boolean validateObject( Object object ) {
		return object!=null;
	}

	public void activateObject( Object object ) throws Exception {
	}

	public void passivateObject( Object object ) throws Exception {
	}

}
