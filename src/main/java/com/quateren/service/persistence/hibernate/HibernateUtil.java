/*
 * Holds one process-wide Hibernate SessionFactory, built from the default configuration when the
 * class loads, and gives each thread its own session, transaction and interceptor through
 * ThreadLocal slots. Callers usually begin a transaction, which opens the thread's session lazily,
 * then commit or roll back, then close the session; a rollback always closes the session as well.
 * Under a class lock, the factory can be rebuilt from the stored Configuration or from a new one.
 * Hibernate failures are rethrown as ServiceException, and a JDBC-related failure can be passed to
 * handleDBFailureException, which clears the thread's state and asks the database manager whether
 * the connection fault was handled.
 */
package com.quateren.service.persistence.hibernate;

import com.quateren.database.DatabaseManagerFactory;
import com.quateren.services.exception.ServiceException;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.JDBCException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.TransactionException;
import org.hibernate.cfg.Configuration;
import org.hibernate.exception.GenericJDBCException;

public class HibernateUtil {
	private static SessionFactory sessionFactory;
    private static Configuration configuration;
    /**
     * The thread's session: null until getSession opens one, and set back to null by closeSession
     * and disconnectSession.
     */
    private static final ThreadLocal threadSession = new ThreadLocal();
    /**
     * The thread's current transaction; while it is non-null, beginTransaction reuses it instead
     * of starting another.
     */
    private static final ThreadLocal threadTransaction = new ThreadLocal();
    /**
     * Read only at the moment getSession opens a session, so registering an interceptor after that
     * has no effect on the session already open.
     */
    private static final ThreadLocal threadInterceptor = new ThreadLocal();
    private static Logger logger = LogManager.getLogger(HibernateUtil.class);
    public static final String DBKEY_TYPE = "dbtype";
    static {
        // Any failure here, a missing or invalid configuration included, becomes an
        // ExceptionInInitializerError and leaves the class unusable.
        try {      
            configuration = new Configuration();        
            sessionFactory = configuration.configure().buildSessionFactory();
            logger.debug("Configured the Hibernate session factory");
        } catch (Throwable ex) {
            logger.error("Failed to configure Hibernate Session Factory ", ex);
            throw new ExceptionInInitializerError(ex);
        }
    }
    
    public static SessionFactory getSessionFactory() {
        return sessionFactory;
    }
    
    public static Configuration getConfiguration() {
        return configuration;
    }
    
    /**
     * @throws ServiceException
     */
    public static void rebuildSessionFactory() throws ServiceException {
            synchronized(HibernateUtil.class) {
            try {
            	// Builds from the stored configuration, so changes made to it through
            	// getConfiguration() take effect here; if the build fails, the previous factory
            	// stays in place.
            	sessionFactory = getConfiguration().buildSessionFactory();
            } catch (Exception ex) {
            	throw new ServiceException(ex,ex.getMessage());
            }
            }
    }
    
    /**
     * @param cfg
     * @throws ServiceException
     */
    public static void rebuildSessionFactory(Configuration cfg) throws ServiceException {
        synchronized(HibernateUtil.class) {
            Configuration previous = configuration;
        	try {
            // Stored before the build, so the id generators it configures (HibernateSequenceGenerator's
            // dbtype) read this cfg; a failing cfg puts the previous one back.
            configuration = cfg;
            sessionFactory = cfg.buildSessionFactory();
        	} catch (Exception ex) {
            	configuration = previous;
            	throw new ServiceException(ex,ex.getMessage());
            }
            }
    }
    
    public static Session getSession() throws ServiceException {
        Session session = (Session) threadSession.get();

        try {
            // A session is opened only once per thread and is then reused until closeSession or
            // disconnectSession clears the slot.
            if (session == null) {
                logger.debug("Trying to open  new Hibernate Session for this thread.");
                if (getInterceptor() != null) {
                    logger.debug("Using interceptor: " + getInterceptor().getClass());
                    session = getSessionFactory().openSession(getInterceptor());
                } else {
                    session = getSessionFactory().openSession();
                }
                threadSession.set(session);
                logger.debug("Opened a Hibernate Session");
            }
        } catch (HibernateException ex) {
			logger.error("Failed to open Hibernate session ");
            throw new ServiceException(ex,ex.getMessage());
        }
        return session;
    }
    
    /**
     * @throws ServiceException
     */
    public static void closeSession() throws ServiceException {
        try {
            Session s = (Session) threadSession.get();
            Transaction tx = (Transaction) threadTransaction.get();
            // Both slots are cleared before closing, so a failing close still leaves the thread
            // without the old session and transaction.
            threadSession.set(null);
            threadTransaction.set(null);
            if  (s != null && s.isOpen()) {
                // A transaction an error left open is rolled back, so its connection goes back clean.
                if (tx != null && tx.isActive()) {
                    tx.rollback();
                }
                s.close();
                logger.debug("Closed a Hibernate Session");
            }
        } catch (HibernateException ex) {
			logger.error("Failed to close Hibernate session ");
            throw new ServiceException(ex,ex.getMessage());
        }
    }
    
    /**
     * @throws ServiceException
     */
    public static void beginTransaction() throws ServiceException {
        Transaction tx = (Transaction) threadTransaction.get();
        try {
            if (tx == null) {
                logger.debug("Trying to Start a new Hibernate transaction.");
                // getSession() opens the thread's session if there is none, so calling this alone
                // is enough to start work.
                tx = getSession().beginTransaction();
                threadTransaction.set(tx);
                logger.debug("Started a new Hibernate transaction.");
            }
        } catch (HibernateException ex) {
			logger.error("Failed to start Hibernate transaction");
            throw new ServiceException(ex,ex.getMessage());
        }
    }
    
