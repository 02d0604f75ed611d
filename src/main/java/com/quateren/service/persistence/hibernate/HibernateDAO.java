/*
 * Carries out create, update, remove and fetch operations on entities through Hibernate, taking
 * sessions and transactions from the static methods of HibernateUtil. Each operation except the
 * criteria fetch opens a session inside try, maps failures by the cause of the caught exception,
 * and closes the session in finally. When HibernateUtil.handleDBFailureException reports that the
 * database is reachable again, the operation calls itself again with the same argument, and that
 * nested call opens and closes its own session. Constraint violations become ValidationException
 * and stale versions in update and remove become OptimisticConcurrencyException. Other failures
 * become CreateException, UpdateException, RemoveException or FetchException, each with a CORELIB
 * code and a message key.
 */
package com.quateren.service.persistence.hibernate;

import com.quateren.domain.exception.BaseRuntimeException;
import com.quateren.domain.exception.ValidationException;
import com.quateren.domain.search.SearchCriteria;
import com.quateren.exception.NotSupportedException;
import com.quateren.service.persistence.DAO;
import com.quateren.services.exception.CreateException;
import com.quateren.services.exception.FetchException;
import com.quateren.services.exception.OptimisticConcurrencyException;
import com.quateren.services.exception.RemoveException;
import com.quateren.services.exception.ServiceException;
import com.quateren.services.exception.UpdateException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.EntityMode;
import org.hibernate.Session;
import org.hibernate.StaleObjectStateException;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.metadata.ClassMetadata;

/**
 * Provides the default implementation of the the <code>DAO</code> interface.
 * It works with HibernateUtil to perfrom the basic CRUD operations.
 */
public class HibernateDAO implements DAO {
    private static Logger logger = LogManager.getLogger(HibernateDAO.class);
    /**
     * Created together with the DAO so that its stack trace records where this instance was built;
     * finalize logs that trace when the DAO is collected.
     */
    private Exception creationStackTraceException = new RuntimeException();
    
    
    /**
     * Implementation of createEntity
     * 
     * @see com.quateren.service.persistence.DAO#createEntity(java.lang.Object)
     */
    public Object createEntity(Object entityObject) throws ValidationException, CreateException {
        // The null check comes before the try, so no session is opened and the finally block that
        // closes one does not run on this path.
        if (entityObject == null) {
            logger.error("Input value object is null ");
            throw new ValidationException("Value object is null");
        }

        Session session = null;

        try {
            // Getting the session, beginning and committing the transaction, and closing all go
            // through static HibernateUtil calls with no arguments, so HibernateUtil holds the
            // state these steps share; the local session is used only for save.
            session = HibernateUtil.getSession();
            HibernateUtil.beginTransaction();

            session.save(entityObject);

            HibernateUtil.commitTransaction();

            return entityObject;
        } catch (Exception ex) {
            // Only the cause is examined, so a ConstraintViolationException thrown directly rather
            // than wrapped falls through to CreateException.
            Throwable causeEx = ex.getCause();

            boolean dbEstablished = HibernateUtil.handleDBFailureException(causeEx);

            // A restored connection leads to a full retry through the nested call, and this call's
            // finally block still runs closeSession after the nested call returns.
            if( dbEstablished ) {
                return createEntity(entityObject);
            }

            // This check runs before the generic case, so a violated database constraint surfaces
            // as ValidationException CORELIB-1 instead of CreateException.
            if( causeEx instanceof ConstraintViolationException ) {
                logger.warn("Database constraint violated");
                throw new ValidationException("CORELIB-1",
                        "corelib.exception.dbconstraintviolation");
            }
            logger.error("Problem in creating entity " + entityObject.getClass().getName(), ex);
            ex.printStackTrace();
            throw new CreateException("CORELIB-2", "corelib.exception.create");
        } finally {
            // An exception thrown from finally replaces whatever the try or catch block was
            // returning or throwing, so a failed close ends even a successful create with
            // BaseRuntimeException.
            try {
                HibernateUtil.closeSession();
            } catch(ServiceException ex) {
                ex.printStackTrace();
                logger.error("Failed to close the Hibernate session. Runtime exception thrown", ex);
                throw new BaseRuntimeException(ex,"Failed to close Hibernate Session");    
            }
        }
    }


