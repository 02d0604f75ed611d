/*
 * Carries the settings for opening one database connection; they are set once through the
 * constructor and read through getters, with no setters, so one instance can be passed around and
 * logged as is.
 */
package com.quateren.core.database;

/**
 * What a connection factory needs to open one database connection. Immutable; toString leaves
 * the password out, since it is logged on every connect.
 */
public class ConnectionInfo {

	private final String url;

	private final String userName;

	private final String password;

	private final String dataSource;

	private final int transactionIsolationLevel;

	private final String driverClass;

	public ConnectionInfo(String url, String userName, String password, String dataSource,
			int transactionIsolationLevel, String driverClass) {
		this.url = url;
		this.userName = userName;
		this.password = password;
		this.dataSource = dataSource;
		this.transactionIsolationLevel = transactionIsolationLevel;
		this.driverClass = driverClass;
	}

	public String getUrl() {
		return url;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getDataSource() {
		return dataSource;
	}

	public int getTransactionIsolationLevel() {
		return transactionIsolationLevel;
	}

	public String getDriverClass() {
		return driverClass;
	}

	/**
	 * Joins the fields in declaration order, skipping the password; a null field prints as the
	 * text null.
	 */
	public String toString() {
		return "ConnectionInfo[url=" + url + ", userName=" + userName + ", dataSource=" + dataSource
				+ ", transactionIsolationLevel=" + transactionIsolationLevel + ", driverClass=" + driverClass + "]";
	}
}
