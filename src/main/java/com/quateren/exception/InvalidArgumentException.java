/*
 * Unchecked exception that carries the name and value of a rejected argument, plus a message key
 * that setters can replace after construction.
 */
package com.quateren.exception;

public class InvalidArgumentException extends RuntimeException
{

	private String argName;
	private String argValue;
	private String messageKey;

	public InvalidArgumentException(String argname, String argvalue)
	{
		// The generated sentence is stored as messageKey, not passed as the exception message; for
		// example ("port", "x") gives "Passed value:<x> is invalid for arg:<port>".
		this(argname, argvalue, "Passed value:<"+argvalue+"> is invalid for arg:<"+argname+">");
	}

	public InvalidArgumentException(String message)
	{
		// Only the inherited message is set here; argName, argValue and messageKey stay null.
		super(message);
	}

	public InvalidArgumentException(String argname, String argvalue, String messagekey)
	{
			this.argName = argname;
			this.argValue = argvalue;
			this.messageKey = messagekey;
	}

	public String getArgName() {
		return argName;
	}

	public void setArgName(String argName) {
		this.argName = argName;
	}

	public String getArgValue() {
		return argValue;
	}


	public void setArgValue(String argValue) {
		this.argValue = argValue;
	}

	/**
	 * @return Returns the messageKey.
	 */
	public String getMessageKey()
	{
		return messageKey;
	}
	/**
	 * @param messageKey The messageKey to set.
	 */
	public void setMessageKey(String messageKey)
	{
		this.messageKey = messageKey;
	}
}
