/*
 * A CryptoAPI that CryptoFactory creates with a no-arg constructor and then configures once
 * through initialize.
 */
package com.quateren.crypto.api;

import java.util.HashMap;

public abstract class HSMCrypter extends CryptoAPI {

	public abstract void initialize(String deviceName, String userPin, String encryptionKeyLabel, HashMap<String, Object> TAConfigProps) throws CryptoUtilException;

}
