package com.quateren.domain.exception;

/**
 * Checked parent of the library's domain and service exceptions: a message (often a message key)
 * and an optional exception code.
 */
public class BaseException extends Exception {

    private String exceptionCode;

    public BaseException(String message) {
        super(message);
    }

    public BaseException(Throwable cause, String message) {
        super(message, cause);
    }

    public BaseException(String exceptionCode, String message) {
        this(null, exceptionCode, message);
    }

    public BaseException(Throwable cause, String exceptionCode, String message) {
        super(message, cause);
        this.exceptionCode = exceptionCode;
    }

    /**
     * @return the exception code, null when none was given
     */
    public String getExceptionCode() {
        return exceptionCode;
    }
}
