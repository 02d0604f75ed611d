package com.quateren.comm;

import com.quateren.util.LibInformant;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
   Keeps one connection pool per stream factory and fails over from one
   pool to the next when a server causes errors.
*/

public class RedundantStreamPool {

  private int maxConns_;
  private int minConns_;
  private Vector streamPools_;
  private int currentActivePool_;

  /**
   * maxConns is passed to every StreamPool added later, where 0 means no limit.
   */
  public RedundantStreamPool(int maxConns, int minConns){
    maxConns_ = 0;
    minConns_ = 0;
    streamPools_ = new Vector();
    currentActivePool_ = 0;

    maxConns_ = maxConns;
    minConns_ = minConns;
  }

  /**
   * The order in which factories are added is the failover order.
   */
  public void addStreamFactory(StreamFactory factory){
    StreamPool pool = new StreamPool(factory, maxConns_);
    streamPools_.addElement(pool);
  }

  /**
   * Makes at most one pass over the pools, starting at currentActivePool_. That index persists
   * across calls, so later calls start at the pool that last succeeded. Stale-connection retries
   * do not count as failovers.
   */
  public void sendWithFailover(SPCallback callback)
                                       throws TransportException{
    if (streamPools_.size() == 0){
      throw new TransportException
                ("sendWithFailover called before adding any StreamFactorys");
    }

    TransportException lastExcp = null;
    int failoverCount = 0;
    int applicationResult = -1; // -1 means fail over; lets the loop start

    for ( /* use loop to attempt failover */;
          failoverCount < streamPools_.size() &&
          applicationResult == -1;
          ++failoverCount){
      int poolIndex;
      synchronized (this){
        poolIndex = currentActivePool_;
      }
      StreamPool sp = (StreamPool)streamPools_.elementAt(poolIndex);
      Transport tpt = null;
      try{
        do{ /* get connection, send to application until the connection
               is no longer stale */
          tpt = sp.getConnection();
          if (tpt == null){
            throw new TransportException("no free connection available");
          }
          try{
            applicationResult = callback.applicationLogic(tpt);
          }
          catch (TransportException ex){
            // Error code -2 marks a stale socket, and the do-while takes another connection from
            // the same pool.
            if (ex.getIntErrorCode() == -2)
            {
              applicationResult = -2;
              discardConnection(sp, tpt);
              LibInformant.logOptional(3, new Object[]
              {"Existing socket for ",
               sp.factory().serverInfo().connDesc(),
               " is stale: '", ex, "'. Trying another connection from same endpoint"
              });
            }
            else
            {
              applicationResult = -1;
              discardConnection(sp, tpt);
              LibInformant.logOptional(3, new Object[]
              {"Message handling with ",
               sp.factory().serverInfo().connDesc(),
               " causes exception: '", ex, "'. Looking for failover endpoints"
              });
              // The last error is kept with the endpoint description, so the final throw names the
              // server.
              lastExcp = new TransportException(
                       ex.getMessage() + " for " + sp.factory().serverInfo().connDesc());
            }
            tpt = null;
          }
          // stale conn is only case in which we try again here
        } while (applicationResult == -2);
      }
      catch (TransportException ex){
         applicationResult = -1;
         LibInformant.logOptional(3, new Object[]
        {"Connection to ",
         sp.factory().serverInfo().connDesc(),
         " causes exception: '", ex.getMessage(), "' Looking for failover endpoints"
        });
         lastExcp = new TransportException(
                         ex.getMessage() + " for " + sp.factory().serverInfo().connDesc());
      }

      switch (applicationResult)
      {
        case -1:
          // release closes only idle connections. The index then wraps, e.g. with 3 pools index 2
          // goes to 0.
          if (tpt != null){ // callback returned -1 without throwing
            discardConnection(sp, tpt);
          }
          sp.release();
          synchronized (this){
            // another thread may have moved on already
            if (currentActivePool_ == poolIndex && ++currentActivePool_ >= streamPools_.size()){
              currentActivePool_ = 0;
            }
          }
          break;
        case SPCallback.CONTINUE:
          sp.freeConnection(tpt);
          return;
        case SPCallback.DONE:
          // DONE only decrements the checked-out count; the connection is not returned to the
          // pool.
          sp.connectionTrashed();
          return;
        // Any other result also ends the loop and reaches the throw below, with lastExcp null if
        // no exception was recorded.
        default:
          break;
      }
    } // attempt failover
    // failoverCount is the number of pools tried.
    LibInformant.logOptional(3, "RedundantSteamPool sendWithFailover received errors on " + failoverCount +
        " endpoint(s)");
    if (lastExcp != null){
      throw lastExcp;
    }
    throw new TransportException("errors received from " + failoverCount +
                                 " server(s)");
  } // sendWithFailover()

