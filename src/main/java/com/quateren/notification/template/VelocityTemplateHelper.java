/*
 * Resolves templates with the Velocity engine. Loading the class runs init, which reads
 * velocity.properties through the class loader and initializes the shared Velocity runtime. Each
 * resolveTemplate call copies the parameter map into a fresh VelocityContext and evaluates the
 * text into a string. Failures in init or evaluation are logged, not thrown.
 */
package com.quateren.notification.template;

import com.quateren.logger.QuaterenLogger;
import com.quateren.notification.resource.ResourceHelper;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

public class VelocityTemplateHelper extends TemplateHelper {

  public VelocityTemplateHelper() {
    super();
  }
/**
 * Initialize the velocity templates
 * 
 */
public static void init() {
		Properties velocityProperties;
		try{
			// The class object is looked up by name on first use and cached in
			// velocityTemplateHelperClass. A missing velocity.properties gives an empty
			// Properties, so Velocity starts with its defaults.
			velocityProperties = ResourceHelper.getReourceAsProperties(velocityTemplateHelperClass == null ? (velocityTemplateHelperClass = classForName("com.quateren.notification.template.VelocityTemplateHelper")):velocityTemplateHelperClass, "velocity.properties");
			Velocity.init(velocityProperties);
		}catch(Exception ex){
			QuaterenLogger.logError("ARAFError initializing velocity",ex);
		}
  }
  
  /**
   * Return the Velocity resolved message
   * 
   * @param messageTemplate
   * @param eventContext
   * @return Resolved message 
   */
  public String resolveTemplate(String messageTemplate, HashMap eventContext) {
    // first, build the context
    VelocityContext vc = getVelocityContext(eventContext);
    // next, build the writer to take the output
    StringWriter sw = new StringWriter();
    // finally, merge the whole thing.
    
    try{
      // On a parse, method or resource error, whatever was written to sw before the error is
      // returned, possibly nothing.
      Velocity.evaluate(vc, sw, "Velocity Template", messageTemplate);
    }catch(ParseErrorException e){
      QuaterenLogger.logError("ARAF::Velocity Exception",e);
    }catch(MethodInvocationException e){
      QuaterenLogger.logError("ARAF::Velocity Exception",e);
    }catch(ResourceNotFoundException e){
      QuaterenLogger.logError("ARAF::Velocity Exception",e);
    }
    
    String resolvedTemplate = sw.toString();
    return resolvedTemplate;
  }
  
	// Helper Method	
	/**
	 * Returns the velocity context object that has been loaded from event context
	 * 
	 * @param eventContext
	 * @return
	 */
	private static VelocityContext getVelocityContext(HashMap eventContext){
    // A null map yields a null context rather than an empty one.
    VelocityContext vc = null;
		if( null != eventContext ) {
			vc	 = new VelocityContext();
			
      Set keySet = eventContext.keySet();
			Iterator keyIter = keySet.iterator();
			while(keyIter.hasNext()) {
				String key = (String) keyIter.next();
        vc.put(key, eventContext.get(key));
			}
			
		}
		return vc;
	}
	
  static {
    init();
  }

	/**
	 * This field has no initializer, so the value init stores into it during the static block
	 * above is kept.
	 */
	static Class velocityTemplateHelperClass;
	
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
