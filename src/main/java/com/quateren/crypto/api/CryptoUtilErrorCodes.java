/*
 * Collects the string error codes carried by CryptoUtilException, one constant per kind of
 * failure; interface fields are implicitly public, static and final, and no two constants here
 * share a value. Callers read a code back through getErrorCode, and CryptoFactory copies it
 * forward when it rewraps a failure.
 */
package com.quateren.crypto.api;

public interface CryptoUtilErrorCodes {

    final static String LOGIN_ERROR = "0425111501";
    final static String CRYPTER_INIT_FAILED = "0425111502";
    final static String LOGOUT_ERROR = "0425911501";
    final static String IMPORT_JKS_FILE_NOT_FOUND = "0425311501";
    final static String IMPORT_JKS_FAILED = "0425311502";
    final static String IMPORT_3DES_KEY_FAILED = "0425311503";
    final static String LIST_ALIASES_FAILED = "0425511501";
    final static String IMPORT_CERTS_FILE_NOT_FOUND = "0425411501";
    final static String IMPORT_CERTS_FAILED = "0425411502";
    final static String GENERATE_KEY_FAILED = "0425211501";    
    final static String GENERATE_KEY_DUPLICATE_ALIAS = "0425211502";
    final static String GENERATE_CSR_FILE_NOT_FOUND = "0426311501";
    final static String GENERATE_CSR_FAILED = "0426311502";
    final static String ENCRYPT_MASTER_KEY_UNINITIALIZED = "0425611501";
    final static String ENCRYPT_INVALID_PLAIN_BYTES = "0425611502";
    final static String ENCRYPT_FAILED = "0425611503";
    final static String ENCRYPT_3DES_FAILED = "0425611504";
    final static String DECRYPT_MASTER_KEY_UNINITIALIZED = "0425711501";
    final static String DECRYPT_INVALID_CIPHER_BYTES = "0425711502";
    final static String DECRYPT_FAILED = "0425711503";
    /**
     * Raised by editPropertiesFile for a null or blank key and for a key starting with '#' or '='.
     */
    final static String EDIT_INVALID_PROPERTY_KEY = "0426011502";
    /**
     * editPropertiesFile uses this both for a blank path and when opening the file for reading or
     * writing throws FileNotFoundException.
     */
    final static String EDIT_FILE_NOT_FOUND = "0426011503";
    /**
     * editPropertiesFile maps any other IOException to this code, keeping that exception's
     * message.
     */
    final static String EDIT_PROPERTIES_FAILED = "0426011504";
    final static String KEY_STORE_NOT_INITIALIZED = "0426011505";
    final static String METHOD_NOT_SUPPORTED = "0426011506";
    final static String INVALID_ALIAS = "0426011507";
	/**
	 * CryptoFactory's fallback code whenever reflective construction fails and the exception's
	 * cause is not a CryptoUtilException.
	 */
	final static String CRYPTER_INSTANTIATION_FAILURE = "0426011508";
    final static String B64DECODE_FAILED = "0426011509";
    final static String DELETE_KEY_INVALID_ALIAS = "0426111501";
    final static String IMPORT_CERT_REPLY_FILE_NOT_FOUND = "0426211501";
    final static String IMPORT_CERT_REPLY_FAILED = "0426211502";
    final static String HASHING_FAILED = "0426411001";
	final static String RANDOM_BYTE_GEN_FAILED = "0426411002";
	final static String SECURE_STORE_NOT_FOUND = "0426511001";
	final static String SECURE_STORE_READ_FAILED = "0426511002";
	final static String SECURE_STORE_UNINITIAILIZED = "0426511003";
	final static String QUATEREN_HOME_NOT_SET = "0426511004";
	final static String HSM_SLOT_INCORRECT = "0426511005";
	final static String CONFIGURATION_NOT_FOUND = "0426511006";
	final static String INVALID_CONFIGURATION = "0426511007";
	final static String KEY_STORE_INIT_FAILED   = "0426511008";
	final static String GET_HSM_PIN_FAILED = "0426511009";
	
}
