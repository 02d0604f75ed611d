/*
 * Wraps a transport failure with an integer error code, which defaults to -1 when none is given;
 * getIntErrorCode returns the stored code.
 */
package com.quateren.transport;

import com.quateren.util.QuaterenException;

public class TransportException extends QuaterenException
{
	private int errorCode;
	
    public TransportException(String msg)
    {
		this(-1, msg);
    }
    
    public TransportException(int code, String msg)
    {
		super(code, msg);
		
		errorCode = code;
    }

	public TransportException(String msg, Throwable cause)
	{
		this(-1, msg, cause);
	}

    public TransportException(int code, String msg, Throwable cause)
    {
		// Passes the code to the superclass as text, so -2 becomes "-2".
		super(String.valueOf(code), msg, cause);
		
        errorCode = code;
    }

	public int getIntErrorCode()
	{
		return errorCode;
	}
}
