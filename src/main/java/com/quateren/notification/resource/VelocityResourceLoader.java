package com.quateren.notification.resource;

import com.quateren.logger.QuaterenLogger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

/**
 * Velocity loader whose template source is a resource bundle value addressed as "bundle:key".
 */
public class VelocityResourceLoader extends ResourceLoader {

    /** 
     * @see org.apache.velocity.runtime.resource.loader.ResourceLoader#init(ExtendedProperties)
     */
    public void init(ExtendedProperties configuration) {
        rsvc.info("VelocityResourceLoader : initialization starting");
        rsvc.info("VelocityResourceLoader : initialization complete");
    }

    /** 
     * @see org.apache.velocity.runtime.resource.loader.ResourceLoader#getResourceStream(String)
     */
    public InputStream getResourceStream(String source) throws ResourceNotFoundException {
    	// The source must contain ':'. E.g. "alerts:body" reads key "body" from bundle "alerts".
    	// Any other source is not found here (Velocity then tries its other loaders), and text
    	// after a second colon is ignored.
    	String[] resourceSpec = source.split(":");
    	if (resourceSpec.length < 2) {
    	  throw new ResourceNotFoundException("VelocityResourceLoader : not a bundle:key source " + source);
    	}
    	String resourceName = resourceSpec[0];
    	String resourceKey = resourceSpec[1];
      ResourceBundle resourceBundle = ResourceBundle.getBundle(resourceName);
      String resouceValue = "!"+ resourceKey + "!";
      try {
        resouceValue = resourceBundle.getString(resourceKey);
      } catch (MissingResourceException e) {
        QuaterenLogger.logException(e, "Missing resource for Alert framework");
        throw new ResourceNotFoundException(e.getMessage());
      }   
      // The whole value, in the platform charset.
      return new ByteArrayInputStream(resouceValue.getBytes());
    }

    /** 
     * @see org.apache.velocity.runtime.resource.loader.ResourceLoader#isSourceModified(Resource)
     */
    public boolean isSourceModified(Resource resource) {
        // Bundle values are treated as never changing, so Velocity never reloads a cached
        // template.
        return false;
    }

    /** 
     * @see org.apache.velocity.runtime.resource.loader.ResourceLoader#getLastModified(Resource)
     */
    public long getLastModified(Resource resource) {
        return 0;
    }
}
