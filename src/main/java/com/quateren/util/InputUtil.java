package com.quateren.util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarException;
import java.util.jar.JarFile;

/**
 * This class has the following methods, which perform specific field
 * validations. All fields are expected to be sent as a String value. The
 * validations are as follows.
 * <UL>
 * <LI>Continuous alphabetic characters
 * <LI>Continuous Alphanumeric characters
 * <LI>Alphanumeric characters with a certain format,e.g., zip code, SSN, Phone
 * number, PIN, etc..
 * <LI>Character, string and null validations
 * </UL>
 */

public class InputUtil {

	/**
	 * Function to validate a phone number or similar number. This function
	 * filters out the letters in the input and allows only the decimal
	 * characters to pass through.
	 * 
	 * @param value
	 *            The input value as a String
	 * @param minlen
	 *            The minimum expected length after filtering
	 * @param maxlen
	 *            The maximum allowed length
	 * @param ignore
	 *            String of characters to be ignored during the validation
	 */
	public final static String validNumber(String value, int minlen,
			int maxlen, String ignore) {
		// A null value passes through as null, and every validator built on this one keeps that
		// rule.
		if (value == null)
			return null;
		StringBuffer buf = new StringBuffer();
		int len = value.length();
		// Digits are kept. Whitespace and characters in ignore are dropped. Any other character
		// rejects the whole value.
		for (int i = 0; i < len; i++) {
			char c = value.charAt(i);
			if (c >= '0' && c <= '9')
				buf.append(c);
			else if (!Character.isWhitespace(c)
					&& (ignore == null || ignore.indexOf(c) == -1))
				return null;
		}
		len = buf.length();
		// An empty result skips the length check, so an empty or all-whitespace value returns ""
		// even when minlen is above zero. Example: "(555) 123-4567" with ignore "()-" gives
		// "5551234567", length 10.
		if (len != 0)
			if (len < minlen || len > maxlen) {
				return null;
			}
		return buf.toString();
	}

	/**
	 * Function to validate a phone number or similar number. This function
	 * filters out the letters in the input and allows only the decimal
	 * characters to pass through.
	 * 
	 * @param value
	 *            The input value as a String
	 * @param minlen
	 *            The minimum expected length after filtering
	 * @param maxlen
	 *            The maximum allowed length
	 */
	public final static String validNumber(String value, int minlen, int maxlen) {
		// With no ignore set, only digits and whitespace are accepted, so a hyphen rejects the
		// value.
		return validNumber(value, minlen, maxlen, null);
	}

	/**
	 * Check if the input string is valid. The input string should not contain
	 * any of the characters in the "illegal" variable
	 * 
	 * @param value
	 *            The input string
	 * @param illegal
	 *            all the illegal characters in this string
	 * @return Valid trimmed string or null
	 */
	public final static String validString(String value, String illegal) {
		if (value == null)
			return null;

		// For each of the illegal characters in the string, check to see if the
		// value contains these characters.
		// If so, abort and return null.
		if (illegal != null) {
			// The check runs before trimming, so an illegal character in leading or trailing
			// whitespace still rejects the value.
			int n = illegal.length();
			for (int i = 0; i < n; i++)
				if (value.indexOf(illegal.charAt(i)) != -1)
					return null;
		}
		// Return the trimmed string as the value is a valid string
		return value.trim();
	}

	/**
	 * Returns the value as a trimmed string
	 * 
	 * @param value
	 *            The input string
	 * @return The trimmed input string
	 */
	public final static String validString(String value) {
		if (value == null)
			return null;
		return value.trim();
	}

	/**
	 * Apply the rules of this address and verify if field has a valid value.
	 * Contain letters and digits, unnumbered street side by side or intersected
	 * streets and number in a geographical region
	 */
	public final static String validAddressCity(String value) {
		value = validString(value);
		if (value == null)
			return null;
		// The value is already trimmed, so the rebuilt string never starts or ends with a space.
		StringBuffer b = new StringBuffer();
		boolean wasWS = false;
		int len = value.length();
		for (int i = 0; i < len; i++) {
			char c = (char) value.charAt(i);
			// Tabs and other whitespace are not in the allowed set, so only plain spaces reach the
			// collapsing below. "12  Main St" becomes "12 Main St".
			if (Character.isLetterOrDigit(c) == false
					&& "-.' #,/&".indexOf(c) == -1)
				return null; // Fail. must be number, letter, or one of
			// -.' #,/&
			boolean gotWS = Character.isWhitespace(c);
			if (gotWS == false)
				b.append(c);
			else if (wasWS == false)
				b.append(' ');
			wasWS = gotWS;
		}
		return b.toString();
	}

