/*
 * Encrypts and decrypts byte arrays with symmetric keys held in an nCipher security world, reached
 * through the nCipherKM JCE provider. initialize must run first. It reads optional settings from
 * the property map, registers the provider, caches the world's key list, loads the key store with
 * the PIN and resolves the master key. encrypt and decrypt then find the key for an alias, reusing
 * the cached master key handle when the alias matches. They build a CBC/PKCS5Padding cipher from
 * the key's own algorithm and retry failed cipher work after a fixed pause. In this class every
 * other inherited operation except getKey and tearDown throws an unsupported-method exception.
 */
package com.quateren.crypto.impl;

import com.quateren.crypto.api.CryptoUtilException;
import com.quateren.crypto.api.HSMCrypter;
import com.ncipher.km.nfkm.Key;
import com.ncipher.km.nfkm.Module;
import com.ncipher.km.nfkm.SecurityWorld;
import com.ncipher.nfast.NFException;
import com.ncipher.provider.km.KMKey;
import com.ncipher.provider.km.nCipherKM;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NCipherCrypter extends HSMCrypter {

    Logger Log = LogManager.getLogger(NCipherCrypter.class);
    
    /**
     * Handle for the master key alias, resolved once in initialize and reused by encrypt and
     * decrypt without a fresh lookup; it is null when no label was given or the label was not
     * found.
     */
    private KMKey nCipherMKey;

    /**
     * Snapshot of every key in the security world, replaced by initAllKeys at start and again
     * whenever an alias lookup misses, and scanned by searchKey.
     */
    private Key[] allKeys;

    /**
     * KMKey subclass passed to KMKey.getInstance when wrapping a found key; initialize sets it
     * from the EncryptionAlgorithm property.
     */
    private String keyClassName = "com.ncipher.provider.km.KMRijndaelKey";

    /**
     * Fallback transformation, used only when the key itself reports no algorithm name.
     */
    private String algorithm = "AES/CBC/PKCS5Padding";

    private static String KEY_STORE_TYPE = "nCipher.sworld";

    /**
     * Index into the security world's module array used when loading keys; a value outside that
     * array makes searchKey throw ArrayIndexOutOfBoundsException.
     */
    private int moduleNumber = 0;

    /**
     * Extra attempts allowed after the first failed cipher operation, so the default of 4 allows
     * five attempts in all.
     */
    private int maxRetries = 4;

    /**
     * Shared by all instances and threads; it supplies the random IVs written in front of prefixed
     * ciphertext.
     */
    private static final SecureRandom ivRandom = new SecureRandom();
    
    @Override
    public void initialize(String deviceName, String devicePin, String masterKeyLabel, HashMap<String, Object> deviceProps) throws CryptoUtilException {
        try {
        	// Stored before anything that can fail, so masterKey is set even if initialization
        	// later throws.
        	this.masterKey = masterKeyLabel;
            // Read the properties and configure accordingly.
            if(deviceProps != null) {
                // A non-String value here throws ClassCastException, which the outer catch wraps.
                // Example: "DESede" gives DESede/CBC/PKCS5Padding and the DESede key class, while
                // an unrecognised name such as "Blowfish" changes the transformation but leaves
                // the key class as it was.
                String algConfigStr = (String) deviceProps.get("EncryptionAlgorithm");
                if(algConfigStr != null && algConfigStr.length() != 0) {
                    this.algorithm = algConfigStr + "/" + "CBC/PKCS5Padding";

                    if("DESede".equals(algConfigStr))
                        this.keyClassName = "com.ncipher.provider.km.KMDESedeKey";
                    else if ("AES".equals(algConfigStr))
                        this.keyClassName = "com.ncipher.provider.km.KMRijndaelKey";
                }

                String moduleNumberStr = (String) deviceProps.get("moduleNumber");
                if(moduleNumberStr != null && moduleNumberStr.length() != 0) {
                    // A malformed number is only logged, and the previous value stays in force.
                    try {
                        this.moduleNumber = Integer.parseInt(moduleNumberStr);
                    } catch (NumberFormatException e) {
                        Log.error("Invalid moduleNumber [" + moduleNumberStr + "] specified. Defaulting to [" + this.moduleNumber +"]. ErrMsg: " + e.getMessage());
                    }
                }

                String maxRetriesStr = (String) deviceProps.get("maxRetries");
                if(maxRetriesStr != null && maxRetriesStr.length() != 0) {
                    try {
                        this.maxRetries = Integer.parseInt(maxRetriesStr);
                    } catch (NumberFormatException e) {
                        Log.error("Invalid maxRetries [" + maxRetriesStr + "] specified. Defaulting to [" + this.maxRetries +"]. ErrMsg: " + e.getMessage());
                    }
                }
            }

            // A new provider instance is made on every call. Security.addProvider adds nothing if
            // a provider of that name is already installed, but the field still keeps this new
            // instance, and Cipher.getInstance uses it directly.
            Provider nCipherProvider = new nCipherKM();
            Security.addProvider(nCipherProvider);
            provider = nCipherProvider;

            // The key list has to be loaded before getKeyHandle runs below, since searchKey
            // iterates allKeys.
            initAllKeys();
            this.keyStore = KeyStore.getInstance(KEY_STORE_TYPE, provider);
            // A null PIN raises NullPointerException, which is wrapped like every other failure
            // here into code 0425111502.
            this.keyStore.load(null, devicePin.toCharArray());

            // A null or unknown label leaves the handle null with no error here; encrypt and
            // decrypt then report the master alias as missing.
            this.nCipherMKey = getKeyHandle(masterKeyLabel);
        } catch (Exception e) {
            throw new CryptoUtilException("0425111502", e.getMessage(), e);
        }
    }


    private synchronized void initAllKeys() throws NFException, KeyStoreException, IOException,
    NoSuchAlgorithmException, CertificateException {

        // Synchronized so that concurrent reloads replace the array one at a time.
        SecurityWorld secWorld = nCipherKM.getSW();
        this.allKeys = secWorld.listKeys(null);
    }


    /**
     * Returns null for a null alias, or for one still absent after a single reload; callers turn
     * null into the missing-alias exception. Each hit reloads the key onto the module, so repeated
     * calls repeat that work.
     */
    private KMKey getKeyHandle(String key) throws CryptoUtilException {
        if(key == null)
            return null;
        KMKey retKey = null;
        try {
            retKey = searchKey(key);

            if(retKey == null) {
                // If Key not found, reload the keylist and try again
                try {
                    initAllKeys();
                } catch (Exception e) {
                    throw new CryptoUtilException("0426011507", e.getMessage(), e);
                }
                retKey = searchKey(key);
            }

            return retKey;
        } catch (NFException e) {
            throw new CryptoUtilException("0426011507", e.getMessage(), e);
        }
    }

    /**
     * Linear scan by name; if names repeat, the first match wins. The matching key is loaded with
     * its own card set onto module moduleNumber, then wrapped as keyClassName.
     */
    private KMKey searchKey(String key) throws NFException {
        KMKey retKey = null;
        for (int i = 0; i < this.allKeys.length; i++) {
            if(key.equals(this.allKeys[i].getName())) {
                Module[] modules = nCipherKM.getSW().getModules();

                this.allKeys[i].load(this.allKeys[i].getCardSet(), modules[moduleNumber]);
                retKey = KMKey.getInstance(keyClassName , allKeys[i]);
                break;
            }
        }
        return retKey;
    }

    @Override
    public byte[] encrypt(String key, byte[] plainBytes, boolean isIvBytesPrefixed) throws CryptoUtilException {
        // Counts failed attempts. With maxRetries 4, failures at counts 0 through 3 each sleep 800
        // ms and loop. The fifth failure, at count 4, falls through to the final throw, giving
        // about 3.2 seconds of sleeping in total.
        int retrialCount = 0;

        while (true) {
            KMKey useKey;

            // The master alias uses the cached handle and any other alias is looked up on every
            // attempt. A lookup exception or a null result throws at once without a retry, because
            // it happens outside the try.
            if (this.masterKey != null && this.masterKey.equals(key)) {
            	useKey = nCipherMKey;
            } else {
            	useKey = getKeyHandle(key);
            }

            if (useKey == null) {
                throw new CryptoUtilException("0426011507", "Alias " + key + " do not exist in HSM");
            }

            try {
                Cipher desCipher;
                java.security.Key encKey = (java.security.Key) useKey;
				String useAlg = this.algorithm;
				// The key's own algorithm takes precedence. For example, an AES key yields
				// AES/CBC/PKCS5Padding even if the property asked for DESede.
				if (encKey.getAlgorithm() != null && !encKey.getAlgorithm().trim().equals("")) {
					useAlg = encKey.getAlgorithm() + "/" + "CBC/PKCS5Padding";
				}
				desCipher = Cipher.getInstance(useAlg, this.provider);

                byte[] useIvBytes = null;
                // Prefixed mode draws a random IV. Otherwise the IV is a new block-size array left
                // at its default contents, and decrypt must rebuild the same array.
                if(isIvBytesPrefixed) {
                    useIvBytes = new byte[desCipher.getBlockSize()];
                    ivRandom.nextBytes(useIvBytes);
                } else {
                    useIvBytes = new byte[desCipher.getBlockSize()];
                }
                IvParameterSpec ivSpec = new IvParameterSpec(useIvBytes);
                desCipher.init(Cipher.ENCRYPT_MODE, (java.security.Key) useKey, ivSpec);
                byte[] encryptedbytes = desCipher.doFinal(plainBytes);

                byte[] finalEncryptedBytes = null;
                // The output holds the IV, then the ciphertext. Example with a 16-byte block: 20
                // plaintext bytes pad to 32, giving 16 + 32 = 48 bytes.
                if(isIvBytesPrefixed) {
                    byte[] iv  = desCipher.getIV();
                    finalEncryptedBytes = new byte[iv.length + encryptedbytes.length];
                    System.arraycopy(iv, 0, finalEncryptedBytes, 0, iv.length);
                    System.arraycopy(encryptedbytes, 0, finalEncryptedBytes, iv.length, encryptedbytes.length);
                } else {
                    finalEncryptedBytes = encryptedbytes;
                }

                if(retrialCount > 0)
                    Log.info("Encryption succeeded in Attempt[" + (retrialCount + 1) + "].");
                return finalEncryptedBytes;
            } catch (Exception e) {
            	Log.warn("Encrypt failed Attempt[" + (retrialCount + 1) + "]. ErrMsg: "+e.getMessage());
            	Log.debug("Encrypt failed in Attempt[" + (retrialCount + 1) + "].", e);
            	if (retrialCount < this.maxRetries) {
            		Log.info("Retrying encrypt operation as Encrypt failed in Attempt[" + (retrialCount + 1) + "].");
    				try {
    					Thread.sleep(800);
    				} catch (InterruptedException e1) {
    					Log.error("Thread interrupted while sleeping - " + e1.getMessage());
    					// Restores the interrupt flag before giving up so callers can still see
    					// it; the thrown error carries the original cipher failure as its cause.
    					Thread.currentThread().interrupt();
    					throw new CryptoUtilException("0425611503", e.getMessage(), e);
    				}
            		// The count is compared, then incremented, so the next attempt logs itself as
            		// Attempt[count + 1].
            		if(retrialCount++ >= this.maxRetries) {
                		Log.warn("Retried unsuccessfully "+(this.maxRetries+1)+" times to Encrypt the data.");
                		throw new CryptoUtilException("0425611503", "Retried unsuccessfully "+(this.maxRetries+1)+" times to Encrypt the data.");
            		}
            		continue;
				}
                // Reached once the retries are used up; the last failure becomes the cause of the
                // thrown exception.
                Log.warn("Encrypt failed after trying for ["+(this.maxRetries+1)+"] times. ErrMsg: " + e.getMessage());
                throw new CryptoUtilException("0425611503", e.getMessage(), e);
            }
        }
    }

    @Override
    public byte[] decrypt(String key,byte[] encryptedBytes, boolean isIvBytesPrefixed) throws CryptoUtilException {

        // Uses the same retry scheme as encrypt, with decrypt's own error code 0425711503.
        int retrialCount = 0;
        while (true) {
            KMKey useKey;

            if (this.masterKey != null && this.masterKey.equals(key)) {
            	useKey = nCipherMKey;
            } else {
            	useKey = getKeyHandle(key);
            }

            if(useKey == null) {
                throw new CryptoUtilException("0426011507", "Alias " + key + " do not exist in HSM");
            }

            try {
                Cipher desCipher;
                java.security.Key encKey = (java.security.Key) useKey;
				String useAlg = this.algorithm;
				if (encKey.getAlgorithm() != null && !encKey.getAlgorithm().trim().equals("")) {
					useAlg = encKey.getAlgorithm() + "/" + "CBC/PKCS5Padding";
				}
				desCipher = Cipher.getInstance(useAlg, this.provider);

                byte[] ivBytes = null;
                byte[] bytesToBeDecrypted = null;
                // Splits the input into a leading block-size IV and the ciphertext. Example: 48
                // bytes with a 16-byte block gives a 16-byte IV and 32 ciphertext bytes. Input
                // shorter than one block makes arraycopy throw, which is caught and retried like
                // any other failure.
                if(isIvBytesPrefixed) {
                    int ivLen = desCipher.getBlockSize();
                    ivBytes = new byte[ivLen];
                    System.arraycopy(encryptedBytes, 0, ivBytes, 0, ivLen);
                    bytesToBeDecrypted = new byte[encryptedBytes.length - ivLen];
                    System.arraycopy(encryptedBytes, ivLen, bytesToBeDecrypted, 0, bytesToBeDecrypted.length);
                } else {
                    // This must match encrypt's unprefixed IV for the data to decrypt.
                    ivBytes = new byte[desCipher.getBlockSize()];
                    bytesToBeDecrypted = encryptedBytes;
                }
                IvParameterSpec iv = new IvParameterSpec(ivBytes);
                desCipher.init(Cipher.DECRYPT_MODE, (java.security.Key) useKey, iv);
                byte[] decryptedBytes =  desCipher.doFinal(bytesToBeDecrypted);
                if(retrialCount > 0)
                    Log.info("Decryption succeeded in Attempt[" + (retrialCount + 1) + "].");
                return decryptedBytes;
            } catch (Exception e) {
            	Log.warn("Decrypt failed Attempt[" + (retrialCount + 1) + "]. ErrMsg: "+e.getMessage());
            	Log.debug("Decrypt failed in Attempt[" + (retrialCount + 1) + "].", e);
            	if (retrialCount < this.maxRetries) {
            		Log.info("Retrying decrypt operation as decrypt failed in Attempt[" + (retrialCount + 1) + "].");
    				try {
    					Thread.sleep(800);
    				} catch (InterruptedException e1) {
    					Log.error("Thread interrupted while sleeping - " + e1.getMessage());
    					Thread.currentThread().interrupt();
    					throw new CryptoUtilException("0425711503", e.getMessage(), e);
    				}
            		if(retrialCount++ >= this.maxRetries) {
                		Log.warn("Retried unsuccessfully "+(this.maxRetries+1)+" times to Decrypt the data.");
                		throw new CryptoUtilException("0425711503", "Retried unsuccessfully "+(this.maxRetries+1)+" times to Decrypt the data.");
            		}
            		continue;
				}
                Log.warn("Decrypt failed after trying for ["+(this.maxRetries+1)+"] times. ErrMsg: " + e.getMessage());
                throw new CryptoUtilException("0425711503", e.getMessage(), e);
            }
        }
    }

    @Override
    public String encryptUsing3DES(String plainText) throws CryptoUtilException {
        // Each unsupported operation throws this same code, 0426011506, rather than doing nothing.
        throw new CryptoUtilException("0426011506", "Method encryptUsing3DES is not supported by NCipherCrypter class.");
    }

    @Override
    public void genCSR(KeyPair RSAKeyPair, String dn, String sigAlg, String outFile) throws CryptoUtilException {
        throw new CryptoUtilException("0426011506", "Method genCSR is not supported by NCipherCrypter class.");
    }

    @Override
    public KeyPair genRSAKeypair(String alias) throws CryptoUtilException {
        throw new CryptoUtilException("0426011506", "Method genRSAKeypair is not supported by NCipherCrypter class.");
    }

    @Override
    public java.security.Key getKey(String alias) throws CryptoUtilException {
    	// Unlike encrypt and decrypt, this looks up even the master alias afresh instead of using
    	// the cached handle.
    	KMKey returnKey = getKeyHandle(alias);
    	if (returnKey == null) {
    		throw new CryptoUtilException("0426011507", "Alias " + alias + " do not exist in HSM");
    	}
        return (java.security.Key) returnKey;
    }

    @Override
    public void handleImportJKS(String alias, String inFile, String jfilepass, String jkeyalias, String jkeypass) throws CryptoUtilException {
        throw new CryptoUtilException("0426011506", "Method handleImportJKS is not supported by NCipherCrypter class.");
    }

    @Override
    public void importCertificateReply(String alias, String filePath) throws CryptoUtilException {
        throw new CryptoUtilException("0426011506", "Method importCertificateReply is not supported by NCipherCrypter class.");
    }

    @Override
    public void importCertificates(String alias, String filePath) throws CryptoUtilException {
        throw new CryptoUtilException("0426011506", "Method importCertificates is not supported by NCipherCrypter class.");
    }

    @Override
    public void inject3DESKey(String key, String alias) throws CryptoUtilException {
        throw new CryptoUtilException("0426011506", "Method inject3DESKey is not supported by NCipherCrypter class.");
    }

    /**
     * Leaves the provider registered and the key handles cached.
     */
    @Override
    public void tearDown() {
        //  Not implemented.
    }
}
