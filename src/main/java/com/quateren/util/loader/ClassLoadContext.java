package com.quateren.util.loader;

/**
 * This class provides information to the ClassLoadStrategy to facilitate its decisions.
 * 
 */
public class ClassLoadContext
{
    private final Class m_caller;
    
    /**
     * The metadata of the class which is invoking this instance of the ClassLoader.
     * 
     * This can be used by the Strategy to determine which ClassLoader to provide.
     * 
     * @return The metadata of the invoker.
     */	
    public final Class getCallerClass() { return m_caller; }
    
    /* package */ ClassLoadContext(final Class caller)
    {
        m_caller = caller;
    }
}
