package com.quateren.util;

/**
 * Reads the settings of the environment the library runs in.
 */
public class EnvUtils {

	/**
	 * @return the QUATEREN_HOME environment variable, else the system property quateren.home
	 *         (the one QuaterenConfig reads), or null when neither is set
	 */
	public static String getQuaterenHomePath() {
		String home = System.getenv("QUATEREN_HOME");
		if (home == null || home.length() == 0) {
			home = System.getProperty("quateren.home");
		}
		return (home == null || home.length() == 0) ? null : home;
	}
}
