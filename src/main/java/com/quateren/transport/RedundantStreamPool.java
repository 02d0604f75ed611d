package com.quateren.transport;

import com.quateren.util.LibInformant;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The idea is to open a pool of sockets naturally, with a failover capability
 * built in. A pool of connections is opened for each
 * endpoint and a connection is taken from whichever endpoint is currently active.
 * A directive from the user code in response to the server reply is enough
 * to determine whether to declare an endpoint down and try the next one.
 * It is up to the user code to define when that occurs.
 */

public class RedundantStreamPool
{
    /**
     * CONTINUE returns the connection to its pool, and DONE discards it by releasing only its
     * count. A TransportException from applicationLogic triggers failover. Internally, -1 means
     * fail over and -2 means a stale socket.
     */
    public interface SPCallback{
        static final public int CONTINUE = 0;
        static final public int DONE = 1;
        // call with result of connection creation etc
        abstract public int applicationLogic(Transport conn) throws TransportException;
    }

    /**
     * maxConns applies to each endpoint's pool, and 0 means no limit.
     */
    public RedundantStreamPool(int maxConns, int minConns)
    {
        maxConns_ = maxConns;
        minConns_ = minConns;
    }

    /**
     * The order of adding is the failover order.
     */
    public void addStreamFactory(StreamFactory factory)
    {
        StreamPool pool = new StreamPool(factory, maxConns_);
        streamPools_.addElement(pool);
    }

    /**
     * Each endpoint is tried at most once per call, starting at currentActivePool_, which persists
     * across calls. E.g. with 3 endpoints and endpoint 2 active, a failure there tries 0, then 1.
     */
    public void sendWithFailover(SPCallback callback)
        throws TransportException
    {
        if(streamPools_.size() == 0)
            throw new TransportException(
                "sendWithFailover called before adding any StreamFactorys");

        StreamPool sp;
        Transport tpt;
        TransportException lastExcp = null;
        int failoverCount = 0;
        int applicationResult = -1;
        for(; failoverCount < streamPools_.size() && 
                applicationResult == -1; failoverCount++)
        {
            int poolIndex;
            synchronized(this)
            {
                poolIndex = currentActivePool_;
            }
            sp = (StreamPool) streamPools_.elementAt(poolIndex);
            tpt = null;
            try
            {
                do
                {
                    tpt = sp.getConnection();
                    if(tpt == null)
                        throw new TransportException("no free connection (MaxConn " +
                            maxConns_ + " in use)");
                    try
                    {
                        applicationResult = callback.applicationLogic(tpt);
                    }
                    catch(TransportException ex)
                    {
                        // The connection that failed goes out of the pool, closed.
                        discardConnection(sp, tpt);
                        tpt = null;
                        // A stale socket retries with another connection from the same endpoint
                        // without counting as a failover.
                        if(ex.getIntErrorCode() == -2) // stale socket
                        {
                            applicationResult = -2;
                            LibInformant.logOptional(3 ,
                                       new Object[]{"Existing socket for ",
                                sp.factory().serverInfo().connDesc(),
                                " is stale: '", ex,"'. Trying another " +
                                "connection from same endpoint"});
                        }
                        else
                        {
                            applicationResult = -1;
                            LibInformant.logOptional(3 ,
                                           new Object[]{
                                "Message handling with ",
                                sp.factory().serverInfo().connDesc(),
                                " causes exception: '", ex,
                                "'. Looking for failover endpoints"});
                            // Only the message is kept, with the endpoint description appended.
                            lastExcp = new TransportException(ex.getMessage() +
                                " for " + sp.factory().serverInfo().connDesc());
                        }
                    }
                }while(applicationResult == -2);
            }
            catch(TransportException ex)
            {
                applicationResult = -1;
                LibInformant.logOptional(3 ,
                                           new Object[]{"Connection to ",
                                sp.factory().serverInfo().connDesc(),
                                " causes exception: '", ex.getMessage(),
                                "' Looking for failover endpoints"});
                lastExcp = new TransportException(ex.getMessage() +
                                  " for " + sp.factory().serverInfo().connDesc());
            }

            switch(applicationResult)
            {
            case -1:
                // Closes the idle connections of the failed endpoint before moving on, wrapping to
                // 0 past the last.
                if(tpt != null) // callback returned -1 without throwing
                    discardConnection(sp, tpt);
                sp.release();
                synchronized(this)
                {
                    if(currentActivePool_ == poolIndex) // another thread may have moved on already
                    {
                        currentActivePool_++; // advance to next
                        if(currentActivePool_ >= streamPools_.size())
                            currentActivePool_ = 0;
                    }
                }
                break;
            case 0:
                sp.freeConnection(tpt); // put back in pool
                return;
            case 1:
                sp.connectionTrashed();
                return;
            }
        }
        // control gets here only if all endpoints fail

        LibInformant.logOptional(3, 
                         "RedundantSteamPool sendWithFailover received errors on " +
                         failoverCount + " endpoint(s)");
        // lastExcp stays null when the callback itself returned -1 without throwing.
        if(lastExcp != null)
             throw lastExcp;
        throw new TransportException(
                         "errors received from " + failoverCount + " server(s)");
    }

