package com.quateren.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * cache is left for subclasses to create; until then add does nothing yet returns true, get gives
 * null, size 0 and getAll null.
 */
public abstract class CacheLoader {

    protected HashMap cache;
    
    public abstract boolean init();
    public abstract boolean reload();

    /**
     *
     * add method.
     * @param item object, stored under its hash code
     * @return true/false
     */
    
    public boolean add(Object item) {
        // Items with equal hash codes replace each other, and get(Object) only matches when given
        // an Integer; a null item throws NullPointerException.
        Integer key = new Integer(item.hashCode());
        if (cache != null)
            cache.put(key, item);
        
        return true;
    }
    
    /**
     *
     * get method.
     * @param id key object
     * @return object
     */
    
    public Object get(Object id) {
        if (cache != null)
            return cache.get(id);
        else return null;
    }
    
    /**
     *
     * get method.
     * @param id hash code
     * @return object
     */
    
    public Object get(int id) {
        return get(new Integer(id));
    }
    
    /**
     *
     * size method.
     * @return size
     */
    
    public int size() {
        if (cache == null) return 0;
        else return cache.size();
    }
    
    /**
     * Returns a list of all cache objects.
     * @return array
     */

    public ArrayList getAll() {
        if (cache == null)
            return null;
        
        Set keySet = cache.keySet();
        ArrayList allList = new ArrayList();
        
        // The list follows HashMap iteration order, not insertion order.
        Iterator key = (keySet != null)?keySet.iterator():null;
        
        while ((key != null) && key.hasNext()) {
            Object cacheItem = cache.get(key.next());
            allList.add(cacheItem);
        }
        
        return allList;
    }
    
}
