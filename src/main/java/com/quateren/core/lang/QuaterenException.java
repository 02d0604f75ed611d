package com.quateren.core.lang;

/**
 * Represents errors in Quateren classes
 * The base of all exceptions thrown by Quateren classes. It makes
 * it easy for users to determine what exceptions thrown by functions
 * are Quateren-specific.
 */
public class QuaterenException
    extends Exception
{
    public QuaterenException()
    {
    }

    /**
     * Wrapping keeps e as the cause; the message becomes e.toString(), or null when e is null.
     */
    public QuaterenException(Exception e)
    {
	super(e);
    }

    public QuaterenException(String msg)
    {
	super(msg);
    }

    public QuaterenException(String msg, Exception e)
    {
	super(msg, e);
    }
}
