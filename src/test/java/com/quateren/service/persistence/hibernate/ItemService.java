/*
 * Implements the business service by looking up, on every call, the DAO registered under the
 * entity's name through the DAO factory singleton, then handing the same call and arguments to
 * that DAO. Calls to single-entity operations cast the DAO's result back to Entity. No state is
 * kept between calls, so each operation repeats the lookup and any DAO exception passes straight
 * to the caller.
 */
package com.quateren.service.persistence.hibernate;

import com.quateren.domain.model.Entity;
import com.quateren.domain.search.SearchCriteria;
import com.quateren.service.persistence.DAO;
import com.quateren.service.persistence.DAOFactory;
import com.quateren.services.business.BusinessService;
import com.quateren.services.exception.CreateException;
import com.quateren.services.exception.FetchException;
import com.quateren.services.exception.OptimisticConcurrencyException;
import com.quateren.services.exception.RemoveException;
import com.quateren.services.exception.UpdateException;
import com.quateren.domain.exception.ValidationException;

import java.util.List;

/** The caller's business service: hands each call to the entity's DAO. */
public class ItemService implements BusinessService {
    /**
     * The lookup uses only getEntityName(), so a null entity throws NullPointerException here
     * before any DAO is reached.
     */
    private DAO dao(Entity e) {
        return DAOFactory.getDAOFactory().getDAO(e.getEntityName());
    }

    public Entity createEntity(Entity e) throws CreateException, ValidationException {
        // The cast relies on the DAO returning an Entity; any other object makes it throw
        // ClassCastException.
        return (Entity) dao(e).createEntity(e);
    }

    public Entity updateEntity(Entity e) throws UpdateException, ValidationException, OptimisticConcurrencyException {
        return (Entity) dao(e).updateEntity(e);
    }

    public void removeEntity(Entity e) throws RemoveException, ValidationException, OptimisticConcurrencyException {
        dao(e).removeEntity(e);
    }

    public Entity fetchEntityById(Entity e) throws FetchException {
        return (Entity) dao(e).fetchEntityById(e);
    }

    public List fetchAllEntity(Entity e) throws FetchException {
        return dao(e).fetchAllEntity(e);
    }

    public List fetchAllEntity(Entity e, SearchCriteria sc) throws FetchException {
        return dao(e).fetchAllEntity(e, sc);
    }
}