	/**
	 * Applies the rules for a phone number and verifies if a phone number is
	 * valid
	 */
	public final static String validPhoneNumber(String value) {
		value = validString(value);
		if (value == null)
			return null;
		// Only letters and digits pass, so spaces, hyphens and parentheses all reject the value. A
		// blank input returns "".
		StringBuffer b = new StringBuffer();
		final int len = value.length();
		for (int i = 0; i < len; i++) {
			final char c = value.charAt(i);
			if ((Character.isLetterOrDigit(c) == false))
				return null;
			b.append(c);
		}
		return b.toString();
	}

	/**
	 * Applies the rules for name and verifies if a name input is valid
	 */
	public final static String validName(String value) {
		value = validString(value);
		if (value == null)
			return null;
		// A double quote is the only character that rejects a name.
		int len = value.length();
		char c = 0;
		StringBuffer b = new StringBuffer();
		boolean wasWS = false;
		for (int i = 0; i < len; i++) {
			c = value.charAt(i);
			if (c == '"')
				return null;
			// Each run of whitespace, tabs included, collapses to a single space, so two tabs
			// between words become one space.
			boolean gotWS = Character.isWhitespace(c);
			if (gotWS == false)
				b.append(c);
			else if (wasWS == false)
				b.append(' ');
			wasWS = gotWS;
		}
		return b.toString();
	}

	/**
	 * Verifies if a date input is valid. The input Date must be parsable by the
	 * passed in SimpleDateFormat
	 * 
	 * @param value
	 *            The input String that has to be parsed using the format
	 *            passed.
	 * @param format
	 *            The SimpleDateFormat to be used for parsing
	 * @return the parsed string in the same format
	 * @exception java.text.ParseException
	 */
	public static String validDate(String value, SimpleDateFormat format)
			throws ParseException {
		if (value == null)
			return null;

		// Get today and set the time to value specifed by the user
		Calendar calendar = Calendar.getInstance();
		// parse throws ParseException for text the format cannot read. The result is reformatted
		// with the same format, so it follows the pattern rather than the input spelling.
		calendar.setTime(format.parse(value));
		// Return the parsed date and time in the format specified.
		return (format.format(calendar.getTime()));
	}

	/**
	 * Verifies if a date input is valid. The input Date must be parsable by the
	 * passed in SimpleDateFormat
	 * 
	 * @param value
	 *            The input String that has to be parsed using the format
	 *            passed.
	 * @param format
	 *            The SimpleDateFormat to be used for parsing
	 * @return the parsed string in the same format
	 * @exception java.text.ParseException
	 */
	public static String validFullDate(String value, SimpleDateFormat format)
			throws ParseException {
		if (value == null)
			return null;

		// Get today and set the time to value specifed by the user
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(format.parse(value));
		// Convert the year to long year just in case the user sends the
		// 2digit year.
		int year = calendar.get(Calendar.YEAR);
		// With a four-letter year pattern SimpleDateFormat reads "85" literally as year 85, and
		// this moves it to 1985. A two-letter pattern already resolves the century while parsing.
		if (year < 100)
			year += 1900;
		calendar.set(Calendar.YEAR, year);
		// Return the parsed date and time in the format specified.
		return (format.format(calendar.getTime()));
	}

