package com.quateren.util;

/**
 * Utility class used to load the native libraries by initializing the crypto
 * utility class.
 */
public class JNIUtil {
	/**
	 * Loads the native libraries by instantiating the crypto utility class.
	 * The given library name is not used.
	 * 
	 * @param libName
	 *            Library simple name
	 */
	public static void loadLib(String libName) {
		try {
			// The libraries load as a side effect of creating CryptoUtil. Any failure, linkage
			// errors included, is rethrown unchecked.
			Class klass = Class.forName("com.quateren.crypto.CryptoUtil");
			klass.newInstance();
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

}
