/*
 * Fills ${name} placeholders in text by plain string replacement, handling one map entry at a time
 * in the map's iteration order.
 */
package com.quateren.notification.template;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class RegexTemplateHelper extends TemplateHelper {

  public RegexTemplateHelper() {
    super();
  }

  @Override
  public String resolveTemplate(String text, HashMap paramMap) {
    String result = text;
    Set keySet = paramMap.keySet();
    Iterator keyIter = keySet.iterator();
    while(keyIter.hasNext()) {
      String paramName = (String) keyIter.next();
      // A null map value throws NullPointerException here. Placeholders with no matching key stay
      // unchanged in the result.
      String paramValue = paramMap.get(paramName).toString();
      // name and value are both taken literally, so '$', '\' and brackets mean nothing special
      result = result.replace("${" + paramName + "}", paramValue);
    }
    return result;
  }

}
