/*
 * Stores a serial number and two data strings in a map under upper-case keys, so getObject finds
 * them whatever the case of the name it is given.
 */
package com.quateren.logger.dblogger;

import java.util.HashMap;

public class TestLoggerData implements LoggerData
{
	HashMap map = new HashMap(4);

	public TestLoggerData(int serialNo, String data1, String data2)
	{
		setSerialNo(serialNo);
		setData1(data1);
		setData2(data2);
	}


	public Object getObject( String name )
	{
		// A null name throws NullPointerException, and an unknown name returns null.
		return map.get(name.toUpperCase());
	}

	public void setData1(String data1){	map.put("DATA1",data1); }
	public void setData2(String data2){	map.put("DATA2",data2); }
	public void setSerialNo(int num){ map.put("SERIALNO",new Integer(num));}

	public String toString()
	{
		return map.toString();
	}
}
