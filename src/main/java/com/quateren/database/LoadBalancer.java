/*
 * Contract for choosing one Database pool from an initialized array.
 */
package com.quateren.database;

import java.util.Properties;

public interface LoadBalancer {

	public Database selectPool();
	
	public void init(Database[] pools, Properties props);
}
