/*
 * Wraps a SocketPoolConfig built entirely from the given property map.
 */
package com.quateren.pool.config;

import java.util.Map;

public class SocketPoolManagerConfig {
    protected SocketPoolConfig socketPoolConfig;

    public SocketPoolManagerConfig(Map propertyMap) {
        this.socketPoolConfig = new SocketPoolConfig(propertyMap);
    }
}
