package com.quateren.util;

import com.quateren.ini.parser.ConfigurationManager;
import com.quateren.ini.parser.IniSection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * JNI Configuration class. Used to get the value of the directory where the
 * native library is to be picked up.
 */
public class JNIConfig {

	public static final String LIB_ARCOTJNI_CREATECARD = "arcotjnicreatecard";
	public static final String LIB_KCGENJNI = "KCGenJNI";
	public static final String LIB_MSCAINTERFACE = "MSCAInterface";

	public static final String JNI_LIB_PATH = "JNI_LIBRARY_PATH";

	public static boolean jniAvailable = true;

	/**
	 * Debug logger instance
	 */
	private static final Logger logger = LogManager.getLogger(JNIConfig.class);

	private String jniLibraryPath;

	private static JNIConfig config;

	private JNIConfig() {
		// No instance creation here. All instances have to be created via
		// getInstance call.
	}

	/**
	 * Static constructor for this class. First time creates an instance and
	 * from there on only returns the same instance.
	 */
	public static JNIConfig getInstance() {
		// The path is read once, on the first call, and later configuration changes are not picked
		// up.
		if (config == null) {
			config = new JNIConfig();
			config.initLibraryPath();
		}

		return config;
	}

	private void initLibraryPath() {
		IniSection section = ConfigurationManager.getIniConfiguration()
				.getSection("quateren/config");
		// "JNILibraryPath" is read first and JNI_LIBRARY_PATH is the fallback. A blank value
		// counts as missing.
		jniLibraryPath = section.getStringValue("JNILibraryPath");
		if (jniLibraryPath == null || jniLibraryPath.trim().length() == 0) {
			jniLibraryPath = section.getStringValue(JNI_LIB_PATH);
		}
		if (jniLibraryPath == null || jniLibraryPath.trim().length() == 0) {
			// A missing path is only logged, so getJniLibraryPath can return null or a blank
			// string.
			logger.error("JniLibrary Path not found ");
		}
	}

	/**
	 * Returns the JNI Library path
	 */
	public String getJniLibraryPath() {
		return jniLibraryPath;
	}
}
