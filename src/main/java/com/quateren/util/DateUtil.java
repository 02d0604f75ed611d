/*
 * Validates user-entered dates and day counts, moves dates and times between time zones, and
 * formats them for reports, taking messages from the ResourceBundle given to the constructor.
 * validateDate builds a strict date, stores its dateFormat text in _date or _dateEnd, and returns
 * the same wall-clock time moved from the local zone to the database zone. validateDateRange and
 * ChangeTimeToNewTimeZone put that stored text into their error messages, so their messages are
 * meaningful only after validateDate has run on the same instance. String inputs to GetReportDate
 * are parsed and passed to the Date forms, and the six-argument forms then replace the zone
 * abbreviation with a localized name.
 */
package com.quateren.util;

import com.quateren.logger.QuaterenLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.TimeZone;

public class DateUtil {
	/**
	 * _date and _dateEnd hold the formatted text of the last BEGINDATE and ENDDATE dates accepted
	 * by validateDate; validateDateRange shows both in its error message.
	 */
	String _date = "";
	String _dateEnd = "";
	/**
	 * Raw input of the last validateDate call, joined as year-month-day with dashes and no
	 * padding; ChangeTimeToNewTimeZone reuses it for its error text.
	 */
	String _dateError = "";

	public ResourceBundle staticRes;

	/**
	 * BEGINDATE also selects the date-only fallback pattern when passed to GetReportDate as
	 * dateFormatType.
	 */
	public static final int BEGINDATE = 1;
	public static final int ENDDATE = 2;

	public DateUtil(ResourceBundle staticRes) {
		this.staticRes = staticRes;
	}

	public String GetStartDate() {
		return _date;
	}

	public String GetEndDate() {
		return _dateEnd;
	}

	/**
	 * Uses a one-based month and turns leniency off, so an out-of-range field such as day 30 in
	 * month 2 makes cl.getTime() throw IllegalArgumentException, which validateDate catches.
	 * Milliseconds keep the current moment's value.
	 */
	private Date CreateDate(int year, int month, int day, int hour_of_day,
			int minute, int second) throws Exception {
		Calendar cl = Calendar.getInstance();
		try {
			cl.setLenient(false);
			cl.set(Calendar.DAY_OF_MONTH, day);
			cl.set(Calendar.MONTH, month - 1);
			cl.set(Calendar.YEAR, year);
			cl.set(Calendar.HOUR_OF_DAY, hour_of_day);
			cl.set(Calendar.MINUTE, minute);
			cl.set(Calendar.SECOND, second);
		} catch (Exception ignore) {
			throw new Exception();
		}

		return cl.getTime();
	}

	public String validateDate(String year, String month, String day,
			int hour_of_day, int minute, int second, int type,
			String dateFormat, String timeStampFormat, String localTimeZone,
			String dbTimeZone) throws Exception {
		if ((day == null) || (day.equals("")) || (month == null)
				|| (month.equals("")) || (year == null) || (year.equals(""))) {
			throw new Exception(staticRes.getString("dateutil.enterdate"));
		}
		// The message is built before parsing so that both failure paths below throw the same
		// dateutil.invalid.date text, with the raw input in place of its %s.
		_dateError = year + "-" + month + "-" + day;
		String result = staticRes.getString("dateutil.invalid.date");
		result = placeHolderToText(result, _dateError);

		int iDay, iMonth, iYear;
		Date inputDate = null;
		Date localDate = null;
		String dbDateString = "";

		// Non-numeric parts such as "Feb" fail here, but numbers that are out of range pass and
		// are rejected by CreateDate instead.
		try {
			iDay = Integer.parseInt(day);
			iMonth = Integer.parseInt(month);
			iYear = Integer.parseInt(year);

		} catch (Exception ex) {
			QuaterenLogger.logError("Error in validateDate, in parsing - " + year
					+ "/" + month + "/" + day, ex);
			throw new Exception(result);
		}

		try {
			inputDate = CreateDate(iYear, iMonth, iDay, hour_of_day, minute,
					second);
			// Null zones mean the default zone is used on both sides, so dateString is simply
			// inputDate in dateFormat.
			String dateString = GetReportDate(dateFormat, inputDate, null,
					null, BEGINDATE);

			if (type == BEGINDATE) {
				_date = dateString;
			}

			if (type == ENDDATE) {
				_dateEnd = dateString;
			}

			// create a date with correct time, in local Timezone
			localDate = CreateDate(iYear, iMonth, iDay, hour_of_day, minute,
					second);
			// Reads the wall-clock fields in localTimeZone and writes them in dbTimeZone; for
			// example, 10:00:00 read in GMT and written in EST gives 05:00:00.
			dbDateString = GetReportDate("yyyyMMdd HH:mm:ss", localDate,
					localTimeZone, dbTimeZone, ENDDATE);

		} catch (Exception ex) {
			QuaterenLogger.logError("Error in validateDate, date conversion", ex);
			throw new Exception(result);
		}

		return dbDateString;
	}

