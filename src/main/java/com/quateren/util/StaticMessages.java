/*
 * Loads the StaticMessages and ErrorMessages resource bundles for a locale built from three
 * strings, or for the JVM default locale. Each loaded bundle is cached in a static table, so later
 * calls for the same base name and locale reuse it.
 */
package com.quateren.util;

import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

public class StaticMessages
{
    private static Hashtable bundles = new Hashtable();

    /**
     * The cache key is the base name plus Locale.toString(). For language "EN ", country " us" and
     * third value "x", the trimmed locale prints as en_US_x, so the key is StaticMessages_en_US_x.
     * If no bundle is found, getBundle throws MissingResourceException and nothing is cached.
     */
    private static ResourceBundle getBundle(
        String base,
        Locale locale)
    {
        String key = base + "_" + locale.toString();
        ResourceBundle bundle = (ResourceBundle) bundles.get(key);
        if (bundle == null)
        {
            bundle = ResourceBundle.getBundle(base, locale);
            bundles.put(key, bundle);
        }
        return bundle;
    }

    public static ResourceBundle getStaticResource(
        String language,
        String country,
        String bankDir)
    {
        Locale locale = null;

        // All three values must be non-null. If any one is null, the default locale is used
        // instead.
        if (language != null && country != null && bankDir != null)
        {
            locale = new Locale(language.trim(), country.trim(), bankDir.trim());
        }
        else
        {
            locale = Locale.getDefault();
        }
        return getBundle("StaticMessages", locale);
    }

    public static ResourceBundle getErrorResource(
        String language,
        String country,
        String bankDir)
    {
        Locale locale = null;

        if (language != null && country != null && bankDir != null)
        {
            locale = new Locale(language.trim(), country.trim(), bankDir.trim());
        }
        else
        {
            locale = Locale.getDefault();
        }
        return getBundle("ErrorMessages", locale);
    }

    public static ResourceBundle getStaticResource()
    {
        return getStaticResource(null, null, null);
    }

    public static ResourceBundle getErrorResource()
    {
        return getErrorResource(null, null, null);
    }

}
