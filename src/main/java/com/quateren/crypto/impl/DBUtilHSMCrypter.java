package com.quateren.crypto.impl;

import com.quateren.crypto.api.CryptoUtilException;
import com.quateren.crypto.api.HSMCrypter;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *                      DBUtilHSMCrypter is the HSMCrypter of any PKCS#11 device that names no
 *                      crypter class of its own: the JDK's SunPKCS11 provider on the device's
 *                      sharedLibrary and storageSlot, the token's key store opened with the pin,
 *                      the master key found there by its label.
 */
public class DBUtilHSMCrypter extends HSMCrypter
{
	static Logger logger = LogManager.getLogger(DBUtilHSMCrypter.class);

	private String algorithm = "DESede/CBC/PKCS5Padding";

	public DBUtilHSMCrypter()
	{

	}

	/**
	 * @param deviceName	HSM name, the name of the provider.
	 * @param devicePin		Pin of the token.
	 * @param masterKeyLabel Label of the master key.
	 * @param deviceProps	sharedLibrary (the PKCS#11 library), storageSlot (its slot id) and
	 * 							EncryptionAlgorithm (default DESede).
	 * @throws CryptoUtilException
	 */
	public void initialize( String deviceName, String devicePin, String masterKeyLabel, HashMap<String, Object> deviceProps )
									throws CryptoUtilException
	{
		String library = (deviceProps == null) ? null : (String) deviceProps.get( "sharedLibrary" );
		if( library == null || library.trim().length() == 0 )
		{
			throw new CryptoUtilException( "0426511006", "sharedLibrary of device [" + deviceName + "] is not configured." );
		}
		String slotStr = (String) deviceProps.get( "storageSlot" );
		int slot;
		try
		{
			slot = Integer.parseInt( slotStr.trim() );
		}
		catch( Exception e )
		{
			throw new CryptoUtilException( "0426511007", "HSM Slot <" + slotStr + "> of device [" + deviceName + "] is invalid." );
		}
		String algConfigStr = (String) deviceProps.get( "EncryptionAlgorithm" );
		if( algConfigStr != null && algConfigStr.length() != 0 )
		{
			algorithm = algConfigStr + "/" + "CBC/PKCS5Padding";
		}

		try
		{
			provider = Security.getProvider( "SunPKCS11" ).configure( "--name=" + deviceName + "\nlibrary=" + library.trim()
										+ "\nslot=" + slot );
		}
		catch( Exception e )
		{
			throw new CryptoUtilException( "0426511005", "HSM Slot <" + slot + "> of device [" + deviceName + "] cannot be used : "
										+ e.getMessage(), e );
		}
		try
		{
			keyStore = KeyStore.getInstance( "PKCS11", provider );
		}
		catch( Exception e )
		{
			throw new CryptoUtilException( "0426511008", e.getMessage(), e );
		}
		try
		{
			keyStore.load( null, devicePin.toCharArray() );
			logger.info( "login into HSM device [" + deviceName + "] is successful on slot number [" + slot + "]" );
		}
		catch( Exception e )
		{
			throw new CryptoUtilException( "0425111501", "Login to HSM device [" + deviceName + "] failed on slot number ["
										+ slot + "] : " + e.getMessage(), e );
		}
		masterKey = masterKeyLabel;
	}

	public byte[] encrypt( String key, byte[] plainBytes, boolean isIvBytesPrefixed ) throws CryptoUtilException
	{
		Key encKey = getKey( key );
		try
		{
			Cipher cipher = getCipher( encKey );
			byte[] ivBytes = new byte[cipher.getBlockSize()];
			if( isIvBytesPrefixed == true )
			{
				new SecureRandom().nextBytes( ivBytes );
			}
			cipher.init( Cipher.ENCRYPT_MODE, encKey, new IvParameterSpec( ivBytes ) );
			byte[] encryptedbytes = cipher.doFinal( plainBytes );
			if( isIvBytesPrefixed == false )
			{
				return( encryptedbytes );
			}
			byte[] finalEncryptedBytes = new byte[ivBytes.length + encryptedbytes.length];
			System.arraycopy( ivBytes, 0, finalEncryptedBytes, 0, ivBytes.length );
			System.arraycopy( encryptedbytes, 0, finalEncryptedBytes, ivBytes.length, encryptedbytes.length );
			return( finalEncryptedBytes );
		}
		catch( Exception e )
		{
			throw new CryptoUtilException( "0425611503", e.getMessage(), e );
		}
	}

