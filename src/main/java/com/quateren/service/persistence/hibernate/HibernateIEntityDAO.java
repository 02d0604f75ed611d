/*
 * Stores, changes, deletes and reads IEntity objects through Hibernate, with one session and one
 * transaction per call. Each public method gets the session from HibernateUtil, begins a
 * transaction, does its work between empty protected hooks that subclasses can fill, commits, and
 * closes the session in finally. On any exception, the cause is first passed to
 * HibernateUtil.handleDBFailureException. A true result repeats the whole call with the original
 * argument; otherwise the cause is mapped to a service exception with a CORELIB code and message
 * key. Updates load the stored row, compare versions and copy the caller's fields onto it.
 */
package com.quateren.service.persistence.hibernate;

import com.quateren.domain.exception.BaseRuntimeException;
import com.quateren.domain.exception.ValidationException;
import com.quateren.domain.model.IEntity;
import com.quateren.domain.search.SearchCriteria;
import com.quateren.domain.search.SearchOrder;
import com.quateren.domain.search.SearchRestriction;
import com.quateren.service.persistence.DAO;
import com.quateren.services.exception.CreateException;
import com.quateren.services.exception.FetchException;
import com.quateren.services.exception.NoDataFoundException;
import com.quateren.services.exception.OptimisticConcurrencyException;
import com.quateren.services.exception.RemoveException;
import com.quateren.services.exception.ServiceException;
import com.quateren.services.exception.UpdateException;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.EntityMode;
import org.hibernate.Session;
import org.hibernate.StaleObjectStateException;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.metadata.ClassMetadata;

/**
 * Its only field is the shared logger; subclasses change behavior through the protected hooks and
 * setUpdatedFields.
 */
public class HibernateIEntityDAO implements DAO {

	private static Logger logger = LogManager
			.getLogger(HibernateIEntityDAO.class);

	/**
	 * Returns null for a null argument. Otherwise it returns the same object after save, which
	 * Hibernate fills with its generated identifier. A non-IEntity argument fails its cast before
	 * any session is opened.
	 */
	public Object createEntity(Object object) throws ValidationException,
			CreateException {
		IEntity e = (IEntity) object;

		if (e == null)
			return null;

		// Kept so the object can be reset if saving fails, since save assigns an identifier even
		// when the transaction later fails.
		Long unsavedObjectId = e.getObjectId();
		Session session = null;
		try {
			session = HibernateUtil.getSession();

			HibernateUtil.beginTransaction();

			preCreate(e, session);

			session.save(e);

			postCreate(e, session);

			HibernateUtil.commitTransaction();

		} catch (Exception ex) {
			// Restored before the retry below, so the repeated save starts from the unsaved id
			// rather than the one the failed attempt assigned.
			e.setObjectId(unsavedObjectId);

			Throwable causeEx = ex.getCause();

			boolean dbEstablished = HibernateUtil
					.handleDBFailureException(causeEx);
			if (dbEstablished) {
				return createEntity(object);
			}

			// Only the cause is inspected, so a ConstraintViolationException thrown directly, not
			// wrapped, ends as a CreateException.
			if (causeEx instanceof ConstraintViolationException) {
				logger.warn("Database constraint violated");
				throw new ValidationException("CORELIB-1",
						"corelib.exception.dbconstraintviolation");

			}

			logger.error("Problem in creating entity " + e.getEntityName(), ex);
			throw new CreateException("CORELIB-2", "corelib.exception.create");
		} finally {
			// A close failure throws BaseRuntimeException from finally, and that replaces any
			// exception the catch block was already throwing.
			try {
				HibernateUtil.closeSession();
			} catch (ServiceException closeException) {
				logger.error("Failed to close the Hibernate session. Runtime exception thrown", closeException);
				throw new BaseRuntimeException(closeException, "Failed to close Hibernate Session");
			}
		}

		return e;
	}