    /**
     * @throws ServiceException
     */
    public static void commitTransaction() throws ServiceException {
        Transaction tx = (Transaction) threadTransaction.get();
        try {
            Session session = getSession();
			if (session.isOpen()) {
				// The commit is skipped when no transaction was begun or it has already finished;
				// either way the slot is cleared below, so the next beginTransaction starts a
				// fresh one. The session itself stays open.
				if (tx != null && !tx.wasCommitted() && !tx.wasRolledBack()) {
					logger.debug("Trying to Commit Hibernate transaction.");
					tx.commit();
					logger.debug("Committed Hibernate transaction.");
				} 
			}
           
            threadTransaction.set(null);
        }catch (HibernateException ex) {
			logger.error("Failed to commit Hibernate transaction.");
            // rollbackTransaction also closes the session, so after a failed commit the thread
            // holds neither a transaction nor a session.
            rollbackTransaction();
            throw new ServiceException(ex,ex.getMessage());
        }
    }
    
    /**
     * @throws ServiceException
     */
    public static void rollbackTransaction() throws ServiceException {
        Transaction tx = (Transaction) threadTransaction.get();
        try {
            // The slot is cleared before the rollback, and the finally block closes the session
            // whether the rollback succeeds or fails.
            threadTransaction.set(null);
            if (tx != null && !tx.wasCommitted() && !tx.wasRolledBack()) {
                logger.debug("Trying to Roll back Hibernate transaction.");
                tx.rollback();
                logger.debug("Rolled back Hibernate transaction.");
            }
        } catch (HibernateException ex) {
			logger.error("Failed to rollback Hibernate transaction");
            throw new ServiceException(ex,ex.getMessage());
        } finally {
            closeSession();
        }
    }
    
    /**
     * @param session
     * @throws ServiceException
     */
    public static void reconnect(Session session) throws ServiceException {
        try {
            // Reattaches a session that disconnectSession handed out; it replaces whatever session
            // the thread slot held without closing that one.
            session.reconnect();
            threadSession.set(session);
        } catch (HibernateException ex) {
            throw new ServiceException(ex,ex.getMessage());
        }
    }
    
    /**
     * @throws ServiceException
     */
    public static Session disconnectSession() throws ServiceException {
        // If the thread has no session, getSession opens one, so the value returned is never null;
        // the slot is then cleared, so the next getSession opens a fresh session while the caller
        // keeps this one for reconnect.
        Session session = getSession();
        try {
            threadSession.set(null);
            if (session.isConnected() && session.isOpen())
                session.disconnect();
        } catch (HibernateException ex) {
            throw new ServiceException(ex,ex.getMessage());   
        }
        return session;
    }
    
    public static void registerInterceptor(Interceptor interceptor) {
        threadInterceptor.set(interceptor);
    }
    
    public static void registerInterceptorIfNotRegistered(Interceptor interceptor) {
        // An interceptor that is already registered is kept, and the argument is dropped.
        if  (threadInterceptor.get() == null)
            threadInterceptor.set(interceptor);
    }
    
    private static Interceptor getInterceptor() {
        Interceptor interceptor = (Interceptor) threadInterceptor.get();
        return interceptor;
    }
    
    /**
     * Cleans up the current session and transaction after a database failure and
     * lets the database manager decide whether the connection failure was handled.
     */
    public static boolean handleDBFailureException(Throwable causeEx) {
        
        // Only JDBC, transaction and SQL failures are handled; any other throwable returns false
        // and leaves the thread's state untouched.
        if( causeEx instanceof GenericJDBCException || causeEx instanceof JDBCException || causeEx instanceof TransactionException || causeEx instanceof java.sql.SQLException) {
            
            SQLException sqlException = null;
            
            // The SQLException is taken from the throwable itself or from its direct cause only;
            // if it is nested deeper, sqlException stays null and false is returned after the
            // cleanup.
            if (causeEx instanceof SQLException){
                sqlException = (SQLException)causeEx;
            } else if (causeEx.getCause() instanceof SQLException) {
                sqlException = (SQLException)causeEx.getCause();
            }
            
            // Cleanup errors are ignored, so the return value below still depends only on the
            // database manager's answer.
            try {
                HibernateUtil.closeSession();
                HibernateUtil.rollbackTransaction();
            } catch (ServiceException he) {
                
            }
            
            if (sqlException == null) {
                return false;
            }
            sqlException.getErrorCode();
            
            Connection conn = null;
            try{
                // A new connection is passed to the manager along with the SQL failure; an
                // SQLException while getting it makes the method return false, and release runs in
                // every case, even when conn is still null.
                conn = DatabaseManagerFactory.getInstance().getConnection();
                logger.debug("Attempt to reconntect");
                boolean connStatus = 
                	DatabaseManagerFactory.getInstance().failedDatabaseConnection(conn, sqlException);
                return connStatus;
            }catch(SQLException sqle){
                //ignore here
            }finally{
                DatabaseManagerFactory.getInstance().release(conn);
            }         
        }
        return false;
    }
    
    /**
     * This method can used to add additional configuration whose changes will be propagated across the 
     * entire session factory.
     * @param configFileName
     */
    public static void addAdditionalConfiguration(String configFileName) throws ServiceException {
    	// The named file is loaded into the shared configuration before the rebuild, so a failed
    	// rebuild leaves the configuration already changed.
    	getConfiguration().configure(configFileName);
    	rebuildSessionFactory();
    }
}