	/**
	 * @param isIvBytesPrefixed When this flag is set to true, the first cipher block size bytes will be considered as IV bytes.
	 */
	public byte[] decrypt( String key, byte[] encryptedBytes, boolean isIvBytesPrefixed ) throws CryptoUtilException
	{
		Key encKey = getKey( key );
		try
		{
			Cipher cipher = getCipher( encKey );
			int ivLen = isIvBytesPrefixed ? cipher.getBlockSize() : 0;
			byte[] ivBytes = new byte[cipher.getBlockSize()];
			System.arraycopy( encryptedBytes, 0, ivBytes, 0, ivLen );
			cipher.init( Cipher.DECRYPT_MODE, encKey, new IvParameterSpec( ivBytes ) );
			return( cipher.doFinal( encryptedBytes, ivLen, encryptedBytes.length - ivLen ) );
		}
		catch( Exception e )
		{
			throw new CryptoUtilException( "0425711503", e.getMessage(), e );
		}
	}

	/**
	 * @return the token's cipher for the key's own algorithm, else the configured one, in CBC mode
	 */
	private Cipher getCipher( Key encKey ) throws Exception
	{
		String useAlg = algorithm;
		if( encKey.getAlgorithm() != null && !encKey.getAlgorithm().trim().equals("") )
		{
			useAlg = encKey.getAlgorithm() + "/" + "CBC/PKCS5Padding";
		}
		return( Cipher.getInstance( useAlg, provider ) );
	}

	/**
	 * @return the secret key stored on the token under alias
	 * @throws CryptoUtilException If given alias do not exist.
	 */
	public Key getKey( String alias ) throws CryptoUtilException
	{
		Key key = null;
		try
		{
			key = keyStore.getKey( alias, null );
		}
		catch( Exception e )
		{
			logger.debug( "Key " + alias + " cannot be read from HSM", e );
		}
		if( key == null )
		{
			throw new CryptoUtilException( "0426011507", "Alias " + alias + " do not exist in HSM" );
		}
		return( key );
	}

	public String encryptUsing3DES( String plainText ) throws CryptoUtilException
	{
		throw new CryptoUtilException( "0426011506", "Method encryptUsing3DES is not supported by DBUtilHSMCrypter class." );
	}

	public void genCSR( KeyPair RSAKeyPair, String dn, String sigAlg, String outFile ) throws CryptoUtilException
	{
		throw new CryptoUtilException( "0426011506", "Method genCSR is not supported by DBUtilHSMCrypter class." );
	}

	public KeyPair genRSAKeypair( String alias ) throws CryptoUtilException
	{
		throw new CryptoUtilException( "0426011506", "Method genRSAKeypair is not supported by DBUtilHSMCrypter class." );
	}

	public void handleImportJKS( String alias, String inFile, String jfilepass, String jkeyalias, String jkeypass )
									throws CryptoUtilException
	{
		throw new CryptoUtilException( "0426011506", "Method handleImportJKS is not supported by DBUtilHSMCrypter class." );
	}

	public void importCertificateReply( String alias, String filePath ) throws CryptoUtilException
	{
		throw new CryptoUtilException( "0426011506", "Method importCertificateReply is not supported by DBUtilHSMCrypter class." );
	}

	public void importCertificates( String alias, String filePath ) throws CryptoUtilException
	{
		throw new CryptoUtilException( "0426011506", "Method importCertificates is not supported by DBUtilHSMCrypter class." );
	}

	public void inject3DESKey( String key, String alias ) throws CryptoUtilException
	{
		throw new CryptoUtilException( "0426011506", "Method inject3DESKey is not supported by DBUtilHSMCrypter class." );
	}

	/**
	 * Not implemented: the provider's sessions end with the JVM.
	 */
	public void tearDown()
	{
	}
}
