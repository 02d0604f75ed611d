/*
 * Builds default-value, required and prefixed lookups on one abstract get method that subclasses
 * supply. A missing required value is logged as an error but still returned as null.
 */
package com.quateren.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractParameters implements Parameters
{
    private static final Logger logger = LogManager.getLogger(AbstractParameters.class);
    public abstract String get(String name);
    
    public String get(String name, String def)
    {
        String value = get(name);
        if (value != null)
            return value;
        else
            return def;
    }
    
    public String getRequired(String name)
    {
        String value = get(name);
        if (value == null)
            logger.error("parameter " + name + " missing");
        return value;
    }
    
    public String getPrefixed(String prefix, String name,
            boolean required)
    {
        // A null prefix means the name is used alone. For example, prefix "db." with name "host"
        // looks up "db.host".
        String fullName = (prefix != null) ? (prefix + name) : name;
        String value = get(fullName);
        if ((value == null) && required)
            logger.error("parameter " + fullName + " missing");
        
        return value;
    }
}
