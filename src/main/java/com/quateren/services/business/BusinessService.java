/*
 * Generic create, read, update and delete contract over Entity: create and update return an
 * Entity, remove returns nothing, and fetching all entities can be narrowed by SearchCriteria.
 * Update and remove declare OptimisticConcurrencyException, and the two fetchAllEntity forms
 * declare only FetchException.
 */
package com.quateren.services.business;

import com.quateren.domain.exception.ValidationException;
import com.quateren.domain.model.Entity;
import com.quateren.domain.search.SearchCriteria;
import com.quateren.services.exception.CreateException;
import com.quateren.services.exception.FetchException;
import com.quateren.services.exception.NoDataFoundException;
import com.quateren.services.exception.OptimisticConcurrencyException;
import com.quateren.services.exception.RemoveException;
import com.quateren.services.exception.UpdateException;

import java.util.List;

public interface BusinessService {
	public Entity createEntity(Entity entity) throws CreateException, ValidationException;
	public Entity updateEntity(Entity entity) throws UpdateException, ValidationException, OptimisticConcurrencyException;
	public void removeEntity(Entity entity) throws RemoveException,ValidationException,OptimisticConcurrencyException;
	/**
	 * The lookup key is carried inside the Entity argument, and a missing row is signalled by
	 * NoDataFoundException rather than a null result.
	 */
	public Entity fetchEntityById(Entity entity) throws FetchException, ValidationException, NoDataFoundException;
	public List fetchAllEntity(Entity entity)throws FetchException;
	public List fetchAllEntity(Entity entity,SearchCriteria searchCriteria)throws FetchException;
}
