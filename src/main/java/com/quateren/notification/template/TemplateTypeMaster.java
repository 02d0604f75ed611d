/*
 * Answers every resource id with an empty string, and main does nothing.
 */
package com.quateren.notification.template;

public class TemplateTypeMaster {

		public static String getResourceName(String resourceId){
			return "";
		}	
		
		public static void main(String[] args) {
			}
		
		
	}
