/*
 * Reads parameter values from a java.util.Properties object; a null argument leaves an empty one,
 * so get then returns null for every name.
 */
package com.quateren.util;

import java.util.Properties;

public class PropertiesParameters extends AbstractParameters {	
	private Properties properties = new Properties();
	
	public PropertiesParameters(Properties prop) {
		if (prop != null) {
			properties = prop;
		}		
	}

	@Override
	public String get(String name) {
		return properties.getProperty(name);
	}
	
	@Override
	public String toString()
	{
		return properties.toString();
	}
}
