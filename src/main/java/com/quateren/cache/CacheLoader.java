/*
 * Contract for the data-store side of the cache: create, update or remove one entity, fetch one by
 * identifier, or fetch every entity of a class, optionally narrowed by a SearchCriteria. The cache
 * managers pass a Class object to fetchAllEntity to fill each class's cache.
 */
package com.quateren.cache;

import com.quateren.domain.exception.ValidationException;
import com.quateren.domain.search.SearchCriteria;
import com.quateren.services.exception.CreateException;
import com.quateren.services.exception.FetchException;
import com.quateren.services.exception.OptimisticConcurrencyException;
import com.quateren.services.exception.RemoveException;
import com.quateren.services.exception.UpdateException;

import java.util.List;

public interface CacheLoader
{
	public Object createEntity(Object o) throws CreateException, ValidationException;
	public Object updateEntity(Object o) throws UpdateException, ValidationException, OptimisticConcurrencyException;
	public void removeEntity(Object o) throws RemoveException, ValidationException, OptimisticConcurrencyException;
	public Object fetchEntityById(Object o) throws FetchException;
	public List fetchAllEntity(Object o) throws FetchException;
	public List fetchAllEntity(Object entityClass, SearchCriteria searchCriteria) throws FetchException;
}