    /**
     * This method updates the entity in the persistence store with the values passed in the 
     * <code>entityObject</code>. If the exception is caused due to an <code> org.hibernate.StaleObjectStateException </code>
     * it is conveted into a application level exception.
     */
    public Object updateEntity(Object entityObject) throws UpdateException, ValidationException,
            OptimisticConcurrencyException {
        
        // Same rule as createEntity: the exception is thrown before the try, so no session is
        // opened or closed.
        if (entityObject == null) {
            logger.error("Input value object is null ");
            throw new ValidationException("Value object is null");
        }

        Session session = null; 

        try {
            
            session = HibernateUtil.getSession();
            HibernateUtil.beginTransaction();
            session.update(entityObject);          
            HibernateUtil.commitTransaction();

            return entityObject;
        } catch (Exception ex) {
            // As in createEntity, the mapping below reads the cause; only the
            // OptimisticConcurrencyException check further down tests the caught exception itself.
            Throwable causeEx = ex.getCause();

            boolean dbEstablished = HibernateUtil.handleDBFailureException(causeEx);

            if( dbEstablished ) {
                return updateEntity(entityObject);
            }

            // The checks run in this order: constraint violation, stale object state in the cause,
            // then an OptimisticConcurrencyException caught directly. The first match wins, and
            // anything else becomes UpdateException CORELIB-3.
            if( causeEx instanceof ConstraintViolationException ) {
                logger.warn("Database constraint violated");
                throw new ValidationException("CORELIB-1",
                        "corelib.exception.dbconstraintviolation");
            }
            if (causeEx instanceof StaleObjectStateException) {
                logger.warn("Optimistic concurrency exception occured while updating entity "
                        + entityObject.getClass().getName());
                throw new OptimisticConcurrencyException("CORELIB-7",
                        "corelib.exception.optimisticconcurrency");
             }
             // This branch tests the caught exception, not its cause, and throws a fresh exception
             // carrying the standard CORELIB-7 code and message key.
             if (ex instanceof OptimisticConcurrencyException){
                 throw new OptimisticConcurrencyException ("CORELIB-7",
                 "corelib.exception.optimisticconcurrency");
             }      
            logger.error("Problem in updating entity " + entityObject.getClass().getName(), ex);
            throw new UpdateException("CORELIB-3", "corelib.exception.update");
        } finally {
            try {
                HibernateUtil.closeSession();
            } catch(ServiceException ex) {
                logger.error("Failed to close the Hibernate session. Runtime exception thrown", ex);
                throw new BaseRuntimeException(ex,"Failed to close Hibernate Session");    
            }
        }
    }

    /**
     * This method deletes the entity from the persistence store. If the exception is caused due to an 
     * <code> org.hibernate.StaleObjectStateException </code> it is conveted into a application level 
     * exception.
     */

    public void removeEntity(Object entityObject) throws RemoveException,
            ValidationException, OptimisticConcurrencyException {
        if (entityObject == null) {
            logger.error("Input value object is null ");
            throw new ValidationException("Value object is null");
        }
        Session session = null;
        try {
            session = HibernateUtil.getSession();
            HibernateUtil.beginTransaction();
            session.delete(entityObject);  
            HibernateUtil.commitTransaction();
        } catch (Exception ex) {
           // Failures are mapped from the cause, in the same way as in createEntity.
           Throwable causeEx = ex.getCause();

            boolean dbEstablished = HibernateUtil.handleDBFailureException(causeEx);

            // After a successful retry the catch block returns normally. If the retry throws, its
            // exception passes up through this call unchanged, and finally still closes the
            // session.
            if( dbEstablished ) {
                // no return value for removeEntity
                removeEntity(entityObject);
                return;
            }

            if( causeEx instanceof ConstraintViolationException ) {
                logger.warn("Database constraint violated");
                throw new ValidationException("CORELIB-1",
                        "corelib.exception.dbconstraintviolation");
            }
             // Unlike updateEntity, only the cause is tested for stale state, so an
             // OptimisticConcurrencyException caught directly ends up as RemoveException
             // CORELIB-4.
             if (causeEx instanceof StaleObjectStateException){
                 logger.warn("Optimistic concurrency exception occured while deleting entity "+
                             entityObject.getClass().getName());
                 throw new OptimisticConcurrencyException ("CORELIB-7",
                                                           "corelib.exception.optimisticconcurrency");
             }
            logger.error("Problem in removing entity " + entityObject.getClass().getName(), ex);
             throw new RemoveException("CORELIB-4", "corelib.exception.remove");
        } finally {
            try {
                HibernateUtil.closeSession();
            } catch(ServiceException ex) {
                logger.error("Failed to close the Hibernate session. Runtime exception thrown", ex);
                throw new BaseRuntimeException(ex,"Failed to close Hibernate Session");    
            }
        }
    }

