package com.quateren.util;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * This class returns the various initialization parameters to be used for
 * Internationalization of Application. Following parameters are returned:
 * 
 * 1. Timezone 2. Date Format 3. Locale to be used, if any, for the application.
 * 
 */

public class L10NConfig {

	public static final String GMT_TIMEZONE_DEFAULT = "GMT";
	public static final String DATE_FORMAT_DEFAULT = "MM/dd/yyyy HH:mm:ss (z)";
	public static final String LOCALE_DEFAULT = "en_US";

	// Default values used if caller does not set appropriate values
	String timezone = GMT_TIMEZONE_DEFAULT;
	String dateFormat = DATE_FORMAT_DEFAULT;
	String localeString = LOCALE_DEFAULT;

	// Locale object built using the 'localeString'
	private Locale locale = new Locale("en", "US");

	/**
	 * Returns date format
	 */
	public String getDateFormat() {
		return dateFormat;
	}

	/**
	 * Sets date format
	 */
	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	/**
	 * Returns timezone for the application
	 */
	public String getTimezone() {
		return timezone;
	}

	/**
	 * Sets timezone for the application
	 */
	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	/**
	 * Returns locale of the application
	 */
	public String getLocaleString() {
		return localeString;
	}

	/**
	 * Sets locale of the application and builds the Locale from it
	 */
	public void setLocaleString(String localeString) {
		this.localeString = localeString;
		this.locale = buildLocaleFromString(this.localeString);
	}

	/**
	 * Returns the Locale for the given localeString
	 */
	public Locale getLocale() {
		return this.locale;
	}

	/**
	 * Build a Locale object based on the 'locale' string
	 */
	private static Locale buildLocaleFromString(String localeString) {
		/* Try and create the locale barring any exception */
		try {
			/* If the localeString was not set use the default Locale */
			if (StringUtils.isBlank(localeString)) {
				// A blank value gives the JVM default locale, not en_US.
				return Locale.getDefault();
			}
			/* Trim the string */
			localeString = localeString.trim();

			/* We have Locale set. Build object appropriately */
			int hIndex = localeString.indexOf("-");
			int uIndex = localeString.indexOf("_");

			String[] localeParts;
			String localeDelimiter = "";

			// "en-US" and "en_US" both give language en and country US. A value with no delimiter
			// becomes a language-only locale, and one with both delimiters is used whole as the
			// language.
			if (hIndex == -1 && uIndex == -1) {
				/* Possibly it is a single word Locale */
				return new Locale(localeString);
			} else if (hIndex == -1 && uIndex != -1) {
				/* Handled as fallback */
				localeDelimiter = "_";
			} else if (hIndex != -1 && uIndex == -1) {
				localeDelimiter = "-";
			} else {
				/* Not a valid locale value. Default constructor */
				return new Locale(localeString);
			}

			// Neither "_" nor "-" is special in a regex. split drops trailing empty parts, so
			// "en_" gives just "en".
			localeParts = localeString.split(localeDelimiter);

			/* Build locale according to the delimiter */
			if (localeParts != null) {
				int count = localeParts.length;

				switch (count) {
				case 0:
					return new Locale(localeString);
				case 1:
					return new Locale(localeParts[0]);
				case 2:
					return new Locale(localeParts[0], localeParts[1]);
				case 3:
					return new Locale(localeParts[0], localeParts[1],
							localeParts[2]);
				// Four or more parts fall back to the whole string as the language.
				default:
					return new Locale(localeString);
				}
			}
			return new Locale(localeString);
		} catch (Throwable t) {
			/* Return the default locale if something fails */
			return Locale.getDefault();
		}
	}

}