	/**
	 * Returns the persistent copy loaded in this session, not the argument, so callers should
	 * carry on with the returned object.
	 */
	public Object updateEntity(Object object) throws UpdateException,
			ValidationException, OptimisticConcurrencyException {
		IEntity e = (IEntity) object;

		if (e == null)
			return null;

		IEntity persistentEntity = null;
		Session session = null;
		try {
			session = HibernateUtil.getSession();

			HibernateUtil.beginTransaction();

			preUpdate(e, session);

			// Reloaded by class and objectId. A null result means the row is gone, and it is
			// reported as a concurrency conflict, not as missing data.
			persistentEntity = (IEntity) session.get(e.getClass(), e
					.getObjectId());

			if (persistentEntity == null) {
				logger
						.warn("Optimistic concurrency exception occured while updating  "
								+ e.getEntityName()
								+ ". Some other user has already deleted it.");
				throw new OptimisticConcurrencyException("CORELIB-7",
						"corelib.exception.optimisticconcurrency");
			}

			// The caller's copy must carry the version it read; an older one means another update
			// came in between.
			ClassMetadata metadata = HibernateUtil.getSessionFactory().getClassMetadata(e.getClass());
			// Example: the caller read version 3 and the stored row now holds 4, so the update
			// stops before any field is copied. Unversioned classes skip this check, and two null
			// versions count as equal.
			if (metadata.isVersioned() && !ObjectUtils.equals(metadata.getVersion(e, EntityMode.POJO),
					metadata.getVersion(persistentEntity, EntityMode.POJO))) {
				logger.warn("Optimistic concurrency exception occured while updating  "
						+ e.getEntityName() + ". Some other user has already updated it.");
				throw new OptimisticConcurrencyException("CORELIB-7",
						"corelib.exception.optimisticconcurrency");
			}

			// Copies the caller's changes; subclasses may copy only some fields.
			setUpdatedFields(e, persistentEntity);

			session.update(persistentEntity);

			postUpdate(e, session);

			HibernateUtil.commitTransaction();
		} catch (Exception ex) {
			Throwable causeEx = ex.getCause();

			boolean dbEstablished = HibernateUtil
					.handleDBFailureException(causeEx);
			if (dbEstablished) {
				return updateEntity(object);
			}

			if (causeEx instanceof ConstraintViolationException) {
				logger.warn("Database constraint violated");
				throw new ValidationException("CORELIB-1",
						"corelib.exception.dbconstraintviolation");

			}

			// Covers a version conflict that Hibernate detects while writing, after the check
			// above had passed.
			if (causeEx instanceof StaleObjectStateException) {
				logger
						.warn("Optimistic concurrency exception occured while updating entity "
								+ e.getEntityName());
				throw new OptimisticConcurrencyException("CORELIB-7",
						"corelib.exception.optimisticconcurrency");
			}

			// Catches the missing-row and stale-version exceptions thrown inside the try. They have
			// no cause, so the checks above pass them through, and without this branch they would
			// become an UpdateException.
			if (ex instanceof OptimisticConcurrencyException) {
				throw new OptimisticConcurrencyException("CORELIB-7",
						"corelib.exception.optimisticconcurrency");
			}

			logger.error("Problem in updating entity " + e.getEntityName(), ex);
			throw new UpdateException("CORELIB-3", "corelib.exception.update");
		} finally {
			try {
				HibernateUtil.closeSession();
			} catch (ServiceException closeException) {
				logger.error("Failed to close the Hibernate session. Runtime exception thrown", closeException);
				throw new BaseRuntimeException(closeException, "Failed to close Hibernate Session");
			}
		}

		return persistentEntity;
	}

	/**
	 * Only the class and objectId of the argument matter, because the row is reloaded before
	 * deleting. A row that is already gone is skipped without error, and postRemove still runs.
	 */
	public void removeEntity(Object object) throws RemoveException,
			ValidationException, OptimisticConcurrencyException {
		IEntity e = (IEntity) object;
		if (e == null)
			return;

		Session session = null;
		try {
			session = HibernateUtil.getSession();

			HibernateUtil.beginTransaction();

			preRemove(object, session);

			IEntity persistedEntity = null;
			if (e != null)
				persistedEntity = (IEntity) session.get(e.getClass(), e
						.getObjectId());

			if (persistedEntity != null)
				session.delete(persistedEntity);

			postRemove(e, session);

			HibernateUtil.commitTransaction();
		} catch (Exception ex) {
			Throwable causeEx = ex.getCause();

			boolean dbEstablished = HibernateUtil
					.handleDBFailureException(causeEx);
			if (dbEstablished) {
				// The retry returns nothing, so this method returns right after it instead of
				// falling through to the mapping below.
				removeEntity(object);
				return;
			}

			if (causeEx instanceof ConstraintViolationException) {
				logger.warn("Database constraint violated");
				throw new ValidationException("CORELIB-1",
						"corelib.exception.dbconstraintviolation");

			}

			if (causeEx instanceof StaleObjectStateException) {
				logger
						.warn("Optimistic concurrency exception occured while deleting entity "
								+ e.getEntityName());
				throw new OptimisticConcurrencyException("CORELIB-7",
						"corelib.exception.optimisticconcurrency");
			}

			logger.error("Problem in removing entity " + e.getEntityName(), ex);
			throw new RemoveException("CORELIB-4", "corelib.exception.remove");
		} finally {
			try {
				HibernateUtil.closeSession();
			} catch (ServiceException closeException) {
				logger.error("Failed to close the Hibernate session. Runtime exception thrown", closeException);
				throw new BaseRuntimeException(closeException, "Failed to close Hibernate Session");
			}
		}

	}

