/*
 * Extends the pool configuration with an SSLConfig; the map constructor reads the pool, socket
 * factory and SSL settings from the same property map.
 */
package com.quateren.pool.config;

import java.util.Map;

public class SSLSocketPoolConfig extends SocketPoolConfig {
	protected SSLConfig sslConfig;
	
	/**
	 * Leaves sslConfig null until setSSLConfig is called.
	 */
	public SSLSocketPoolConfig() {}

	public SSLSocketPoolConfig (
			int maxActive, String whenExhaustedAction,
			SocketFactoryConfig socketFactoryConfig, SSLConfig sslConfig) {
		super(maxActive,whenExhaustedAction,socketFactoryConfig);
		this.sslConfig = sslConfig;
	}
	
	public SSLSocketPoolConfig(Map propertyMap) {
		super(propertyMap);
		sslConfig = new SSLConfig(propertyMap);
	}

	public SSLConfig getSSLConfig() {
		return sslConfig;
	}

	public void setSSLConfig(SSLConfig sslConfig) {
		this.sslConfig = sslConfig;
	}

}
