package com.quateren.util.report;

/**
 * Thrown by Report.printReport for a format it does not know; the message is always fixed.
 */
public class UnknownFormatException extends Exception {
    public UnknownFormatException() { super("Unknown/unsupported report format");    }
} 

//end of class UnknownFormatException
