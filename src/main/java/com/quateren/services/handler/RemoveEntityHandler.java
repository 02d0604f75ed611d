package com.quateren.services.handler;

import com.quateren.domain.exception.BaseRuntimeException;
import com.quateren.domain.exception.ValidationException;
import com.quateren.domain.model.Entity;
import com.quateren.services.business.BusinessService;
import com.quateren.services.exception.RemoveException;
import com.quateren.services.exception.ServiceException;
import com.quateren.services.exception.ServiceLocatorException;
import com.quateren.services.util.ServiceLocator;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A general handler for services of type Remove. Handler is used by controller to invoke services
 * (Business Service) and Remove instances of entities of the same type.
 *
 */
public class RemoveEntityHandler extends Handler {

    static Logger logger = LogManager.getLogger(RemoveEntityHandler.class);

    public RemoveEntityHandler() {
    }

    /**
	 * Dispatches calls to the correct business service and removes the entity.
	 * E is the entity to be removed. No result is exported, so key and scope are not used.
	 *
	 * @param e 			Entity
	 * @param request
	 * @param key 			not used
	 * @param scope 		not used
	 *
	 * @throws ServiceException
	 */
    public void handle(Entity e, HttpServletRequest request, String key, String scope)
    		throws ServiceException, ValidationException {
        try {
            /* Fetch the business service */
        	logger.debug("Trying to remove  the entity " + e.getEntityName()  + " for id  " + e.getObjectId());
            BusinessService bs = ServiceLocator.getInstance().getBusinessService(e.getEntityName());
            if (bs == null) {
                logger.error("Fatal error: no BusinessService registered for entity " + e.getEntityName());
                throw new BaseRuntimeException(new IllegalStateException("No BusinessService registered for entity " + e.getEntityName()),
                        "ServiceLocator failed to locate BusinessService for entity " + e.getEntityName());
            }
            /* Call the business service */
            bs.removeEntity(e);
        } catch (ServiceLocatorException ex) {
        	logger.error("Fatal error: ServiceLocator failed to locate BusinessService", ex);
        	throw new BaseRuntimeException(ex, "ServiceLocator failed to locate BusinessService for entity " + e.getEntityName());
        } catch (RemoveException ex) {
            logger.error("RemoveException caught in handler. Wrapping it into Service Exception and throwing up");
        	throw new ServiceException(ex, ex.getExceptionCode(), ex.getMessage());
    	}
    }
}
