/*
 * Reads typed configuration values out of a raw Map of name/value pairs. The getRequired forms
 * throw ConfigurationException when the map is null, the entry is missing, or the value is empty
 * or of an unusable type. The other forms return a supplied default in those cases, and their
 * two-argument overloads default to an empty string, 0 or false. Int and boolean getters accept
 * either a String, converted by Integer.parseInt or CommonUtils.isAffirmative, or a Number or
 * Boolean; array getters accept only String[].
 */
package com.quateren.util;

import com.quateren.exception.ConfigurationException;
import org.apache.commons.lang.StringUtils;

import java.util.Map;

//------------------------
// utils for getting values from Maps of set of config name/value pairs
//      on a getRequiredXXX() lookup failure a ConfigurationException is thrown,
//      carrying the property name and the value found.
//-------------------------------
public class MapUtils
{
  //-------------------------------
  public static final Object getRequiredProperty(Map map, String name)
  {
      // A null map is treated like a missing entry rather than raising NullPointerException.
      if(map == null) 
      {   throw new ConfigurationException(name, null
                             , "Required property not found:" + name);
      }
      Object value = map.get(name);
      
      // Only null is rejected here; any non-null value, including an empty string, is returned as
      // is.
      if(value == null)
      {   throw new ConfigurationException(name, value
                             , "Required property not found:" + name);
      }
      
      return value;
  }
  
  //-------------------------------
  public static final String getRequiredString(Map map, String name)
  {
      if(map == null)
      {   throw new ConfigurationException(name, null
                             , "Required property not found:" + name);
      }
          
      Object value = map.get(name);
      
      if(value == null)
      {   throw new ConfigurationException(name, value
                           , "Required property not found:" + name);
      }

      // An empty string and any non-String value, such as an Integer, both fall through to the
      // final throw.
      if(value instanceof String)
      {   String strValue = (String)value;
          if(StringUtils.isNotEmpty(strValue))
          {   return strValue;
          }
      }
      throw new ConfigurationException(name, value
               , "Required property not found:" + name);
  }
  
  //-------------------------------
  public static final String getString(Map map, String name, String defaultValue)
  {
  
      if(map == null)
      {   return defaultValue;
      }
      
      Object value = map.get(name);
      // A missing entry, an empty string, or a value of another type all yield the default.
      if(value instanceof String) 
      {   String strValue = (String)value;
          if(StringUtils.isNotEmpty(strValue))
          {   return strValue;
          }
      }
      return defaultValue;
  }
  
  //-------------------------------
  public static final String[] getRequiredStringArray(Map map, String name)
  {
      if(map == null) 
      {   throw new ConfigurationException(name, null
                            , "Required property not found:" + name);
      }
          
      Object value = map.get(name);
      
      if(value == null)
      {   throw new ConfigurationException(name, value
                           , "Required property not found:" + name);
      }

      // Only a String[] that passes the CommonUtils.isEmpty check is returned; a single String is
      // not wrapped into an array.
      if(value instanceof String[])
      {   String[] strValue = (String[])value;
          if(!CommonUtils.isEmpty(strValue))
          {   return strValue;
          }
      }
      throw new ConfigurationException(name, value
               , "Required property not found:" + name);
  }
  
  
  //-------------------------------
  public static final String[] getStringArray(Map map, String name, String[] defaultValue)
  {
  
      if(map == null)
      {   return defaultValue;
      }
          
      Object value = map.get(name);
      if(value instanceof String[])
      {   String[] strValue = (String[])value;
          if(!CommonUtils.isEmpty(strValue))
          {   return strValue;
          }
      }
      return defaultValue;
  }
  
  //-------------------------------
  public static final String getString(Map map, String name)
  {
      // Absent or empty values come back as "", never null.
      return getString(map, name, "");
  }
  
  //-------------------------------
  public static final int getRequiredInt(Map map, String name)
  {
      if(map == null) 
      {   throw new ConfigurationException(name, null
                           , "Required property not found:" + name);
      }
          
      Object value = map.get(name);
      
      if(value == null)
      {   throw new ConfigurationException(name, value
                           , "Required property not found:" + name);
      }

      // A non-empty String is parsed with Integer.parseInt, which does not trim, so " 5" fails. A
      // Number is narrowed with intValue, so 3.9 gives 3.
      if(value instanceof String)
      {   String strValue = (String)value;
          // A parse failure throws a ConfigurationException that carries only the message, without
          // the name and value.
          if(StringUtils.isNotEmpty(strValue))
          { try
              {   int intValue = Integer.parseInt(strValue);
                  return intValue;
              }
            catch(Exception ex)
            {   throw new ConfigurationException("Required property not found:" + name);
            }
          }
      }
      else if(value instanceof Number)
      {     return ((Number)value).intValue();
      }
      // Reached for an empty string or a type that is neither String nor Number, for example a
      // Boolean.
      throw new ConfigurationException(name, value
               , "Required property not found:" + name);
  }
    
  //-------------------------------
  public static final int getInt(Map map, String name, int defaultValue)
  {
      if(map == null)
      {   return defaultValue;
      }
          
      Object value = map.get(name);
      // Unparsable text such as "12x" falls back to the default instead of throwing.
      if(value instanceof String)
      {   String strValue = (String)value;
          if(StringUtils.isNotEmpty(strValue))
          {   try
              { int intValue = Integer.parseInt(strValue);
                return intValue;
              }
              catch(Exception ex)
              {   // not a number; fall back to the default value
              }
          }
      }
      else if(value instanceof Number)
      {     return ((Number)value).intValue();
      }
      return defaultValue;
  }
    
  //-------------------------------
  public static final int getInt(Map map, String name)
  {
      // A missing or invalid value reads as 0, which cannot be told apart from a stored 0.
      return getInt(map, name, 0);
  }
    
  //-------------------------------
  public static final boolean getRequiredBoolean(Map map, String name)
  {
      if(map == null) 
      {   throw new ConfigurationException(name, null
                           , "Required property not found:" + name);
      }
      Object value = map.get(name);
      
      if(value == null)
      {   throw new ConfigurationException(name, value
                           , "Required property not found:" + name);
      }

      if(value instanceof String)
      {   String strValue = (String)value;
          // Any non-empty text is accepted, and its truth is decided by CommonUtils.isAffirmative;
          // text it does not affirm returns false rather than throwing.
          if(StringUtils.isNotEmpty(strValue))
          {   return CommonUtils.isAffirmative(strValue);
          }
      }
      else if(value instanceof Boolean)
      {     return ((Boolean)value).booleanValue();
      }
      throw new ConfigurationException(name, value
               , "Required property not found:" + name);
  }
  
  //-------------------------------
  public static final boolean getBoolean(Map map, String name, boolean defaultValue)
  {
      if(map == null) 
      {   return defaultValue;
      }
          
      Object value = map.get(name);
      // An empty string, null, or another type returns the default.
      if(value instanceof String)
      {   String strValue = (String)value;
          if(StringUtils.isNotEmpty(strValue))
          {   return CommonUtils.isAffirmative(strValue);
          }
      }
      else if(value instanceof Boolean)
      {     return ((Boolean)value).booleanValue();
      }
      return defaultValue;
  }
  
  //-------------------------------
  public static final boolean getBoolean(Map map, String name)
  {
      // Defaults to false when absent, empty or unusable.
      return getBoolean(map, name, false);
  }
  
  //-------------------------------

} // end MapUtils
