/*
 * Holds keystore and truststore settings for SSL sockets. Each store is given either as raw bytes
 * or as a URL, with a type and an algorithm that default to JKS and SunX509. The map constructor
 * reads all of these from the property keys named by the constants. The three-argument constructor
 * sets only the URLs and the passphrase and leaves every other field at its initial value.
 */
package com.quateren.pool.config;

import com.quateren.util.MapUtils;

import java.util.Map;

public class SSLConfig {
	public static final String TRUST_STORE_URL = "trustStoreURL";
	public static final String TRUST_STORE_TYPE = "trustStoreType";
	public static final String TRUST_STORE_ALGORITHM = "trustStoreAlgorithm";
	public static final String TRUST_STORE_FILE_BYTE_ARRAY = "trustStoreByteArray";
	public static final String KEY_STORE_PASSPHRASE = "keyStorePassphrase";
	public static final String KEY_STORE_URL = "keyStoreURL";
	public static final String KEY_STORE_TYPE = "keyStoreType";
	public static final String KEY_STORE_ALGORITHM = "keyStoreAlgorithm";
	public static final String KEY_STORE_FILE_BYTE_ARRAY = "keyStoreByteArray";

	public static final String DEFAULT_KEY_STORE_ALGO="SunX509";
	public static final String DEFAULT_KEY_STORE_TYPE="JKS";

	/**
	 * These initial values also apply to objects built by the three-argument constructor, which
	 * never sets an algorithm or type.
	 */
	protected String keyStoreAlgorithm = "SunX509";
	protected String keyStoreType = "JKS";
	protected String keyStoreURL;
	protected String keyStorePassphrase;
	/**
	 * When non-null, this holds the keystore contents directly, and the map constructor then skips
	 * the keystore URL lookup.
	 */
	protected byte[] keyStoreByteArray;

	protected String trustStoreAlgorithm = "SunX509";
	protected String trustStoreType = "JKS";
	protected String trustStoreURL;
	protected byte[] trustStoreByteArray;

	public SSLConfig(Map propertyMap) {
		// A byte array under keyStoreByteArray takes precedence: the URL is looked up as required
		// only when this entry is absent, so supplying bytes makes keyStoreURL optional.
		this.keyStoreByteArray = (byte[])(byte[]) propertyMap.get(KEY_STORE_FILE_BYTE_ARRAY);
		if(this.keyStoreByteArray == null) {
			this.keyStoreURL = MapUtils.getRequiredString(propertyMap, KEY_STORE_URL);	
		}
		
		// The passphrase is requested as required in both cases, whether the keystore comes from
		// bytes or from a URL.
		this.keyStorePassphrase = MapUtils.getRequiredString(propertyMap, KEY_STORE_PASSPHRASE);
		this.keyStoreAlgorithm = MapUtils.getString(propertyMap, KEY_STORE_ALGORITHM, DEFAULT_KEY_STORE_ALGO);
		this.keyStoreType = MapUtils.getString(propertyMap, KEY_STORE_TYPE, DEFAULT_KEY_STORE_TYPE);
		
		this.trustStoreByteArray = (byte[])(byte[]) propertyMap.get(TRUST_STORE_FILE_BYTE_ARRAY);
		if(this.trustStoreByteArray == null) {
			this.trustStoreURL = MapUtils.getRequiredString(propertyMap, TRUST_STORE_URL);	
		}
		
		// The truststore falls back to the keystore default constants, so both stores default to
		// SunX509 and JKS.
		this.trustStoreAlgorithm = MapUtils.getString(propertyMap, TRUST_STORE_ALGORITHM, DEFAULT_KEY_STORE_ALGO);
		this.trustStoreType = MapUtils.getString(propertyMap, TRUST_STORE_TYPE, DEFAULT_KEY_STORE_TYPE);
	}

	/**
	 * Leaves both byte arrays null and keeps SunX509 and JKS for both stores; no map lookups
	 * happen here.
	 */
	public SSLConfig (String keyStoreURL, String keyStorePassphrase,
			String trustStoreURL) {
		this.keyStoreURL = keyStoreURL;
		this.keyStorePassphrase = keyStorePassphrase;
		this.trustStoreURL = trustStoreURL;

	}

	public String getKeyStoreAlgorithm() {
		return this.keyStoreAlgorithm;
	}

	public void setKeyStoreAlgorithm(String keyStoreAlgorithm) {
		this.keyStoreAlgorithm = keyStoreAlgorithm;
	}

	public String getKeyStorePassphrase() {
		return this.keyStorePassphrase;
	}

	public void setKeyStorePassphrase(String keyStorePassphrase) {
		this.keyStorePassphrase = keyStorePassphrase;
	}

	public String getKeyStoreType() {
		return this.keyStoreType;
	}

	public void setKeyStoreType(String keyStoreType) {
		this.keyStoreType = keyStoreType;
	}

	public String getKeyStoreURL() {
		return this.keyStoreURL;
	}

	public void setKeyStoreURL(String keyStoreURL) {
		this.keyStoreURL = keyStoreURL;
	}

	public String getTrustStoreAlgorithm() {
		return this.trustStoreAlgorithm;
	}

	public void setTrustStoreAlgorithm(String trustStoreAlgorithm) {
		this.trustStoreAlgorithm = trustStoreAlgorithm;
	}

	public String getTrustStoreType() {
		return this.trustStoreType;
	}

	public void setTrustStoreType(String trustStoreType) {
		this.trustStoreType = trustStoreType;
	}

	public String getTrustStoreURL() {
		return this.trustStoreURL;
	}

	public void setTrustStoreURL(String trustStoreURL) {
		this.trustStoreURL = trustStoreURL;
	}

	public byte[] getKeyStoreByteArray() {
		return keyStoreByteArray;
	}

	/**
	 * Stores the given array reference without copying, so later changes to the caller's array
	 * show through the getter.
	 */
	public void setKeyStoreByteArray(byte[] keyStoreInputStream) {
		this.keyStoreByteArray = keyStoreInputStream;
	}

	public byte[] getTrustStoreByteArray() {
		return trustStoreByteArray;
	}

	public void setTrustStoreByteArray(byte[] trustStoreInputStream) {
		this.trustStoreByteArray = trustStoreInputStream;
	}
}
