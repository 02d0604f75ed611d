/*
 * Lazily builds one shared registry of crypters from the quateren-crypto-lib INI configuration.
 * The private constructor runs init once: it picks the default storage type from the configured
 * device name, always tries to build a software crypter, then builds a hardware crypter only if a
 * known module section names a shared library. Crypters are stored under the enum names SOFTWARE
 * and HARDWARE, and all lookups go through that map.
 */
package com.quateren.crypto.impl;

import com.quateren.crypto.api.CryptoAPI;
import com.quateren.crypto.api.CryptoUtilException;
import com.quateren.ini.parser.ConfigurationManager;
import com.quateren.ini.parser.IniConfiguration;
import com.quateren.ini.parser.IniSection;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Singleton class holding the configured crypto devices.
 */
public class CryptoDevice {

	private static Logger logger = LogManager
			.getLogger(CryptoDevice.class);

	private static final String SHARED_LIBRARY = "sharedLibrary";
	private static String hsmSectionPrefix = "crypto/pkcs11modules/";
	/**
	 * Checked in this order; the first section under hsmSectionPrefix with a non-blank
	 * sharedLibrary value names the hardware device.
	 */
	private static String[] hsmDeviceConstants = { "chrysalis", "nfast" };

	// Storage types of the crypto devices
	public enum StorageType {
		SOFTWARE, HARDWARE;
	};

	private static CryptoDevice instance = null;

	// Map of cryptoAPI objects against device (soft/HSM)
	private Map<String, CryptoAPI> cryptoDeviceMap = new HashMap<String, CryptoAPI>();
	private StorageType defaultStorageType;

	/**
	 * Returns the live map, so changes made by a caller affect every later lookup.
	 */
	public Map<String, CryptoAPI> getCryptoDeviceMap() {
		return cryptoDeviceMap;
	}

	public CryptoAPI getCryptoDevice(String storageType) {
		CryptoAPI cryptoAPI = null;
		// Keys are the upper-case enum names, so "software" finds the SOFTWARE entry; a null or
		// unknown type gives null.
		if (storageType != null)
			cryptoAPI = cryptoDeviceMap.get(storageType.toUpperCase());
		return cryptoAPI;
	}

	public synchronized static CryptoDevice getInstance()
			throws CryptoUtilException {
		// If init throws, instance stays null and the next call tries again; synchronized keeps
		// two threads from building two instances.
		if (null == instance) {
			instance = new CryptoDevice();
		}

		return instance;
	}

	private CryptoDevice() throws CryptoUtilException {
		logger.debug("Initializing crypto device...");
		init();
		logger.debug("Crypto device initialized successfully.");
	}

	/**
	 * Initializes SoftwareCrypter and hardware crypter if hardware is
	 * configured.
	 * 
	 * @throws CryptoUtilException
	 */
	private void init() throws CryptoUtilException {
		/*
		 * Initialize default device
		 */

		// get the default hsm device
		IniConfiguration configuration = ConfigurationManager
				.getIniConfiguration("quateren-crypto-lib");
		IniSection hsmSection = configuration
				.getSection("quateren/crypto/device");
		// If section not found then use S/W as default device.

		String defaultHSMDeviceName = "S/W";
		// With no device section the default device name stays S/W.
		if (hsmSection != null)
			defaultHSMDeviceName = hsmSection
					.getStringValue("HSMDevice");

		// set the default storage type
		if (SecureStoreUtil.isSoftware(defaultHSMDeviceName)) {
			logger.debug("Default HSMDevice (" + defaultHSMDeviceName
					+ ") is software");
			this.defaultStorageType = StorageType.SOFTWARE;
		} else {
			logger.debug("Default HSMDevice (" + defaultHSMDeviceName
					+ ") is hardware");
			this.defaultStorageType = StorageType.HARDWARE;
		}

		/*
		 * Initialize software crypter.
		 */
		logger.debug("Initializing software crypter...");
		HashMap<String, Object> softwareDeviceProperties = SecureStoreUtil
				.getDeviceProperties("S/W");
		CryptoAPI cryptoAPI = SecureStoreUtil
				.initializeCrypter(softwareDeviceProperties);
		// A null crypter is not stored, so getCryptoDevice later returns null for that type.
		if (cryptoAPI != null) {
			logger.debug("Software crypter with ID(" + cryptoAPI.hashCode()
					+ ") initialized.");
			cryptoDeviceMap.put(StorageType.SOFTWARE.toString(), cryptoAPI);
		} else {
			logger.debug("Could not initialize software crypter.");
		}

		/*
		 * Initialize hardware crypter if configured.
		 */
		String hardwareDeviceName = getHardwareDeviceName();
		// Hardware setup does not depend on the default device; it runs whenever
		// getHardwareDeviceName finds a module, even if the default is software.
		if (null != hardwareDeviceName) {
			logger.debug("Initializing hardware device," + hardwareDeviceName + "...");
			HashMap<String, Object> hardwareDeviceProperties = SecureStoreUtil
					.getDeviceProperties(hardwareDeviceName);
			logger.debug("Device name as populated by securestoreutil," +hardwareDeviceProperties.get("HSMDevice"));
			cryptoAPI = SecureStoreUtil.initializeCrypter(hardwareDeviceProperties);
			if (cryptoAPI != null) {
				cryptoDeviceMap.put(StorageType.HARDWARE.toString(), cryptoAPI);
				logger.debug("Hardware crypter for device,"+hardwareDeviceName+", with ID(" + cryptoAPI.hashCode()
						+ ") initialized successfully.");
			} else {
				logger.debug("Could not initialize hardware crypter for device,"+hardwareDeviceName);
			}
		} else {
			logger.debug("No hardware device configured.");
		}

	}

	/**
	 * True only when a hardware crypter was actually built, not merely configured.
	 */
	public boolean isHardwareDeviceConfigured() {
		CryptoAPI hardwareCrypter = cryptoDeviceMap.get(StorageType.HARDWARE
				.toString());
		if (hardwareCrypter == null)
			return false;
		else
			return true;
	}

	private String getHardwareDeviceName() {
		IniConfiguration configuration = ConfigurationManager
				.getIniConfiguration("quateren-crypto-lib");
		for (int i = 0; i < hsmDeviceConstants.length; i++) {
			String hsmDeviceName = hsmDeviceConstants[i];
			IniSection section = configuration.getSection(hsmSectionPrefix
					+ hsmDeviceName);
			if (section != null) {
				String sharedLibPath = section
						.getStringValue(SHARED_LIBRARY);
				if ((sharedLibPath != null)
						&& (sharedLibPath.trim().length() > 0)) {
					return hsmDeviceName;
				}
			}
		}
		logger.debug("No hardware device configured.");
		return null;
	}

	/**
	 * @return the defaultStorageType
	 */
	public StorageType getDefaultStorageType() {
		// Set from the device name alone, so it can be HARDWARE even when the map holds no
		// hardware crypter.
		return defaultStorageType;
	}

}
