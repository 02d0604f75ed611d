/*
 * Maps entity names to DAO implementations by reading class names from a Properties object and
 * instantiating them by reflection. getDAO(String) builds a lookup key from the name and creates a
 * new instance on every call through the class's no-argument constructor. getDAO(Class) tries the
 * class's own name first and then the name of its direct superclass. The Properties object is held
 * by reference and can be replaced through setDaoClassInfoProperties, which
 * SimpleConfigurator.configure uses.
 */
package com.quateren.service.persistence;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This factory class creates / manages the various DAO instance based on the configuration file passed in at runtime.
 */
public class SimpleDAOFactory extends DAOFactory {

    private static Logger logger = LogManager.getLogger(SimpleDAOFactory.class);

    Properties daoClassInfoProperties = null;


    public SimpleDAOFactory(Properties inProps) {
        this.daoClassInfoProperties = inProps;
    }


    public Properties getDaoClassInfoProperties() {
        return daoClassInfoProperties;
    }


    public void setDaoClassInfoProperties(Properties daoClassInfoProperties) {
        this.daoClassInfoProperties = daoClassInfoProperties;
    }


    public DAO getDAO(String entityName) {
        Class daoClazz = null;
        // For the entity name Order the key is Order.dao.classname.
        String daoClassKey = entityName + ".dao.classname";
        String daoClassName = daoClassInfoProperties.getProperty(daoClassKey);

        // no DAO configured for this entity
        if (daoClassName == null) {
            return null;
        }

        try {
            daoClazz = Class.forName(daoClassName);
            // If the configured class does not implement DAO, the cast throws ClassCastException,
            // which none of the catch blocks below handles.
            DAO dao = (DAO)daoClazz.newInstance();
            return dao;
        } catch (ClassNotFoundException e) {
            logger.error("DAO class not found: " + daoClassName + " (key " + daoClassKey + ")", e);
        } catch (InstantiationException ie) {
            logger.error("DAO class could not be instantiated: " + daoClassName + " (key " + daoClassKey + ")", ie);
        } catch (IllegalAccessException iae) {
            logger.error("DAO class constructor not accessible: " + daoClassName + " (key " + daoClassKey + ")", iae);
        }

        // Reached only after a logged reflection failure, so callers get the same null as they do
        // for an entity with no DAO configured.
        return null;
    }


    public DAO getDAO(Class entityClazz) {
        DAO dao = getDAO(entityClazz.getName());

        if (dao == null) {
            // Only one level up is tried, so a mapping on a grandparent class is not found.
            dao = getDAO(entityClazz.getSuperclass().getName());
        }

        return dao;
    }
}
