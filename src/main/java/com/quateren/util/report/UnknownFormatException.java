package com.quateren.util.report;

/**
 * Package-private, so only this package can catch it by type; the message is always fixed.
 */
class UnknownFormatException extends Exception {
    public UnknownFormatException() { super("Unknown/unsupported report format");    }
} 

//end of class UnknownFormatException
