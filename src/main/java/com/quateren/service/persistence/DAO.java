/*
 * Declares the persistence operations that DAO factories hand out: create, update and remove of
 * one entity, fetch by key, and fetch of all entities of a type, with or without criteria. Each
 * operation reports failure through its own checked exception. Update and remove can also signal
 * an optimistic-concurrency conflict, and the three writes can reject input with
 * ValidationException. Create and update return an entity object.
 */
package com.quateren.service.persistence;

import com.quateren.domain.exception.ValidationException;
import com.quateren.services.exception.CreateException;
import com.quateren.services.exception.FetchException;
import com.quateren.services.exception.OptimisticConcurrencyException;
import com.quateren.services.exception.RemoveException;
import com.quateren.services.exception.UpdateException;

import java.util.List;

public interface DAO {
    public Object createEntity(Object entityObject) throws CreateException, ValidationException;


    public Object updateEntity(Object entityObject) throws UpdateException, ValidationException,
            OptimisticConcurrencyException;


    public void removeEntity(Object entityObject) throws RemoveException, ValidationException,
            OptimisticConcurrencyException;


    public Object fetchEntityById(Object key) throws FetchException;


    /**
     * entityClass is typed Object, but HibernateDAO accepts only a Class and throws FetchException
     * for anything else.
     */
    public List fetchAllEntity(Object entityClass) throws FetchException;


    /**
     * The criteria type here is com.quateren.domain.search.SearchCriteria, not the SearchCriteria
     * class in this package.
     */
    public List fetchAllEntity(Object entityClass, com.quateren.domain.search.SearchCriteria sc) throws FetchException;

}
