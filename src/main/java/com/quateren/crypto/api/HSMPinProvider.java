package com.quateren.crypto.api;

import java.util.HashMap;

/**
 * An implementation gets the device name plus the whole configuration map, and must return the pin
 * or throw CryptoUtilException.
 */
public interface HSMPinProvider {

	/**
	 * This method returns the configured HSM Pin
	 * @param deviceName
	 * @param TAConfigProps - Configuration properties
	 * @return userPin Pin of the HSM
	 */
	public String getHSMPin(String deviceName, HashMap<String, Object> TAConfigProps) throws CryptoUtilException;
}
