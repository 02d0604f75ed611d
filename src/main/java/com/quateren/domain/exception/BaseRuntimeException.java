package com.quateren.domain.exception;

/**
 * Unchecked wrapper for failures that callers are not expected to handle.
 */
public class BaseRuntimeException extends RuntimeException {

    public BaseRuntimeException(Throwable cause, String message) {
        super(message, cause);
    }
}
