package com.quateren.core.database;

import java.util.List;

/**
 * Holds a group name and its list of connection entries. The setter stores the given list itself,
 * with no copy.
 */
public class ConnectionGroupInfo {
	
	private String groupName;
	
	private List connectionInfoList;

	/**
	 * @return Returns the groupName.
	 */
	public String getGroupName() {
		return groupName;
	}

	/**
	 * @param groupName The groupName to set.
	 */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * @return Returns the connectionInfoList.
	 */
	public List getConnectionInfoList() {
		return connectionInfoList;
	}

	/**
	 * @param connectionInfoList The connectionInfoList to set.
	 */
	public void setConnectionInfoList(List connectionInfoList) {
		this.connectionInfoList = connectionInfoList;
	}

}
