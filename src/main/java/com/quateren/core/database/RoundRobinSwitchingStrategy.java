/*
 * Advances to the next provider index, wrapping to the start after the last one.
 */
package com.quateren.core.database;

import com.quateren.util.CommonUtils;

import java.util.List;

public class RoundRobinSwitchingStrategy implements ProviderSwitchingStrategy
{
	public RoundRobinSwitchingStrategy()
	{
	}
	
	@Override
	public int selectProvider(List connectionProviderList, int currentSelectedIndex) 
	{
		if(CommonUtils.isEmpty(connectionProviderList))
			throw new IllegalArgumentException("Connection provider list is empty");
		
		// Example: with 3 providers, index 2 gives (2+1)%3 = 0; an empty list is rejected above,
		// before the modulo.
		int newSelectedIndex = (currentSelectedIndex + 1) % connectionProviderList.size();
		
		return newSelectedIndex;		
	}
}
