package com.quateren.notification.resource;

import com.quateren.logger.QuaterenLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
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
    	// Without a colon, resourceSpec[1] throws ArrayIndexOutOfBoundsException, and text after a
    	// second colon is ignored.
    	String[] resourceSpec = source.split(":");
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
      // first, build a stream to take data from the writer
  		PipedOutputStream poStream = new PipedOutputStream();
  		try{
        PipedInputStream piStream = new PipedInputStream(poStream);
        // The whole value is written on the calling thread, in the platform charset, before the
        // stream is returned. PipedInputStream buffers 1024 bytes by default and the writer waits
        // while it is full.
        PrintWriter   pw = new PrintWriter(poStream);
        pw.print(resouceValue);
        pw.flush();
        return piStream;
    		
  		}catch(IOException e){
  			QuaterenLogger.logException(e, "Error creating piped input stream");
        throw new ResourceNotFoundException(e.getMessage());
  		}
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
