/*
 * Public-field holder pairing a numeric locale id with a locale string and description.
 */
package com.quateren.util;

public class LocalesCache {
	public int LOCALEID;
	public String LOCALE;
	public String DESCRIPTION;

}
