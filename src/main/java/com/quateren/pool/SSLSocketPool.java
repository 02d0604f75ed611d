package com.quateren.pool;

import javax.net.ssl.SSLSocket;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * This class is a wrapper around SocketPool so that objects returned by it can be of type SSLSocket.
 */
public class SSLSocketPool extends SocketPool {

    /**
     * Constructor.
     * 
     * @param factory PoolableSocketFactory object which creates sockets that will be used in pool.
     * @param config GenericObjectPool.Config which defines how the pool will behave.
     */
    public SSLSocketPool(PoolableSSLSocketFactory factory, GenericObjectPool.Config config) {
        // The pool's behaviour comes entirely from config; testOnReturn is not forced on here.
        super(factory, config);

    }

    /**
     * Constructor.
     * 
     * @param factory PoolableSocketFactory object which creates sockets that will be used in pool.
     */
    public SSLSocketPool(PoolableSSLSocketFactory factory) {
        super(factory);
    }

    /**
     * Returns SSLSocket from pool.
     * 
     * @return SSLSocket
     * @throws Exception if any error occurs
     */
    public synchronized SSLSocket borrowSSLSocket() throws Exception {
        // The cast holds because both constructors take only a PoolableSSLSocketFactory, whose
        // makeObject returns the TLS socket.
        return (SSLSocket) borrowSocket();
    }

    /**
     * Returns SSLSocket to pool.
     * 
     * @param sock SSLSocket returning to pool.
     * @throws Exception if any error occurs
     */
    public synchronized void returnSSLSocket(SSLSocket sock) throws Exception {
        // On return the pool validates and passivates the socket, and a socket that fails is
        // destroyed.
        returnSocket(sock);
    }

}
