package com.quateren.pool;

import java.net.Socket;

/**
 * A <code>SocketValidationFailureListener</code> Impl which handles socket validation failure event of
 * <code>PoolableSocketFactory</code> object by clearing all sockets in the corresponding <code>SocketPool</code>
 * object.
 * 
 * @see SocketValidationFailureListener
 * @see PoolableSocketFactory
 * @see SocketPool
 */
public class SocValidationFailAction implements SocketValidationFailureListener {

    /** SocketPool object */
    private SocketPool socketPool;

    /**
     * Constructor.
     * 
     * @param pool SocketPool
     */
    public SocValidationFailAction(SocketPool pool) {
        this.socketPool = pool;
    }

    /** {@inheritDoc} */
    @Override
    public void socketValidationFailed(Socket soc) {
        // Any single failure drops every idle socket, so sockets to a dead host are not handed out
        // later. Sockets already borrowed are not touched.
        socketPool.clear();
    }

}