    /**
     * This method gets the all the enitties of the class specified ( by class name e.g. Artifact.class ) and returns the list of entities.
     * Logs and throws the <code>FetchException<code> on failure to fetch the entities.
     */
    public List fetchAllEntity(Object e) throws FetchException
    {
        List objectList = null;
        // Anything but a Class, including null, fails here before the try, so no session is
        // opened.
        if(!(e instanceof Class)){
            throw  new FetchException ("Expecting the Class object ");
        }
        Session session = null;
        try {
            session = HibernateUtil.getSession();
            // A criteria with no restrictions lists every stored row of the class. No transaction
            // is begun for this read, unlike the three write operations.
            Criteria crit = session.createCriteria(((Class<?>)e));
            objectList = crit.list();
            return objectList;
        } catch (Exception ex) {
            Throwable causeEx = ex.getCause();
            boolean dbEstablished = HibernateUtil.handleDBFailureException(causeEx);
            // The retry passes the same Class again, and any exception it throws passes through
            // unchanged.
            if( dbEstablished ) {
                return fetchAllEntity(e);
            }
            logger.error("Problem in fetching all entites for entity " + ((Class<?>)e).getName(), ex);
            throw new FetchException("CORELIB-6", "corelib.exception.fetchall");
           
        } finally {
            try {
                HibernateUtil.closeSession();
            } catch(ServiceException e1) {
                e1.printStackTrace();
                logger.error("Failed to close the Hibernate session. Runtime exception thrown", e1);
                throw new BaseRuntimeException(e1,"Failed to close Hibernate Session");    
            }
        }
    }
    
    /**
     * This method is not supported for this Data Store implementation.
     */
    public List fetchAllEntity(Object e, SearchCriteria sc) throws FetchException
    {
        // Throws whatever the arguments are and never opens a session. The exception names the DAO
        // interface, this class, an operation label and a message key.
        throw new NotSupportedException (DAO.class, getClass(),"fetchAllEntityWithSearchCrit" ,"dao.hibernateDao.fetchAllWithSearch.notsupported" );
       
    
    }

    
    /**
     * Returns the stored entity whose id the given entity carries, or null when there is none.
     */
    public Object fetchEntityById(Object e) throws FetchException {
        Session session = null;
        try {
            session = HibernateUtil.getSession();
            // The argument is an entity instance, not a bare key. Its class supplies the mapping
            // metadata, and the identifier property is read from the instance, so an Order whose
            // id is 42 becomes get(Order.class, 42).
            ClassMetadata metadata = HibernateUtil.getSessionFactory().getClassMetadata(e.getClass());
            return session.get(e.getClass(), metadata.getIdentifier(e, EntityMode.POJO));
        } catch (Exception ex) {
            Throwable causeEx = ex.getCause();
            boolean dbEstablished = HibernateUtil.handleDBFailureException(causeEx);
            if( dbEstablished ) {
                return fetchEntityById(e);
            }
            // Reached when handleDBFailureException does not report a restored connection; the
            // failure is logged with the entity's class and becomes FetchException CORELIB-5.
            logger.error("Problem in fetching entity " + e.getClass().getName(), ex);
            throw new FetchException("CORELIB-5", "corelib.exception.fetch");
           
        } finally {
            try {
                HibernateUtil.closeSession();
            } catch(ServiceException e1) {
                e1.printStackTrace();
                logger.error("Failed to close the Hibernate session. Runtime exception thrown", e1);
                throw new BaseRuntimeException(e1,"Failed to close Hibernate Session");    
            }
        }
    }
    
    /**
     * super.finalize runs first. Then the trace captured at construction and a trace taken on the
     * finalizing thread are both logged at info level.
     */
    protected void finalize() throws Throwable
    {
        super.finalize();
        logger.info ("HibernateDAO was created at " +getStackTrace( creationStackTraceException) );
        logger.info ("HibernateDAO getting garbage collected" +getStackTrace( new RuntimeException()) );
       
    }

    /**
     * Formats the stack trace of the given exception as a single string.
     */
    private String getStackTrace(Exception e) throws Throwable {
        StackTraceElement[]    stackElements  =   e.getStackTrace() ;
        
        StringBuffer   stringBuffer = new StringBuffer ();
        stringBuffer.append ( '[');
        
        for ( int i = 0; i < stackElements.length ; i++) {
            stringBuffer.append( '(' );
        
            stringBuffer.append(stackElements[i].getClassName());
            stringBuffer.append("->");
            stringBuffer.append(stackElements[i].getMethodName());
            stringBuffer.append("->");
            stringBuffer.append(stackElements[i].getLineNumber());
            stringBuffer.append( ')' );
        }
        stringBuffer.append( ']' );

        return stringBuffer.toString();
    
    }
    

}
