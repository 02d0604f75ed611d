package com.quateren.dboperations;

import com.quateren.services.exception.FetchException;

import java.util.Properties;

/**
 * Source of numbered sequences by name. init receives configuration properties, such as the stored
 * procedure name read by the SQL Server implementation.
 */
public interface SequenceGenerator{
	
	/**
	 * Initialize the SequenceGenerator so it can read any configurations/required elements from property bags
	 * @param props
	 */
	public void init(Properties props);
	
	/**
	 * 
	 * @param seqName
	 * @return Get the next sequence value
	 * @throws FetchException
	 */
	public long getNextValForSequence(String seqName) throws FetchException;
	
	/**
	 *  Gets the next value of the sequence. In case of any sequence exceptions
	 *  it will retry the operation.
	 * @param seqName
	 * @return Gets the next value of the sequence. 
	 * @throws FetchException
	 */
	public long getNextValForSequenceWithRetries(String seqName) throws FetchException;
}
