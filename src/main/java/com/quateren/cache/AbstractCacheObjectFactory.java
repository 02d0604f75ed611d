/*
 * Keeps a process-wide, static cache of entity objects grouped by class, backed by a CacheLoader
 * that reads from and writes to the data store. Two shared maps hold the data. cachedObjects maps
 * each registered class to a Cache used for key lookups. classToEntityMap maps each class to the
 * plain list last fetched, which is used for whole-list reads. Classes must be registered before
 * loadAll, because it fetches only the registered ones, and the key-lookup methods throw
 * NullPointerException until init has set the loader. add, update and delete call the loader
 * before touching the cache, so a store call that throws leaves the cache unchanged.
 */
package com.quateren.cache;

import com.quateren.cache.impl.DAOCacheLoader;
import com.quateren.domain.exception.ValidationException;
import com.quateren.services.exception.CreateException;
import com.quateren.services.exception.FetchException;
import com.quateren.services.exception.OptimisticConcurrencyException;
import com.quateren.services.exception.RemoveException;
import com.quateren.services.exception.UpdateException;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractCacheObjectFactory
{
	private static Logger logger = LogManager.getLogger(AbstractCacheObjectFactory.class);
	/**
	 * Only init assigns this, and the read methods throw NullPointerException while it is null, so
	 * it doubles as the initialised flag.
	 */
	private static CacheLoader cacheLoader = null;
	private static final String CACHELOADER = "CACHELOADER";

	/**
	 * Stays null until init or the first registerBean; keys are Class objects and values are Cache
	 * instances.
	 */
	protected static Map cachedObjects = null;

	/**
	 * Holds, per class, the very list returned by the loader; getObjectList hands this same list
	 * to callers and add appends to it.
	 */
	protected static Map classToEntityMap = getSynchronizedMap();
	public static Map getSynchronizedMap()
	{
		return Collections.synchronizedMap(new HashMap());
	}

	/**
	 * Each call installs a new loader but keeps an existing cachedObjects, so classes registered
	 * earlier survive a repeated init.
	 */
	public static void init()
	{

		CacheLoader cacheLoader = new DAOCacheLoader();
		logger.info("Cache Loader using the " + cacheLoader.getClass().getName());
		AbstractCacheObjectFactory.cacheLoader = cacheLoader;
		if (cachedObjects == null)
			cachedObjects = getSynchronizedMap();
	}

	public static CacheLoader getCaheLoader()
	{
		return cacheLoader;
	}


	/**
	 * Registering a class that is already present replaces its Cache, discarding whatever had been
	 * loaded into it.
	 */
	public static void registerBean(Class clazz)
	{

		if (cachedObjects == null)
			init();
		cachedObjects.put(clazz, new MultiKeyedCache());

	}

	public static void registerBean(Class clazz, Cache cache)
	{
		if (cachedObjects == null)
			init();
		cachedObjects.put(clazz, cache);
	}

	/**
	 * For each registered class, fetches every row, fills its Cache and records the list. A
	 * FetchException ends the loop, so classes visited after the failing one stay unloaded.
	 */
	public static void loadAll() throws FetchException
	{

		if (cacheLoader == null)
		{
			logger.info("Loading database information into the Cache");
			init();
		}



		Set entrySet = cachedObjects.entrySet();
		Iterator entryIter = entrySet.iterator();
		while (entryIter.hasNext())
		{
			Map.Entry mapEntry = (Map.Entry) entryIter.next();
			Class beanClass = (Class) mapEntry.getKey();
			Cache cacheObject = (Cache) mapEntry.getValue();

			List list = cacheLoader.fetchAllEntity(beanClass);
			cacheObject.put(list);
			classToEntityMap.put(beanClass, list);
			cachedObjects.put(beanClass, cacheObject);
		}


	}

	protected static void load(Class beanClass) throws FetchException
	{
		Cache cacheObject = (Cache) cachedObjects.get(beanClass);
		List list = cacheLoader.fetchAllEntity(beanClass);
		cacheObject.put(list);
		classToEntityMap.put(beanClass, list);
		cachedObjects.put(beanClass, cacheObject);
	}

	/**
	 * Unlike load, which refills the registered Cache in place, this builds a fresh
	 * MultiKeyedCache, so entries from the previous fill are dropped and a custom Cache given to
	 * registerBean is replaced.
	 */
	protected static void reload(Class beanClass) throws FetchException
	{
		Cache cacheObject = new MultiKeyedCache();
		List list = cacheLoader.fetchAllEntity(beanClass);
		cacheObject.put(list);
		classToEntityMap.put(beanClass, list);
		cachedObjects.put(beanClass, cacheObject);
	}

	/**
	 * The cache is searched under the key name "PrimaryKey"; an unregistered class throws
	 * NullPointerException here, whereas the String-keyed overloads return null.
	 */
	protected static Object getObject(Class objClass, Integer key)
	{
		if (cacheLoader == null)
			throw new NullPointerException();

		MultiKeyedCache objectMap = (MultiKeyedCache) cachedObjects.get(objClass);
		return (Object) objectMap.get("PrimaryKey", key);

	}

	protected static List getObjectList(Class objClass)
	{
		return getObjectList(objClass, null);
	}

	protected static List getObject(Class objClass)
	{
		return getObjectList(objClass, null);
	}

	/**
	 * Sorting is done in place on the shared list, so every later caller sees the new order;
	 * locking the list keeps add's append from running during the sort. An unloaded class yields
	 * null when no comparator is given.
	 */
	protected static List getObjectList(Class objClass, Comparator comparator)
	{
		if (cacheLoader == null)
			throw new NullPointerException();

		List entityList = (List) classToEntityMap.get(objClass);
		if (comparator != null)
		{
			synchronized (entityList)
			{
				Collections.sort(entityList, comparator);
			}
		}

		return entityList;
	}

	protected static Object getObject(Class objClass, String KeyName, Object key)
	{
		if (cacheLoader == null)
			throw new NullPointerException();

		MultiKeyedCache objectMap = (MultiKeyedCache) cachedObjects.get(objClass);
		if (objectMap == null)
			return null;

		return (Object) objectMap.get(KeyName, key);

	}


	/**
	 * Passes the whole key array to the "PrimaryKey" index, for objects identified by several
	 * values at once.
	 */
	protected static Object getObject(Class objClass, Object[] keys)
	{
		if (cacheLoader == null)
			throw new NullPointerException();

		MultiKeyedCache objectMap = (MultiKeyedCache) cachedObjects.get(objClass);
		return (Object) objectMap.get("PrimaryKey", keys);

	}

	protected static Object getObject(Class objClass, String KeyName, Object[] keys)
	{
		if (cacheLoader == null)
			throw new NullPointerException();

		MultiKeyedCache objectMap = (MultiKeyedCache) cachedObjects.get(objClass);

		if (objectMap != null)
			return (Object) objectMap.get(KeyName, keys);

		return null;

	}



	public static boolean isExpired()
	{
		return false;
	}

	public static void reloadAll() throws FetchException
	{
		// The existing Cache objects are refilled and moved into a new synchronized map.
		// classToEntityMap receives the freshly fetched lists.
		Map tempCachedObject = getSynchronizedMap();
		Set entrySet = cachedObjects.entrySet();
		Iterator entryIter = entrySet.iterator();
		while (entryIter.hasNext())
		{
			Map.Entry mapEntry = (Map.Entry) entryIter.next();
			Class beanClass = (Class) mapEntry.getKey();
			Cache cacheObject = (Cache) mapEntry.getValue();
			List list = cacheLoader.fetchAllEntity(beanClass);
			cacheObject.put(list);
			classToEntityMap.put(beanClass, list);
			tempCachedObject.put(beanClass, cacheObject);
		}
		cachedObjects = tempCachedObject;
	}

	/**
	 * The new entity is appended to the existing list, whereas update and delete refetch the whole
	 * list from the loader; if the class was registered but never loaded, the list is null and
	 * only the Cache receives the entity.
	 */
	public static boolean add(Object entity) throws CreateException, ValidationException
	{
		Cache cache = (Cache) cachedObjects.get(entity.getClass());
		cacheLoader.createEntity(entity);
		boolean result = cache.add(entity);
		List list = (List) classToEntityMap.get(entity.getClass());
		if (list != null)
		{
			synchronized (list)
			{
				list.add(entity);
			}
		}

		return result;
	}

	public static boolean update(Object entity) throws ValidationException, UpdateException, OptimisticConcurrencyException
	{
		Class beanClass = entity.getClass();
		Cache cache = (Cache) cachedObjects.get(beanClass);
		cacheLoader.updateEntity(entity);
		boolean result = cache.update(entity);
		try
		{
			// The whole list is refetched because the changed entity may sit anywhere in it. If
			// this fetch fails, the Cache already holds the new state while the list keeps the old
			// one, and only a log entry records it.
			List list = cacheLoader.fetchAllEntity(beanClass);
			classToEntityMap.put(beanClass, list);
		}
		catch (FetchException e)
		{
			logger.error("Could not update the all object map", e);
		}
		return result;
	}

	public static boolean delete(Object entity) throws ValidationException, RemoveException, OptimisticConcurrencyException
	{
		Class beanClass = entity.getClass();
		Cache cache = (Cache) cachedObjects.get(entity.getClass());
		cacheLoader.removeEntity(entity);
		boolean result = cache.delete(entity);
		try
		{
			// As in update, a failed refetch is only logged, leaving the removed entity in the
			// list even though the Cache no longer has it.
			List list = cacheLoader.fetchAllEntity(beanClass);
			classToEntityMap.put(beanClass, list);
		}
		catch (FetchException e)
		{
			logger.error("Could not delete  the all object map", e);
		}
		return result;
	}

}
