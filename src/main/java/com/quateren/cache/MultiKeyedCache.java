/*
 * Keeps several in-memory lookup indexes over the same objects, one per key the object declares,
 * so an object can be found by any of its single or composite keys. put reads the object's KeyInfo
 * list and files the object under each key value, either alone or in a Set when several objects
 * may share a value. get, remove and removeEqual walk the same structures. The index map is built
 * lazily on the first put from that first object's key names, so later objects are expected to
 * declare the same key names and kinds. add, update and delete wrap these operations for the Cache
 * interface and return true whenever they do not throw.
 */
package com.quateren.cache;

import com.quateren.domain.exception.ValidationException;
import com.quateren.exception.NotSupportedException;
import com.quateren.services.exception.CreateException;
import com.quateren.services.exception.OptimisticConcurrencyException;
import com.quateren.services.exception.RemoveException;
import com.quateren.services.exception.UpdateException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.keyvalue.MultiKey;
import org.apache.commons.collections.map.MultiKeyMap;

public class MultiKeyedCache implements Cache{

	/**
	 * Maps each key name to its index: a HashMap from key value to object, or to a Set of objects,
	 * for simple keys, and a MultiKeyMap for composite keys; it stays null until the first put.
	 */
	private Map cachedObjects;
	
	
	/*
	 * Assumes Entity contains of getKeys method and not getKey() method
	 */
	public void put(Object object) {
		if (object == null){
			throw new NullPointerException();
		}
		// init fixes which indexes exist from this first object's keys; a later object declaring a
		// key name not seen here finds no index map for it.
		if (cachedObjects == null){
			//to be called for the first time only
			init(object);
		}
		MultiKeyedEntity multiKeyedEntity = (MultiKeyedEntity)object;
		List keyList = multiKeyedEntity.getKeys();
		Iterator iter = keyList.iterator();
		while (iter.hasNext()){
			KeyInfo element = (KeyInfo) iter.next();
			if (!element.isCompositeKey()){
				
				Map cachedObject= (Map)cachedObjects.get(element.getKeyName());
				// Collection keys allow several objects per value, e.g. two objects with key value
				// 7 end up together in one Set under 7; otherwise a later object with the same
				// value replaces the earlier one.
				if (element.isCollectionNeeded()){
					Set listObj = (Set)cachedObject.get(element.getKeyValue());
					if (listObj == null) {
						listObj = new HashSet();
					}
					listObj.add(object);
					cachedObject.put(element.getKeyValue(), listObj);
				} else {
					cachedObject.put(element.getKeyValue(), object);

				}
			} else {
				MultiKeyMap cachedObject= (MultiKeyMap)cachedObjects.get(element.getKeyName());
				// A composite key's value array goes to the private put, which picks the
				// MultiKeyMap call matching its length.
				put(cachedObject, object, element.getKeys());
			}
		}
	}
	
	private void init(Object object){
		cachedObjects = new HashMap();
		MultiKeyedEntity multiKeyedEntity = (MultiKeyedEntity)object;
		List keyList = multiKeyedEntity.getKeys();
		Iterator iter = keyList.iterator();
		while (iter.hasNext()){
			KeyInfo element = (KeyInfo) iter.next();
			if (element.isCompositeKey()){
				cachedObjects.put(element.getKeyName(), new MultiKeyMap());
			} else {
				cachedObjects.put(element.getKeyName(), new HashMap());
			}
		}
	}
	/**
	 * Puts each element in list order; a null element throws partway through, leaving the elements
	 * before it cached.
	 */
	public void put(List list) {
		if (list == null){
			throw new NullPointerException();
		}
		
		Iterator iter = list.iterator();
		while (iter.hasNext()){
			put(iter.next());
		}
	}

	
	/**
	 * Looks up a simple-key index and returns the object, or the Set for collection keys; it
	 * returns null when nothing has been cached yet, the key name has no index or the value is
	 * absent.
	 */
	public Object get(String columnName, Object key){
		Object value = null;
		if (cachedObjects != null && cachedObjects.get(columnName) != null){

			value = (Object)((Map)cachedObjects.get(columnName)).get(key);
		}
		return value;
	}
	
