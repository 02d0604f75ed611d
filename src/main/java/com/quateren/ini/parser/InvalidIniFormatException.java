package com.quateren.ini.parser;

import java.io.IOException;

/**
 * <CODE>InvalidIniFormatException</CODE> is thrown when an invalid format
 * is encountered in the file.
 */
public class InvalidIniFormatException extends IOException {
    /**
     * Creates a new <CODE>InvalidIniFormatException</CODE> instance with the
     * given <CODE>Throwable</CODE> object as the cause.
     * 
     * @param ex
     *            <CODE>Throwable</CODE> associated with the scenario.
     */
    public InvalidIniFormatException(Throwable ex) {
        // Sets only the cause and leaves the message null. initCause works once, so a second call
        // on this object throws IllegalStateException.
        this.initCause(ex);
    }

    /**
     * Creates a new <CODE>InvalidIniFormatException</CODE> instance with the
     * message.
     * 
     * @param message
     *            Message to be contained in the <CODE>Exception</CODE>
     *            object.
     */
    public InvalidIniFormatException(String message) {
        super(message);
    }
}
