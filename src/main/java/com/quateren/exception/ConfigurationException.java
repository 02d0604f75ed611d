package com.quateren.exception;

/**
 * A setting is missing or cannot be used.
 */
public class ConfigurationException extends RuntimeException
{
	private String name;
	private Object value;

	public ConfigurationException(String message)
	{
		super(message);
	}

	public ConfigurationException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * @param name the setting's name
	 * @param value its value, null when it is missing
	 */
	public ConfigurationException(String name, Object value, String message)
	{
		super(message);
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public Object getValue()
	{
		return value;
	}
}