    // Takes a handed-out connection out of its pool and closes it.
    private void discardConnection(StreamPool sp, Transport tpt)
    {
        sp.connectionTrashed();
        try
        {
            tpt.close();
        } catch(TransportException ce)
        {
            LibInformant.logOptional(1,
                new Object[]{"socket close failed with exception ", ce});
        }
    }

    /**
     * One pool per endpoint, with its methods synchronized on the pool. Each handed-out connection
     * must end in exactly one freeConnection or connectionTrashed call to keep checkedOut_ right.
     */
    class StreamPool
    {
        public StreamPool(StreamFactory factory, int maxConn)
        {
            factory_ = factory;
            maxConn_ = maxConn;
        }

        /**
         * Put this Transport back in the pool
         */
        public synchronized void freeConnection(Transport con)                                            
        {
            freeConnections_.addElement(con);
            checkedOut_--;
            notifyAll();
        }

        /** Transport has a problem, decrement without putting back in */
        public synchronized void connectionTrashed()
        {
            checkedOut_--;
            notifyAll();
        }

        /**
        * Get or create a socket connection
        */
        public synchronized Transport getConnection() throws TransportException
        {
            // Returns null without blocking when the limit is reached and nothing is idle. Idle
            // connections are reused oldest first, and only handed-out ones are counted.
            Transport con = null;
            //Take an free connection if there is any...
            if (freeConnections_.size() > 0)
            {
                con = (Transport) freeConnections_.firstElement();
                freeConnections_.removeElementAt(0);
            } else if (maxConn_ == 0 || checkedOut_ < maxConn_)
            {
            // create and return a new connection if we have not reached maxConn_
                con = factory_.getConnectedTransport();
            }
            if(con != null) // count only connections handed out
                checkedOut_++;

            return con;
        }

        /**
         * Waits for the notify from freeConnection or connectionTrashed. The timeout counts total
         * time since entry, not time per wait. An interrupt only ends the current wait; the
         * elapsed check still decides.
         */
        public synchronized Transport getConnection(long timeout) throws TransportException
        {
            long startTime = new Date().getTime();
            Transport con;
            while ((con = getConnection()) == null) 
            {
                try 
                {
                    wait(timeout);
                } catch (InterruptedException e) 
                {
                }
                if ((new Date().getTime() - startTime) >= timeout) 
                {
                    // Timed out waiting for a free connection
                    throw new TransportException("wait time for connection to be freed" +
                       " exceeded " + timeout + " milleseconds");
                }
            }
            return con;
        }

        // close all free connections
        public synchronized void release()
        {
            Transport con;
            // Only idle connections are closed; checked-out ones and checkedOut_ are untouched. A
            // failed close is logged, and the list is cleared regardless.
            Enumeration allConnections = freeConnections_.elements();
            while (allConnections.hasMoreElements())
            {
                con = (Transport) allConnections.nextElement();
                try
                {
                    con.close();
                } catch (TransportException e)
                {
                    LibInformant.logOptional(1, 
                                 new Object[]{"socket close failed with exception ", e});
                }
            }
            freeConnections_.removeAllElements();
        }

        public StreamFactory factory()
        {
            return factory_;
        }

        private StreamFactory factory_;
        private int maxConn_;
        private Vector freeConnections_ = new Vector();
        private int checkedOut_;
    }

    private int maxConns_ = 0;
    private int minConns_ = 0;
    private Vector streamPools_ = new Vector();
    private int currentActivePool_ = 0;
}