	/**
	 * Treats the wall-clock fields of date, read in the default zone, as a time in oldTimeZone,
	 * then formats that instant in newTimeZone; a null zone means the default on that side. A null
	 * date gives "". dateFormatType matters only when formatting throws: the calendar is then made
	 * lenient and printed with a date-only pattern for BEGINDATE, or with a 12-hour pattern that
	 * includes the zone for any other value.
	 */
	public String GetReportDate(String dateFormat, Date date,
			String oldTimeZone, String newTimeZone, int dateFormatType) {
		if (date == null) {
			return "";
		}

		// Get input date and convert to new TimeZone
		Calendar oldCl = Calendar.getInstance();
		oldCl.setTime(date);
		Calendar cl = null;
		if (oldTimeZone != null) {
			cl = Calendar.getInstance(TimeZone.getTimeZone(oldTimeZone));
		} else {
			cl = Calendar.getInstance();
		}
		try {
			cl.setLenient(false);
			cl.set(Calendar.DAY_OF_MONTH, oldCl.get(Calendar.DAY_OF_MONTH));
			cl.set(Calendar.MONTH, oldCl.get(Calendar.MONTH));
			cl.set(Calendar.YEAR, oldCl.get(Calendar.YEAR));
			cl.set(Calendar.HOUR_OF_DAY, oldCl.get(Calendar.HOUR_OF_DAY));
			cl.set(Calendar.MINUTE, oldCl.get(Calendar.MINUTE));
			cl.set(Calendar.SECOND, oldCl.get(Calendar.SECOND));
		} catch (Exception ex) {
			QuaterenLogger.logError(
					"Error in GetReportDate, calendar initialization", ex);
		}
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
		if (newTimeZone != null) {
			formatter.setTimeZone(TimeZone.getTimeZone(newTimeZone));
		}
		String dateString = "";
		try {
			dateString = formatter.format(cl.getTime());
		} catch (Exception ex) {
			QuaterenLogger.logError("Error in GetReportDate, date formatting", ex);
			SimpleDateFormat newFormatter = null;
			if (dateFormatType == BEGINDATE) {
				newFormatter = new SimpleDateFormat("yyyy-MM-dd");
			} else {
				newFormatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a z");
			}
			// Leniency lets getTime normalise the fields instead of throwing again.
			cl.setLenient(true);
			dateString = newFormatter.format(cl.getTime());
		}
		return dateString;
	}

	/**
	 * strDate is parsed in the default zone with the 24-hour field HH. If parsing or conversion
	 * fails, the input string is returned unchanged.
	 */
	public String GetReportDate(String dateFormat, String strDate,
			String oldTimeZone, String newTimeZone, int dateFormatType) {
		String dateString = null;
		try {
			SimpleDateFormat sdFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			dateString = GetReportDate(dateFormat, sdFormat.parse(strDate),
					oldTimeZone, newTimeZone, dateFormatType);
		} catch (Exception ex) {
			QuaterenLogger.logError(
					"Error while Date conversion to Issuer TimeZone", ex);
			dateString = strDate;
		}
		return dateString;
	}

