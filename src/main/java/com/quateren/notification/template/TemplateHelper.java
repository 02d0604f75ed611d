/*
 * Picks a template engine by type through TemplateHelperFactory and lets the chosen subclass fill
 * the parameters into the text.
 */
package com.quateren.notification.template;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public abstract class TemplateHelper {

  public abstract String resolveTemplate(String text, HashMap paramMap);
  
  public static String resolveTemplate(String templateType, String text, HashMap paramMap) {
    // Both null and empty text count here, but whitespace-only text still goes on to a helper.
    if(StringUtils.isEmpty(text)) {
      // if text is blank no point resolving template
      return text;
    }
    TemplateHelper templateHelper = TemplateHelperFactory.getTemplateHelper(templateType);
    return templateHelper.resolveTemplate(text, paramMap);
  }
}