	/**
	 * Apply provisional and verify if field has a valid format used in credit
	 * cards
	 */
	public static String validMMYYYY(String value) {
		if (value == null)
			return null;
		String year = null;
		String month = null;
		int len;
		// Slashes, hyphens and whitespace are dropped. Afterwards only 4 digits (MMYY) or 6 digits
		// (MMYYYY) are accepted.
		value = validNumber(value, 3, 6, "/-");
		if (value == null)
			return null;
		len = value.length();
		if (len != 4 && len != 6)
			return null;
		// The month is always the first two digits, so it must be zero-padded. "1/25" leaves three
		// digits and is rejected.
		month = value.substring(0, 2);
		year = value.substring(2, len);
		if (month == null || year == null)
			return null;
		try {
			int monthValue = Integer.parseInt(month);
			if (monthValue <= 0 || monthValue > 12)
				return null;
			int yearValue = Integer.parseInt(year);
			if (yearValue < 0 || yearValue >= 2100)
				return null;
			// A two-digit year is taken as 20YY, so "07/25" returns "07/2025".
			if (len == 4)
				yearValue += 2000;
			StringBuffer buf = new StringBuffer();
			if (monthValue < 10)
				buf.append('0');

			buf.append(Integer.toString(monthValue));

			buf.append('/');
			buf.append(Integer.toString(yearValue));
			return buf.toString();
		} catch (NumberFormatException nfe) {
			return null;
		}
	}

