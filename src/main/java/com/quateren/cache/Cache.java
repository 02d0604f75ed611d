/*
 * Contract for a per-class object store that is filled in bulk with put, read by a single key or a
 * key array, and changed one object at a time. add, update and delete return a boolean and may
 * reject an object with a validation or store exception.
 */
package com.quateren.cache;

import com.quateren.domain.exception.ValidationException;
import com.quateren.services.exception.CreateException;
import com.quateren.services.exception.OptimisticConcurrencyException;
import com.quateren.services.exception.RemoveException;
import com.quateren.services.exception.UpdateException;

import java.util.List;

public interface Cache
{
	public void put(Object object);	
	public void put(List objects);	
	
	public Object get(Object[] object);
	public Object get(Object key);
	
	public boolean add(Object objects) throws CreateException,ValidationException;	
	public boolean update(Object objects) throws UpdateException,OptimisticConcurrencyException,ValidationException;
	public boolean delete(Object objects) throws RemoveException,OptimisticConcurrencyException,ValidationException;
}
