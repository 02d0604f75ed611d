package com.quateren.pool;

import com.quateren.pool.config.SocketFactoryConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import javax.net.SocketFactory;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This object can be used as an object factory for commons pool. if more than one hosts are available, then we fall
 * back to the next one in turn when the active host cannot be reached.
 */
public class PoolableSocketFactory implements PoolableObjectFactory {
    static Logger logger = LogManager.getLogger(PoolableSocketFactory.class);

    protected int connectionTimeout;
    protected int socketTimeout;
    protected InetSocketAddress[] addresses;
    protected int connectionRetries;
    /**
     * Index into addresses of the host tried first. -1 means the last full scan reached no host;
     * makeObject then restarts from index 0.
     */
    protected int activeHostSet = 0;

    protected final SocketFactory socketFactory;

    protected ArrayList<SocketValidationFailureListener> socketValidationFailureListenerList =
            new ArrayList<SocketValidationFailureListener>();


    /**
     * Uses a null SocketFactory, so every connection is a new Socket connected with
     * connectionTimeout.
     */
    public PoolableSocketFactory(final String[] hosts, final int[] ports, final int connectionTimeout,
            final int socketTimeout, int connectionRetries) {
        this(hosts, ports, connectionTimeout, socketTimeout, connectionRetries, null);

    }

    protected PoolableSocketFactory(final String[] hosts, final int[] ports, final int connectionTimeout,
            final int socketTimeout, int connectionRetries, SocketFactory socketFactory) {
        this.connectionTimeout = connectionTimeout;
        this.socketTimeout = socketTimeout;
        this.connectionRetries = connectionRetries;
        // hosts and ports are parallel arrays. ports must be at least as long as hosts, or this
        // loop throws.
        addresses = new InetSocketAddress[hosts.length];
        for (int i = 0; i < hosts.length; i++) {
            addresses[i] = new InetSocketAddress(hosts[i], ports[i]);
        }
        this.socketFactory = socketFactory;
    }

    public PoolableSocketFactory(SocketFactoryConfig socketFactoryConfig) {
        this.connectionTimeout = socketFactoryConfig.getConnectionTimeout();
        this.socketTimeout = socketFactoryConfig.getSocketTimeout();
        this.connectionRetries = socketFactoryConfig.getConnectionRetries();
        this.addresses = socketFactoryConfig.getSocketAddresses();
        // This path never has a custom SocketFactory.
        this.socketFactory = null;
    }

    public synchronized int getActiveHostSet() {
        return activeHostSet;
    }

    public synchronized void setActiveHostSet(int index) {
        activeHostSet = index;
    }

    /**
     * Synchronized so that only one thread scans hosts at a time. When newId equals the active
     * index, it tries every other host in turn and never retries the active one; with 3 hosts and
     * active 1, it tries 2 and then 0. When they differ, another thread has already switched the
     * host, so the current one is tried first.
     */
    private synchronized Socket switchHostSetAndConnect(final int newId) throws IOException {
        int currentActiveHostSetId = getActiveHostSet();
        // Returning null here makes makeObject throw.
        if (currentActiveHostSetId == -1) {
            // Set to stop-processing
            return null;
        }
        Socket soc = null;
        int id = currentActiveHostSetId;
        if (currentActiveHostSetId != newId) {
            // Passed value not equal to current value. This happens when this
            // method gets called recursively
            try {
                soc = makeConnection(addresses[currentActiveHostSetId]);
            } catch (IOException e) {
                soc = null;
            }
            if (soc == null) {
                soc = switchHostSetAndConnect(currentActiveHostSetId);
            }
            return soc;
        } else {
            id = getNextId(id);
        }
        // If no attempt throws, this default is raised; otherwise the failure from the last host
        // tried is rethrown.
        IOException findSocketFailure = new IOException("Unable to find an alive server");
        while (currentActiveHostSetId != id) {
            try {
                soc = makeConnection(addresses[id]);
            } catch (IOException e) {
                soc = null;
                findSocketFailure = e;
            }
            if (soc != null) {
                // Found a valid socket value.
                // make this the active host set and
                // stop searching remaining hosts
                setActiveHostSet(id);
                return soc;
            }
            id = getNextId(id);
            soc = new Socket();
        }
        // couldn't make a socket for the active host
        // Also couldn't make a socket for any of the other host set.
        // Setting activeHostSetId to -1, indicating that we don't know if
        // any of the hosts are alive
        setActiveHostSet(-1);
        notifySocketValidationFailure(soc);
        throw findSocketFailure;
    }

    private int getNextId(int id) {
        // Wraps around. With a single address this returns the same id, so the scan loop above
        // never runs and the method fails at once.
        return (id + 1) % addresses.length;
    }