	/**
	 * Converts a time of day from TimeZone1 to TimeZone2 on today's date, so daylight saving comes
	 * from the current date; for example, 09:30:00 in GMT becomes 04:30:00 in EST. The range check
	 * runs first and reports _dateError.
	 */
	public String ChangeTimeToNewTimeZone(int hour_of_day, int minute,
			int second, String TimeZone1, String TimeZone2) throws Exception {
		if ((hour_of_day < 0) || (hour_of_day > 23) || (minute < 0)
				|| (minute > 59) || (second < 0) || (second > 59)) {
			String result = staticRes.getString("dateutil.invalid.date");
			result = placeHolderToText(result, _dateError);
			throw new Exception(result);
		}

		Calendar cl = Calendar.getInstance();
		cl.setTimeZone(TimeZone.getTimeZone(TimeZone1));
		cl.set(Calendar.HOUR_OF_DAY, hour_of_day);
		cl.set(Calendar.MINUTE, minute);
		cl.set(Calendar.SECOND, second);
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone(TimeZone2));

		return formatter.format(cl.getTime());
	}

	/**
	 * Accepts only a positive decimal integer; an empty, non-numeric, zero or negative value
	 * throws the same dateutil.invalid.day message.
	 */
	public void validateDays(String d) throws Exception {
		if ((d == null) || (d.equals(""))) {
			throw new Exception(staticRes.getString("dateutil.invalid.day"));
		}
		int _days = 0;

		try {
			_days = Integer.parseInt(d);
		} catch (Exception ignore) {
			throw new Exception(staticRes.getString("dateutil.invalid.day"));
		}

		if (_days <= 0) {
			throw new Exception(staticRes.getString("dateutil.invalid.day"));
		}
	}

	/**
	 * Throws when the from date (fm, fd, fy) is after the to date (tm, td, ty). The calendars are
	 * lenient, so day 32 rolls into the next month instead of failing. Only unparsable parts and
	 * years below 1000 reach the catch, which reports _date and _dateEnd.
	 */
	public void validateDateRange(String fm, String fd, String fy, String tm,
			String td, String ty, boolean bStartDate) throws Exception {
		Calendar fCal = Calendar.getInstance();
		Calendar tCal = Calendar.getInstance();
		try {
			fCal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(fd));
			fCal.set(Calendar.MONTH, Integer.parseInt(fm) - 1);

			int _y = Integer.parseInt(fy);
			if (_y < 1000) {
				throw new Exception("");
			}

			fCal.set(Calendar.YEAR, Integer.parseInt(fy));
			tCal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(td));
			tCal.set(Calendar.MONTH, Integer.parseInt(tm) - 1);

			_y = Integer.parseInt(ty);
			if (_y < 1000) {
				throw new Exception("");
			}
			tCal.set(Calendar.YEAR, Integer.parseInt(ty));
		} catch (Exception ignore) {
			String result = "";
			result = staticRes.getString("dateutil.invalid.date");
			String text = _date + " - " + _dateEnd;
			result = placeHolderToText(result, text);
			throw new Exception(result);
		}

		String error = "";
		if (fCal.after(tCal)) {
			// bStartDate picks between the dateutil.date.future and dateutil.invalid.range
			// messages for the same ordering failure.
			if (bStartDate) {
				error = staticRes.getString("dateutil.date.future");
			} else {
				error = staticRes.getString("dateutil.invalid.range");
			}

			throw new Exception(error);
		}
	}

	/**
	 * Replaces only the first %s, so "from %s to %s" with text "x" becomes "from x to %s"; a
	 * message without %s is returned unchanged.
	 */
	private String placeHolderToText(String msg, String text) {
		int index = msg.indexOf("%s");

		if (index != -1) {
			msg = msg.substring(0, index) + text
					+ msg.substring(index + "%s".length());
		}
		return msg;
	}

	/**
	 * When newTimeZone is set, keeps the formatted text up to its last space and appends the
	 * staticRes text for that zone ID, cut before its first "("; for example, "10:00 EST" becomes
	 * "10:00 " followed by that text. An unlisted ID leaves "", for which indexOf returns -1 and
	 * substring throws StringIndexOutOfBoundsException.
	 */
	public String GetReportDate(String dateFormat, Date date,
			String oldTimeZone, String newTimeZone, int dateFormatType, ResourceBundle staticRes1) {
		// Get input date and convert to new TimeZone
		String dateString = GetReportDate(dateFormat, date, oldTimeZone, newTimeZone, dateFormatType);
		if (newTimeZone != null) {
			//This is to get just the date and time and it gets the TimeZone separatley
			dateString = dateString.substring(0, dateString.lastIndexOf(" ") + 1);
			String strLocalizedTimeZone = "";

			if(newTimeZone.equals("HST")) {
				strLocalizedTimeZone = staticRes.getString("S9001");
			} else if(newTimeZone.equals("AST")) {
				strLocalizedTimeZone = staticRes.getString("S9002");
			} else if(newTimeZone.equals("PST")) {
				strLocalizedTimeZone = staticRes.getString("S9003");
			} else if(newTimeZone.equals("MST")) {
				strLocalizedTimeZone = staticRes.getString("S9004");
			} else if(newTimeZone.equals("CST")) {
				strLocalizedTimeZone = staticRes.getString("S9005");
			} else if(newTimeZone.equals("EST")) {
				strLocalizedTimeZone = staticRes.getString("S9006");
			} else if(newTimeZone.equals("AGT")) {
				strLocalizedTimeZone = staticRes.getString("S9007");
			} else if(newTimeZone.equals("BET")) {
				strLocalizedTimeZone = staticRes.getString("S9008");
			} else if(newTimeZone.equals("GMT")) {
				strLocalizedTimeZone = staticRes.getString("S9009");
			} else if(newTimeZone.equals("UTC")) {
				strLocalizedTimeZone = staticRes.getString("S9010");
			} else if(newTimeZone.equals("ECT")) {
				strLocalizedTimeZone = staticRes.getString("S9011");
			} else if(newTimeZone.equals("CAT")) {
				strLocalizedTimeZone = staticRes.getString("S9012");
			} else if(newTimeZone.equals("EET")) {
				strLocalizedTimeZone = staticRes.getString("S9013");
			} else if(newTimeZone.equals("EAT")) {
				strLocalizedTimeZone = staticRes.getString("S9014");
			} else if(newTimeZone.equals("MET")) {
				strLocalizedTimeZone = staticRes.getString("S9015");
			} else if(newTimeZone.equals("NET")) {
				strLocalizedTimeZone = staticRes.getString("S9016");
			} else if(newTimeZone.equals("IST")) {
				strLocalizedTimeZone = staticRes.getString("S9017");
			} else if(newTimeZone.equals("BST")) {
				strLocalizedTimeZone = staticRes.getString("S9018");
			} else if(newTimeZone.equals("VST")) {
				strLocalizedTimeZone = staticRes.getString("S9019");
			} else if(newTimeZone.equals("CTT")) {
				strLocalizedTimeZone = staticRes.getString("S9020");
			} else if(newTimeZone.equals("JST")) {
				strLocalizedTimeZone = staticRes.getString("S9021");
			} else if(newTimeZone.equals("ACT")) {
				strLocalizedTimeZone = staticRes.getString("S9022");
			} else if(newTimeZone.equals("AET")) {
				strLocalizedTimeZone = staticRes.getString("S9023");
			} else if(newTimeZone.equals("SST")) {
				strLocalizedTimeZone = staticRes.getString("S9024");
			} else if(newTimeZone.equals("NST")) {
				strLocalizedTimeZone = staticRes.getString("S9025");
			}

			strLocalizedTimeZone = strLocalizedTimeZone.substring(0, strLocalizedTimeZone.indexOf("("));
			dateString = dateString + strLocalizedTimeZone;
		}

		return dateString;
	}

	/**
	 * Any exception, whether from parsing strDate or from the zone-name step, makes this return
	 * strDate unchanged.
	 */
	public String GetReportDate(String dateFormat, String strDate,
			String oldTimeZone, String newTimeZone, int dateFormatType, ResourceBundle staticRes1) {
		String dateString = null;
		try {
			SimpleDateFormat sdFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			dateString = GetReportDate(dateFormat, sdFormat.parse(strDate),
					oldTimeZone, newTimeZone, dateFormatType, staticRes);
		} catch (Exception ex) {
			QuaterenLogger.logError(
					"Error while Date conversion to Issuer TimeZone");
			dateString = strDate;
		}
		return dateString;
	}
}
