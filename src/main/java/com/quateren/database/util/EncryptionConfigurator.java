/*
 * Builds EncryptionProperties from configuration parameters, filling in defaults for the method,
 * key and session count. Only when the method is hardware does it obtain a PIN, either from the
 * PIN parameter or from SecureStoreUtil, and then call SecureStoreUtil.InitSigner, throwing a
 * QuaterenException with code INIT_ERROR if the PIN lookup fails or InitSigner returns non-zero.
 * Any other method returns the object with soft signing enabled and no native initialisation.
 */
package com.quateren.database.util;

import com.quateren.crypto.Base64;
import com.quateren.crypto.api.CryptoUtilException;
import com.quateren.crypto.impl.SecureStoreUtil;
import com.quateren.database.EncryptionProperties;
import com.quateren.util.AbstractParameters;
import com.quateren.util.QuaterenException;
import com.quateren.util.PropertiesParameters;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EncryptionConfigurator {

	private static final Logger logger = LogManager.getLogger(EncryptionConfigurator.class);

	public static EncryptionProperties initializeEncryptionSystem(Properties properties) throws QuaterenException {
        // Wraps plain Properties so both entry points share one implementation.
        return initializeEncryptionSystem(new PropertiesParameters(properties));
	}
	
	public static EncryptionProperties initializeEncryptionSystem(AbstractParameters parameters) throws QuaterenException {

		EncryptionProperties encryptionProperties = new EncryptionProperties();
		String pinLocation = parameters.get("encryption.PINLOCATION");
		encryptionProperties.setPinlocation(pinLocation);

		String encryptionMethod = parameters.get("encryption.method");
		if (encryptionMethod == null)
			encryptionMethod = "S/W";

		encryptionProperties.setEncryptionMethod(encryptionMethod);

		// A missing encryption.key falls back to a built-in Base64 value; whichever value is used
		// is decoded and stored as the master key.
		String encodedKeyName = parameters.getRequired("encryption.key");
		if (encodedKeyName == null)
			encodedKeyName = "TWFzdGVyS2V5";

		encryptionProperties.setEncryptionMethod(encryptionMethod);
		encryptionProperties.setMasterKey(new String(Base64.decode(encodedKeyName)));

		String device = null;
		encryptionProperties.setNoOfSession(10);
		encryptionProperties.setDevice(parameters.get("encryption.device"));

		encryptionProperties.setSoftSign(true);
		// The method is matched ignoring case, so HARDWARE also selects this branch.
		if (encryptionMethod != null && encryptionMethod.equalsIgnoreCase("hardware")) {
			encryptionProperties.setSoftSign(false);
			String PIN = parameters.get("PIN");

			if (PIN != null)
				encryptionProperties.setEncodedPin(PIN);
			else {
				// The defaulted device name is used only for the PIN lookup; InitSigner below
				// receives the value stored from encryption.device.
				device = parameters.get("encryption.device");
				if (device == null)
					device = "NCipher";
				try {
					encryptionProperties.setEncodedPin(SecureStoreUtil.getHsmPin(device, null));
				} catch (CryptoUtilException e) {
					logger.debug("Failed to get device name from securestore.enc");
					throw new QuaterenException("INIT_ERROR",
							"InitSigner() FAILED to execute, please check your hardware encryption configuration");
				}
				if (encryptionProperties.getEncodedPin() == null)
					encryptionProperties.setEncodedPin("");
			}

			try {
				// A non-numeric session count reverts to 10, the same value used when the key is
				// absent.
				if (parameters.getRequired("encryption.numOfSession") != null)
					encryptionProperties.setNoOfSession(Integer.parseInt(parameters
							.getRequired("encryption.numOfSession")));
			} catch (NumberFormatException nfe) {
				encryptionProperties.setNoOfSession(10);
			}

			// The PIN passed here may be the empty string when the secure store returned none.
			int result = SecureStoreUtil.InitSigner(encryptionProperties.getEncodedPin(), encryptionProperties
					.getNoOfSession(), encryptionProperties.getDevice());

			// In case of failure i.e.; other than 0 result
			if (result != 0) {
				logger.debug("Failed to load Quateren JNI InitSigner failed");

				throw new QuaterenException("INIT_ERROR",
						"InitSigner() FAILED to execute, please check your hardware encryption configuration");

			}
		}
		return encryptionProperties;
	}
}
