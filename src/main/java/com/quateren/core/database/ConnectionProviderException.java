package com.quateren.core.database;

import com.quateren.core.lang.QuaterenException;

/**
 * @exclude
 */
public class ConnectionProviderException extends QuaterenException {

	/**
	 * Keeps the underlying QuaterenException together with the message.
	 */
	public ConnectionProviderException(String aMessage, QuaterenException aException) {
		super(aMessage, aException);

	}

	public ConnectionProviderException(String aMessage) {
		super(aMessage);
	}

}
