/*
 * Serves a resource bundle from the package-visible resourceMap table. While that table is null,
 * the bundle reports no keys and answers every lookup with null.
 */
package com.quateren.notification.resource;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

public class DatabaseResourceBundle extends ResourceBundle {

	Hashtable resourceMap;
	String databaseTable;
	
	@Override
	public Enumeration getKeys() {
		if( null != resourceMap ) { 
			return resourceMap.keys();
		} else {
			return new Hashtable().keys();
		}
	}

	@Override
	protected Object handleGetObject(String key) {
		if( null != resourceMap && null != key ) {
			return resourceMap.get(key); 	
		} else {
			return null;
		}
	}

}
