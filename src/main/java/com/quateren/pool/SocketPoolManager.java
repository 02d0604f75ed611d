/*
 * Creates socket pools and caches them in a static map keyed by a caller-chosen string, so
 * repeated lookups with the same key return the same pool. Each getSocketPool overload checks the
 * map under the class lock and, on a miss, builds the pool through its matching createPool. One
 * builder works from a flat property map with built-in defaults, the other from a
 * SocketPoolConfig. Both wire a PoolableSocketFactory to a SocketPool, register a
 * SocValidationFailAction holding that pool as the factory's validation-failure listener, and lift
 * the idle-object cap.
 */
package com.quateren.pool;

import com.quateren.pool.config.SocketPoolConfig;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SocketPoolManager {
    /**
     * Both getSocketPool overloads share this map, so a key first used with one overload returns
     * that cached pool from the other. In this class it is read and written only inside the
     * synchronized getters.
     */
    protected static HashMap socketPools = new HashMap();
    static Logger logger = LogManager.getLogger(SocketPoolManager.class);

    /**
     * createPool(Map) reads these keys, and their values must be strings, since each is cast to
     * String before parsing.
     */
    public static String PROP_REMOTEHOST1 = "remotehost.1";
    public static String PROP_REMOTEPORT1 = "remoteport.1";
    public static String PROP_REMOTEHOST2 = "remotehost.2";
    public static String PROP_REMOTEPORT2 = "remoteport.2";
    public static String PROP_CONNECTTIMEOUT = "connecttimeout";
    public static String PROP_READTIMEOUT = "readtimeout";
    public static String PROP_POOL_MAXACTIVE = "pool.maxactive";
    public static final String PROP_TIME_BETWEEN_CONENCTION_EVICTION = "pool.timebetweeneviction";
    public static final String PROP_IDLE_TIME_OF_CONNECTION = "pool.idletimebeforeeviction";
    public static final String PROP_NUM_IDLE_CONNECTION_EVICTION = "pool.numidleconnectioneviction";
    public static String PROP_POOL_EXHAUSTACTION = "pool.exhaustaction";
    public static String PROP_POOL_RETRIES = "pool.connretries";

    /**
     * The key only identifies the cache entry: once a pool is stored, later calls with the same
     * key return it and ignore initParams. Synchronization keeps two concurrent first calls from
     * both building a pool for one key.
     */
    public static synchronized SocketPool getSocketPool(String confilePath, Map initParams) {
        SocketPool pool = null;
        if (socketPools.containsKey(confilePath)) {
            pool = (SocketPool)(socketPools.get(confilePath));
        } else {
            pool = createPool(initParams);
            socketPools.put(confilePath, pool);
        }
        return pool;
    }

    public static synchronized SocketPool getSocketPool(String uniqueIdentifier, SocketPoolConfig socketPoolConfig) {
        SocketPool pool = null;
        if (socketPools.containsKey(uniqueIdentifier)) {
            pool = (SocketPool)(socketPools.get(uniqueIdentifier));
        } else {
            pool = createPool(socketPoolConfig);
            socketPools.put(uniqueIdentifier, pool);
        }
        return pool;
    }

    /**
     * The pool settings come from the config passed to the SocketPool constructor; only maxIdle is
     * overridden afterwards.
     */
    protected static SocketPool createPool(SocketPoolConfig socketPoolConfig) {
    	PoolableSocketFactory factory = new PoolableSocketFactory(socketPoolConfig.getSocketFactoryConfig());
    	SocketPool pool = new SocketPool(factory,socketPoolConfig);
    	factory.addSocketValidationFailureListener (new SocValidationFailAction(pool));
    	
    	// A negative maxIdle removes the commons-pool cap on idle sockets, so returned sockets are
    	// kept rather than closed for exceeding a limit.
    	pool.setMaxIdle(-1);
    	logger.debug("pool.getMaxIdle "+pool.getMaxIdle());
        logger.debug("pool.getMaxActive "+pool.getMaxActive());

    	return pool;
    }
    
    /**
     * Every setting is parsed from a string, and an entry that is present but not a number throws
     * NumberFormatException. remoteport.1 has no default, so a missing primary port also fails in
     * parseInt.
     */
    protected static SocketPool createPool(Map initParams) {
        String host1 = (String)initParams.get(PROP_REMOTEHOST1);
        int port1 = Integer.parseInt((String)initParams.get(PROP_REMOTEPORT1));
        String host2 = (String)initParams.get(PROP_REMOTEHOST2);
        String strPort2 = (String)initParams.get(PROP_REMOTEPORT2);
        
        String[] hosts  = null;
        int   [] ports  = null;
        // Example: remotehost.1=a, remoteport.1=9000, remotehost.2=b and no remoteport.2 give
        // hosts {a} and ports {9000}, so the second server is dropped.
        if (host2 == null || strPort2 == null) {  //One of the values is missing, so create single entry.
        	hosts = new String[] { host1 };
        	ports = new int[] { port1 };
        }
        else {
        	hosts = new String[] { host1, host2 };
        	ports = new int[] { port1, Integer.parseInt(strPort2) };
        }

        String connectionTimeoutStr = (String)initParams.get(PROP_CONNECTTIMEOUT);
        String maxActiveStr = (String)initParams.get(PROP_POOL_MAXACTIVE);
        String exhaustActionStr = (String)initParams.get(PROP_POOL_EXHAUSTACTION);
        String socketTimeoutStr = (String)initParams.get(PROP_READTIMEOUT);
        String connectionRetriesLimitStr = (String)initParams.get(PROP_POOL_RETRIES);

        String timeBetweenEvictionStr = (String)initParams.get(PROP_TIME_BETWEEN_CONENCTION_EVICTION);
        String idleTimeBeforeEvictionStr = (String)initParams.get(PROP_IDLE_TIME_OF_CONNECTION);
        String numIdleConnectionEvictionStr = (String)initParams.get(PROP_NUM_IDLE_CONNECTION_EVICTION);

        // These defaults apply to absent or empty entries: 10000 and 30000 ms timeouts, 6 active
        // sockets and 3 retries. The exhaustAction value of 4 matches no case in the switch below.
        int connectTimeout = 10000, maxActive = 6, exhaustAction = 4, socketTimeout = 30000, connectionRetriesLimit = 3;
        // An eviction interval of -1 keeps the commons-pool evictor from running, so the idle time
        // and tests-per-run values matter only when pool.timebetweeneviction is positive.
        int timeBetweenEviction = -1, idleTimeBeforeEviction = -1, numIdleConnectionEviction = maxActive; 
        
        if (connectionTimeoutStr != null && connectionTimeoutStr.length() != 0) {
            connectTimeout = Integer.parseInt(connectionTimeoutStr);
        }
        if (maxActiveStr != null && maxActiveStr.length() != 0) {
            maxActive = Integer.parseInt(maxActiveStr);
        }
        if (exhaustActionStr != null && exhaustActionStr.length() != 0) {
            exhaustAction = Integer.parseInt(exhaustActionStr); 
        }
        if (socketTimeoutStr != null && socketTimeoutStr.length() != 0) {
            socketTimeout = Integer.parseInt(socketTimeoutStr);
        }
        if (connectionRetriesLimitStr != null && connectionRetriesLimitStr.length() != 0) {
            connectionRetriesLimit = Integer.parseInt(connectionRetriesLimitStr);
        }
        if (timeBetweenEvictionStr != null && timeBetweenEvictionStr.length() != 0) {
        	timeBetweenEviction = Integer.parseInt(timeBetweenEvictionStr);
        }
        if (idleTimeBeforeEvictionStr != null && idleTimeBeforeEvictionStr.length() != 0) {
        	idleTimeBeforeEviction = Integer.parseInt(idleTimeBeforeEvictionStr);
        }
        // Without an explicit count, each eviction run tests up to maxActive idle sockets; for
        // example, pool.maxactive=10 gives 10.
        if (numIdleConnectionEvictionStr != null && numIdleConnectionEvictionStr.length() != 0) {
        	numIdleConnectionEviction = Integer.parseInt(numIdleConnectionEvictionStr);
        }else{
        	numIdleConnectionEviction = maxActive;
        }
        
        PoolableSocketFactory factory = new PoolableSocketFactory(hosts, ports, connectTimeout, socketTimeout, connectionRetriesLimit);
        SocketPool pool = new SocketPool(factory);
        pool.setMaxActive(maxActive);
        pool.setTimeBetweenEvictionRunsMillis(timeBetweenEviction);
        pool.setMinEvictableIdleTimeMillis(idleTimeBeforeEviction);
        pool.setNumTestsPerEvictionRun(numIdleConnectionEviction);
        // Codes 0, 1 and 2 map to fail, block and grow. Any other value, including the default 4,
        // leaves the pool's own exhaust action in place.
        switch (exhaustAction) {
        case 0:
            pool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_FAIL);
            break;
        case 1:
            pool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
            break;
        case 2:
            pool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_GROW);
            break;
        }
        // With testOnReturn set, commons-pool calls the factory's validateObject on each socket
        // handed back to the pool.
        pool.setTestOnReturn(true);
        pool.setMaxIdle(-1);
        // The listener is registered only after the pool exists, because it holds a reference to
        // that pool.
        factory.addSocketValidationFailureListener (new SocValidationFailAction(pool));
        return pool;
    }
}
