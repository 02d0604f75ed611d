package com.quateren.dboperations;

import com.quateren.database.DatabaseManagerFactory;
import com.quateren.database.DatabaseParameters;
import com.quateren.database.DatabaseProperties;
import com.quateren.database.IDatabaseManager;
import com.quateren.util.QuaterenException;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * DB dependent functionality validations
 */
public class DBHandler {
	
	protected static DatabaseParameters dbParam = null;
	/**
	 * Taken from the factory when the class loads. setDbMan can replace it, and getDbMan refills
	 * it from the factory if it was set to null.
	 */
	private static IDatabaseManager dbMan = DatabaseManagerFactory.getInstance();
	
	private static int dbType = DatabaseProperties.getInstance().getDbType();
	
	
	/**
	 * Debug flag, always false
	*/
	private static boolean DEBUG;
	static {
		DEBUG = false;
	
		}

	/**
	 * Flag indicates whether DEBUG is on
	 */ 
	public static boolean isDebug() {
		return DEBUG;
	}
	
	/**
	 * Method used to get the Time zone of the current database
	 */ 
	public static String getDBTimeZone() {
		return getDbMan().getTimezone();
	}

	/**
	 * This method takes a date string in one of the supported patterns
	 * ("yyyymmdd hh24:mi:ss", "yyyy-mm-dd HH24:MI:SS", "yyyy/mm/dd HH24:MI:SS")
	 * and returns a Timestamp object, or null if it cannot be parsed.
	 * It works for all databases
	 * 
	 * @param date_time
	 * @param pattern
	 * @return Timestamp
	 */

	public static Timestamp getTimeStamp(String date_time, String pattern) {

		// This is a check to come out of the method as early as possible and
		// also to make code a bit more readable
		if ((pattern == null) || (date_time == null))
			return null;
		
		//truncate anything from . onwards if any
		int indexOfDot=date_time.indexOf(".");
		// Everything from the first dot on is cut before the length checks. This lets a value with
		// fractional seconds still match the 17 or 19 character layouts.
		if (indexOfDot > -1)
		  date_time=date_time.substring(0,indexOfDot);
		  
	
		Timestamp ts = null;
		// Starts at the current time in the default time zone. set() below overwrites every field
		// down to seconds but leaves milliseconds, which is why the result is cut to whole
		// seconds.
		Calendar cl = Calendar.getInstance();

		/*
		 * month position is 0 to 11. The pattern is only used to check that
		 * date_time has the expected layout; it is not parsed itself.
		 */
		int year = 0;
		int month = 0;
		int day = 0;
		int hour = 0;
		int min = 0;
		int sec = 0;

		try {
			// The pattern is matched ignoring case, and the length must match exactly. The compact
			// form is 8 date digits, a space and hh:mm:ss, 17 characters in all. Separator
			// characters are skipped by fixed offsets and never checked.
			if ("yyyymmdd hh24:mi:ss".equalsIgnoreCase(pattern) && date_time.length() == 17) {

				/*
				 * substring is inclusive of the first and exclusive of the
				 * last index
				 */

				year = Integer.parseInt(date_time.substring(0, 4));
				// Calendar months are 0 based, so "01" becomes 0.
				month = Integer.parseInt(date_time.substring(4, 6)) - 1;
				day = Integer.parseInt(date_time.substring(6, 8));
				hour = Integer.parseInt(date_time.substring(9, 11));
				min = Integer.parseInt(date_time.substring(12, 14));
				sec = Integer.parseInt(date_time.substring(15, 17));
			} else if ("yyyy-mm-dd HH24:MI:SS".equalsIgnoreCase(pattern) && date_time.length() == 19) {
				year = Integer.parseInt(date_time.substring(0, 4));
				month = Integer.parseInt(date_time.substring(5, 7)) - 1;
				day = Integer.parseInt(date_time.substring(8, 10));
				hour = Integer.parseInt(date_time.substring(11, 13));
				min = Integer.parseInt(date_time.substring(14, 16));
				sec = Integer.parseInt(date_time.substring(17, 19));
			} else if ("yyyy/mm/dd HH24:MI:SS".equalsIgnoreCase(pattern) && date_time.length() == 19) {
				year = Integer.parseInt(date_time.substring(0, 4));
				month = Integer.parseInt(date_time.substring(5, 7)) - 1;
				day = Integer.parseInt(date_time.substring(8, 10));
				hour = Integer.parseInt(date_time.substring(11, 13));
				min = Integer.parseInt(date_time.substring(14, 16));
				sec = Integer.parseInt(date_time.substring(17, 19));
			} else {
				// An unknown pattern or a wrong length ends up as null through the catch below.
				throw new QuaterenException("E7214");
			}

			// Calendar is lenient by default, so an out-of-range field such as month 13 rolls over
			// into the next year rather than failing. The division and multiplication by 1000 then
			// drop leftover milliseconds, e.g. 1234567 ms becomes 1234000.
			cl.set(year, month, day, hour, min, sec);

			//set the time stamp to the nearest second
			ts = new Timestamp((cl.getTime().getTime()/1000)*1000);

		} catch (NumberFormatException nfe) {
			
			// Every parse failure gives null rather than an exception, so callers must check for
			// null.
			ts = null;
		} catch (IndexOutOfBoundsException ioobe) {
			ts = null;
		} catch (QuaterenException e) {
			ts = null;
		} catch (Exception e) {
			ts = null;
		}

		return ts;

	}// getTimeStamp

