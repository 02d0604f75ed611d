/*
 * Software implementation of CryptoAPI that encrypts through BouncyCastle with keys derived from
 * strings. encrypt and decrypt hash the given key with MD5 into a 16-byte AES key.
 * encryptUsing3DES stretches or hashes the inherited master key to 24 bytes, parity-adjusts it and
 * returns uppercase hex. A constructor sets the master key, either the built-in constant or a
 * caller value that is first decrypted with a constant-keyed instance when flagged as encrypted.
 * The key-store, certificate, key-generation and key-injection operations, and getKey, all throw
 * 0426011506.
 */
package com.quateren.crypto.impl;

import com.quateren.crypto.api.CryptoAPI;
import com.quateren.crypto.api.CryptoUtilException;

import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SunCrypter extends CryptoAPI
{
    /**
     * Master key of the no-arg constructor; the two-argument constructor relies on it to decrypt
     * an encrypted master key, so changing it breaks reading values encrypted under it.
     */
    protected static final String  KEM  = "QuaterenEncrypt";

    public SunCrypter()
    {
        this.masterKey = KEM;
        // Security.addProvider ignores a provider whose name is already installed, so building
        // many instances does not grow the provider list.
        provider = new BouncyCastleProvider();
        Security.addProvider(provider);
    }
    
    public SunCrypter(String b64EncMasterKey, boolean isEncrypted)
    throws CryptoUtilException
    {

        provider = new BouncyCastleProvider();
        Security.addProvider(provider);
        // With isEncrypted true the argument is decrypted by a constant-keyed SunCrypter and the
        // result becomes the master key; otherwise the argument is used as the key text itself.
        if (isEncrypted)
        {
            CryptoAPI decrypter = new SunCrypter();
            String decMasterKey = decrypter.decryptUsingMasterKeyb64(b64EncMasterKey);
            this.masterKey = decMasterKey;
        }
        else
            this.masterKey = b64EncMasterKey;
        
    }
    
    /**
     * The key string's bytes, in the platform default charset, are hashed with MD5, and the
     * 16-byte digest serves as an AES-128 key, so equal texts give equal keys. The transformation
     * names only AES, leaving mode and padding to the provider's defaults, and decrypt must use
     * the same derivation. Null or empty input throws 0425611502; other failures, including a null
     * key, become 0425611503.
     */
    @Override
    public byte[] encrypt(String key, byte[] plainBytes, boolean isIvBytesPrefixed)
    throws CryptoUtilException
    {
        if(plainBytes != null && plainBytes.length != 0)
        {
            try   
            {    
            	MessageDigest algorithm = MessageDigest.getInstance("MD5", "BC");   	
    			algorithm.reset();
    			algorithm.update(key.getBytes());
    			byte messageDigest[] = algorithm.digest();
        		
            	//Get encryption objects
            	SecretKey secKey = new SecretKeySpec(messageDigest, "AES");
            	Cipher ecipher = Cipher.getInstance(secKey.getAlgorithm(), "BC");
            	ecipher.init(Cipher.ENCRYPT_MODE, secKey);
            	byte[] encBytes = ecipher.doFinal(plainBytes);
               	
            	return encBytes;
            }
            catch (Exception e) {
           		throw new CryptoUtilException("0425611503", e.getMessage(), e);
            }
        }
        else{
           		throw new CryptoUtilException("0425611502", "plainBytes passed is null or empty.");
        }
    }

    /**
     * Reverses encrypt with the same MD5-derived AES key. Failures in doFinal or key setup surface
     * as 0425711503, and null or empty input as 0425711502.
     */
    @Override
    public byte[] decrypt(String key, byte[] encryptedBytes, boolean isIvBytesPrefixed)
    throws CryptoUtilException
    {
        if(encryptedBytes != null && encryptedBytes.length != 0)
        {
        	try{
        		MessageDigest algorithm = MessageDigest.getInstance("MD5", "BC");   	
    			algorithm.reset();
    			algorithm.update(key.getBytes());
    			byte messageDigest[] = algorithm.digest();
        		
            	//Get decryption objects
            	SecretKey secKey = new SecretKeySpec(messageDigest, "AES");
            	Cipher dcipher = Cipher.getInstance(secKey.getAlgorithm(), "BC");
            	dcipher.init(Cipher.DECRYPT_MODE, secKey); 
            	byte[] encBytes = dcipher.doFinal(encryptedBytes);
            	
            	return encBytes;
               	
            } catch (Exception e) { 
        		throw new CryptoUtilException("0425711503", e.getMessage(), e);
            }
        }
        else
            throw new CryptoUtilException("0425711502", "encryptedBytes passed is null or empty.");
    }

    @Override
    public void genCSR(KeyPair RSAKeyPair, String dn, String sigAlg, String outFile)
    throws CryptoUtilException
    {
        throw new CryptoUtilException("0426011506", "Method genCSR is not supported by SunCrypter class.");
    }

    @Override
    public KeyPair genRSAKeypair(String alias)
    throws CryptoUtilException
    {
        throw new CryptoUtilException("0426011506", "Method genRSAKeypair is not supported by SunCrypter class.");
    }

    @Override
    public void handleImportJKS(String alias, String inFile, String jfilepass, String jkeyalias, String jkeypass)
    throws CryptoUtilException
    {
        throw new CryptoUtilException("0426011506", "Method handleImportJKS is not supported by SunCrypter class.");
    }

    @Override
    public void inject3DESKey(String key, String alias)
    throws CryptoUtilException
    {
        throw new CryptoUtilException("0426011506", "Method import3DESKey is not supported by SunCrypter class.");
    }

    @Override
    public void importCertificateReply(String alias, String filePath)
    throws CryptoUtilException
    {
        throw new CryptoUtilException("0426011506", "Method importCertificateReply is not supported by SunCrypter class.");
    }

    @Override
    public void importCertificates(String alias, String filePath)
    throws CryptoUtilException
    {
        throw new CryptoUtilException("0426011506", "Method importCertificates is not supported by SunCrypter class.");
    }

    @Override
    public void tearDown()
    {
        
    }

    @Override
    public String encryptUsing3DES(String plainText)
    	throws CryptoUtilException
    {
    	try
    	{
            // Checked inside the try, so this error is itself caught and rethrown as 0425611504
            // with its message kept.
            if(plainText == null || plainText.length()==0)
                throw new CryptoUtilException("0425611502","plainText passed is null or empty.");
        	SecretKey secKey = null;
	        byte[] filledKeyBytes = null;
	    	byte[] keyBytes = masterKey.getBytes();
	    	/* Bring the key to 24 bytes: shorter keys are repeated to fill 24 bytes,
	    	 * longer keys are hashed with SHA1 and padded to 24 bytes.
	    	 */
	
	    	int keyStringLength = 24;
	    	// Keys under 12 bytes are repeated whole and then truncated: a 5-byte key gives 24/5 =
	    	// 4 full copies (20 bytes) plus its first 4 bytes. An empty master key makes that
	    	// division throw, which is reported as 0425611504.
	    	if(keyBytes.length < keyStringLength)
	    	{
	    		filledKeyBytes = new byte[keyStringLength];
	    		if(keyBytes.length < (keyStringLength / 2))
	    		{
	    			int absoluteMultiple = (keyStringLength / keyBytes.length);
	    			int remainders = (keyStringLength % keyBytes.length);
	    			int pointer = 0;
	    			for(int i=0;i<absoluteMultiple;i++)
	    			{
	    				System.arraycopy(keyBytes, 0,filledKeyBytes, pointer, keyBytes.length);
	    				pointer += keyBytes.length;
	    			}// for ends
	    			if(remainders != 0)
	    			{
	    				System.arraycopy(keyBytes, 0, filledKeyBytes, pointer, remainders);
	    			}
	
	    		}// if ends
	    		else
	    		{
	    			// Keys of 12 to 23 bytes are copied once and then get their own first 24 - n
	    			// bytes appended: a 15-byte key gets its first 9 bytes appended.
	    			System.arraycopy(keyBytes, 0, filledKeyBytes, 0, keyBytes.length);
	    			System.arraycopy(keyBytes, 0, filledKeyBytes, keyBytes.length, (keyStringLength - keyBytes.length));
	    		}
	    	}// if ends
	    	else if(keyBytes.length > keyStringLength)
	    	{
	    		// Keys over 24 bytes are hashed with SHA-1 to 20 bytes, and the first 4 digest
	    		// bytes are appended to reach 24.
	    		MessageDigest algorithm = MessageDigest.getInstance("SHA1", "BC");
	    		algorithm.reset();
	    		algorithm.update(masterKey.getBytes());
	    		keyBytes = algorithm.digest();
	
	    		filledKeyBytes = new byte[keyStringLength];
	    		System.arraycopy(keyBytes, 0, filledKeyBytes, 0, keyBytes.length);
	    		System.arraycopy(keyBytes, 0, filledKeyBytes, keyBytes.length, (keyStringLength - keyBytes.length));
	    		// Pad extra bytes.
	    	}
	    	else if(keyBytes.length == keyStringLength)
	    	{
	    		// Exactly 24 bytes are used directly. The array is a fresh copy from getBytes, so
	    		// the in-place parity fix below does not touch masterKey.
	    		filledKeyBytes = keyBytes;
	    	}
	    	/*
	    	 * Now to ensure that the Key String which is passed is Parity adjusted
	    	 * for use as a 3DES Key
	    	 */
	    	if(!isParityAdjustedFor3DES(filledKeyBytes))
	    	{
	    		// adjustParityFor3DES returns nothing, so it changes filledKeyBytes in place
	    		// before the key spec is built.
	    		adjustParityFor3DES(filledKeyBytes);
	    	}
	    	
        	secKey = new SecretKeySpec(filledKeyBytes, "DESede");
        	Cipher ecipher = Cipher.getInstance(secKey.getAlgorithm(), "BC");
        	ecipher.init(Cipher.ENCRYPT_MODE, secKey);
        	// The plaintext is encoded with the platform default charset, and the cipher text is
        	// returned as uppercase hex, two characters per byte.
        	byte[] encBytes = ecipher.doFinal(plainText.getBytes());
        	return byteArrayToHexString(encBytes);	
    	}
    	catch(Exception e){
    		throw new CryptoUtilException("0425611504", e.getMessage(), e);
    	}    	
    }
    /**
     * Returns null for null or empty input rather than an empty string.
     */
    public static String byteArrayToHexString(byte[] in)
    {
        byte ch = 0x00;
        int i = 0;
        if (in == null || in.length <= 0)
            return null;
        String[] pseudo =
        { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };
        StringBuffer out = new StringBuffer(in.length * 2);

        // The masks matter because bytes are signed. For 0xFF, in[i] & 0xF0 cast to byte is -16,
        // and >>> 4 on the int -16 yields 0x0FFFFFFF, whose low byte is -1. The & 0x0F then gives
        // 15, selecting F instead of a negative index.
        while (i < in.length)
        {
            // First, find the 4 most significant bits
            ch = (byte) (in[i] & 0xF0);
            // Shift by 4 bits to get the value of the Most Significant Nibble.
            ch = (byte) (ch >>> 4);
            // We need a number between 0 and 15 hence,
            ch = (byte) (ch & 0x0F);
            out.append(pseudo[ch]);
            // Second, extract the last 4 bits, or less significant bits, by
            // AND'ing in to the value.
            ch = (byte) (in[i] & 0x0F);
            // No need to shift further, AND'ing with 00001111 would suffice.
            out.append(pseudo[ch]);
            i++;
        }
        String rslt = new String(out);
        return rslt;
    }

    @Override
    public Key getKey(String alias) throws CryptoUtilException {
    	throw new CryptoUtilException("0426011506", "Method getKey is not supported by SunCrypter class.");
    	
    }


}
