package com.quateren.pool;

import com.quateren.pool.config.SSLSocketPoolConfig;
import com.quateren.util.CommonUtils;
import com.quateren.util.net.SSLConfigUtil;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A SSLSocketPoolManager manages one or more SSLSocketPools. <br>
 * <br>
 * User needs to provide a name and property map to get the <code>SSLSocketPool</code> object. If the SSLSocketPool with
 * the name specified already exists, then the object will be returned., If it doesn't exists it will be created and
 * returned. <br>
 * 
 * @see SSLSocketPool
 */

public class SSLSocketPoolManager {
    public static final String SECURITY_PROVIDER_CLASSNAMES = "securityProviderClassnames";
    public static String PROP_REMOTEHOST1 = "remotehost.1";
    public static String PROP_REMOTEPORT1 = "remoteport.1";
    public static String PROP_REMOTEHOST2 = "remotehost.2";
    public static String PROP_REMOTEPORT2 = "remoteport.2";
    public static String PROP_CONNECTTIMEOUT = "connecttimeout";
    public static String PROP_READTIMEOUT = "readtimeout";
    public static String PROP_POOL_RETRIES = "pool.connretries";
    public static String PROP_POOL_MAXACTIVE = "pool.maxactive";
    public static String PROP_POOL_EXHAUSTACTION = "pool.exhaustaction";

    public static final String PROP_TIME_BETWEEN_CONENCTION_EVICTION = "pool.timebetweeneviction";
    public static final String PROP_IDLE_TIME_OF_CONNECTION = "pool.idletimebeforeeviction";
    public static final String PROP_NUM_IDLE_CONNECTION_EVICTION = "pool.numidleconnectioneviction";

    private static Logger logger = LogManager.getLogger(SSLSocketPoolManager.class);

    /**
     * Pools keyed by name. The map is only touched inside synchronized static methods, and no
     * entry is ever removed.
     */
    private static HashMap socketPools = new HashMap();

    /**
     * Gets a <code>SSLSocketPool</code> object
     * 
     * @param name name of the pool
     * @param properties Properties of the pool
     * @return a <code>SSLSocketPool</code> object
     */

    public static synchronized SSLSocketPool getSocketPool(final String name, final Map properties) {
        // The first call for a name fixes that pool's settings. Later calls with the same name get
        // the existing pool and ignore the properties passed in.
        SSLSocketPool pool = null;
        if (socketPools.containsKey(name)) {
            pool = (SSLSocketPool) socketPools.get(name);
        } else {
            pool = createPool(properties);
            socketPools.put(name, pool);
        }
        return pool;
    }

    /**
     * Gets a <code>SSLSocketPool</code> object
     * 
     * @param name name of the pool
     * @param sslSocketPoolConfig SSLSocketPoolConfig
     * @return a <code>SSLSocketPool</code> object
     */

    public static synchronized SSLSocketPool getSocketPool(final String name, SSLSocketPoolConfig sslSocketPoolConfig) {
        SSLSocketPool pool = null;
        if (socketPools.containsKey(name)) {
            pool = (SSLSocketPool) socketPools.get(name);
        } else {
            pool = createPool(sslSocketPoolConfig);
            socketPools.put(name, pool);
        }
        return pool;
    }

    /**
     * Creates SSLSocketPool using the given configuration.
     * 
     * @param sslSocketPoolConfig SSLSocketPoolConfig
     * @return SSLSocketPool object.
     */
    protected static SSLSocketPool createPool(SSLSocketPoolConfig sslSocketPoolConfig) {

        SSLSocketFactory sslSocketFactory = SSLConfigUtil.getSSLSocketFactory(sslSocketPoolConfig.getSSLConfig());

        PoolableSSLSocketFactory factory = new PoolableSSLSocketFactory(sslSocketPoolConfig.getSocketFactoryConfig(),
            sslSocketFactory);
        // sslSocketPoolConfig is also the GenericObjectPool.Config, so it alone sets maxActive,
        // eviction and test-on-return.
        SSLSocketPool pool = new SSLSocketPool(factory, sslSocketPoolConfig);
        //to handle the validation failure event.
        factory.addSocketValidationFailureListener(new SocValidationFailAction(pool));
        return pool;
    }

