package com.quateren.util;

import com.quateren.logger.QuaterenLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.BooleanUtils;

/**
 * CommonUtils provides utility methods
 * 
 *
 */
public class CommonUtils {
  /**
   * @param propertyFileName
   * @return Properties instance of fileName specified
   */
  public static Properties getProperties(String propertyFileName) {
    // Tries a readable file path first, then the classpath. If neither is found, the Properties
    // stay empty.
    Properties prop = new Properties();
    try {
      File f = new File(propertyFileName);
      if(f.isFile() && f.canRead()) {
        FileInputStream fileStream = new FileInputStream(propertyFileName);
        try {
          prop.load(fileStream);
        } finally {
          fileStream.close();
        }
      } else {
        ClassLoader classLoader = CommonUtils.class.getClassLoader();
        InputStream resourceStream = classLoader.getResourceAsStream(propertyFileName);
        if(null != resourceStream) {
          try {
            prop.load(resourceStream);
          } finally {
            resourceStream.close();
          }
        }
      }
    } catch (FileNotFoundException e) {
      QuaterenLogger.logError("CommonUtils:getProperties()", e);
    } catch (IOException e) {
      QuaterenLogger.logError("CommonUtils:getProperties()", e);
    }
    return prop;
  }
  
  /**
   * getSimpleName returns the class name without package
   * @param clazz
   * @return String Class the class name
   */
  public static String getSimpleName(Class clazz) {
    String fqcn = clazz.getName();
    int lastDotIndex = fqcn.lastIndexOf('.');
    // E.g. "com.a.Outer$Inner" gives "Outer$Inner", and a class with no package returns its full
    // name.
    return (lastDotIndex == -1) ? fqcn : fqcn.substring(lastDotIndex + 1);
  }
  
  /**
   * Return true if both the objects are not null and equals 
   * @param o1
   * @param o2
   * @return boolean
   */
  public static boolean equals(Object o1, Object o2) {
    // Unlike Objects.equals, two nulls compare unequal here.
    return (o1 != null && o2 != null && o1.equals(o2));
  }
  
  /**
   * isAffirmative checks if a string indicates a positive value or not.
   * ex: TRUE, YES, ON, 1
   * 
   * @param strToCheck
   * @return
   */
  public static boolean isAffirmative(String strToCheck)
  {
    // Case-insensitive. Null and any other text, such as "y" or "2", give false.
    boolean isAffirmative = ( "TRUE".equalsIgnoreCase(strToCheck) ||
      "YES".equalsIgnoreCase(strToCheck) ||
      "ON".equalsIgnoreCase(strToCheck) ||
      "1".equalsIgnoreCase(strToCheck));
    BooleanUtils.toBoolean(strToCheck);
    return isAffirmative;
  }
  
  /**
   * isNegative checks if a string indicates a negative value or not.
   * ex: FALSE, NO, OFF, 0
   * 
   * @param strToCheck
   * @return
   */
  public static boolean isNegative(String strToCheck)
  {
    // Not the complement of isAffirmative: "maybe" is neither affirmative nor negative.
    boolean isNegative = ( "FALSE".equalsIgnoreCase(strToCheck) ||
      "NO".equalsIgnoreCase(strToCheck) ||
      "OFF".equalsIgnoreCase(strToCheck) ||
      "0".equalsIgnoreCase(strToCheck));
    return isNegative;
  }
  
  /**
   * isEmpty
   * 
   * @param array
   * @return true if the array is null or empty
   */
  public static boolean isEmpty(Object[] array) {
    return(array == null || array.length == 0);
  }

  /**
   * isEmpty
   * 
   * @param coll
   * @return true if the collection is null or empty
   */
  public static boolean isEmpty(Collection coll) {
    return(coll == null || coll.size() == 0);
  }

  /**
   * isEmpty
   * 
   * @param map
   * @return true if map is null or empty
   */
  public static boolean isEmpty(Map map) {
    return(map == null || map.size() == 0);
  }

  /**
   * isNonNull
   * 
   * @param array
   * @return true if the array is neither null nor empty and holds no null element
   */
  public static boolean isNonNull(Object[] array) {
    if (isEmpty(array)) {
      return false;
    }
    for (int i = 0; i < array.length; i++) {
      if (array[i] == null) {
        return false;
      }
    }
    return true;
  }

  /**
   * isNonZero
   * 
   * @param array
   * @return true if the array is neither null nor empty and holds no zero element
   */
  public static boolean isNonZero(int[] array) {
    if (array == null || array.length == 0) {
      return false;
    }
    for (int i = 0; i < array.length; i++) {
      if (array[i] == 0) {
        return false;
      }
    }
    return true;
  }

}
