package com.quateren.cache;

/**
 * One key of a MultiKeyedEntity: its name and either a single value (optionally shared by several
 * objects, which are then gathered in a Set) or the parts of a composite key.
 * The key named "PrimaryKey" is the one the cache managers read by default.
 */
public class KeyInfo
{
	private String keyName;
	private Object keyValue;
	private Object[] keys;
	private boolean collectionNeeded;

	public KeyInfo(String keyName, Object keyValue, boolean collectionNeeded)
	{
		this.keyName = keyName;
		this.keyValue = keyValue;
		this.collectionNeeded = collectionNeeded;
	}

	public KeyInfo(String keyName, Object[] keys)
	{
		this.keyName = keyName;
		this.keys = keys;
	}

	public String getKeyName()
	{
		return keyName;
	}

	public Object getKeyValue()
	{
		return keyValue;
	}

	public Object[] getKeys()
	{
		return keys;
	}

	public boolean isCompositeKey()
	{
		return keys != null;
	}

	public boolean isCollectionNeeded()
	{
		return collectionNeeded;
	}
}