	/**
	 * Uses only the class and objectId of the argument and returns a freshly loaded instance, or
	 * null for a null argument.
	 */
	public Object fetchEntityById(Object object) throws FetchException {
		IEntity e = (IEntity) object;

		if (e == null)
			return null;

		Session session = null;
		// Captured before e is replaced by the lookup result, so the log message below still has a
		// name after the lookup returns null.
		String entityName = e.getEntityName();
		try {
			session = HibernateUtil.getSession();

			HibernateUtil.beginTransaction();

			if (e != null) {
				e = (IEntity) session.get(e.getClass(), e.getObjectId());
			}

			if (e == null)
				throw new NoDataFoundException("CORELIB-8",
						"corelib.exception.nodatafound");

			HibernateUtil.commitTransaction();
		} catch (Exception ex) {
			Throwable causeEx = ex.getCause();

			boolean dbEstablished = HibernateUtil
					.handleDBFailureException(causeEx);
			if (dbEstablished) {
				return fetchEntityById(object);
			}

			logger.error("Problem in fetching entity " + entityName, ex);
			throw new FetchException("CORELIB-5", "corelib.exception.fetch");
		} finally {
			try {
				HibernateUtil.closeSession();
			} catch (ServiceException closeException) {
				logger.error("Failed to close the Hibernate session. Runtime exception thrown", closeException);
				throw new BaseRuntimeException(closeException, "Failed to close Hibernate Session");
			}
		}

		return e;
	}

	/**
	 * The argument only names the class. The result holds every row of that class whose objectId
	 * is above 0, sorted ascending by objectId.
	 */
	public List fetchAllEntity(Object object) throws FetchException {
		IEntity e = (IEntity) object;

		if (e == null)
			return null;

		Session session = null;
		List entities = null;
		try {
			session = HibernateUtil.getSession();

			HibernateUtil.beginTransaction();

			if (e != null) {
				Criteria crit = session.createCriteria(e.getClass());
				crit.addOrder(Order.asc("objectId"));
				// Rows with objectId 0 or below are left out. For stored ids 0, 5 and 2, the list
				// holds 2 then 5.
				crit.add(Restrictions.gt("objectId", new Long(0)));
				entities = crit.list();
			}

			HibernateUtil.commitTransaction();
		} catch (Exception ex) {
			Throwable causeEx = ex.getCause();

			boolean dbEstablished = HibernateUtil
					.handleDBFailureException(causeEx);
			if (dbEstablished) {
				return fetchAllEntity(object);
			}

			logger.error("Problem in fetching all entites for entity "
					+ e.getEntityName(), ex);
			throw new FetchException("CORELIB-6", "corelib.exception.fetchall");
		} finally {
			try {
				HibernateUtil.closeSession();
			} catch (ServiceException closeException) {
				logger.error("Failed to close the Hibernate session. Runtime exception thrown", closeException);
				throw new BaseRuntimeException(closeException, "Failed to close Hibernate Session");
			}
		}

		return entities;
	}

	/**
	 * Works like the single-argument form, but sorting and filtering come only from sc, with no
	 * default objectId filter or order.
	 */
	public List fetchAllEntity(Object object, SearchCriteria sc)
			throws FetchException {
		IEntity e = (IEntity) object;

		if (e == null)
			return null;

		Session session = null;
		List entities = null;
		try {
			session = HibernateUtil.getSession();

			HibernateUtil.beginTransaction();

			if (e != null) {
				Criteria crit = session.createCriteria(e.getClass());
				// The order list sets sort priority, and its first entry sorts first.
				setOrderCriteria(sc, crit);
				setRestrictionCriteria(sc, crit);
				entities = crit.list();
			}

			HibernateUtil.commitTransaction();
		} catch (Exception ex) {
			Throwable causeEx = ex.getCause();

			boolean dbEstablished = HibernateUtil
					.handleDBFailureException(causeEx);
			if (dbEstablished) {
				return fetchAllEntity(object, sc);
			}

			logger
					.error(
							"Problem in fetching all entites with given SearchCriteria for entity "
									+ e.getEntityName(), ex);
			throw new FetchException("CORELIB-6", "corelib.exception.fetchall");
		} finally {
			try {
				HibernateUtil.closeSession();
			} catch (ServiceException closeException) {
				logger.error("Failed to close the Hibernate session. Runtime exception thrown", closeException);
				throw new BaseRuntimeException(closeException, "Failed to close Hibernate Session");
			}
		}

		return entities;
	}

