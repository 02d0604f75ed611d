package com.quateren.database;

/**
 * A generic exception which is thrown by the database layer.
 * 
 */
public class DatabaseException extends Exception {

    /**
     * Constructor
     * 
     * @param msg
     *            the message
     */
    public DatabaseException(String msg) {
        // Only the message is kept, and no cause is chained.
        super(msg);

    }

}
