package com.quateren.core.database;

/**
 *
 * Thrown when no connection is available in pool
 * @exclude
 *
 */
public class ConnectionsExhausetdException extends RuntimeException {

	/**
	 * Unchecked, so pool callers need not declare or catch it.
	 */
	public ConnectionsExhausetdException(String message) {
		super(message);
	}

}