	/**
	 * Composite-key lookup; returns null when the cache is empty or the key name has no index.
	 */
	public Object get(String columnName, Object[] keys){
		MultiKeyMap cachedObject= cachedObjects == null ? null : (MultiKeyMap)cachedObjects.get(columnName);
		if (cachedObject == null){
			return null;
		}
		return get(cachedObject, keys);
	}
	
	
	/**
	 * Maps an array of one to five key parts onto MultiKeyMap's fixed-length get, e.g. {a, b}
	 * becomes get(a, b); a single part is wrapped in a MultiKey, and any other length returns
	 * null.
	 */
	public Object get(MultiKeyMap cachedObject, Object[] keys){

		Object returnValue = null;
		switch(keys.length){
			case 1: 
				returnValue = (Object)cachedObject.get(new MultiKey(keys));
			break;
			case 2:
				returnValue = (Object)cachedObject.get(keys[0], keys[1]);
			break;
			case 3: 
				returnValue = (Object)cachedObject.get(keys[0], keys[1], keys[2]);
			break;
			case 4:
				returnValue = (Object)cachedObject.get(keys[0], keys[1], keys[2], keys[3]);
			break;
			case 5:
				returnValue = (Object)cachedObject.get(keys[0], keys[1], keys[2], keys[3], keys[4]);
			break;
			
			default:
			//NONE
		}
		return returnValue;

		
	}

	
	/**
	 * Mirrors the composite get: one to five parts store the value, and any other length stores
	 * nothing.
	 */
	private void put(MultiKeyMap cachedObject, Object value, Object[] keys){
		switch(keys.length){
			case 1: 
				cachedObject.put(new MultiKey(keys), value);
			break;
			case 2:
				cachedObject.put(keys[0], keys[1], value);
			break;
			case 3: 
				cachedObject.put(keys[0], keys[1], keys[2], value);
			break;
			case 4:
				cachedObject.put(keys[0], keys[1], keys[2], keys[3], value);
			break;
			case 5:
				cachedObject.put(keys[0], keys[1], keys[2], keys[3], keys[4], value);
			break;
			
			default:
			//NONE
		}

		
	}

	/**
	 * Lookups without an index name always throw NotSupportedException; callers must name the
	 * index through get(String, ...).
	 */
	public Object get(Object[] keys) {
		throw new NotSupportedException(Cache.class, MultiKeyedCache.class, "get(Object[])", "To be done in future");
	}
	
	public Object get(Object key) {
		throw new NotSupportedException(Cache.class, MultiKeyedCache.class, "get(Object)", "To be done in future");
	}
	
	
	/**
	 * Returns true whenever put does not throw.
	 */
	public boolean add(Object object) throws CreateException,
			ValidationException {
		put(object);
		return true;
	}
	/**
	 * Drops every cached entry equal to the object, then puts it again under its current key values.
	 */
	public boolean update(Object object)
			throws UpdateException, OptimisticConcurrencyException,
			ValidationException {
		// Removing by equality rather than by the object's keys also clears entries still filed
		// under key values the object had before its change, which remove would miss.
		removeEqual(object);
		put(object);
		return true;
	}

	/**
	 * Scans every index linearly: it deletes plain entries equal to the object, drops the object
	 * from sets and removes a set once it is empty; the iterator's own remove keeps the scan valid
	 * while entries are deleted.
	 */
	private void removeEqual(Object object){
		if (object == null || cachedObjects == null){
			return;
		}
		Iterator indexIter = cachedObjects.values().iterator();
		while (indexIter.hasNext()){
			Iterator entryIter = ((Map) indexIter.next()).values().iterator();
			while (entryIter.hasNext()){
				Object cached = entryIter.next();
				if (cached instanceof Set){
					((Set) cached).remove(object);
					if (((Set) cached).isEmpty()){
						entryIter.remove();
					}
				} else if (object.equals(cached)){
					entryIter.remove();
				}
			}
		}
	}
	public boolean delete(Object object) throws RemoveException,
			OptimisticConcurrencyException, ValidationException {
		remove(object);		
		return true;
	}

	/**
	 * Removes by the object's current key values only. For a non-collection key the entry under
	 * that value is dropped whatever object it holds; for a collection key only this object leaves
	 * the set, and the set's entry goes when it empties.
	 */
	private void remove(Object object){
		if (object == null){
			throw new NullPointerException();
		}
		if (cachedObjects == null){
			return;
		}
		MultiKeyedEntity multiKeyedEntity = (MultiKeyedEntity)object;
		List keyList = multiKeyedEntity.getKeys();
		Iterator iter = keyList.iterator();
		while (iter.hasNext()){
			KeyInfo element = (KeyInfo) iter.next();
			if (!element.isCompositeKey()){
				
				Map cachedObject= (Map)cachedObjects.get(element.getKeyName());
				if (element.isCollectionNeeded()){
					Set cachedSet = (Set)cachedObject.get(element.getKeyValue());

					if (cachedSet != null){
						cachedSet.remove(object);
						if (cachedSet.size() <= 0){ 
							cachedObject.remove(element.getKeyValue());
						}
					}
				} else {
					cachedObject.remove(element.getKeyValue());

				}
			} else {
				MultiKeyMap cachedObject= (MultiKeyMap)cachedObjects.get(element.getKeyName());
				remove(cachedObject, element.getKeys());
			}
		}

	}
	/**
	 * Uses the same one-to-five length dispatch as get; any other length removes nothing.
	 */
	private void remove(MultiKeyMap cachedObject, Object[] keys){
		switch(keys.length){
			case 1: 
				cachedObject.remove(new MultiKey(keys));
			break;
			case 2:
				cachedObject.remove(keys[0], keys[1]);
			break;
			case 3: 
				cachedObject.remove(keys[0], keys[1], keys[2]);
			break;
			case 4:
				cachedObject.remove(keys[0], keys[1], keys[2], keys[3]);
			break;
			case 5:
				cachedObject.remove(keys[0], keys[1], keys[2], keys[3], keys[4]);
			break;
			
			default:
			//NONE
		}

		
	}
	
	
}