  private void discardConnection(StreamPool sp, Transport tpt){
    try {
      tpt.close();
    }
    catch (TransportException e){
      LibInformant.logOptional(1, new Object[]
        {"socket close failed with exception ", e});
    }
    sp.connectionTrashed();
  }

  public interface SPCallback{

    /* Result values: CONTINUE returns the connection to the pool,
       DONE discards it; -1 fails over to the next endpoint. */
    public static final int CONTINUE  =  0;
    public static final int DONE      =  1;

    /** Using a pooled connection, do whatever you need to
        do with this connection.
        @return CONTINUE to keep the connection, DONE to throw it away,
        -1 to fail over to the next server
        @param tpt is the connection to use
        */
    public abstract int applicationLogic (Transport tpt) throws TransportException;
  } // inner interface SPCallback


  /* inner class for maintaining a pool of transport objects created
     from the factory provided here */
  class StreamPool{

    public StreamPool(StreamFactory factory, int maxConn){
      factory_ = factory;
      maxConn_ = maxConn;
    }

    /**
     * Entries are appended here and taken from the front in getConnection, which gives round-robin
     * reuse. notifyAll wakes threads waiting in getConnection(timeout).
     */
    public synchronized void freeConnection(Transport con){
       // Put the connection at the end of the Vector
       freeConnections_.addElement(con);
       checkedOut_--;
       notifyAll();
    }
    /** connection thrown away by the caller; only the checked-out
        count is updated. */
    public synchronized void connectionTrashed(){
      checkedOut_--;
      notifyAll();
    }

    public synchronized Transport getConnection()
                                        throws TransportException{
       Transport con = null;
       if (freeConnections_.size() > 0){
          // Pick the first Connection in the Vector
          // to get round-robin usage
          con = (Transport)freeConnections_.firstElement();
          freeConnections_.removeElementAt(0);
       }
       else{
         // No existing connections available
         // Can we make a new one?
         if (maxConn_ == 0 || checkedOut_ < maxConn_)
            con = factory_.getConnectedTransport();
       }

       if (con != null){
          checkedOut_++;
       }
       return con;
    }

    /**
     * Each wait may last up to the full timeout, and elapsed time is checked after every wakeup.
     * With a timeout of 0, wait blocks until notified, then the elapsed check always throws.
     */
    public synchronized Transport getConnection(long timeout)
                                           throws TransportException{
       long startTime = (new Date()).getTime();
       Transport con;
       while ((con = getConnection()) == null){
         try {
           wait(timeout);
         }
         catch (InterruptedException ignore){}
         if (((new Date()).getTime() - startTime) >= timeout){
           throw new TransportException ("wait time for " +
                "connection to be freed exceeded " + timeout +
                " milleseconds");
         }
       }
       return con;
    }

    public synchronized void release(){
       Enumeration allConnections = freeConnections_.elements();
       while (allConnections.hasMoreElements()){
         Transport con = (Transport)allConnections.nextElement();
         try {
           // A failed close is logged and the remaining connections are still closed, then the
           // free list is emptied.
           con.close();
         }
         catch (TransportException e){
           LibInformant.logOptional(1, new Object[]
        {"socket close failed with exception ", e});
         }
       }
       freeConnections_.removeAllElements();
    }

    public StreamFactory factory(){
      return factory_;
    }

    private int checkedOut_;
    private Vector freeConnections_ = new Vector();
    private int maxConn_;
    private StreamFactory factory_;
  }
}
