/*
 * Chooses among Database pools in rotating order, keeping a shared cursor that both methods
 * synchronize on. A first pass prefers a pool with a free connection, a second accepts any live
 * pool, and null means neither was found.
 */
package com.quateren.database;

import com.quateren.exception.ParameterException;

import java.sql.SQLException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RoundRobinLoadBalancer implements LoadBalancer {

	private Database[] pools;
		
	private int currentPoolIndex=-1;
	
	private static final Logger Log = LogManager.getLogger(RoundRobinLoadBalancer.class);
	
	public synchronized void init(Database[] pools, Properties props) {
	
		if (pools == null)
			throw new ParameterException("pools", 2);
		this.pools = pools;
		// Resets the cursor so the next selection starts at index 0.
		currentPoolIndex = -1; 
		
	}

	/*
	 *Retrives next active pool in Round Robin fashion
	 */
	public synchronized Database selectPool() {
			
		for(int i=0;i<pools.length;i++){
			
			try {
				// Advances cyclically; with 3 pools the cursor goes -1, 0, 1, 2, 0.
				currentPoolIndex = ++currentPoolIndex%pools.length;
				
				//Select only the pool that has atleast a connection
				if(pools[currentPoolIndex].isConnectionAvailable())
					return pools[currentPoolIndex];				
				
			} catch (SQLException e) {
				// A failing check is logged and the scan moves on to the next pool.
				Log.error("Exception in select pool ",e);
			}catch (DatabaseException e) {
				Log.error("Exception in select pool ",e);
			}
		}
			
			// Continues from where the first pass stopped and covers each pool once more.
			for(int i=0;i<pools.length;i++){
			
				currentPoolIndex = ++currentPoolIndex%pools.length;
				if(pools[currentPoolIndex].checkIsAlive()){
				
				return pools[currentPoolIndex];
				}			
		}
		
		
		return null;
	}
}