	/**
	 * Sets the updated fields: copies every mapped property of the caller's object onto the
	 * persistent one. Extended classes may override it to copy only some fields.
	 */
	protected void setUpdatedFields(Object object, Object persistedEntity) {
		// Reads every mapped property of the caller's object as one array and writes it onto the
		// persistent copy. Fields the caller left null or stale overwrite the stored values.
		ClassMetadata metadata = HibernateUtil.getSessionFactory().getClassMetadata(object.getClass());
		metadata.setPropertyValues(persistedEntity, metadata.getPropertyValues(object, EntityMode.POJO), EntityMode.POJO);
	}

	/**
	 * Returns true for any object.
	 */
	protected boolean validate(Object object) {

		return true;
	}

	/**
	 * Runs inside the open transaction, before save, with the same session. An exception thrown
	 * here goes through createEntity's error mapping.
	 */
	protected void preCreate(Object object, Session session) {

	}

	/**
	 * Runs after save but before commit, so work done on the session here commits or fails
	 * together with the create.
	 */
	protected void postCreate(Object object, Session session) {

	}

	/**
	 * Called with the caller's object, before the stored copy is loaded.
	 */
	protected void preUpdate(Object object, Session session) {

	}

	/**
	 * Receives the caller's object, not the persistent copy that was updated, and runs before
	 * commit.
	 */
	protected void postUpdate(Object object, Session session) {

	}

	protected void preRemove(Object object, Session session) {

	}

	/**
	 * Runs before commit, even when no row was found to delete.
	 */
	protected void postRemove(Object object, Session session) {

	}

	/**
	 * Sets the criteria for the given condition.
	 * 
	 * @param sc
	 *            SearchCriteria which has the restriction on the fields.
	 * @param crit
	 *            Criteria on which criteria need to be set.
	 */
	private void setRestrictionCriteria(SearchCriteria sc, Criteria crit) {

		// Each restriction adds one condition, and Criteria combines them with AND. Types match
		// case-sensitively, and an unknown type is skipped silently. Example: type eq, field
		// status, value A adds status = A.
		List restrictions = sc.getRestrictions();

		if (restrictions != null) {
			for (Iterator iter = restrictions.iterator(); iter.hasNext();) {
				SearchRestriction restriction = (SearchRestriction) iter.next();
				if ("eq".equals(restriction.getType())) {
					crit.add(Restrictions.eq(restriction.getField(),
							restriction.getValue()));
				} else if ("gt".equals(restriction.getType())) {
					crit.add(Restrictions.gt(restriction.getField(),
							restriction.getValue()));
				} else if ("lt".equals(restriction.getType())) {
					crit.add(Restrictions.lt(restriction.getField(),
							restriction.getValue()));
				} else if ("ge".equals(restriction.getType())) {
					crit.add(Restrictions.ge(restriction.getField(),
							restriction.getValue()));
				} else if ("le".equals(restriction.getType())) {
					crit.add(Restrictions.le(restriction.getField(),
							restriction.getValue()));
				} else if ("like".equals(restriction.getType())) {
					crit.add(Restrictions.like(restriction.getField(),
							restriction.getValue()));
				} else if ("ne".equals(restriction.getType())) {
					crit.add(Restrictions.ne(restriction.getField(),
							restriction.getValue()));
				}
			}
		}
	}

	/**
	 * Sets the critera for the given order.
	 * 
	 * @param sc
	 *            SearchCriteria which has the order which need to be set.
	 * @param crit
	 *            Criteria on which order to be set.
	 */
	private void setOrderCriteria(SearchCriteria sc, Criteria crit) {
		// Entries whose type is neither asc nor desc are ignored, and a null list leaves the query
		// unsorted.
		List orders = sc.getOrders();

		if (orders != null) {
			for (Iterator iter = orders.iterator(); iter.hasNext();) {
				SearchOrder order = (SearchOrder) iter.next();
				if ("asc".equals(order.getType())) {
					crit.addOrder(Order.asc(order.getField()));
				} else if ("desc".equals(order.getType())) {
					crit.addOrder(Order.desc(order.getField()));
				}
			}
		}
	}
}
