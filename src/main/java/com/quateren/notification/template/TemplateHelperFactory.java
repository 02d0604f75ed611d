/*
 * Builds a new helper on each call: VelocityTemplateHelper for exactly "VTL", otherwise a
 * RegexTemplateHelper, null included.
 */
package com.quateren.notification.template;

public class TemplateHelperFactory {
 
 public static TemplateHelper getTemplateHelper(String templateType) {

   TemplateHelper th =  null;
   if("VTL".equals(templateType)) {
      th = new VelocityTemplateHelper();
   } else {
      th = new RegexTemplateHelper();
   }
   return th;
 }
}
