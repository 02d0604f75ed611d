/*
 * Looks up single strings from named resource bundles and loads properties files through a class's
 * class loader. Both methods log failures instead of throwing, and fall back to a marker string or
 * an empty Properties.
 */
package com.quateren.notification.resource;

import com.quateren.logger.QuaterenLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

public class ResourceHelper {
	
  public static void main(String[] args) {
  	
  }	

/**
 * Return the resource value based on the resourceName and resourceKey
 * 
 * @param resourceName 
 * @param resourceKey 
 * @return String
 */  
public static String getResource(String resourceName, String resourceKey){
		String resouceValue  ;
		ResourceBundle resourceBundle = ResourceBundle.getBundle(resourceName);
		
		// This marker is returned when the key is absent, e.g. key "subject" gives "!subject!". A
		// missing bundle throws from getBundle above, outside the try.
		resouceValue = "!"+ resourceKey + "!";
		try {
			resouceValue = resourceBundle.getString(resourceKey);
		} catch (MissingResourceException e) {
			QuaterenLogger.logException(e, "Missing resource for Alert framework");
		}		
		return resouceValue;
	}
	
/**
 * Read resources from class loader
 * 
 * @param clazzToUse
 * @param velocityProperties
 * @return
 */  
static public Properties getReourceAsProperties(Class clazzToUse, String velocityProperties){
		Properties temp = new Properties();
		// A null stream means the resource was not found and leaves temp empty. The finally block
		// closes the stream whether or not load fails.
		InputStream is = clazzToUse.getClassLoader().getResourceAsStream(velocityProperties);
		try{
			if(is != null){
				temp.load(is);
			}

		}catch(IOException ex){
			   QuaterenLogger.logError("Error obtaining resource::" + clazzToUse + ":" +velocityProperties,ex);
		  }finally{
			if(is != null){
				try{
					is.close();
				}catch(IOException ex){
					QuaterenLogger.logError("Error closing resource::" + clazzToUse + ":" +velocityProperties,ex);
				}
			}
		  }
		return temp;			
	}

}