    /**
     * Creates SSLSocketPool using properties in map.
     * 
     * @param propertyMap map containing properties.
     * @return SSLSocketPool object.
     */
    @SuppressWarnings("deprecation")
    private static SSLSocketPool createPool(final Map propertyMap) {

        logger.info("Creating the new object");

        String host1 = (String) propertyMap.get(PROP_REMOTEHOST1);
        // remoteport.1 is required; a missing or non-numeric value throws NumberFormatException.
        int port1 = Integer.parseInt((String) propertyMap.get(PROP_REMOTEPORT1));

        String host2 = (String) propertyMap.get(PROP_REMOTEHOST2);
        String strPort2 = (String) propertyMap.get(PROP_REMOTEPORT2);
        String[] hosts = null;
        int[] ports = null;

        // The second host is used only when both its host and its port are given; otherwise there
        // is no failover.
        if ((host2 != null) && (strPort2 != null)) {
            hosts = new String[] { host1, host2 };
            ports = new int[] { port1, Integer.parseInt(strPort2) };
        } else {
            hosts = new String[] { host1 };
            ports = new int[] { port1 };
        }

        /* Get values from property map if they are available */
        String strconnecttimeout = (String) propertyMap.get(PROP_CONNECTTIMEOUT);
        String strmaxActive = (String) propertyMap.get(PROP_POOL_MAXACTIVE);
        String strexhaustAction = (String) propertyMap.get(PROP_POOL_EXHAUSTACTION);
        String strsocTimeout = (String) propertyMap.get(PROP_READTIMEOUT);
        String strconnRetries = (String) propertyMap.get(PROP_POOL_RETRIES);
        String timeBetweenEvictionStr = (String) propertyMap.get(PROP_TIME_BETWEEN_CONENCTION_EVICTION);
        String idleTimeBeforeEvictionStr = (String) propertyMap.get(PROP_IDLE_TIME_OF_CONNECTION);
        String numIdleConnectionEvictionStr = (String) propertyMap.get(PROP_NUM_IDLE_CONNECTION_EVICTION);

        /* Default values */
        int maxActive = 6;
        int exhaustAction = 4;
        int connectionTimeout = 10000;
        int socketTimeout = 30000;
        int connectionRetries = 3;
        int timeBetweenEviction = -1;
        int idleTimeBeforeEviction = -1;
        int numIdleConnectionEviction = maxActive;

        /* These tests check if values passed in are valid */
        if ((strconnecttimeout != null) && (strconnecttimeout.length() != 0)) {
            connectionTimeout = Integer.parseInt(strconnecttimeout);
        }

        if ((strmaxActive != null) && (strmaxActive.length() != 0)) {
            maxActive = Integer.parseInt(strmaxActive);
        }

        if ((strexhaustAction != null) && (strexhaustAction.length() != 0)) {
            exhaustAction = Integer.parseInt(strexhaustAction);
        }

        if ((strsocTimeout != null) && (strsocTimeout.length() != 0)) {
            socketTimeout = Integer.parseInt(strsocTimeout);
        }

        if ((strconnRetries != null) && (strconnRetries.length() != 0)) {
            connectionRetries = Integer.parseInt(strconnRetries);
        }

        if (timeBetweenEvictionStr != null && timeBetweenEvictionStr.length() != 0) {
            timeBetweenEviction = Integer.parseInt(timeBetweenEvictionStr);
        }

        if (idleTimeBeforeEvictionStr != null && idleTimeBeforeEvictionStr.length() != 0) {
            idleTimeBeforeEviction = Integer.parseInt(idleTimeBeforeEvictionStr);
        }

        if (numIdleConnectionEvictionStr != null && numIdleConnectionEvictionStr.length() != 0) {
            numIdleConnectionEviction = Integer.parseInt(numIdleConnectionEvictionStr);
        } else {
            numIdleConnectionEviction = maxActive;
        }

        // TLS settings come from the same property map.
        SSLSocketFactory socketFactory = SSLConfigUtil.getSSLSocketFactory(propertyMap);

        /* Initialize Factory and socket pool */
        PoolableSSLSocketFactory factory = new PoolableSSLSocketFactory(hosts, ports, connectionTimeout,
            socketTimeout, connectionRetries, socketFactory);
        // The factory-only constructor already turns on testOnReturn.
        SSLSocketPool pool = new SSLSocketPool(factory);

        /* Set the pool values */
        pool.setMaxActive(maxActive);
        pool.setTimeBetweenEvictionRunsMillis(timeBetweenEviction);
        pool.setMinEvictableIdleTimeMillis(idleTimeBeforeEviction);
        pool.setNumTestsPerEvictionRun(numIdleConnectionEviction);

        // 0 fails, 1 blocks and 2 grows. Any other value, including the default 4, leaves the
        // pool's own exhausted action unchanged.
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
        default:
            break;
        }

        // Test socket object validity on return.
        pool.setTestOnReturn(true);

        // to handle the validation failure event.
        factory.addSocketValidationFailureListener(new SocValidationFailAction(pool));

        return pool;
    }

    /**
     * Gets the property value specified by key. If not available default value will be used.
     * 
     * @param propertyMap Property Map from which value is to be extracted.
     * @return Property value
     * @param propertyKey key
     * @param defaultValue default value
     */
    private static String getProperty(final Map propertyMap, final String propertyKey, final String defaultValue) {
        if (propertyMap == null) {
            return defaultValue;
        }

        String propertyValue = (String) propertyMap.get(propertyKey);
        return (StringUtils.isEmpty(propertyValue)) ? defaultValue : propertyValue;
    }

    /**
     * Gets the property value specified by key. If not available default value will be used.
     * 
     * @param propertyMap Property Map from which value is to be extracted.
     * @param propertyKey key
     * @param defaultValue default value
     * @return Property value
     */
    private static String[] getProperty(final Map propertyMap, final String propertyKey, final String[] defaultValue) {
        if (propertyMap == null) {
            return defaultValue;
        }

        String[] propertyValue = (String[]) (String[]) propertyMap.get(propertyKey);
        return (CommonUtils.isEmpty(propertyValue)) ? defaultValue : propertyValue;
    }
}