	// Convert a 2 or 4 digit YYYY field to MMDDYYYY
	public static String validMMDDYYYY(String value) {
		if (value == null)
			return null;
		String year = null;
		String month = null;
		String date = null;
		int len;
		// Accepts MMDDYY or MMDDYYYY once slashes, hyphens and whitespace are removed. Month and
		// day must be zero-padded.
		value = validNumber(value, 6, 8, "/-");
		if (value == null)
			return null;
		len = value.length();
		if (len != 6 && len != 8)
			return null;
		month = value.substring(0, 2);
		date = value.substring(2, 4);
		year = value.substring(4, len);
		if (date == null || month == null || year == null)
			return null;
		try {
			int monthValue = Integer.parseInt(month);
			if (monthValue <= 0 || monthValue > 12)
				return null;
			int yearValue = Integer.parseInt(year);
			if (yearValue <= 0 || yearValue >= 2100)
				return null;
			if (len == 6)
				yearValue += 2000;
			// Check for the maximum number of days in this particular month and
			// year
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, yearValue);
			// Sets to the first day of the given month (Calendar months are
			// zero based)
			cal.set(Calendar.DAY_OF_MONTH, 1);
			// Day 1 was set above so the current day of month cannot push the date into the next
			// month. On the 31st, February would otherwise resolve to March and report 31 days.
			cal.set(Calendar.MONTH, monthValue - 1);

			// Check the value of the date field and make sure it is <= to the
			// number of days for that particular month and year
			int dateValue = Integer.parseInt(date);
			// getActualMaximum honours leap years. February has 29 days for 2024 and 28 for 2023,
			// so "02/29/24" passes and "02/29/23" is rejected.
			if (dateValue <= 0 || dateValue > cal.getActualMaximum(cal.DATE))
				return null;

			// "020524" comes back as "02/05/2024".
			StringBuffer buf = new StringBuffer();
			if (monthValue < 10)
				buf.append('0');
			buf.append(Integer.toString(monthValue));

			buf.append('/');

			if (dateValue < 10)
				buf.append('0');
			buf.append(Integer.toString(dateValue));

			buf.append('/');
			buf.append(Integer.toString(yearValue));
			return buf.toString();
		} catch (NumberFormatException nfe) {
			return null;
		}
	}

	/**
	 * Apply the specific rule to validate CC Numbers.
	 * 
	 * To validate a credit card number, Luhn algorithm is used: 1) starting
	 * with next to the last number and each following number they are
	 * interleaved, then they are multiplied by 2 successively 2) sum of the
	 * numbers in the doubled digits are added together the if the sum can be
	 * wholly divided by 10, then the credit card is said to be valid.
	 * 
	 * For the length of credit cards, the possible lenghts are: 13, 16 and 19
	 * When the passed parameter is of length 13, it then adds 6 leading zeros
	 * to it. When the passed parameter is of length 16, it then adds 3 leading
	 * zeros to it. When the passed parameter is of length 19, then it is left
	 * it as it is.
	 * 
	 */
	public static String validPAN(String value) {
		// Hyphens and whitespace are dropped before the length and checksum tests. The bare digits
		// are returned without the zero padding added below.
		value = validNumber(value, 13, 19, "-");
		if (value == null)
			return null;

		String s = null;
		int len = value.length();
		// Zeros added on the left add nothing to the sum and keep each digit's distance from the
		// right end, so the doubling still starts at the next-to-last digit.
		if (len == 13) {
			s = "000000" + value;
		} else if (len == 16) {
			s = "000" + value;
		} else if (len == 19) {
			s = value;
		} else
			return null;

		double checksum = 0;
		for (int i = 0; i < 19; i++) {
			char c = s.charAt(i);
			// Weight 2 falls on odd indices of the 19-digit string, which is every second digit
			// counting left from the last one. The last digit keeps weight 1.
			int subsum = (c - '0')
					* ("1212121212121212121212".charAt(i) - '0');
			// Subtracting 9 is the same as adding the two digits of the product. 8 doubled is 16,
			// which counts as 7.
			if (subsum > 9) {
				subsum -= 9;
			}
			checksum += subsum;
		}
		// The sum passes only if it is a multiple of 10, and that shows as a whole number after
		// dividing by 10.
		checksum /= 10;
		if (checksum != (int) checksum)
			return null;
		return value;
	}

	/**
	 * Validate if the given pin value is valid or not. Returns null if the
	 * given value is invalid else returns the value as it is.
	 */
	public static String validPIN(String value) {
		// No trimming is done, so a surrounding space makes the value fail. The length must be 6
		// to 10, and only ASCII letters and digits are allowed.
		if (value == null)
			return null;

		int len = value.length();
		char c;

		if (len < 6 || len > 10)
			return null;

		for (int i = 0; i < len; i++) {
			c = value.charAt(i);
			if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) {
				return null;
			}
		}
		return value;
	}

	/**
	 * Applies the rules for name to a state value
	 */
	public static String validState(String value) {
		return validName(value);
	}

	/**
	 * Apply rules for zip code and check if the field has a valid format.
	 */
	public static String validZip(String value) {
		// Hyphens and whitespace are dropped, so "12345-6789" gives "123456789". Any digit count
		// from 5 to 9 passes.
		value = validNumber(value, 5, 9, "-");
		if (value == null)
			return null;
		return value;
	}

	/**
	 * Apply rules for email address and check if the field has a valid format
	 */
	public static String validEMail(String value) {
		if (value == null)
			return null;

		value = value.trim();

		/*
		 * For e-mail to be valid, it should have: At least one @ sign and a dot
		 * in the final part of the string
		 */
		int atSignPos = value.indexOf('@');
		int dotSignPos = value.indexOf('.');
		if ((atSignPos < 1) || (dotSignPos == -1))
			return null;

		// There are more @ signs?
		if (atSignPos != value.lastIndexOf('@'))
			return null;

		// Make sure there is a dot after the @ that does not directly follow it
		if (((dotSignPos = value.indexOf('.', atSignPos)) == -1)
				|| (dotSignPos == (atSignPos + 1)))
			return null;

		// Otherwise, return the trimmed value
		return value;
	}

	/**
	 * Requires exactly nine digits once hyphens and whitespace are removed, and returns the bare
	 * digits.
	 */
	public static String validSSN(String value) {
		return validNumber(value, 9, 9, "-");

	}

	/**
	 * Apply rules to a phone number and check if the field has a valid format.
	 */
	public static String validPhoneNumber1(String value) {
		// Accepts 10 or 11 digits after parentheses, hyphens and whitespace are dropped. "(555)
		// 123-4567" gives "5551234567".
		return validNumber(value, 10, 11, "-()");

	}

	/**
	 * Y or N match in any case and are returned in upper case. Null, empty or any other text
	 * yields defaultValue unchanged.
	 */
	public static String validYN(String value, String defaultValue) {
		if (value == null)
			return defaultValue;
		value = value.toUpperCase();
		if (value.equals("Y"))
			return "Y";
		if (value.equals("N"))
			return "N";
		return defaultValue;
	}

	/**
	 * Keeps ASCII letters, digits and whitespace as given, and returns null on any other
	 * character or a length outside minlen to maxlen. Unlike the other validators, null or empty
	 * input returns "".
	 */
	public final static String validAlphaZip(String value, int minlen, int maxlen) {
		StringBuffer buf = new StringBuffer();
		String returnValue = "";
		if ((value == null) || (value.length() <= 0)) {
			return returnValue;
		}

		for (int k = 0; k < value.length(); k++) {
			char chr = value.charAt(k);
			if (((chr >= '0') && (chr <= '9'))
					|| ((chr >= 'A') && (chr <= 'Z'))
					|| ((chr >= 'a') && (chr <= 'z'))
					|| (Character.isWhitespace(chr))) {
				buf.append(chr);
				returnValue = buf.toString();
			} else {
				returnValue = null;
				break;
			}
		}
		if (returnValue != null && (returnValue.length() < minlen || returnValue.length() > maxlen))
			returnValue = null;
		return returnValue;
	}

	/**
	 * This is a generic method to get the field value of any object for a
	 * particular field. It uses java reflection techniques to get the particular
	 * field value
	 * 
	 * @param obj
	 *            the object to which the field belongs to
	 * @param fieldName
	 *            the name of the Field of the object
	 * @return The value of the field if successful else returns null
	 */
	public static Object getFieldValue(Object obj, String fieldName) {
		Object fieldValue = null;

		BeanInfo beanInfo = null;
		PropertyDescriptor pd = null;

		try {
			// obj must be non-null. The lookup uses bean property descriptors, so fieldName is the
			// property name derived from a getter, not the name of a declared field.
			beanInfo = Introspector.getBeanInfo(obj.getClass());
		} catch (IntrospectionException ie) {
			ie.printStackTrace();
			return fieldValue;
		}

		PropertyDescriptor[] pds = beanInfo.getPropertyDescriptors();
		Method method = null;
		Object[] arguments = null;

		for (int i = 0; i < pds.length; i++) {
			pd = pds[i];
			// The name comparison is case-sensitive. An unknown property and a failed invoke both
			// end in null.
			if (pd.getName().equals(fieldName)) {
				// get the method to be executed and invoke it
				method = pd.getReadMethod();
				arguments = new Object[0];
				try {

					fieldValue = method.invoke(obj, arguments);
					return fieldValue;
				} catch (IllegalAccessException iae) {
					iae.printStackTrace();
				} catch (InvocationTargetException ite) {
					ite.printStackTrace();
				}
			}
		}
		return fieldValue;
	}

	/**
	 * This method checks if the passedIn value is a valid hex value. a hex
	 * value is one which has a value between A to F or 0 to 9 Returns
	 * true if it is a valid hex number otherwise returns false. (An empty
	 * string is always false)
	 */

	public static boolean isHexValue(String inputValue) {
		boolean isHex = false;

		if (inputValue == null || inputValue.equals(""))
			return false;

		isHex = true;
		for (int i = 0; i < inputValue.length(); i++) {
			// Only 0-9 and uppercase A-F count as hex, so "ff" returns false.
			if (!((inputValue.charAt(i) < '0' || inputValue.charAt(i) > '9') && (inputValue
					.charAt(i) < 'A' || inputValue.charAt(i) > 'F'))) {
				isHex = true;
			} else {
				// Not a hex value
				isHex = false;
				break;
			}
		}
		return isHex;
	}

	/**
	 * method to filter values in a vector based on values in another vector and
	 * return the filtered values
	 */
	public static Vector getDiffVector(Vector a_vecFirst, Vector a_vecSecond) {
		// Keeps the order and duplicates of a_vecFirst. Membership in a_vecSecond is tested with
		// equals. Both vectors must be non-null.
		Vector m_vecResult = new Vector();
		int m_iVecSize = a_vecFirst.size();
		for (int i = 0; i < m_iVecSize; i++) {
			if (!a_vecSecond.contains(a_vecFirst.elementAt(i))) {
				m_vecResult.add(a_vecFirst.elementAt(i));
			}
		}
		return m_vecResult;
	}

	/**
	 * This method replaces all the special chars in the passedIn param to their
	 * numeric HTML Entity codes, e.g.
	 * &lt; with &amp;#60;,
	 * &gt; with &amp;#62;,
	 * " with &amp;#34;,
	 * ' with &amp;#39;,
	 * \ with &amp;#92;,
	 * ( with &amp;#40;,
	 * ) with &amp;#41;,
	 * ; with &amp;#59;,
	 * + with &amp;#43;,
	 * % with &amp;#37;,
	 * ? with &amp;#63; and
	 * &amp; with &amp;#38; unless it already starts an escaped entity.
	 * 
	 * @param inputValue
	 *            the string to be escaped
	 * @return the escaped string, or null if the input is null
	 */
	public static String escapeSpecialChars(String inputValue) {
		if (inputValue == null) {
			return null;
		}

		StringBuffer strBuf = new StringBuffer();
		for (int i = 0; i < inputValue.length(); i++) {
			char ch = inputValue.charAt(i);
			// The case labels are the character codes of the characters listed above, e.g. 60 is
			// '<'.
			switch (ch) {
			case 40:
				strBuf.append("&#40;");
				break;

			case 41:
				strBuf.append("&#41;");
				break;

			case 43:
				strBuf.append("&#43;");
				break;

			case 60:
				strBuf.append("&#60;");
				break;

			case 62:
				strBuf.append("&#62;");
				break;

			case 59:
				strBuf.append("&#59;");
				break;

			case 37:
				strBuf.append("&#37;");
				break;

			case 92:
				strBuf.append("&#92;");
				break;

			case 63:
				strBuf.append("&#63;");
				break;

			case 34:
				strBuf.append("&#34;");
				break;

			case 39:
				strBuf.append("&#39;");
				break;

			case 38: // &
				// The search starts at this '&', so the candidate entity runs from here to the
				// next ';' anywhere later in the string.
				int indexOfSemiColon = inputValue.indexOf(';', i);
				if (indexOfSemiColon <= 0) {
					// if no semicolon found, output '&' as &#38;
					strBuf.append("&#38;");
				} else {
					// if we find a semicolon, check to see if we already have
					// an escaped string.
					String alreadyEscaped = inputValue.substring(i,
							indexOfSemiColon + 1);
					boolean validEscape = false;
					// check if already encoded.
					// format: &#[45]...[123];
					if (alreadyEscaped.charAt(1) == '#' && // is the second char an octothorp '#'
							Character.isDigit(alreadyEscaped.charAt(2)) && // is the third char a number?
							Character.isDigit(alreadyEscaped.charAt(3)) && // is the fourth char a number?
							alreadyEscaped.length() == 5) { // is it a 5 length substring?
						validEscape = true;
					}
					// format: &lt;
					// format: &gt;
					// format: &quot;
					// format: &amp;
					if (!validEscape) {
						if (alreadyEscaped.equals("&lt;") || // less than
								alreadyEscaped.equals("&gt;") || // greater than
								alreadyEscaped.equals("&quot;") || // quotation mark
								alreadyEscaped.equals("&amp;")) { // ampersand
							validEscape = true;
						}
					}
					if (validEscape) {
						// if we already have an escaped string, append to buf.
						strBuf.append(alreadyEscaped);
						// set position i where we left off.
						i = indexOfSemiColon;
					} else {
						// we found a unescaped ampersand
						strBuf.append("&#38;");
					}
				}
				break;

			default:
				strBuf.append(ch);
			}
		}
		// Every entity this method writes is a form it keeps on input, so escaping the output a
		// second time leaves it unchanged.
		return strBuf.toString();
	}

	/**
	 * pwdParams must be non-null. The value comes back unchanged when every enabled rule holds,
	 * and null otherwise.
	 */
	public static String validPIN(String value, CHPasswordParams pwdParams) {
		// based on the policy defined by the admin, like min/max length
		// alphabet, digits, ... special chars check the validity.
		if (value == null) {
			return null;
		}

		int Alphabets = 0;
		int Numerics = 0;
		int SpecialChars = 0;

		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			// isLetter and isDigit also accept non-ASCII letters and digits. Special characters
			// are only ASCII 33-47 and 58-64, i.e. '!' to '/' and ':' to '@'. Others such as '_'
			// or a space count only toward length.
			if (Character.isLetter(ch))
				Alphabets++;
			else if (Character.isDigit(ch))
				Numerics++;
			else if ((ch >= 33 && ch <= 47) || (ch >= 58 && ch <= 64))
				SpecialChars++;
		}

		// A limit of zero or below switches that rule off.
		if (pwdParams.MinLength > 0) {
			if (pwdParams.MinLength > value.length())
				return null;
		}
		if (pwdParams.MaxLength > 0) {
			if (value.length() > pwdParams.MaxLength)
				return null;
		}
		if (pwdParams.MinAlphabet > 0) {
			if (pwdParams.MinAlphabet > Alphabets)
				return null;
		}

		if (pwdParams.MinNumeric > 0) {
			if (pwdParams.MinNumeric > Numerics)
				return null;
		}
		if (pwdParams.MinSpecialCharacters > 0) {
			if (pwdParams.MinSpecialCharacters > SpecialChars)
				return null;
		}
		return value;
	}

	/**
	 * This method prepares a URL object from the input argument. An https URL
	 * is validated as its http form.
	 * 
	 * @param url
	 *            The URL string to be validated
	 * @return An URL object for the input url
	 * @exception MalformedURLException
	 *                if the url is not valid
	 */
	public static URL getURL(String url) throws MalformedURLException {
		try {
			String tmpURL = url;
			// url must be non-null. The prefix test is case-sensitive, and the returned URL
			// carries the http scheme, not https.
			if (url.startsWith("https"))
				tmpURL = "http" + url.substring(5);

			URL u = new URL(tmpURL);
			return u;
		} catch (MalformedURLException mfe) {
			throw mfe;
		}
	}

	/**
	 * This method validate the input URL
	 */
	public static boolean checkURL(String url) throws MalformedURLException {
		// The URL constructor never yields null, so this returns true or throws.
		return getURL(url) != null;
	}

	/**
	 * This method just sort an arraylist.
	 * 
	 * @param list
	 *            - Array list to be sorted.
	 * @param bIsAscending
	 *            - If true - to sort in ascending order. Else, sort in
	 *            descending order.
	 */
	public static void sortArrayList(ArrayList list, boolean bIsAscending) {
		if (bIsAscending == true) {
			// This is an exchange sort, quadratic in size. After pass i, position i holds the
			// smallest remaining entry. Elements must be Strings, and compareTo is case-sensitive,
			// so "B" sorts before "a".
			for (int i = 0; i < list.size() - 1; i++) {
				for (int j = i; j < list.size(); j++) {
					String temp = (String) list.get(i);
					if (((String) list.get(i)).compareTo((String) list.get(j)) > 0) {
						list.set(i, (String) list.get(j));
						list.set(j, temp);
					}
				}
			}
		} else {
			// Same passes with the comparison reversed, leaving the largest remaining entry at
			// position i.
			for (int i = 0; i < list.size() - 1; i++) {
				for (int j = i; j < list.size(); j++) {
					String temp = (String) list.get(i);
					if (((String) list.get(i)).compareTo((String) list.get(j)) < 0) {
						list.set(i, (String) list.get(j));
						list.set(j, temp);
					}
				}
			}
		}
	}

	/**
	 * This method just sort an vector.
	 * 
	 * @param list
	 *            - Vector to be sorted.
	 * @param bIsAscending
	 *            - If true - to sort in ascending order. Else, sort in
	 *            descending order.
	 */
	public static void sortVectorList(Vector list, boolean bIsAscending) {
		if (bIsAscending == true) {
			// Same exchange sort as sortArrayList, applied to a Vector whose elements must be
			// Strings.
			for (int i = 0; i < list.size() - 1; i++) {
				for (int j = i; j < list.size(); j++) {
					String temp = (String) list.elementAt(i);
					if (((String) list.elementAt(i)).compareTo((String) list
							.elementAt(j)) > 0) {
						list.set(i, (String) list.elementAt(j));
						list.set(j, temp);
					}
				}
			}
		} else {
			for (int i = 0; i < list.size() - 1; i++) {
				for (int j = i; j < list.size(); j++) {
					String temp = (String) list.elementAt(i);
					if (((String) list.elementAt(i)).compareTo((String) list
							.elementAt(j)) < 0) {
						list.set(i, (String) list.elementAt(j));
						list.set(j, temp);
					}
				}
			}
		}
	}

	/**
	 * Checks the String and returns a trimmed value If the input is null then
	 * an empty string is returned
	 * 
	 */
	public static String displayValue(String input) {
		if (input == null)
			return "";

		return input.trim();
	}

	/**
	 * Writes every entry of the jar under outputDir and returns true. Failures surface as
	 * exceptions.
	 */
	public static boolean extractJarFile(String jarPath, String outputDir)
			throws JarException, FileNotFoundException, IOException {
		JarFile jar = new JarFile(jarPath);
		try {
		Enumeration entries = jar.entries();
		FileOutputStream file = null;

		// The jar is already open at this point; the finally below closes it.
		if (outputDir == null || outputDir.equals("")) {
			throw new FileNotFoundException(
					"Output directory does not exists in the file system");
		}

		while (entries.hasMoreElements()) {
			JarEntry entry = (JarEntry) entries.nextElement();
			if (entry != null) {
				InputStream entryStream = jar.getInputStream(entry);
				file = null;
				try {
				byte[] buffer = new byte[1024];
				// The output file is opened only once the entry yields data. A directory entry
				// is created with mkdir, and any other entry with no bytes becomes an empty file.
				boolean directory = true;
				int bytesRead;

				while ((bytesRead = entryStream.read(buffer)) != -1) {
					if (directory) {
						directory = false;
						file = new FileOutputStream(entryFile(outputDir,
								entry.getName()));
					}
					file.write(buffer, 0, bytesRead);
				}

				if (directory && entry.isDirectory()) {
					File dir = entryFile(outputDir, entry.getName());
					// mkdir creates only the last level, and FileOutputStream needs an existing
					// parent, so parent directories must come earlier in the jar.
					dir.mkdir();
				} else if (directory) {
					file = new FileOutputStream(entryFile(outputDir,
							entry.getName()));
				}
				} finally {
					try {
						if (file != null)
							file.close();
					} finally {
						entryStream.close();
					}
				}
			}
		}
		} finally {
			jar.close();
		}
		return true;
	}

	private static File entryFile(String outputDir, String entryName)
			throws IOException {
		// Canonical paths resolve ".." and symbolic links, so an entry such as "../x" that lands
		// outside outputDir raises IOException.
		String basePath = new File(outputDir).getCanonicalPath();
		File target = new File(outputDir + File.separator + entryName);
		String targetPath = target.getCanonicalPath();
		// The trailing separator stops "/out" from matching a sibling path such as "/outside/x".
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new IOException("Jar entry is outside of the output directory: "
					+ entryName);
		}
		return target;
	}

	/**
	 * This method tokenise the input string and returns an array list of the
	 * tokens Each tokens are delimited by the DELIMITER.
	 * 
	 * @param strValue
	 *            the string to be tokenised
	 * @return the list of tokens
	 */
	public static ArrayList stringToArrayList(String strValue, String DELIMITER) {
		// strValue must be non-null. Each character of DELIMITER acts as a delimiter, and empty
		// tokens are skipped, so "a,,b" with "," gives [a, b].
		StringTokenizer strToken = new StringTokenizer(strValue, DELIMITER);
		ArrayList arrList = new ArrayList(strToken.countTokens());
		while (strToken.hasMoreTokens()) {
			arrList.add(strToken.nextToken());
		}
		arrList.trimToSize();
		return arrList;
	}

	/**
	 * * This method returns a String which has all the values of the passed in
	 * arraylist delimited by the given delimiter
	 */
	public static String arrayListToString(ArrayList list, String delimiter) {
		if (list == null)
			return null;

		StringBuffer display = new StringBuffer("");
		for (int i = 0; i < list.size(); i++) {
			display.append(list.get(i));
			// The delimiter goes only between items, so [a, b, c] with "," gives "a,b,c". An empty
			// list gives "", and a null item appears as "null".
			if (list.size() - i > 1) {
				display.append(delimiter);
			}
		}

		return display.toString();
	}
}
