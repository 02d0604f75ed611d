package com.quateren.util;

/**
 *	Data Structure to get the Countries
 **/

public class ARCountry
{

	/**
	 **	Country code
	 **/	
	public int COUNTRYCODE;

	/**
	 ** Country name
	 **/	
	public String COUNTRYNAME;

	/**
	 ** Country Type
	 **/	
	public String COUNTRYTYPE;

}
