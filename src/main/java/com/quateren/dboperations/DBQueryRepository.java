/*
 * Keeps one Properties-backed query lookup per table prefix in a static map. init registers the
 * first Properties seen for a prefix and ignores later ones. getInstance returns null for a prefix
 * that was never initialised, and getQuery returns null for an unknown query name.
 */
package com.quateren.dboperations;

import java.util.HashMap;
import java.util.Properties;

public class DBQueryRepository {
	
	private static HashMap hm = new HashMap();
	
	private Properties props = null;	
	
	private DBQueryRepository(Properties props){
		this.props = props;
	}
	
	public static void init(String databaseTablePrefix, Properties databaseProps){
		DBQueryRepository dbQueryFetch = (DBQueryRepository)hm.get(databaseTablePrefix);		
		if (dbQueryFetch  == null ){
			dbQueryFetch = new DBQueryRepository(databaseProps);
			hm.put(databaseTablePrefix, dbQueryFetch);			
		}
	}
	
	public static DBQueryRepository getInstance(String databaseTablePrefix){	
		return (DBQueryRepository)hm.get(databaseTablePrefix);
	}
	
	public String getQuery(String queryname){
		return props.getProperty(queryname);
	}


}
