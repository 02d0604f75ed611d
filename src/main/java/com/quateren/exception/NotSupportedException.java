package com.quateren.exception;

/**
 * An implementation does not support a method of its interface.
 */
public class NotSupportedException extends RuntimeException
{
	public NotSupportedException(Class interfaceClass, Class implClass, String methodName, String messageOrKey)
	{
		super(methodName + " of " + interfaceClass.getName() + " is not supported by "
				+ implClass.getName() + ": " + messageOrKey);
	}
}
