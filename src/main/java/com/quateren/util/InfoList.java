/*
 * A HashMap of settings that can be read from and written to one line such as "a=1;b=2", with
 * separators chosen per instance. The constructors fill oneDimBuf and call parse; toString
 * rebuilds the line with getString, which joins arrays and Collections with commas. Typed getters
 * convert stored Strings back.
 */
package com.quateren.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

public class InfoList extends HashMap
{
   protected StringBuffer oneDimBuf;
   
   protected String pairSeparator = ";";
   
   protected String keyvalSeparator = "=";

   public InfoList()
   {
      oneDimBuf = new StringBuffer();
   }

   public InfoList(String oneDimText)
   {
      if (oneDimText == null)
      {
         oneDimText = "";
      }
      this.oneDimBuf = new StringBuffer(oneDimText);
      parse();
   }

   public InfoList(String oneDimText, String pairSeparator,
                   String keyvalSeparator)
   {
      if (oneDimText == null)
      {
         oneDimText = "";
      }
      this.oneDimBuf = new StringBuffer(oneDimText);
      // The separators must be assigned before parse runs, because parse reads these fields rather
      // than the arguments.
      this.pairSeparator = pairSeparator;
      this.keyvalSeparator = keyvalSeparator;
      parse();

   }

  
   /**
    * A null value removes the key and returns its previous value, so this put never stores null.
    */
   public Object put(Object key, Object value)
   {
      if (value == null)
         return remove(key);

      return super.put(key, value);
   }

   
   /**
    * int, long and boolean values are stored as Strings, so getInt and getBoolean parse them back.
    */
   public Object put(Object key, int value)
   {
      return put(key, Integer.toString(value));
   }

   
   public Object put(Object key, long value)
   {
      return put(key, Long.toString(value));
   }

   
   public Object put(Object key, boolean value)
   {
      return put(key, Boolean.toString(value));
   }

   
   public String toString()
   {
      return toString(pairSeparator, keyvalSeparator);
   }

   
   public String getString(Object key)
   {
      return getString(key, null);
   }

   
   public String getString(Object key, String defaultValue)
   {
      Object val = get(key);

      if (val != null)
      {
        
         // For example, {1, 2, 3} gives "1,2,3" and an empty array gives "".
         if (val instanceof int[])
         {
            int[] nums = (int[]) val;
            String retVal = "";
            for (int i = 0; i < nums.length; i++)
            {
               retVal = retVal + nums[i]
                        + ((i == (nums.length - 1)) ? "" : ",");
            }
            return retVal;
         }
         
         //If value obtained is of type array of Strings
         else if(val instanceof String[]){
            return StringUtils.join((String[])val, ",");
         }
         
         //If value obtained is of type Collection
         else if(val instanceof Collection){
        	    return StringUtils.join(((Collection)val).iterator(), ",");
         }
         
         else
         {
            return val.toString();
         }
      }
      else
      {
         return defaultValue;
      }
   }

   // Returns 0 when no usable value is mapped for the given key,
   // else an integer as per the value set
   
   public int getInt(Object key)
   {
      return getInt(key, 0);
   }

   /**
    * A String value goes through Integer.parseInt, so non-numeric text throws
    * NumberFormatException; a Number is truncated by intValue; any other type, or a missing key,
    * gives defaultValue.
    */
   public int getInt(Object key, int defaultValue)
   {
      Object val = get(key);

      if (val != null)
      {
         if (val instanceof String)
         {
            String valStr = (String) val;
            return Integer.parseInt(valStr);
         }
         else if (val instanceof Number)
         {
            Number valNum = (Number) val;
            return valNum.intValue();
         }
      }

      return defaultValue;
   }

   
   public boolean getBoolean(Object key)
   {
      return getBoolean(key, false);
   }

   /**
    * Strings are judged by CommonUtils.isAffirmative; types other than String and Boolean give
    * defaultValue.
    */
   public boolean getBoolean(Object key, boolean defaultValue)
   {
      Object val = get(key);

      if (val != null)
      {
         if (val instanceof String)
         {
          
            String valStr = (String) val;
            return CommonUtils.isAffirmative(valStr);
         }
         else if (val instanceof Boolean)
         {
            Boolean valBool = (Boolean) val;
            return valBool.booleanValue();
         }
      }

      return defaultValue;
   }

   
   /**
    * Rebuilds oneDimBuf in HashMap order and drops the final character; {a=1, b=2} can give
    * "a=1;b=2". The cast throws ClassCastException for any key that is not a String.
    */
   public String toString(String pairSeparator, String keyvalSeparator)
   {
      oneDimBuf = new StringBuffer();
      super.toString();
      Set keySet = super.keySet();
      for (Iterator itr = keySet.iterator(); itr.hasNext();)
      {
         String key = (String) itr.next();

         oneDimBuf.append(key);
         oneDimBuf.append(keyvalSeparator);
         oneDimBuf.append(getString(key));
         oneDimBuf.append(pairSeparator);
      }

      if (oneDimBuf.length() <= 0)
      {
         return "";
      }

      return oneDimBuf.substring(0, oneDimBuf.length() - 1);
   }

 
   /**
    * StringTokenizer treats each character of pairSeparator as a delimiter and skips empty tokens.
    * With the default separators, "a=b=c" maps a to "b=c", while "flag" or "=x" become keys with
    * an empty value.
    */
   private void parse()
   {
      StringTokenizer tok = new StringTokenizer(oneDimBuf.toString(),
                                                pairSeparator);

      String pair = null;
      String key = null;
      String value = null;
      int pos = -1;

      while (tok.hasMoreTokens())
      {
         pair = tok.nextToken();

         if (pair == null)
            continue;

         pos = pair.indexOf(keyvalSeparator);

         if ((pos > 0) && (pos < pair.length()))
         {
            key = pair.substring(0, pos);
            value = pair.substring(pos + 1, pair.length());
         }
         else
         {
            key = pair;
            value = "";
         }

         super.put(key, value);
      }
   }

   public Object clone()
   {
      // super.clone is shallow, so the clone shares value objects such as arrays with this list.
      InfoList infoList = (InfoList) super.clone();

      Set entrySet = this.entrySet();
      for (Iterator iter = entrySet.iterator(); iter.hasNext();)
      {
         Map.Entry element = (Map.Entry) iter.next();
         infoList.put(element.getKey(), element.getValue());
      }

      return infoList;
   }
   
   /**
    * Prints a=1,2,3 and b=ab,cd in HashMap order.
    */
   private static void main(String args[])
   {
	   int[] a = {1,2,3};
	   String[] b = {"ab","cd"};
	   
	   InfoList c = new InfoList();
	   c.put("a", a);
	   c.put("b", b);
	   
	   System.out.println("c:" + c);
   }
}
