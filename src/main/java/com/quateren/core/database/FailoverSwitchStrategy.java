/*
 * Always selects index 0, the first provider, whatever the current index.
 */
package com.quateren.core.database;

import java.util.List;

public class FailoverSwitchStrategy implements ProviderSwitchingStrategy
{

	@Override
	public int selectProvider(List connectionProviderList, int currentSelectedIndex)
	{
		return 0;
	}
}
