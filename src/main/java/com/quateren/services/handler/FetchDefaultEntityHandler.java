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

/**
 * This Handler can be used to fetch an instance of an entity which can be treated as an entity
 * containing default values. When the incoming entity has no objectId, the default primary id
 * is used for the lookup.
 *
 */
public class FetchDefaultEntityHandler extends Handler {

    static Logger logger = LogManager.getLogger(FetchDefaultEntityHandler.class);

	/* -1 is the default primary id used for return default transfer objects */ 
	private static final long DEFAULT_PRIMARY_ID = -1;
	
    public FetchDefaultEntityHandler() {
    }

    /**
	 * Fetches the default transfer object of an entity.
	 * E is the input entity which should be blank, except for the entity specification which should be initialized.
	 *
	 * @param e 			Entity
	 * @param request
	 * @param key 			Key that the calling controller wants to map to this return entity
	 * @param scope 		Scope in which the returned entity should be scoped
	 *
	 * @throws ServiceException
	 */
    public void handle(Entity e, HttpServletRequest request, String key, String scope)
    		throws ServiceException, ValidationException {
        try {
            /* Fetch the business service */
        	logger.debug("Trying to fetch default for the entity " + e.getEntityName());
            BusinessService bs = ServiceLocator.getInstance().getBusinessService(e.getEntityName());
            if (bs == null)
            	throw new ServiceLocatorException("CORELIB-21", "No BusinessService registered for entity " + e.getEntityName());
            /* Set the objectId to -1 so that default entity is returned */
            if (e.getObjectId() == null)
            	e.setObjectId(new Long(DEFAULT_PRIMARY_ID));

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
