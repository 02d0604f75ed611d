package com.quateren.services.handler;

import com.quateren.domain.exception.BaseRuntimeException;
import com.quateren.domain.exception.ValidationException;
import com.quateren.domain.model.Entity;
import com.quateren.services.business.BusinessService;
import com.quateren.services.exception.CreateException;
import com.quateren.services.exception.ServiceException;
import com.quateren.services.exception.ServiceLocatorException;
import com.quateren.services.util.ServiceLocator;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A general handler for services of type Create.
 * Handler is used by controller to invoke services (Business Service) and get results.
 * Handler ensures that the result of the invocation is exported to the required scope.
 *
 */
public class CreateEntityHandler extends Handler {

    static Logger logger = LogManager.getLogger(CreateEntityHandler.class);

    public CreateEntityHandler() {
    }

    /**
     * Takes the incoming entity to be created, gets the corresponding business service
     * and invokes the service.
     *
     * The entity requested for creation is returned after it has been persisted.
	 *
	 * @param e 			Entity to be persisted
	 * @param request 		Servlet request
	 * @param key 			key that the calling controller wants to map to this return entity
	 * @param scope 		Scope in which the returned entity should be scoped
	 *
	 * @throws ServiceException
	 * @throws ValidationException
     */
    public void handle(Entity e, HttpServletRequest request, String key, String scope)
    		throws ServiceException, ValidationException {
        try {
        	/* fetch the business service */
        	logger.debug("Trying to fetch BusinessService for the entity " + e.getEntityName());
            BusinessService bs = ServiceLocator.getInstance().getBusinessService(e.getEntityName());
            if (bs == null)
            	throw new ServiceLocatorException("CORELIB-21", "No BusinessService registered for entity " + e.getEntityName());

            /* Call the business service and get the result */
            setResult(request, key, bs.createEntity(e), scope);

        } catch (ServiceLocatorException ex) {
        	logger.error("Fatal error: ServiceLocator failed to locate BusinessService for entity " + e.getEntityName(), ex);
        	throw new BaseRuntimeException(ex, "ServiceLocator failed to locate BusinessService for entity " + e.getEntityName());
        } catch (CreateException ex) {
            /* If CreateException then rethrow as ServiceException; We can control the code and add our message */
        	logger.error("CreateException caught in handler. Wrapping it into Service Exception and throwing up");
            throw new ServiceException(ex, ex.getExceptionCode(), ex.getMessage());
    	}
    }

}
