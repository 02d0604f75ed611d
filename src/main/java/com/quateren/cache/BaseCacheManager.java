/*
 * Manages a process-wide, static cache of entities per class, backed by a CacheLoader that fetches
 * from and writes to the data store. Most operations synchronize on the class object, so reads,
 * writes and loads of the shared state run one at a time. The static initializer creates the
 * loader and both maps. registerBean adds classes to cachedObjects, and loadAll then fills each
 * class's Cache and its list in classToEntityMap; a class that fails to load is logged and
 * skipped. reloadAll builds completely new maps and swaps both in together, and add, update and
 * delete write through the loader before changing the cache.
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

public abstract class BaseCacheManager
{
	private static Logger logger = LogManager.getLogger(BaseCacheManager.class);
	private static CacheLoader cacheLoader = null;
	public static final String CACHELOADER = "CACHELOADER";

	/**
	 * Assigning cachedObjects and classToEntityMap here, ahead of their declarations, is legal,
	 * and because those declarations carry no initializer, the values set here stand.
	 */
	static
	{   
		logger.info("Loading class:"+BaseCacheManager.class.getName()+" by " + BaseCacheManager.class.getClassLoader());
		cacheLoader = new DAOCacheLoader();
		cachedObjects = new HashMap();
		classToEntityMap = new HashMap();
	}
   
	protected static Map cachedObjects;

	protected static Map classToEntityMap;

	/**
	 * Only creates maps that are still null; existing contents and registrations are kept.
	 */
	public static synchronized void init()
	{
		if (cachedObjects == null)
		{
			synchronized( BaseCacheManager.class)
			{
				if(cachedObjects == null)
				{
					cachedObjects = new HashMap();
				}
			}
		}
		if (classToEntityMap == null)
		{
			synchronized( BaseCacheManager.class)
			{
				if(classToEntityMap == null)
				{
					classToEntityMap = new HashMap();
				}
			}
		
		}
	}

	/**
	 * Creates a DAOCacheLoader on first need if none is set; the null check is repeated inside the
	 * lock so that two threads racing past the outer check create only one loader.
	 */
	public static CacheLoader getCacheLoader()
	{
		if(cacheLoader == null)
		{
			synchronized(BaseCacheManager.class)
			{
				if(cacheLoader == null)
				{
					logger.info("Cacheload found to be null. Try to create a instance of CacheLoader");
					cacheLoader = new DAOCacheLoader();
					logger.info("Cache Loader using the " + cacheLoader.getClass().getName());

				}
			}
		}
	
		return cacheLoader;
	}

	/**
	 * Delegates with a fresh MultiKeyedCache; registering a class again replaces its Cache and
	 * what was loaded into it.
	 */
	public static synchronized void registerBean(Class clazz)
	{   
		logger.debug("Register Class for loading "+clazz); 
		registerBean(clazz, new MultiKeyedCache());

	}

	public static synchronized void registerBean(Class clazz, Cache cache)
	{   
		logger.debug("Register Class for loading "+clazz);
		if (cachedObjects == null)
			init();
		cachedObjects.put(clazz, cache);
	}

	/**
	 * Each class is loaded separately and any exception is logged and skipped. One failing class
	 * therefore leaves the others loaded, while its own Cache keeps whatever it held before.
	 */
	public static synchronized void loadAll() throws FetchException
	{   
		logger.info("Loading all the registered cache classes");

		if (getCacheLoader() == null)
		{
			logger.debug("Loading database information into the Cache");
			init();
		}

		Set entrySet = cachedObjects.entrySet();
		Iterator entryIter = entrySet.iterator();
		while (entryIter.hasNext())
		{
			Map.Entry mapEntry = (Map.Entry) entryIter.next();
			Class beanClass = (Class) mapEntry.getKey();
			try{
				load(beanClass);
			}catch(Exception  e){
				logger.error(e);
				logger.error("Cache Loading failed for "+beanClass+ " Ignoring.... ");
			}
		}
		logger.debug("Successfuly loaded all the registered cache classes");
	}

	/**
	 * Refills the registered Cache in place; an unregistered class makes cacheObject null, so put
	 * throws NullPointerException, which loadAll catches and logs.
	 */
	protected static synchronized void load(Class beanClass)
	throws FetchException
	{
		logger.debug("loading class  ===  "+beanClass );
		Cache cacheObject = (Cache) cachedObjects.get(beanClass);
		List list = getCacheLoader().fetchAllEntity(beanClass);
		cacheObject.put(list);
		classToEntityMap.put(beanClass, list);
		cachedObjects.put(beanClass, cacheObject);
		logger.debug("Successfully loaded class  ===  "+beanClass );
	}
	

	/**
	 * With lockCacheMap true, every fetch runs while holding the class lock, so all synchronized
	 * reads wait for the whole reload. With false, the fetches run unlocked and readers keep
	 * seeing the old maps until the swap. Either way, a FetchException aborts before the swap,
	 * leaving both old maps in place.
	 */
	public static void reloadAll(boolean lockCacheMap) throws FetchException
	{
		logger.info("Reloading all the cache classes");
		Map tempCachedObject = new HashMap();
		Map tempClassToEntityMap = new HashMap();
		// Either build the new maps under the lock, or build them first and only swap them in under the lock
		if(lockCacheMap){
			synchronized(BaseCacheManager.class){
				createTempCache(tempCachedObject, tempClassToEntityMap);
				// Both maps are replaced inside one locked block so that a synchronized reader
				// never pairs a new Cache with an old list.
				cachedObjects = tempCachedObject;
				classToEntityMap = tempClassToEntityMap;
			}	
		}else{
		
			createTempCache(tempCachedObject, tempClassToEntityMap);
			synchronized(BaseCacheManager.class){
				cachedObjects = tempCachedObject;
				classToEntityMap = tempClassToEntityMap;
			}	
		}
		logger.debug("Successfully reloaded the cache");
	}

	/**
	 * Iterates over a copy of cachedObjects taken under the lock, so registrations made during the
	 * fetches don't disturb the iteration. A class registered after the copy is not in the new
	 * maps that get swapped in.
	 */
	private static void createTempCache(Map tempCachedObject, Map tempClassToEntityMap) throws FetchException{
     	Set entrySet;
		synchronized(BaseCacheManager.class){
			entrySet = new HashMap(cachedObjects).entrySet();
		}
		Iterator entryIter = entrySet.iterator();
		 
		while (entryIter.hasNext())
		{
			Map.Entry mapEntry = (Map.Entry) entryIter.next();
			Class beanClass = (Class) mapEntry.getKey();
			// Every class gets a fresh MultiKeyedCache, so a custom Cache passed to registerBean
			// is not carried over by a reload.
			Cache cacheObject = new MultiKeyedCache();
			List list = getCacheLoader().fetchAllEntity(beanClass);
			cacheObject.put(list);
		
			tempCachedObject.put(beanClass, cacheObject);
			tempClassToEntityMap.put(beanClass, list);
		}
		
	}
	
	
	protected static synchronized void reload(Class beanClass) throws FetchException
	{   
		logger.info("Reloading class == "+beanClass);
		if (getCacheLoader() == null)
		{
			throw new NullPointerException();
		}
		Cache cacheObject = new MultiKeyedCache();
		List list = getCacheLoader().fetchAllEntity(beanClass);
		cacheObject.put(list);
		classToEntityMap.put(beanClass, list);
		cachedObjects.put(beanClass, cacheObject);
		logger.debug("Reloaded class == "+beanClass);
	}

	/**
	 * Looks the key up under the "PrimaryKey" index; an unregistered class throws
	 * NullPointerException here, whereas the String-keyed overloads return null.
	 */
	protected static   synchronized Object getObject(Class objClass, Integer key)
	{
	   
		if (getCacheLoader() == null)
		{
			throw new NullPointerException();
		}

		MultiKeyedCache objectMap = (MultiKeyedCache) cachedObjects.get(objClass);
		return (Object) objectMap.get("PrimaryKey", key);

	}

	protected static synchronized List getObjectList(Class objClass)
	{
		return getObjectList(objClass, null);
	}

	protected   static synchronized List getObject(Class objClass)
	{
		return getObjectList(objClass, null);
	}

	/**
	 * Sorts the shared list in place under the class lock, so later callers see the new order. For
	 * a class with no loaded list, the result is null without a comparator, and Collections.sort
	 * throws NullPointerException with one.
	 */
	protected    static synchronized List getObjectList(Class objClass,
			Comparator comparator)
	{
		logger.debug("getObject from cache where class == "+objClass+" comparator == "+comparator);
		if (getCacheLoader() == null)
		{
			throw new NullPointerException();
		}

		List entityList = (List) classToEntityMap.get(objClass);
		if (comparator != null)
		{
			Collections.sort(entityList, comparator);
		}

		return entityList;
	}

	protected  static synchronized Object getObject(Class objClass,
			String KeyName, Object key)
	{
	   
		if (getCacheLoader() == null)
		{
			throw new NullPointerException();
		}

		MultiKeyedCache objectMap = (MultiKeyedCache) cachedObjects.get(objClass);
		if (objectMap == null)
		{
			return null;
		}

		return (Object) objectMap.get(KeyName, key);

	}

	protected static  synchronized Object getObject(Class objClass, Object[] keys)
	{
		if (getCacheLoader() == null)
		{
			throw new NullPointerException();
		}

		MultiKeyedCache objectMap = (MultiKeyedCache) cachedObjects.get(objClass);
		return (Object) objectMap.get("PrimaryKey", keys);

	}

	protected static  synchronized Object getObject(Class objClass,
			String KeyName,
			Object[] keys)
	{
	   
		if (getCacheLoader() == null)
		{
			throw new NullPointerException();
		}

		MultiKeyedCache objectMap = (MultiKeyedCache) cachedObjects.get(objClass);

		if (objectMap != null)
		{
			return (Object) objectMap.get(KeyName, keys);
		}

		return null;

	}

	public static boolean isExpired()
	{
		return false;
	}

	/**
	 * The loader creates the entity first, so a CreateException or ValidationException leaves the
	 * cache untouched. The entity is then appended to the existing list instead of refetching, and
	 * a class registered but never loaded has a null list, so only its Cache receives the entity.
	 */
	public static  synchronized boolean add(Object entity) throws CreateException, ValidationException
	{
		logger.debug("Adding object to cache and database "+entity);
		Cache cache = (Cache) cachedObjects.get(entity.getClass());
		getCacheLoader().createEntity(entity);
		boolean result = cache.add(entity);
		List list = (List) classToEntityMap.get(entity.getClass());
		if (list != null)
			list.add(entity);

		logger.debug("Succesfully added object "+entity);
		return result;
	}

	/**
	 * The whole list is refetched because the changed entity may sit anywhere in it. A failed
	 * fetch is only logged, leaving the Cache updated but the list showing the old state.
	 */
	public static  synchronized boolean update(Object entity) throws ValidationException, UpdateException, OptimisticConcurrencyException
	{
		logger.debug("Updating object to cache and database "+entity);
		Class beanClass = entity.getClass();
		Cache cache = (Cache) cachedObjects.get(beanClass);
		getCacheLoader().updateEntity(entity);
		boolean result = cache.update(entity);
		try
		{
			List list = getCacheLoader().fetchAllEntity(beanClass);
			classToEntityMap.put(beanClass, list);
		}
		catch (FetchException e)
		{
			logger.error("Could not update the all object map", e);
		}
		logger.debug("Succesfully updated object "+entity);
		return result;
	}

	/**
	 * As in update, a failed refetch is only logged, so the list can still contain the removed
	 * entity after its Cache has dropped it.
	 */
	public static   synchronized boolean delete(Object entity) throws ValidationException, RemoveException, OptimisticConcurrencyException
	{
		logger.debug("Deleting object from cache and database "+entity);
		Class beanClass = entity.getClass();
		Cache cache = (Cache) cachedObjects.get(entity.getClass());
		getCacheLoader().removeEntity(entity);
		boolean result = cache.delete(entity);
		try
		{
			List list = getCacheLoader().fetchAllEntity(beanClass);
			classToEntityMap.put(beanClass, list);
		}
		catch (FetchException e)
		{
			logger.error("Could not delete  the all object map", e);
		}
		logger.debug("Succesfully deleted object...");
		return result;
	}

}
