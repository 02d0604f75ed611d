/*
 * Abstract source of DAOs by entity name. Static fields hold one shared factory, which stays null
 * until setDAOFactory is called, and an integer strategy that defaults to 1.
 */
package com.quateren.service.persistence;

public abstract class DAOFactory {

    public abstract DAO getDAO(String entityName);



    public static int persistenceStrategy = 1;

    private static DAOFactory factory = null;


    public static void setDAOFactory(DAOFactory dFactory) {
        factory = dFactory;
    }


    public static DAOFactory getDAOFactory() {
        return factory;
    }


    public static int getPersistenceStrategy() {
        return persistenceStrategy;
    }


    public static void setPersistenceStrategy(int strategy) {
        persistenceStrategy = strategy;
    }
}
