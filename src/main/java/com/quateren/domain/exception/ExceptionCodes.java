/*
 * Defines string codes for database and service-locator failures, each made of a shared prefix and
 * a distinct number; the database codes share name stems with the keys in ExceptionMessageKeys.
 */
package com.quateren.domain.exception;

/*
 *
 * List of exception codes thrown by the framework.
 */
public interface ExceptionCodes {

    // Database related exceptions
    public static final String DB_CONSTRAINT_VIOLATION_EXCEPTION_CODE = "CORELIB-1";
    public static final String DB_CREATE_EXCEPTION_CODE = "CORELIB-2";
    public static final String DB_UPDATE_EXCEPTION_CODE = "CORELIB-3";
    public static final String DB_REMOVE_EXCEPTION_CODE = "CORELIB-4";
    public static final String DB_FETCH_EXCEPTION_CODE = "CORELIB-5";
    public static final String DB_FETCHALL_EXCEPTION_CODE = "CORELIB-6";
    public static final String DB_OPTIMISTIC_CONCURRENCY_EXCEPTION = "CORELIB-7";
    public static final String DB_NO_DATA_FOUND_EXCEPTION = "CORELIB-8";
    /**
     * Of the constants here, only this one has no matching key in ExceptionMessageKeys.
     */
    public static final String SERVICE_LOCATOR_EXCEPTION_CODE = "CORELIB-21";



}
