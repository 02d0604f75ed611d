/*
 * Extends the commons-pool GenericObjectPool.Config with a socket factory configuration and parses
 * the exhausted action from text. The map constructor reads the pool size, exhausted action and
 * eviction settings, then builds the SocketFactoryConfig from the same map. The other constructors
 * take their values directly.
 */
package com.quateren.pool.config;

import com.quateren.pool.SocketPoolManager;
import com.quateren.util.MapUtils;

import java.util.Map;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * The configuration class holds the attributes needed by the pool.
 */
public class SocketPoolConfig extends GenericObjectPool.Config {
    public static final String GROW = "GROW";
    public static final String BLOCK = "BLOCK";
    public static final String FAIL = "FAIL";
    public static final String DEFAULT_WHEN_EXHAUSTED_ACTION = BLOCK;
	public static final int DEFAULT_MAX_ACTIVE = 128;
    public static String POOL_MAX_ACTIVE="pool.maxActive";
    public  static String POOL_WHEN_EXHAUSTED_ACTION="pool.whenExhaustedAction";
    protected SocketFactoryConfig socketFactoryConfig;

    /**
     * Does not set testOnReturn, so it keeps the inherited GenericObjectPool.Config default.
     */
    public SocketPoolConfig() {
        setMaxActive(DEFAULT_MAX_ACTIVE);
        setWhenExhaustedAction(DEFAULT_WHEN_EXHAUSTED_ACTION);
    }

    /**
     * Sets maxActive without the non-positive fallback used by the map constructor, and turns on
     * validation on return.
     */
    public SocketPoolConfig(int maxActive,String whenExhaustedAction, SocketFactoryConfig socketFactoryConfig){
	
        this.maxActive = maxActive;
        setWhenExhaustedAction(whenExhaustedAction);
        this.socketFactoryConfig = socketFactoryConfig;
        setTestOnReturn(true);
    }
    
    public SocketPoolConfig(Map propertyMap) {
    	String exhaustActionStr = MapUtils.getString(propertyMap, POOL_WHEN_EXHAUSTED_ACTION, DEFAULT_WHEN_EXHAUSTED_ACTION);
    	setWhenExhaustedAction(exhaustActionStr);
    	
    	maxActive = MapUtils.getInt(propertyMap, POOL_MAX_ACTIVE, DEFAULT_MAX_ACTIVE);
    	
    	/* Non-positive values fall back to the default. */
    	if(maxActive <=0)
    		maxActive = DEFAULT_MAX_ACTIVE;
	
    	// The eviction settings reuse the SocketPoolManager key names, and the idle time defaults
    	// to 30000 ms. The tests-per-run default is read after the maxActive fallback, so
    	// pool.maxActive=0 yields maxActive 128 and 128 tests per run.
    	this.timeBetweenEvictionRunsMillis = MapUtils.getInt(propertyMap, SocketPoolManager.PROP_TIME_BETWEEN_CONENCTION_EVICTION, -1);
    	this.minEvictableIdleTimeMillis = MapUtils.getInt(propertyMap, SocketPoolManager.PROP_IDLE_TIME_OF_CONNECTION, 30000);
    	this.numTestsPerEvictionRun = MapUtils.getInt(propertyMap, SocketPoolManager.PROP_NUM_IDLE_CONNECTION_EVICTION, this.maxActive);

		socketFactoryConfig = new SocketFactoryConfig(propertyMap);
		setTestOnReturn(true);
    }
    
    /**
     * Accepts a name or the numeric code as text, compared case-sensitively: "GROW" or "2" select
     * grow, while "grow", null or any unknown text fall back to block.
     */
    public void setWhenExhaustedAction(String exhaustActionStr){
        if (FAIL.equals(exhaustActionStr) || String.valueOf(GenericObjectPool.WHEN_EXHAUSTED_FAIL).equals(exhaustActionStr)) {
            whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_FAIL;
        }
        else if (BLOCK.equals(exhaustActionStr) || String.valueOf(GenericObjectPool.WHEN_EXHAUSTED_BLOCK).equals(exhaustActionStr)) {
            whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
        }
        else if (GROW.equals(exhaustActionStr) || String.valueOf(GenericObjectPool.WHEN_EXHAUSTED_GROW).equals(exhaustActionStr)) {
            whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_GROW;
        }
        else { 
        
        	whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_BLOCK; //Default value is WHEN_EXHAUSTED_BLOCK
        }
        
    }
    public int getMaxActive() {
        return maxActive;
    }

    public void setMaxActive(int maxActive) {
        this.maxActive = maxActive;
    }

    public byte getWhenExhaustedAction() {
        return whenExhaustedAction;
    }

    public void setWhenExhaustedAction(byte whenExhaustedAction) {
        this.whenExhaustedAction = whenExhaustedAction;
    }

    public SocketFactoryConfig getSocketFactoryConfig() {
        return socketFactoryConfig;
    }

    public void setSocketFactoryConfig(SocketFactoryConfig socketFactoryConfig) {
        this.socketFactoryConfig = socketFactoryConfig;
    }
	
	public boolean getTestOnReturn(){
		return testOnReturn;
	}
	
	public void setTestOnReturn(boolean flag){
		testOnReturn = flag;
	}

}
