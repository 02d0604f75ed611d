/*
 * Supplies DAO class mappings as Properties, either loaded by CommonUtils.getProperties from a
 * named file or passed in directly, and hands them to a SimpleDAOFactory. getDAOFactory builds a
 * new factory around this same Properties object, while configure pushes it into an existing
 * SimpleDAOFactory. Any other factory type passed to configure is left untouched.
 */
package com.quateren.service.persistence;

import com.quateren.service.persistence.spi.Configurator;
import com.quateren.util.CommonUtils;

import java.util.Properties;

/**
 * This class provides a simple reference implementation of the com.quateren.service.persistence.spi.Configurator
 * class.  Specifically, it reads the DAO class properties from a properties file
 * whose name is given at runtime.
 */

public class SimpleConfigurator extends Configurator {
    public static final String DEFAULT_DAO_PROPERTIES_FILENAME = "dao.properties";

    Properties properties;


    public SimpleConfigurator() {
        this(DEFAULT_DAO_PROPERTIES_FILENAME);
    }


    public SimpleConfigurator(String propFilename) {
        setProperties(propFilename);
    }


    public SimpleConfigurator(Properties properties) {
        // The given object is kept, not copied, so later addProperties calls also change the
        // caller's Properties.
        setProperties(properties);
    }


    public void addProperties(String propFilename) {
        // putAll overwrites duplicate keys, so a later file's entry for an entity replaces the
        // earlier one. Factories built by getDAOFactory hold this same object, so the added
        // entries also reach factories that already exist.
        this.properties.putAll(CommonUtils.getProperties(propFilename));
    }


    public void addProperties(Properties moreProps) {
        this.properties.putAll(moreProps);
    }


    public Properties getProperties() {
        return properties;
    }


    public void setProperties(Properties properties) {
        this.properties = properties;
    }


    public void setProperties(String propFilename) {
        this.properties = CommonUtils.getProperties(propFilename);
    }


    public void configure(DAOFactory daoFactory) {
        // Only a SimpleDAOFactory can take the mappings, so for any other subclass configure does
        // nothing.
        if (daoFactory instanceof SimpleDAOFactory) {
            SimpleDAOFactory simpleDAOFactory = (SimpleDAOFactory)daoFactory;
            simpleDAOFactory.setDaoClassInfoProperties(getProperties());
        }
    }

    public DAOFactory getDAOFactory() {
        return new SimpleDAOFactory(getProperties());
    }
}
