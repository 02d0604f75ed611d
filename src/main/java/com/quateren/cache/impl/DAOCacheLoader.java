/*
 * Implements CacheLoader by forwarding each create, update, remove and fetch call unchanged to a
 * DAO, returning its result and letting its exceptions pass through.
 */
package com.quateren.cache.impl;

import com.quateren.cache.CacheLoader;
import com.quateren.domain.exception.ValidationException;
import com.quateren.domain.search.SearchCriteria;
import com.quateren.service.persistence.DAO;
import com.quateren.service.persistence.DAOFactory;
import com.quateren.services.exception.CreateException;
import com.quateren.services.exception.FetchException;
import com.quateren.services.exception.OptimisticConcurrencyException;
import com.quateren.services.exception.RemoveException;
import com.quateren.services.exception.UpdateException;

import java.util.List;

public class DAOCacheLoader implements CacheLoader {

	/**
	 * The DAO is looked up from the factory under the name CACHELOADER once for each loader
	 * instance, when the object is constructed.
	 */
	private DAO dao = DAOFactory.getDAOFactory().getDAO("CACHELOADER");

	public Object createEntity(Object entity) throws CreateException,ValidationException {
		return dao.createEntity(entity);
	}

	public Object updateEntity(Object entity) throws UpdateException,ValidationException, OptimisticConcurrencyException {
		return dao.updateEntity(entity);
	}

	public void removeEntity(Object entity) throws RemoveException,ValidationException, OptimisticConcurrencyException {
		dao.removeEntity(entity);
	}

	public Object fetchEntityById(Object entity) throws FetchException {
		return dao.fetchEntityById(entity);
	}

	public List fetchAllEntity(Object entity) throws FetchException {
		return dao.fetchAllEntity(entity);
	}

	/**
	 * Same as the one-argument fetch, with the search criteria also passed on to the DAO.
	 */
	public List fetchAllEntity(Object entity, SearchCriteria searchCriteria) throws FetchException {
		return dao.fetchAllEntity(entity, searchCriteria);
	}

	public static void main(String[] args) {
	}
}
