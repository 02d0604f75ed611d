/*
 * Keeps a single shared registry that maps entity names to business-service and DAO class names,
 * and builds a fresh instance of the named class on each lookup. Callers get the locator through
 * getInstance and register class names with addBusinessService or addPersistenceService. They then
 * fetch services by entity name through the String overloads, which load the class with the
 * current thread's context class loader. The Class overloads skip the registry and instantiate the
 * given class directly. Load failures are logged and rethrown as ServiceLocatorException with code
 * CORELIB-21.
 */
package com.quateren.services.util;

import com.quateren.service.persistence.DAO;
import com.quateren.services.business.BusinessService;
import com.quateren.services.exception.ServiceLocatorException;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceLocator {

    static Logger logger = LogManager.getLogger(ServiceLocator.class);

    /**
     * Created lazily by getInstance; the private constructor keeps other classes from making more.
     */
    private static ServiceLocator instance;

    /**
     * Maps an entity name to a fully qualified class name; it holds names, not instances, so no
     * service object is shared between lookups.
     */
    private Map businessServiceCache = null;

    private Map daoServiceCache = null;

    private ServiceLocator() {
        businessServiceCache = new HashMap();
        daoServiceCache = new HashMap();
    }

    /**
     * Synchronized so that two threads racing on the first call cannot each create a locator and
     * register into different maps.
     */
    public static synchronized ServiceLocator getInstance() {
        if (instance == null) {
            instance = new ServiceLocator();
        }
        return instance;
    }

    /**
     * Always throws, so the one instance cannot be duplicated through clone.
     */
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    } //end clone method


    /**
     * Registering an entity that is already present replaces its class name, and later lookups
     * load the new class.
     */
    public void addBusinessService(String entity, String BusinessServiceClass) throws Exception {
        synchronized (this) {
            businessServiceCache.put(entity, BusinessServiceClass);
        }
    }


    public void addPersistenceService(String entity, String PersistenceServiceClass)
        throws Exception {
        synchronized (this) {
            daoServiceCache.put(entity, PersistenceServiceClass);
        }
    }


    /**
     * Needs a class with an accessible no-argument constructor; any exception from construction or
     * from the cast to BusinessService is wrapped as ServiceLocatorException.
     */
    public BusinessService getBusinessService(Class businessClass)
        throws ServiceLocatorException {
        BusinessService businessService = null;

        try {
            businessService = (BusinessService) businessClass.newInstance();
        } catch (Exception ex) {
            logger.error("Failed to load Business Service: " + businessClass.getName(), ex);
            throw new ServiceLocatorException("CORELIB-21", "Failure in loading Business Service");
        }

        return businessService;

    }

    /**
     * Looks up the registered business service class for the entity and
     * instantiates it; returns null if no class is registered.
     */
    public BusinessService getBusinessService(String businessServiceName)
        throws ServiceLocatorException {
        BusinessService businessService = null;

        String businessServiceClassName = (String) businessServiceCache.get(businessServiceName);
        if (businessServiceClassName != null) {
            try {
                // Only the three reflection exceptions are caught here, so a loaded class that is
                // not a BusinessService reaches the caller as ClassCastException rather than
                // ServiceLocatorException.
                businessService = (BusinessService)Thread.currentThread().getContextClassLoader().
                        loadClass(businessServiceClassName).newInstance();
            } catch (InstantiationException ex) {
                logger.error("Failed to load Business Service: " + businessServiceClassName, ex);
                throw new ServiceLocatorException("CORELIB-21", "Failure in loading Business Service");
            } catch (IllegalAccessException ex) {
                logger.error("Failed to load Business Service: " + businessServiceClassName, ex);
                throw new ServiceLocatorException("CORELIB-21", "Failure in loading Business Service");
            } catch (ClassNotFoundException ex) {
            	logger.error("Failed to load Business Service: " + businessServiceClassName, ex);
                throw new ServiceLocatorException("CORELIB-21", "Failure in loading Business Service");
            }
        } else {
            // An unregistered entity is not an error: it is logged as a warning and null is
            // returned, so callers must check the result.
            logger.warn("Could not find Business Service for the passed entity " + businessServiceName
                        + " .Returning null Business Service");
        }

        return businessService;

    }


    /**
     * Same contract as getBusinessService(Class): a new DAO on every call, with any failure
     * wrapped as CORELIB-21.
     */
    public DAO getDAOService(Class daoClass) throws ServiceLocatorException {

        DAO daoInstance = null;

        try {
            daoInstance = (DAO) daoClass.newInstance();
        } catch (Exception exc) {
            logger.error("Failed to load DAO Service: " + daoClass.getName(), exc);
            throw new ServiceLocatorException("CORELIB-21", "Failure in loading DAO Service");
        }

        return daoInstance;

    }



    /**
     * Looks up the registered DAO class for the entity and instantiates it;
     * returns null if no class is registered.
     */
    public DAO getDAOService(String persistenceServiceClass)
        throws ServiceLocatorException {

        DAO daoInstance = null;

        String daoServiceClassName = (String) daoServiceCache.get(persistenceServiceClass);
        if (daoServiceClassName != null) {
            try {
                // Each call loads and constructs anew, so two lookups for the same entity yield
                // distinct DAO objects.
                daoInstance = (DAO)Thread.currentThread().getContextClassLoader().
                        loadClass(daoServiceClassName).newInstance();
            } catch (InstantiationException ex) {
                logger.error("Failed to load DAO Service: " + daoServiceClassName, ex);
                throw new ServiceLocatorException("CORELIB-21", "Failure in loading DAO Service");
            } catch (IllegalAccessException ex) {
                logger.error("Failed to load DAO Service: " + daoServiceClassName, ex);
                throw new ServiceLocatorException("CORELIB-21", "Failure in loading DAO Service");
            } catch (ClassNotFoundException ex) {
            	logger.error("Failed to load DAO Service: " + daoServiceClassName, ex);
                throw new ServiceLocatorException("CORELIB-21", "Failure in loading DAO Service");
            }
        } else {
            logger.warn("Could not find DAO Service for the passed entity " + persistenceServiceClass
                        + " .Returning null DAO Service");
        }

        return daoInstance;

    }

}
