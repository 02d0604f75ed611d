package com.quateren.core.database;

import java.util.List;

/**
 * Chooses which provider to use next; implementations return an index into the given list.
 */
public interface ProviderSwitchingStrategy
{
	/**
	 * Returns the index of the next connection provider to use, given the provider list
	 * and the currently selected index.
	 */
	public int selectProvider(List connectionProviderList, int currentSelectedIndex);
}
