package com.quateren.services.handler;

import com.quateren.domain.exception.BaseRuntimeException;
import com.quateren.domain.exception.ValidationException;
import com.quateren.domain.model.Entity;
import com.quateren.domain.search.SearchCriteria;
import com.quateren.services.business.BusinessService;
import com.quateren.services.exception.FetchException;
import com.quateren.services.exception.ServiceException;
import com.quateren.services.exception.ServiceLocatorException;
import com.quateren.services.util.ServiceLocator;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This Handler can be used to fetch all instances of an entity.
 *
 */
public class FetchAllEntityHandler extends Handler {

    static Logger logger = LogManager.getLogger(FetchAllEntityHandler.class);

    public FetchAllEntityHandler() {
    }

    /**
	 * Fetches all instances of an entity.
	 * E is the input entity which should blank except that it should have
	 * the entity specification initialized.
	 *
	 * @param e 			Entity
	 * @param request
	 * @param key 			key that the calling controller wants to map to this return entity
	 * @param scope 		Scope in which the returned entity should be scoped
	 *
	 * @throws ServiceException
	 */
    public void handle(Entity e, HttpServletRequest request, String key, String scope)
    		throws ServiceException, ValidationException {
        try {
            /* fetch the business service */
            BusinessService bs = ServiceLocator.getInstance().getBusinessService(e.getEntityName());
            if (bs == null)
            	throw new ServiceLocatorException("CORELIB-21", "No BusinessService registered for entity " + e.getEntityName());

            /* Call the business service and get the result */
            setResult(request, key, bs.fetchAllEntity(e), scope);

        } catch (ServiceLocatorException ex) {
        	logger.error("Fatal error: ServiceLocator failed to locate BusinessService", ex);
        	throw new BaseRuntimeException(ex, "ServiceLocator failed to locate BusinessService for entity " + e.getEntityName());
        } catch (FetchException ex) {
            /* If FetchAllException then rethrow as ServiceException; We can control the code and add our message */
        	logger.error("FetchAllException caught in handler. Wrapping it into Service Exception and throwing up");
            throw new ServiceException(ex, ex.getExceptionCode(), ex.getMessage());
    	}
    }
    
    /**
     * It fetches all the instances of an entity
     * for an instance of given entity
     * 
     * @param e						Entity to be queried for
     * @return						all instances of the entity
     * 
     * @throws ServiceException
     */
    public Serializable handle(Entity e) throws ServiceException {
    	try {
    		/* fetch the business service */
    		BusinessService bs = ServiceLocator.getInstance().getBusinessService(e.getEntityName());
    		if (bs == null)
    			throw new ServiceLocatorException("CORELIB-21", "No BusinessService registered for entity " + e.getEntityName());
    		
			/* Call the business service and get the result */
    		return (Serializable) bs.fetchAllEntity(e);
    		
    	} catch (Exception ex) {
			logger.error("Exception caught in handler. Throwing it up as a BaseRuntimeException");
			throw new BaseRuntimeException(ex, ex.getMessage());
		}

    }
    
    /**
     * Fetches all the instances of an entity
	 * E is the input entity which is blank, except the entity specification should be initialized.
	 * It also takes a Search Criteria to accept search parameters and add them to the criteria.
     * 
     * @param e					Entity
     * @param sc				Search Criteria to narrow the search param
     * @param request 			servlet request
     * @param key				key that the calling controller wants to map to this return entity
     * @param scope				Scope in which the returned entity should be scoped
     * 
     * @throws ServiceException
     * @throws ValidationException
     */
    public void handle(Entity e, SearchCriteria sc, HttpServletRequest request, String key, String scope) 
    		throws ServiceException, ValidationException {
        try {
            /* Fetch the business service */
            BusinessService bs = ServiceLocator.getInstance().getBusinessService(e.getEntityName());
            if (bs == null)
            	throw new ServiceLocatorException("CORELIB-21", "No BusinessService registered for entity " + e.getEntityName());
            /* Call the business service and get the result */
            setResult(request, key, bs.fetchAllEntity(e, sc), scope);
        } catch (ServiceLocatorException ex) {
        	logger.error("Fatal error: ServiceLocator failed to locate BusinessService", ex);
        	throw new BaseRuntimeException(ex, "ServiceLocator failed to locate BusinessService for entity " + e.getEntityName());
        } catch (FetchException ex) {
            logger.error("FetchAllException caught in handler. Wrapping it into Service Exception and throwing up");
            throw new ServiceException(ex, ex.getExceptionCode(), ex.getMessage());
    	}
    }
    
    /**
     * Fetches all the instances of an entity
	 * E is the input entity which is blank, except the entity specification should be initialized.
	 * It also takes a Search Criteria to accept search parameters and add them to the criteria.
	 * The result is exported in the request scope.
     * 
     * @param e					Entity
     * @param sc				Search Criteria to narrow the search param
     * @param request 			servlet request
     * @param key				key that the calling controller wants to map to this return entity
     * 
     * @throws ServiceException
     * @throws ValidationException
     */
    public void handle(Entity e, SearchCriteria sc, HttpServletRequest request, String key)
    		throws ServiceException, ValidationException {
        handle(e, sc, request, key, "request");
    }
}