	/**
	 * This method takes a Timestamp object and returns a string
	 * representation of it in the given pattern, or null if the pattern
	 * is not supported. Works for all databases.
	 * 
	 * @param ts
	 * @param pattern
	 * @return String
	 */

	public static String getCharsFromTimestamp(Timestamp ts, String pattern) {

		// This is a check to come out of the method as early as possible and
		// also to make code a bit more readable
		if ((pattern == null) || (ts == null))
			return null;

		String outStr = "";
		String year = "";
		String month = "";
		String day = "";
		String hour24 = "";
		String hour12 = "";
		String min = "";
		String sec = "";

		try {
			Calendar cl = Calendar.getInstance();
			cl.setTime(ts);

			year = String.valueOf(cl.get(Calendar.YEAR));
			// month starts from 0
			month = String.valueOf(cl.get(Calendar.MONTH) + 1);
			day = String.valueOf(cl.get(Calendar.DAY_OF_MONTH));
			hour24 = String.valueOf(cl.get(Calendar.HOUR_OF_DAY));
			hour12 = String.valueOf(cl.get(Calendar.HOUR));
			min = String.valueOf(cl.get(Calendar.MINUTE));
			sec = String.valueOf(cl.get(Calendar.SECOND));

			// Single-digit fields get a leading zero, so every field except the year is two
			// characters, e.g. 7 minutes becomes "07".
			if (month.length() == 1)
				month = "0" + month;
			if (day.length() == 1)
				day = "0" + day;
			if (hour24.length() == 1)
				hour24 = "0" + hour24;
			if (hour12.length() == 1)
				hour12 = "0" + hour12;
			if (min.length() == 1)
				min = "0" + min;
			if (sec.length() == 1)
				sec = "0" + sec;

			// Patterns are matched ignoring case. Any other pattern returns null.
			if ("yyyymmdd hh24:mi:ss".equalsIgnoreCase(pattern)) {
				outStr = year + month + day + " " + hour24 + ":" + min + ":" + sec;
			} else if ("hh24:mi:ss".equalsIgnoreCase(pattern)) {
				outStr = hour24 + ":" + min + ":" + sec;
			} else if ("mm".equalsIgnoreCase(pattern)) {
				outStr = month;
			} else if ("yyyy-mm-dd".equalsIgnoreCase(pattern)) {
				outStr = year + "-" + month + "-" + day;
			} else {
				throw new QuaterenException("E7214");
			}

		} catch (QuaterenException e) {
			outStr = null;
		} catch (Exception e) {
			outStr = null;
		}

		return outStr;
	}// getCharsFromTimestamp

	/**
	 * This method returns the DB specific user name configured
	 */
	public static String getDBUser() {
		return getDbMan().getDBUser();
	}

	
	
	/**
	 * Sets DatabaseManager implementation.
	 * 
	 * @param dbMan
	 */
	public static void setDbMan(IDatabaseManager dbMan) {
		DBHandler.dbMan = dbMan;
	}
	
	/**
	 * Get the databaseManager implementation 
	 * 
	 * @return the database manager, taken from the factory if not set
	 */
	public static IDatabaseManager getDbMan() {
		// Falls back to the factory so that a null passed to setDbMan does not leave callers
		// without a manager.
		if(dbMan == null){
			dbMan = DatabaseManagerFactory.getInstance();
		}
		return dbMan;
	}
	
}
