package com.quateren.util;

/**
 * All the INFO level functions for presenting information to the user.
 */
public interface LibInform {

	// Values in Optional logging levels
	int INFO = 1; // - Most informative messages
	/**
	 * Severity rises with the number, from INFO at 1 to FATAL at 5.
	 */
	int REQINFO = 2; // - Log some processing key state values
	int WARN = 3; // - Log initial message for some series of processing
							// steps
	int ERR = 4; // - Log final error message for some series of processing
						// steps, errors going to panics
	int FATAL = 5; // - can be panic

	/**
	 * General purpose message logger
	 * 
	 * @param a_iSeverity
	 *            the logging level
	 * @param a_szMessage
	 *            the message to log
	 */
	public void logOptional(int a_iSeverity, String a_szMessage);
}
