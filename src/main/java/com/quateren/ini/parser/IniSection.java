package com.quateren.ini.parser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * <CODE>IniSection</CODE> represents a section inside the INI object. Each
 * instance of this object represents a section residing in the INI object.
 */
public class IniSection {
	// Hold for default ini section objects.
	DefaultIniSection defaultIniSection = new DefaultIniSection();

    String sectionName;
    
    /**
     * LinkedHashMap keeps keys in insertion order, so toString lists them in the order they were
     * set. Getters cast values to String, so a non-String value stored through setValue makes them
     * throw ClassCastException.
     */
    Map sectionValue = new LinkedHashMap();
    
    Object instance;
    
    /**
     * Caches the result of getListInstances; once set, later calls return it whatever class is
     * passed.
     */
    List instancesList;

    public static final String SET_PREFIX = "set";

    /**
     * Default constructor.
     */
    public IniSection() {
        // Nothing to do for now.
    }

    /**
     * Creates a new IniSection object.
     * 
     * @param sectionName
     *            Section name to be initialized with.
     */
    public IniSection(final String sectionName) {
    	this();
        this.sectionName = sectionName;
    }

    /**
     * Value of the key as an <CODE>int</CODE>.
     * 
     * @param propertyKey
     *            Name of the key
     * @return <CODE>int</CODE> representation of the value.
     */
    public int getIntValue(String propertyKey) {
        // A missing key yields null here, and Integer.parseInt(null) also throws
        // NumberFormatException, so absent and non-numeric values both take the fallback.
        String value = (String) sectionValue.get(propertyKey);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
        	// If the default is also absent or not a number, NumberFormatException propagates to
        	// the caller.
        	return Integer.parseInt(defaultIniSection.getDefaultDBConfig().getStringValue(propertyKey));
        }
    }

    /**
     * Value of the key as an <CODE>String</CODE>.
     * 
     * @param propertyKey
     *            Name of the key
     * @return <CODE>String</CODE> representation of the value.
     */
    public String getStringValue(final String propertyKey) {
        return (String) sectionValue.get(propertyKey);
    }


    /**
     * Value of the key as an <CODE>boolean</CODE>.
     * 
     * @param propertyKey
     *            Name of the key.
     * @return <CODE>boolean</CODE> representation of the value.
     */
    public boolean getBooleanValue(final String propertyKey) {
    	// Only "true" in any letter case gives true; null or any other text gives false.
    	Boolean booleanObject  = new Boolean((String) sectionValue.get(propertyKey)); 
        return booleanObject.booleanValue();
    }

    /**
     * Returns the section name.
     * 
     * @return Section name of this section.
     */
    public String getSectionName() {
        return sectionName;
    }

    /**
     * Sets the name of this section.
     * 
     * @param sectionName
     *            Section name to be associated with this section object.
     */
    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    /**
     * Sets key value in this section. Overwrites an existing value associated
     * with that key.
     * 
     * @param key
     *            Name of the key.
     * @param value
     *            <CODE>Object</CODE> associated with this property.
     */
    public void setValue(String key, Object value) {
        sectionValue.put(key, value);
    }

    /**
     * Returns the values of all the properties contained in this section.
     * 
     * @return Values of all the properties.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("---------------------------------------------------------------------------------------\n");
        buffer.append("Listing in section:");
        buffer.append('[');
        buffer.append(sectionName);
        buffer.append(']');
        buffer.append("\n");
        buffer.append("---------------------------------------------------------------------------------------\n");

        Iterator iterator = sectionValue.entrySet().iterator();
        while (iterator.hasNext()) {
            java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
            buffer.append(entry.getKey());
            // Formatting stuff, appends '......' based on the length of key.
            for (int i = ((String) entry.getKey()).length(); i < 25; i++) {
                buffer.append('.');
            }
            buffer.append(' ');
            buffer.append(entry.getValue());
            buffer.append("\n");
        }
        return buffer.toString();
    }

    /**
     * Get all the section values.
     * 
     * @return <CODE>Map</CODE> loaded with section values.
     */
    public Map getValues() {
        // Returns the live map, not a copy, so changes through it alter this section.
        return sectionValue;
    }    
    
    /**
     * Returns the Instance of <code>Class clazz</code> 
     * It just uses thereflection to set the values.
     *    
     * @return <CODE>Object</CODE> of <code>Class clazz</code>
     */    
    public Object getInstance(Class clazz){ 
    	// The first built object is cached and returned on every later call, even for a different
    	// clazz.
    	if (instance != null){	
    		return instance;
    	}
    	try {
    		Method[] methods = clazz.getMethods();
    		// Needs a public no-argument constructor.
    		instance = clazz.newInstance();
    		Object[] args;
    		for (int i=0; i <= methods.length -1; i++){
    			String methodName = methods[i].getName();
    			if (methodName.startsWith(SET_PREFIX)){
    				// Derives the key from the setter name, e.g. setMaxTries reads "maxTries".
    				String key = Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4);
    				Class[] type = methods[i].getParameterTypes();
    				if (type.length == 1){
    					args = new Object[1]; 
    					// Only single-argument String and int setters are filled; other setters
    					// are left alone.
    					if (type[0].getName().equals("java.lang.String")){
    						args[0]= getStringValue(key);
    	    			    methods[i].invoke(instance, args);
    	    			}
    					if (type[0].getName().equals("int")){
    						args[0]= new Integer( getIntValue(key));
    	    			    methods[i].invoke(instance, args);
    	    			}
    				}
    			}
    		}
    	}catch (InstantiationException e) {
    		e.printStackTrace();
    	}catch (IllegalAccessException e) {
    		e.printStackTrace();
    	}catch (NumberFormatException e) {
    		instance = null;
    		throw e;
    	}catch (IllegalArgumentException e) {
    		e.printStackTrace();			
    	}catch (InvocationTargetException e){
    		e.printStackTrace();
    	}
    	// After a reflection failure this is the partly filled object, or null if construction
    	// failed.
    	return instance;
    }
    
    /**
     * Builds a list of instances of <code>Class clazz</code> from numbered keys
     * (<code>key.1</code> or <code>key1</code>, then 2, ...) until a value is missing.
     * 
     * @return <CODE>List</CODE> of instances of <code>Class clazz</code>
     */
    public List getListInstances(Class clazz){
    	if (instancesList != null){
    		return instancesList;
    	}
    	try {
    		int count = 1;
    		Method[] methods = clazz.getMethods();
    		
    		boolean hasValues = true;
    		while (hasValues){
    			Object obj = clazz.newInstance();
        		Object[] args;
    			for (int i=0; i <= methods.length -1; i++){
        			String methodName = methods[i].getName();
        			if (methodName.startsWith(SET_PREFIX)){
        				String key = Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4);
        				// "key.N" wins over "keyN"; e.g. setName in round 2 reads "name.2", then
        				// "name2".
        				String value = (String) sectionValue.get(key + "." + count);
        				if (value != null){
        					key = key + "." + count;
        				} else {
        					key = key + count;
        					// Check whether it has this value for this key.
            				value = (String) sectionValue.get(key);
        				}
        				
        				// Every setter, whatever its parameter type, needs a value for this N. The
        				// first one missing ends the scan and drops the object built this round.
        				if (value == null){
        					hasValues = false;
        					break;
        				}
        				
        				Class[] type = methods[i].getParameterTypes();
        				if (type.length == 1){
        					args = new Object[1]; 
        					if (type[0].getName().equals("java.lang.String")){
        						args[0]= getStringValue(key);
        	    			    methods[i].invoke(obj, args);
        	    			}
        					if (type[0].getName().equals("int")){
        						args[0]= new Integer( getIntValue(key));
        	    			    methods[i].invoke(obj, args);
        	    			}
        				}
        			}
    			}
    			
    			// Now it should add the created object to the list.
    			if (instancesList == null){
    				// Created on the first round, so no matching keys gives an empty list. A
    				// reflection failure before this leaves the field null, and null is returned
    				// uncached.
    				instancesList = new LinkedList();
    			}
    			if (hasValues){
    				instancesList.add(obj);
    			}
    			count++;
    		}    		
    	} catch (InstantiationException e) {
    		e.printStackTrace();
    	} catch (IllegalAccessException e) {
    		e.printStackTrace();
    	} catch (IllegalArgumentException e) {
    		e.printStackTrace();			
    	} catch (InvocationTargetException e){
    		e.printStackTrace();
    	}
    	return instancesList;
    }
    
}
