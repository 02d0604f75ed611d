package com.quateren.util.loader;

/**
 * Contract for choosing the ClassLoader to use for a given calling context.
 * 
 */
public interface IClassLoadStrategy
{
    /**
     * Gets the ClassLoader which should be used.
     * @param context The accumulated calling context.
     * @return The ClassLoader that should be used.
     */
    ClassLoader getClassLoader(ClassLoadContext context);
}
