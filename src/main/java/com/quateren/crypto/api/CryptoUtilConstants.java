/*
 * Shared algorithm names, key sizes and configuration key names; as interface fields they are
 * implicitly public, static and final.
 */
package com.quateren.crypto.api;

public interface CryptoUtilConstants {

    /**
     * Algorithm String to digest (hash) data.
     */
    public final static String HASH_ALGORITHM = "MD5";

    /** SHA-1 hashing algorithm */
    public final static String HASH_ALGORITHM_SHA1 = "SHA1";

    /** AES algorithm */
    public final static String ENC_ALGORITHM = "AES";
    
    /** SHA1 with RSA algorithm */
    public final static String SHA1WITHRSA =  "SHA1WithRSA";
    
    public final static String AES = "AES";
    
    /**
     * TRIPLEDES is a short label, while ALG_3DES holds the name Java cryptography providers accept
     * for triple DES.
     */
    public final static String TRIPLEDES = "3DES";
    
    public final static String ALG_3DES = "DESede";
    
    /**
     * Lengths here are in bits and sizes in bytes: 192 bits equals 24 bytes, which is three 8-byte
     * DES keys.
     */
    public final static int DES3_KEY_LENGTH = 192;
 
    public final static int DES3_KEY_SIZE = 24;
 
    public final static int DES_KEY_SIZE =8;
   
    /** AES key length */
    public final static int AES_KEY_LENGTH = 128;
        
    /** Default block padding scheme */
    public static final String DEFAULT_BLOCK_PADDING_SCHEME = "CBC/PKCS5Padding";

    /** Default cipher instance algorithm for AES */
    public static final String DEFAULT_CIPHER_INSTANCE_ALGORITHM = "AES" + "/" + DEFAULT_BLOCK_PADDING_SCHEME;
            
    public static final String CONFIG_ENC_ALG_STR    = "EncryptionAlgorithm";
    public static final String CONFIG_HSM_SLOT_STR   = "storageSlot";
    public static final String CONFIG_CRYPTO_MODULE_CLASS_STR = "HSMCryptoModuleClass";
    /**
     * CryptoDevice reads this same key name as a literal from the quateren/crypto/device section.
     */
    public static final String CONFIG_DEVICE_NAME_STR  = "HSMDevice";
    public static final String CONFIG_PIN_PROVIDER_CLASS_STR = "HSMPinProviderClassName";
    public static final String CONFIG_PIN_PROVIDER_DLL_PATH_STR = "HSMPinProviderSharedLibrary";
    public static final String SECTION_CRYPTER   = "quateren/crypter";

}
