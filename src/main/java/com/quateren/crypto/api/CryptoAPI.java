package com.quateren.crypto.api;

import com.quateren.crypto.Base64;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Base class of the crypters: the operations each one implements for its key store (software,
 * Luna, nCipher, PKCS#11) and the ones built on them for every crypter.
 */
public abstract class CryptoAPI
{
    /** Label or text of the key that encrypt and decrypt use for the master-key operations. */
    protected String masterKey;

    /** Provider the crypter's keys and ciphers come from. */
    protected Provider provider;

    /** The device's key store; null for a crypter without one. */
    protected KeyStore keyStore;

    public abstract byte[] encrypt(String key, byte[] plainBytes, boolean isIvBytesPrefixed)
    throws CryptoUtilException;

    public abstract byte[] decrypt(String key, byte[] encryptedBytes, boolean isIvBytesPrefixed)
    throws CryptoUtilException;

    public abstract String encryptUsing3DES(String plainText) throws CryptoUtilException;

    public abstract void genCSR(KeyPair RSAKeyPair, String dn, String sigAlg, String outFile)
    throws CryptoUtilException;

    public abstract KeyPair genRSAKeypair(String alias) throws CryptoUtilException;

    public abstract Key getKey(String alias) throws CryptoUtilException;

    public abstract void handleImportJKS(String alias, String inFile, String jfilepass, String jkeyalias,
            String jkeypass) throws CryptoUtilException;

    public abstract void importCertificateReply(String alias, String filePath) throws CryptoUtilException;

    public abstract void importCertificates(String alias, String filePath) throws CryptoUtilException;

    public abstract void inject3DESKey(String key, String alias) throws CryptoUtilException;

    public abstract void tearDown();

    /**
     * Encrypts with the master key.
     * @return the Base64 text, on one line, of the cipher bytes
     */
    public String encryptUsingMasterKeyb64(String plainText) throws CryptoUtilException
    {
        return encryptUsingMasterKeyb64(plainText, false);
    }

    /**
     * @param isIvBytesPrefixed true to put a fresh IV before the cipher bytes, where the crypter
     *            supports it
     */
    public String encryptUsingMasterKeyb64(String plainText, boolean isIvBytesPrefixed)
    throws CryptoUtilException
    {
        if (masterKey == null)
            throw new CryptoUtilException("0425611501", "Master key is not initialized.");
        if (plainText == null || plainText.length() == 0)
            throw new CryptoUtilException("0425611502", "plainText passed is null or empty.");
        return Base64.encode(encrypt(masterKey, plainText.getBytes(), isIvBytesPrefixed));
    }

    /**
     * Decrypts Base64 text made by encryptUsingMasterKeyb64(String).
     */
    public String decryptUsingMasterKeyb64(String b64EncText) throws CryptoUtilException
    {
        return decryptUsingMasterKeyb64(b64EncText, false);
    }

    public String decryptUsingMasterKeyb64(String b64EncText, boolean isIvBytesPrefixed)
    throws CryptoUtilException
    {
        if (masterKey == null)
            throw new CryptoUtilException("0425711501", "Master key is not initialized.");
        if (b64EncText == null || b64EncText.length() == 0)
            throw new CryptoUtilException("0425711502", "encrypted text passed is null or empty.");
        byte[] encBytes;
        try
        {
            encBytes = Base64.decode(b64EncText);
        }
        catch (RuntimeException e)
        {
            throw new CryptoUtilException("0426011509", "Base64 decoding failed: " + e.getMessage(), e);
        }
        return new String(decrypt(masterKey, encBytes, isIvBytesPrefixed));
    }

    /**
     * @param alias name to store the key under in the key store, or null to keep it in memory
     * @return a 128-bit AES key
     */
    public SecretKey genAESKey(String alias) throws CryptoUtilException
    {
        return genSecretKey("AES", 128, alias);
    }

    /**
     * @param alias name to store the key under in the key store, or null to keep it in memory
     * @return a 3DES key
     */
    public SecretKey gen3DESKey(String alias) throws CryptoUtilException
    {
        return genSecretKey("DESede", (provider == null) ? 168 : 192, alias);
    }

    private SecretKey genSecretKey(String algorithm, int keySize, String alias) throws CryptoUtilException
    {
        if (alias != null && isExists(alias))
            throw new CryptoUtilException("0425211502", "Alias - " + alias + " already exists.");
        try
        {
            KeyGenerator keygen = (provider == null) ? KeyGenerator.getInstance(algorithm)
                    : KeyGenerator.getInstance(algorithm, provider);
            keygen.init(keySize);
            SecretKey key = keygen.generateKey();
            if (alias != null)
                keyStore.setKeyEntry(alias, key, null, null);
            return key;
        }
        catch (Exception e)
        {
            throw new CryptoUtilException("0425211501", e.getMessage(), e);
        }
    }

    /**
     * Deletes the key or certificate stored under alias.
     */
    public void deleteKeyonHSM(String alias) throws CryptoUtilException
    {
        if (!isExists(alias))
            throw new CryptoUtilException("0426111501", "Alias - " + alias + " does not exist.");
        try
        {
            keyStore.deleteEntry(alias);
        }
        catch (KeyStoreException e)
        {
            throw new CryptoUtilException("0426111501", e.getMessage(), e);
        }
    }

    /**
     * @return two lists read at the same index: [0] the aliases of the key store, [1] the type
     *         of each entry
     */
    public ArrayList[] handleList() throws CryptoUtilException
    {
        if (keyStore == null)
            throw new CryptoUtilException("0426011505", "Key store is not initialized.");
        ArrayList aliases = new ArrayList();
        ArrayList types = new ArrayList();
        try
        {
            for (Enumeration e = keyStore.aliases(); e.hasMoreElements();)
            {
                String alias = (String) e.nextElement();
                aliases.add(alias);
                if (keyStore.isCertificateEntry(alias))
                    types.add("Certificate");
                else
                {
                    Key key = keyStore.getKey(alias, null);
                    types.add(key == null ? "Key" : key.getAlgorithm() + " Key");
                }
            }
        }
        catch (Exception e)
        {
            throw new CryptoUtilException("0425511501", e.getMessage(), e);
        }
        return new ArrayList[] { aliases, types };
    }

    /**
     * @return true when the key store holds an entry under alias
     */
    public boolean isExists(String alias) throws CryptoUtilException
    {
        if (keyStore == null)
            throw new CryptoUtilException("0426011505", "Key store is not initialized.");
        try
        {
            return keyStore.containsAlias(alias);
        }
        catch (KeyStoreException e)
        {
            throw new CryptoUtilException("0426011505", e.getMessage(), e);
        }
    }

    /**
     * @return true when every byte of the key has odd parity, as DES keys need
     */
    public boolean isParityAdjustedFor3DES(byte[] keyBytes)
    {
        for (int i = 0; i < keyBytes.length; i++)
        {
            if (Integer.bitCount(keyBytes[i] & 0xFF) % 2 == 0)
                return false;
        }
        return true;
    }

    /**
     * Sets the low bit of each byte, in place, so that every byte has odd parity.
     */
    public void adjustParityFor3DES(byte[] keyBytes)
    {
        for (int i = 0; i < keyBytes.length; i++)
        {
            int b = keyBytes[i] & 0xFE;
            keyBytes[i] = (byte) ((Integer.bitCount(b) % 2 == 0) ? b | 1 : b);
        }
    }
}
