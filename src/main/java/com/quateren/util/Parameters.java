/*
 * Read access to named request parameters as strings, with optional defaults, required lookups,
 * and lookups by prefix and base name that may throw ParameterException.
 */
package com.quateren.util;

import com.quateren.exception.ParameterException;

/**
 *
 * Accesses the request parameers
 *
 */

public interface Parameters {
    public String get(String paramName);
    public String get(String paramName, String defaultVal);
    public String getRequired(String paramName) throws ParameterException;
    public String getPrefixed(String prefixParamName
                            , String baseName
                            , boolean optional) throws ParameterException;
}
