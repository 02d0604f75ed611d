package com.quateren.services.handler;

import com.quateren.domain.exception.BaseRuntimeException;
import com.quateren.domain.exception.ValidationException;
import com.quateren.domain.model.Entity;
import com.quateren.services.business.BusinessService;
import com.quateren.services.exception.FetchException;
import com.quateren.services.exception.ServiceException;
import com.quateren.services.exception.ServiceLocatorException;
import com.quateren.services.util.ServiceLocator;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FetchEntityHandler extends Handler {

    static Logger logger = LogManager.getLogger(FetchEntityHandler.class);

    public FetchEntityHandler() {
    }

    /**
	 * Fetches an instances of an entity whose objectId has been specified.
	 * E is the input entity which has been partially initialized in the calling controller.
	 * The entity id needs to be provided.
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
            /* Fetch the business service */
        	logger.debug("Trying to fetch  the entity " + e.getEntityName()  + " for id  " + e.getObjectId());
            BusinessService bs = ServiceLocator.getInstance().getBusinessService(e.getEntityName());
            if (bs == null)
            	throw new ServiceLocatorException("CORELIB-21", "No BusinessService registered for entity " + e.getEntityName());
            /* Call the business service and get the result */
            setResult(request, key, bs.fetchEntityById(e), scope);
        } catch (ServiceLocatorException ex) {
        	logger.error("Fatal error: ServiceLocator failed to locate BusinessService", ex);
        	throw new BaseRuntimeException(ex, "ServiceLocator failed to locate BusinessService for entity " + e.getEntityName());
        } catch (FetchException ex) {
        	/* If FetchException then rethrow as ServiceException; We can control the code and add our message */
            logger.error("FetchException caught in handler. Wrapping it into Service Exception and throwing up");
            throw new ServiceException(ex, ex.getExceptionCode(), ex.getMessage());
    	}
    }
}
