/*
 * Looks up strings in a resource bundle loaded once at class initialisation, using keys of the
 * form prefix.key, where the prefix is a simple class name or a given string. A missing key
 * returns the key wrapped in exclamation marks instead of throwing.
 */
package com.quateren.notification.db;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class DatabaseInfo {

	private static final String                BUNDLE_NAME = "com.quateren.notification.db." + "databaseInfo";//$NON-NLS-1$

	private static final ResourceBundle        RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private DatabaseInfo() {
	}

	public static String getString(Class clazz, String key) {
		return getString(getClassname(clazz) + "." + key);
	}

    public static String getString(String clazz, String key) {
         return getString(clazz + "." + key);
    }

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
	
	public static String getClassname(Class clazz)
	{
		String FQCN =  clazz.getName();
		// For a class named a.b.Foo, the text after the last dot is Foo. A name with no dot gives
		// -1 + 1 = 0, so the whole name is returned.
		return  FQCN.substring(FQCN.lastIndexOf(".") + 1);
	}
}
