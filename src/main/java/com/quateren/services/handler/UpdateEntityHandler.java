package com.quateren.services.handler;

import com.quateren.domain.exception.BaseRuntimeException;
import com.quateren.domain.exception.ValidationException;
import com.quateren.domain.model.Entity;
import com.quateren.services.business.BusinessService;
import com.quateren.services.exception.OptimisticConcurrencyException;
import com.quateren.services.exception.ServiceException;
import com.quateren.services.exception.ServiceLocatorException;
import com.quateren.services.exception.UpdateException;
import com.quateren.services.util.ServiceLocator;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A general handler for services of type Update. Handler is used by controller to invoke services
 * (Business Service) and get results.
 *
 */
public class UpdateEntityHandler extends Handler {

    static Logger logger = LogManager.getLogger(UpdateEntityHandler.class);

    public UpdateEntityHandler() {
    }

    /**
	 * Updates the entity through the correct business service. E is the entity which needs to be updated.
	 *
	 * @param e 			Entity
	 * @param request
	 * @param key 			key that the calling controller wants to map to this return entity
	 * @param scope 		Scope in which the returned entity should be scoped
	 *
	 * @throws ServiceException
	 */
    public void handle(Entity e, HttpServletRequest request, String key, String scope)
    		throws ServiceException, ValidationException, OptimisticConcurrencyException {
        try {
            /* Fetch the business service */
            BusinessService bs = ServiceLocator.getInstance().getBusinessService(e.getEntityName());
            if (bs == null) {
            	logger.error("Fatal error: no BusinessService registered for entity " + e.getEntityName());
            	throw new BaseRuntimeException(null, "ServiceLocator failed to locate BusinessService for entity " + e.getEntityName());
            }
            /* Call the business service and get the result */
            setResult(request, key, bs.updateEntity(e), scope);
        } catch (ServiceLocatorException ex) {
        	logger.error("Fatal error: ServiceLocator failed to locate BusinessService", ex);
        	throw new BaseRuntimeException(ex, "ServiceLocator failed to locate BusinessService for entity " + e.getEntityName());
        } catch (UpdateException ex) {
            logger.error("UpdateException caught in handler. Wrapping it into Service Exception and throwing up");
        	throw new ServiceException(ex, ex.getExceptionCode(), ex.getMessage());
    	}
    }
}
