package com.quateren.pool;

import com.quateren.pool.config.SocketFactoryConfig;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Hands out sockets that the base class has already connected, wrapped in TLS by the given
 * SSLSocketFactory.
 */
public class PoolableSSLSocketFactory extends PoolableSocketFactory {
    protected SSLSocketFactory sslSocketFactory;

    /**
     * Constructor
     * 
     * @param hosts hosts
     * @param ports hosts' ports
     * @param connectionTimeout connection timeout
     * @param socTimeout socket timeout
     * @param connectionRetriesLimit connet retries limit
     * @param sslSocFactory ssl socket factory
     */
    public PoolableSSLSocketFactory(String[] hosts, int[] ports, final int connectionTimeout, final int socTimeout,
        int connectionRetriesLimit, SSLSocketFactory sslSocFactory) {
        // The base class gets a null SocketFactory, so it opens plain sockets with the connect
        // timeout; TLS is layered on afterwards in makeObject.
        super(hosts, ports, connectionTimeout, socTimeout, connectionRetriesLimit, null);
        sslSocketFactory = sslSocFactory;
    }

    /**
     * Constructor
     * 
     * @param socketFactoryConfig Configuration information for SocketFactory.
     * @param sslSocFactory ssl socket factory
     */
    public PoolableSSLSocketFactory(SocketFactoryConfig socketFactoryConfig, SSLSocketFactory sslSocFactory) {
        super(socketFactoryConfig);
        sslSocketFactory = sslSocFactory;
    }

    /** {@inheritDoc} */
    @Override
    public Object makeObject() throws IOException {
        // Host failover and retries happen on the plain socket. The TLS socket is created over it
        // with autoClose true, so closing the SSL socket also closes the plain one.
        Socket plainSocket = (Socket) super.makeObject();
        SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(plainSocket, plainSocket.getInetAddress()
            .getHostName(), plainSocket.getPort(), true);
        SSLParameters sslParams = sslSocket.getSSLParameters();
        sslParams.setEndpointIdentificationAlgorithm("HTTPS");
        sslSocket.setSSLParameters(sslParams);
        return sslSocket;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    public void setSslSocketFactory(SSLSocketFactory SSLSocketFactory) {
        this.sslSocketFactory = SSLSocketFactory;
    }
}
