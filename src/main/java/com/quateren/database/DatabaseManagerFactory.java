package com.quateren.database;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

/**
 * This is a static factory class that is used to provide a single point of access
 * to obtain a datbasemanager instance and the connction from the database
 * manager.
 */
public class DatabaseManagerFactory {
	
	 /**
     * The map which caches several database connection pools.
     * The pool key is used to obtain the database manager.
     */
	private static Map dbPool = new HashMap();
    /**
     * The default pool key to obtain the default database manager.
     */
	public static String DEFAULT_POOL_KEY = "DEFAULT_POOL_KEY";
	
	/**
     * This method initializes the database connection pool under the
     * default pool key.
     *
     * @param dbProperties DatabaseProperties
     * @return IDatabaseManager
     * @throws DatabaseException
     */
    public static synchronized IDatabaseManager init(DatabaseProperties dbProperties) throws DatabaseException {
    	return init(dbProperties,DEFAULT_POOL_KEY);    	
    }
    
    /**
     * This method initializes the database pool, identifying by the
     * pool name. If there has already been a pool created, it will 
     * return the previous created pool. 
     * @param dbProperties DatabaseProperties
     * @param poolKey String
     * @return IDatabaseManager
     * @throws DatabaseException
     */
    public static synchronized IDatabaseManager init(DatabaseProperties dbProperties,String poolKey) 
    throws DatabaseException {
    	// An existing manager under poolKey is returned as is, and dbProperties is then ignored.
    	IDatabaseManager dbManager = (IDatabaseManager)dbPool.get(poolKey);
    	if(dbManager == null){
    		// The DatabaseManager constructor ignores init's boolean result, so a manager is
    		// cached here even when init rejected the properties. Pool groups
    		// (poolType "loadbalancedpool") get a MultiPoolDatabaseManager.
    		if (dbProperties != null
    				&& DatabaseProperties.LOADBALANCED_POOL_TYPE.equals(dbProperties.getPoolType())) {
    			dbManager = new MultiPoolDatabaseManager(dbProperties);
    		} else {
    			dbManager = new DatabaseManager(dbProperties);
    		}
    		dbPool.put(poolKey, dbManager);
    	}
    	return dbManager;
    }
    
    /**
     * Set the DataSource in the dbPool
     * @param datasource DataSource
     * @throws DatabaseException
     */
    public static synchronized void addToDBPool(DataSource datasource) 
    throws DatabaseException {
    if(datasource == null)
	{
		throw new DatabaseException("Could not add datasource to DB pool, Datasource is NULL");
	}
    	
    	// This replaces whatever manager was stored under the default key.
    	IDatabaseManager dbManager = new DBFODataSourceManager(datasource);
		dbPool.put(DatabaseManagerFactory.DEFAULT_POOL_KEY, dbManager);
    }

    public static synchronized IDatabaseManager initDatasource(DatabaseProperties dbProperties) 
    throws DatabaseException {
        String poolKey = DEFAULT_POOL_KEY;

        IDatabaseManager dbManager = null;
        dbManager = new JNDIDatasourceDatabaseManager(dbProperties);
        // This replaces any existing default manager unconditionally, unlike init, which keeps an
        // existing one.
        dbPool.put(poolKey, dbManager);   
        
        return dbManager;
    }

    public static synchronized IDatabaseManager initBasicDatasource(DatabaseProperties dbProperties) 
    throws DatabaseException {
        String poolKey = DEFAULT_POOL_KEY;
        IDatabaseManager dbManager = null;
        // This replaces any existing default manager.
        dbManager = new DBCPDatasourceManager(dbProperties);
        dbPool.put(poolKey, dbManager);   
        
        return dbManager;
    }

    public static synchronized IDatabaseManager initBasicDatasource(DataSource datasource) 
    throws DatabaseException {
        String poolKey = DEFAULT_POOL_KEY;
        IDatabaseManager dbManager = null;
        dbManager = new DBCPDatasourceManager(datasource);
        dbPool.put(poolKey, dbManager);   
        
        return dbManager;
    }

    /**
     * This method initializes the database pools.
     * 
     * @param map
     * @return IDatabaseManager
     * @throws DatabaseException
     */
    public static synchronized IDatabaseManager init(Map map)
            throws DatabaseException {
		String poolKey = DEFAULT_POOL_KEY;
		// This always uses the default key. If any manager is already stored there, the map is
		// ignored.
		IDatabaseManager dbManager = (IDatabaseManager)dbPool.get(poolKey);
		if(dbManager == null){
			dbManager = new DatabaseManager(map);
			dbPool.put(poolKey, dbManager);
		}
		return dbManager;
	}
    
    /**
     * Obtains the default database manager instance.
     * @return IDatabaseManager
     */
    public static IDatabaseManager getInstance(){
    	return getInstance(DEFAULT_POOL_KEY);
    }
    
    /**
     * Returns the database manager for a given pool name.
     * @param poolKey String
     * @return IDatabaseManager
     */
    public static synchronized IDatabaseManager getInstance(String poolKey){
    	// Returns null if nothing was stored under poolKey.
    	return (IDatabaseManager)dbPool.get(poolKey);
    }
}
