package com.quateren.crypto.api;

/** Base class for Cryptographic utility exceptions.
 */
public class CryptoUtilException extends Exception {

    // error code associated with the exception
    private String errCode = null;
    
    /**
     * Constructor.
     * 
     * @param errCode wrapped error code of the exception
     * @param message custom message
     */
    public CryptoUtilException(String errCode, String message) {
        super(message);
        // The code is stored as given; null is not rejected, so getErrorCode may return null.
        this.errCode = errCode;
    }
    
    /**
     * Constructor.
     * 
     * @param errCode wrapped error code of the exception
     * @param message custom message
     * @param t embedded Throwable object
     */
    public CryptoUtilException(String errCode, String message, Throwable t) {
        // Keeping t as the cause preserves the original stack trace, and lets CryptoFactory
        // inspect it with getCause.
        super(message, t);
        this.errCode = errCode;
    }

    /**
     * Retrieve the error code.
     * 
     * @return the wrapped error code.
     */
    public String getErrorCode() {
        return this.errCode;
    }
}
