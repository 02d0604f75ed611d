package com.quateren.database;

/**
 * Any Failure response from the database is thrown by this exception.
 * 
 */
public class DatabaseFailureException extends DatabaseException {

    /**
     * Constructor.
     * 
     * @param msg
     *            the message
     */
    public DatabaseFailureException(String msg) {
        // Passes the message unchanged to DatabaseException and adds no state of its own.
        super(msg);

    }

}
