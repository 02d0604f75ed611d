package com.quateren.crypto.impl;

import com.quateren.crypto.api.CryptoUtilException;
import com.quateren.crypto.api.HSMPinProvider;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * HSMPinProvider that reads the HSM pin from securestore.enc.
 */
public class DefaultHSMPinProvider implements HSMPinProvider {
	
	static Logger Log = LogManager.getLogger(DefaultHSMPinProvider.class);
	
	/**
	 * Retrieves HSM Pin   
	 * Please note that additionalProps are not used in this implementation
	 * Throws a CryptoUtilException if HSM pin for specified device name is not present in securestore.enc
	 * @return HSM Pin
	 */
	public String getHSMPin(String deviceName, HashMap<String, Object> additionalProps)
			throws CryptoUtilException {
		String hsmPin = SecureStoreUtil.getKeyValue(deviceName, true);
		if (hsmPin == null) {
			Log.error("HSM Pin for DeviceName-<"+deviceName+"> not found in securestore.enc. Please initialize the same using dbutil.");
			throw new CryptoUtilException("0426511003", "HSM Pin for DeviceName-<"+deviceName+"> not found in securestore.enc. Please initialize the same using dbutil.");
        }
		return hsmPin;
	}

}
