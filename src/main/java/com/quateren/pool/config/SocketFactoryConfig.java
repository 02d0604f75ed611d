/*
 * Holds the socket factory's connection settings: two timeouts, a retry count and the list of
 * server addresses. The map constructor applies defaults and range fallbacks and builds one
 * address per named server. The other two constructors take their values as given, without those
 * checks.
 */
package com.quateren.pool.config;

import com.quateren.util.CommonUtils;
import com.quateren.util.MapUtils;

import java.net.InetSocketAddress;
import java.util.Map;

public class SocketFactoryConfig {
	public static final int DEFAULT_CONNECTION_RETRIES = 3;
	public static final int DEFAULT_SOCKET_TIMEOUT = 30000;
	public static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
	
    public static final String CONNECTION_TIMEOUT = "connectionTimeout";
    public static final String SOCKET_TIMEOUT = "socketTimeout";
    public static final String CONNECTION_RETRIES = "connectionRetries";
    public static final String SERVER_LIST = "serverlist";
    public static final String HOST_SUFFIX = ".host";
    public static final String PORT_SUFFIX = ".port";

    protected int connectionTimeout;
    protected int socketTimeout;
    protected int connectionRetries;

    protected InetSocketAddress[] socketAddresses;

    public SocketFactoryConfig(Map propertyMap) {
        connectionTimeout = MapUtils.getInt(propertyMap, CONNECTION_TIMEOUT, DEFAULT_CONNECTION_TIMEOUT);
        connectionRetries = MapUtils.getInt(propertyMap, CONNECTION_RETRIES, DEFAULT_CONNECTION_RETRIES);
        socketTimeout = MapUtils.getInt(propertyMap, SOCKET_TIMEOUT, DEFAULT_SOCKET_TIMEOUT);

        // A negative timeout falls back to its default, but zero is kept. Retries must be at least
        // one, so 0 or less becomes 3.
        if (connectionTimeout < 0)
        	connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;

        if(connectionRetries <=0)
        	connectionRetries = DEFAULT_CONNECTION_RETRIES;

        if(socketTimeout < 0)
        	socketTimeout = DEFAULT_SOCKET_TIMEOUT;

        // Each name in serverlist is a prefix for two further keys. For example, serverlist
        // [primary, backup] reads primary.host, primary.port, backup.host and backup.port, giving
        // two addresses in list order.
        String [] serverList = MapUtils.getRequiredStringArray(propertyMap, SERVER_LIST); 
        socketAddresses = new InetSocketAddress[serverList.length];
        for (int i = 0; i < serverList.length; i++) {
            String hostKey = serverList[i] + HOST_SUFFIX;
            String portKey = serverList[i] + PORT_SUFFIX;
            // InetSocketAddress tries to resolve the host name here and rejects ports outside 0 to
            // 65535 with IllegalArgumentException.
            socketAddresses[i] = new InetSocketAddress(MapUtils.getRequiredString(propertyMap, hostKey),
                    MapUtils.getRequiredInt(propertyMap, portKey));
        }
    }

    /**
     * Stores the array reference and the values without the fallbacks that the map constructor
     * applies.
     */
    public SocketFactoryConfig(InetSocketAddress[] addresses, int connectionTimeout, int connectionRetries, int socketTimeout) {
        this.socketAddresses = addresses;
        this.connectionTimeout = connectionTimeout;
        this.connectionRetries = connectionRetries;
        this.socketTimeout = socketTimeout;
    }

    public SocketFactoryConfig(String[] hosts, int[] ports, int connectionTimeout, int connectionRetries, int socketTimeout) {
        this.connectionTimeout = connectionTimeout;
        this.socketTimeout = socketTimeout;
        this.connectionRetries = connectionRetries;

        // If either array fails its check or the lengths differ, the constructor returns early and
        // socketAddresses stays null, while the timeouts and retries are already set.
        if (!CommonUtils.isNonNull(hosts) || !CommonUtils.isNonZero(ports) || (hosts.length != ports.length)) 
        	return; 
        this.socketAddresses = new InetSocketAddress[hosts.length];
        for (int i = 0; hosts != null && i < hosts.length; i++) {
            this.socketAddresses[i] = new InetSocketAddress(hosts[i], ports[i]);
        }
    }

    public InetSocketAddress[] getSocketAddresses() {
        return this.socketAddresses;
    }

    public void setSocketAddresses(InetSocketAddress[] addresses) {
        this.socketAddresses = addresses;
    }

    public int getConnectionRetries() {
        return this.connectionRetries;
    }

    public void setConnectionRetries(int connectionRetries) {
        this.connectionRetries = connectionRetries;
    }

    public int getConnectionTimeout() {
        return this.connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getSocketTimeout() {
        return this.socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }
}
