package com.quateren.database;

/**
 * Signals a database error that is specific to the connection pool.
 */
public class ConnectionPoolException extends DatabaseException {

  /**
   * Package-private, so only classes in this package create it.
   */
  ConnectionPoolException(String msg) {
    super(msg);
  }
}
