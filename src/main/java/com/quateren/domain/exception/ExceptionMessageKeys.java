/*
 * Holds dotted lookup keys for the messages of database failures. Each key matches the database
 * code in ExceptionCodes that has the same name stem, so a code and its message key can be passed
 * together.
 */
package com.quateren.domain.exception;

public interface ExceptionMessageKeys {

    // Database related exceptions
    public static final String DB_CONSTRAINT_VIOLATION_EXCEPTION_MESSAGE = "corelib.exception.dbconstraintviolation";
    public static final String DB_CREATE_EXCEPTION_MESSAGE = "corelib.exception.create";
    public static final String DB_UPDATE_EXCEPTION_MESSAGE = "corelib.exception.update";
    public static final String DB_REMOVE_EXCEPTION_MESSAGE = "corelib.exception.remove";
    public static final String DB_FETCH_EXCEPTION_MESSAGE = "corelib.exception.fetch";
    public static final String DB_FETCHALL_EXCEPTION_MESSAGE = "corelib.exception.fetchall";
    public static final String DB_OPTIMISTIC_CONCURRENCY_EXCEPTION_MESSAGE = "corelib.exception.optimisticconcurrency";
    /**
     * This key pairs with DB_NO_DATA_FOUND_EXCEPTION. Like the optimistic-concurrency pair, the
     * code's name has no CODE suffix while the key's name ends in MESSAGE.
     */
    public static final String DB_NO_DATA_FOUND_EXCEPTION_MESSAGE = "corelib.exception.nodatafound";


}
