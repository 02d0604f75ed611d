/*
 * Marks an entity that supplies its keys as an Object array through getKeys.
 */
package com.quateren.cache;

public interface CompositeKeyedEntity 
{
	public Object[] getKeys();
}
