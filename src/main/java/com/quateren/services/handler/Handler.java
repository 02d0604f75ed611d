package com.quateren.services.handler;

import com.quateren.domain.exception.ValidationException;
import com.quateren.domain.model.Entity;
import com.quateren.services.exception.ServiceException;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A generic handler for services. Handler is used by controller to invoke services (Business Service)
 * and get results. Handler ensures that the result of the invocation is exported to the required scope.
 *
 */
public abstract class Handler {

	static Logger logger = LogManager.getLogger(Handler.class);

    public Handler() {
    }

	/**
	 * Invokes the service specified and exports the result in the request scope.
	 *
	 * @param e 			Entity
	 * @param request
	 * @param key 			key that the calling controller wants to map to this return entity
	 *
	 * @throws ServiceException
	 */
	public void handle(Entity e, HttpServletRequest request, String key) throws ServiceException, ValidationException {
		handle(e, request, key, "request");
	}

	/**
	 * Subclasses need to implement this method. Depending on the scope a subclass can decide
	 * to export the result in either request or session scope depending upon the need.
	 *
	 * @param e 			Entity
	 * @param request
	 * @param key 			key that the calling controller wants to map to this return entity
	 * @param scope 		Scope in which the returned entity should be scoped
	 *
	 * @throws ServiceException
	 * @throws ValidationException
	 */
	public abstract void handle(Entity e, HttpServletRequest request, String key, String scope)
		throws ServiceException, ValidationException;

	/**
	 * Invokes the service without a ServletRequest and returns the result directly.
	 * The base implementation returns null; subclasses may override it.
	 * 
	 * @param e							Entity
	 * @return Serializable				Object
	 * @throws Exception
	 */
	public Serializable handle(Entity e) throws Exception {
		return null;
	}
	
	protected void setResult(HttpServletRequest request, String key, Object result, String scope) {

		/* setting the result in request scope by default or when invalid scope passed */
		if ("request".equalsIgnoreCase(scope))
			request.setAttribute(key, result);
		else if ("session".equalsIgnoreCase(scope))
			request.getSession().setAttribute(key, result);
		else {
			logger.debug("Invalid scope passed. Setting result in request by default.");
        	request.setAttribute(key, result);
		}
	}
}
