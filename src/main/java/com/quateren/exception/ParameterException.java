/*
 * Unchecked exception for missing or bad parameters, whose message can be built from a parameter
 * name and a type code.
 */
package com.quateren.exception;

public class ParameterException extends RuntimeException
{

	//Exception types
	public static final int UNKNOWN = 0;
	public static final int MISSING = 1;
	public static final int INVALID = 2;

	public ParameterException(String msg)
	{
		super(msg);
	}

	public ParameterException(String name, int code)
	{
		super(buildMessage(name, code));
	}

	public ParameterException(Throwable t)
	{
		// Reuses the cause's message as its own, so a null t throws NullPointerException.
		super(t.getMessage(), t);
	}

	private static String buildMessage(String name, int code)
	{
		String msg = null;

		// Any code other than MISSING or INVALID, including UNKNOWN, gets the unknown-problem
		// text; ("userId", MISSING) gives "userId parameter is missing".
		if (code == MISSING)
		{
			msg = " parameter is missing";
		}
		else if (code == INVALID)
		{
			msg = " parameter is invalid";
		}
		else 
		{
			msg = " parameter caused unknown problem";
		}

		return name + msg;
	}

}
