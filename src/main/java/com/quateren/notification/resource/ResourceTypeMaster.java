/*
 * Answers every resource id with an empty string, and main does nothing.
 */
package com.quateren.notification.resource;

public class ResourceTypeMaster {

	public static String getResourceName(String resourceId){
		return "";
	}	
	
	public static void main(String[] args) {
		}
	
	
}
