package com.quateren.comm;

import com.quateren.util.QuaterenException;

/**
 *
 * TransportException is thrown when there is an exception
 * reading or writing to a socket.
 *
 */

public class TransportException extends QuaterenException
{
    private int errorCode;

    public TransportException(String msg)
    {
        // Messages given without a code get -1; read() uses -2 for socket errors.
        this(-1, msg);
    }
    
    public TransportException(int code, String msg)
    {
    	super(code, msg);
        errorCode = code;
    }
    
    public int getIntErrorCode(){
    	return errorCode;
    }
}
