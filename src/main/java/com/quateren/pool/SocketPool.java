package com.quateren.pool;

import java.net.Socket;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is a wrapper around <code>GenericObjectPool</code> (used similar to a generic data source), except that
 * this class will only return/accept sockets.
 */

public class SocketPool extends GenericObjectPool {

    static final Logger Log = LogManager.getLogger(SocketPool.class);

    /**
     * Constructor.
     * 
     * @param factory PoolableSocketFactory object which creates sockets that will be used in pool.
     * @param config GenericObjectPool.Config which defines how the pool will behave.
     */
    public SocketPool(PoolableSocketFactory factory, GenericObjectPool.Config config) {
        super(factory, config);

    }

    /**
     * Constructor.
     * 
     * @param factory PoolableSocketFactory object which creates sockets that will be used in pool.
     */
    public SocketPool(PoolableSocketFactory factory) {
        super(factory);
        // Only this constructor forces testOnReturn. With a Config, the config decides, and
        // returned sockets then run through validateObject and passivateObject.
        this.setTestOnReturn(true);
    }

    /**
     * Borrows a Socket from the pool.
     * 
     * @return Socket
     * @throws Exception if any error occurs
     */
    public Socket borrowSocket() throws Exception {
        return (Socket) borrowObject();
    }

    /**
     * Returns Socket.
     * 
     * @param sock Socket to be returned to pool.
     * @throws Exception if any error occurs
     */
    public synchronized void returnSocket(Socket sock) throws Exception {
        // Validation during return can fire listeners that call clear. That happens on the same
        // thread, so it re-enters this monitor.
        returnObject(sock);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void clear() {
        // Shares this pool's monitor with returnSocket, so a clear and a return do not interleave.
        super.clear();
    }
}