    /**
     * Makes at most connectionRetries attempts; an IOException on the last attempt is rethrown.
     * Returns null when connectionRetries is zero or less.
     */
    private Socket makeConnection(InetSocketAddress address) throws IOException {
        Socket sock = null;
        int retriesLimit = connectionRetries;
        for (int retries = 0; retries < retriesLimit; retries++) {
            try {
                logger.debug("Attempt " + retries + " to create and connect a socket");
                if (socketFactory == null) {
                    sock = new Socket();
                    sock.connect(address, connectionTimeout);
                } else {
                    sock = socketFactory.createSocket(address.getAddress(), address.getPort());
                }
                logger.debug("Attempt " + retries + " to create and connect a socket succeeded " + sock);
            } catch (IOException e) {
                logger.error("Failure connecting to :" + address, e);
                if (retries == (retriesLimit - 1)) {
                    throw e;
                }
            }
            // validateObject notifies the listeners whenever it fails, so an attempt that fails
            // validation can clear the whole pool.
            if (validateObject(sock)) {
                logger.debug("Setting socket timeout to " + socketTimeout + " on " + sock);
                // Read timeout in milliseconds; 0 means reads wait indefinitely.
                sock.setSoTimeout(socketTimeout);
                break;
            }
        }
        return sock;
    }

    /** {@inheritDoc} */
    @Override
    public Object makeObject() throws IOException {
        int id = getActiveHostSet();
        if (id == -1) {
            // Processing to be executed from first host
            id = 0;
            setActiveHostSet(id);
        }
        InetSocketAddress addr = addresses[id];
        Socket soc = null;
        try {
            // The failure is swallowed so that the failover below still runs.
            soc = makeConnection(addr);
        } catch (IOException e) {
            // fall back to the other hosts below
        }

        // Failover begins with the host after id.
        if (soc == null || soc.isConnected() == false) {
            soc = switchHostSetAndConnect(id);
        }
        if (soc == null) {
            throw new IOException("Unable to connect to RemoteHost");
        }
        return soc;
    }

    /** {@inheritDoc} */
    @Override
    public void destroyObject(Object object) throws IOException {
        Socket socket = (Socket) object;
        if (socket.isClosed() == false) {
            logger.debug("Closing socket " + socket);
            socket.close();
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean validateObject(Object object) {
        logger.debug("Validating Object:" + object);
        Socket soc = (Socket) object;
        // These checks look only at local socket state and do not detect a peer that has closed
        // the connection.
        if ((soc == null) || (soc.isClosed() == true) || (soc.isConnected() == false)) {
            logger.debug("Cleaning the list of sockets. Validation failed for " + soc);
            notifySocketValidationFailure(soc);
            return false;
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void activateObject(Object object) {
        logger.debug("activateObject not supported : No action taken on " + object);
    }

    /** {@inheritDoc} */
    @Override
    public void passivateObject(Object object) {
        logger.info("passivateObject called on " + object);
        // Throwing here makes the pool discard the socket rather than keep it idle.
        if (validateObject(object) == false) {
            logger.debug("passivateObject: Validation failed on socket " + object);
            throw new RuntimeException("Socket validation failed");
        }
    }

    /**
     * Sets the listener for socket validation failure event.
     * 
     * @param l Listener to be added.
     * @return <code>true</code> if listener is added successfully; <code>false</code> if not.
     */
    public boolean addSocketValidationFailureListener(SocketValidationFailureListener l) {
        synchronized (socketValidationFailureListenerList) {
            // Duplicates, judged by equals, are not added.
            if (!socketValidationFailureListenerList.contains(l)) {
                return socketValidationFailureListenerList.add(l);
            }
        }
        return false;
    }

    /**
     * Removes the listener for socket validation failure event.
     * 
     * @param l Listener to be removed.
     * @return <code>true</code> if listener is removed successfully; <code>false</code> if not.
     */
    public boolean removeSocketValidationFailureListener(SocketValidationFailureListener l) {
        synchronized (socketValidationFailureListenerList) {
            return socketValidationFailureListenerList.remove(l);
        }
    }

    /**
     * Notifies to all <code>SocketValidationFailureListener</code> about the socket validation failure event.
     * 
     * @param soc Socket which failed validation.
     * @see SocketValidationFailureListener#socketValidationFailed(java.net.Socket)
     */
    private void notifySocketValidationFailure(Socket soc) {
        // Listeners run while the list lock is held. size is read once, so a listener must not add
        // or remove listeners during the callback.
        synchronized (socketValidationFailureListenerList) {
            int size = socketValidationFailureListenerList.size();
            for (int i = 0; i < size; i++) {
                SocketValidationFailureListener l = socketValidationFailureListenerList.get(i);
                l.socketValidationFailed(soc);
            }
        }
    }
}
