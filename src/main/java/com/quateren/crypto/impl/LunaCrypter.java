package com.quateren.crypto.impl;

import com.quateren.crypto.api.CryptoAPI;
import com.quateren.crypto.api.CryptoFactory;
import com.quateren.crypto.api.CryptoUtilConstants;
import com.quateren.crypto.api.CryptoUtilException;
import com.quateren.crypto.api.HSMCrypter;
import com.safenetinc.luna.LunaSlotManager;
import com.safenetinc.luna.provider.LunaCertificateX509;
import com.safenetinc.luna.provider.LunaProvider;
import com.safenetinc.luna.provider.key.LunaKey;
import com.safenetinc.luna.provider.key.LunaSecretKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import sun.security.pkcs.PKCS7;

/** 
 *                      LunaCrypter is an implementation of HSMCrypter and it leverages
 *                      the Safenet Luna HSM client library files.<br>
 *                      It uses "Luna" as the keystore provider and com.safenetinc.luna
 *                      as its driver.
 */

public class LunaCrypter extends HSMCrypter
{
	protected LunaSlotManager lunaSlotManager;

	static Logger logger = LogManager.getLogger(LunaCrypter.class);
	
	private String algorithm = "AES/CBC/PKCS5Padding";
    /**
	 * LunaCrypter constructor.
	 */	
	public LunaCrypter()
	{
		
	}
	
	/**
	 * @param slot slot of Luna driver
	 * @param b64EncPin Password for HSM 
	 * @param b64EncMasterKey
	 * @param isEncrypted
	 * @throws CryptoUtilException
	 */
	public LunaCrypter( int slot, String b64EncPin, String b64EncMasterKey, boolean isEncrypted ) throws CryptoUtilException
	{
		String decMasterKey = null;
		String decPin = null;
		
		if ( isEncrypted == true )
		{		
			CryptoAPI decrypter = CryptoFactory.getSunCrypter();
			decMasterKey = decrypter.decryptUsingMasterKeyb64( b64EncMasterKey );
			decPin = decrypter.decryptUsingMasterKeyb64( b64EncPin );			
		}
		else
		{
			decMasterKey = b64EncMasterKey;
			decPin = b64EncPin;
		}		
		
		init( slot, decMasterKey, decPin );
	}
	
	/**
	 * @param deviceName	HSM name. This is not used by LunaCrypter.
	 * @param devicePin		Password for HSM. 
	 * @param masterKeyLabel Label of the master key.
	 * @param deviceProps	Properties including storageSlot and algorithm name. e.g. <b>DES</b>, <b>AES</b>. LunaCrypter will use 
	 * 							algorithm/CBC/PKCS5Padding where algorithm name is taken from device configuration.
	 * @throws CryptoUtilException
	 */
	public void initialize( String deviceName, String devicePin, String masterKeyLabel, HashMap<String, Object> deviceProps )
									throws CryptoUtilException
	{		
		int slot = 1;
		
		if( deviceProps != null )
		{
			String slotStr = (String) deviceProps.get( "storageSlot" );
			if( slotStr != null )
			{
				try
				{
					slot = Integer.parseInt(slotStr);
				}
				catch( NumberFormatException e )
				{
					logger.log(Level.ERROR, "HSM Slot <"+slotStr+"> specified is invalid. Defaulting to Slot Number - " + slot );
				}			
			}
			else
			{
				logger.log(Level.INFO, "HSM Slot not specified. Defaulting to Slot Number - " + slot );
			}
			
			String algConfigStr = (String)deviceProps.get( "EncryptionAlgorithm" );
			if( algConfigStr != null && algConfigStr.length() != 0 )
			{
				algorithm = algConfigStr+"/"+"CBC/PKCS5Padding";
			}			
		}
		
		init( slot, masterKeyLabel, devicePin );
	}
	
	/**
	 * @param alias The entry name in the keystore. 
	 * @return keypair The RSA keypair
	 */
	public KeyPair genRSAKeypair( String alias ) throws CryptoUtilException
	{
		KeyPairGenerator keyGen = null;
		KeyPair RSAkeypair = null;
		
		try
		{
			keyGen = KeyPairGenerator.getInstance( "RSA", new LunaProvider() );
			keyGen.initialize( 2048 );
			RSAkeypair = keyGen.generateKeyPair(); 
			
			
			if( alias != null )
			{
				if( isExists( alias ) )
				{
					throw new CryptoUtilException( "0425211502", "Alias - " + alias + " already exists." );
				}
				
				LunaKey lkPrivate = (LunaKey)RSAkeypair.getPrivate();
				lkPrivate.MakePersistent( alias );				
			}			
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new CryptoUtilException( "0425211501", e.getMessage(), e );
		}		
		
		return( RSAkeypair );
	}
		
	/**
	 * Writes a PKCS#10 request for the key pair, signed on the HSM with its private key, as PEM.
	 * @param RSAKeyPair
	 * @param dn
	 * @param sigAlg signature algorithm; SHA1WithRSA when null
	 * @param outFile
	 * @throws CryptoUtilException
	 */
	public void genCSR( KeyPair RSAKeyPair, String dn, String sigAlg, String outFile ) throws CryptoUtilException
	{
		try
		{
			ContentSigner signer = new JcaContentSignerBuilder( sigAlg == null ? CryptoUtilConstants.SHA1WITHRSA : sigAlg )
									.setProvider( provider ).build( RSAKeyPair.getPrivate() );
			PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder( new X500Principal( dn ),
									RSAKeyPair.getPublic() ).build( signer );
			JcaPEMWriter writer = new JcaPEMWriter( new FileWriter( outFile ) );
			writer.writeObject( csr );
			writer.close();
		}
		catch( IOException e )
		{
			throw new CryptoUtilException( "0426311501", "File(" + outFile + ") cannot be written : " + e.getMessage(), e );
		}
		catch( Exception e )
		{
			throw new CryptoUtilException( "0426311502", e.getMessage(), e );
		}
	}

	/**
	 * @param alias The private key is imported in HSM with the name as given in this param alias.
	 * @param inFile The file containing JKS data.
	 * @param jfilepass Password for JKS file.
	 * @param jkeyalias Alias of the key need to be imported from jks file.
	 * @param jkeypass Password for the key need to be imported.
	 * @throws CryptoUtilException
	 * 
	 * Imports cert and private key in Luna HSM. The private key is persisted as 'alias' and the
	 * certificates of the chain, in path order, are imported with alias names as
	 * 'alias + "--cert" + index', where index starts at 0.<br>
	 * e.g. cert1.crt -- alias--cert0, cert2.crt -- alias--cert1, cert3.crt -- alias--cert2
	 */
	public void handleImportJKS( String alias, String inFile, String jfilepass,
							String jkeyalias, String jkeypass ) throws CryptoUtilException
	{
		
		File file = new File( inFile );
		Certificate[] certChain;
		try
		{
			KeyStore keystore = KeyStore.getInstance( KeyStore.getDefaultType() );
			try( FileInputStream is = new FileInputStream(file) )
			{
				keystore.load( is, jfilepass.toCharArray() );
			}
			Key privKey = keystore.getKey(jkeyalias, jkeypass.toCharArray());
			if( privKey != null )
			{
				PrivateKey privateKey = LunaKey.InjectPrivateKey( (PrivateKey)privKey );
				LunaKey lk = (LunaKey)privateKey;
				lk.MakePersistent( alias );
				System.out.println( "Key imported - alias -" + alias );
			}
			
			certChain = keystore.getCertificateChain(jkeyalias);
			if( certChain != null )
			{
				ArrayList certList = new ArrayList();
				for( int i = 0; i < certChain.length; i++ )
				{
					certList.add( certChain[i] );					
				}
				
				certList = CryptoAPIUtil.getCertsPathInOrder( certList );
				Iterator itr = certList.iterator();
				X509Certificate cert = null;
				int index = 0;
				while( itr.hasNext() )
				{
					cert = (X509Certificate)certList.get( index );
					itr.next();
					LunaCertificateX509 lunaCert = new LunaCertificateX509( cert );
					lunaCert.MakePersistent( alias + "--cert" + index );
					System.out.println( "Cert imported - alias -" + alias + "--cert" + index );
					index++;
				}
				
			}
		}
		catch (FileNotFoundException e)
		{
			throw new CryptoUtilException( "0425311501", "File(" + inFile + ") Not found : " + e.getMessage(), e );
		}
		catch( Exception e )
		{
			throw new CryptoUtilException( "0425311502", e.getMessage(), e );
		}
	}
	
	/**
	 * @param key Raw key string to be injected in HSM.
	 * @param alias Key entry name in HSM.
	 * @throws CryptoUtilException
	 */
	public void inject3DESKey( String key, String alias ) throws CryptoUtilException
	{
		try
		{
			byte[] filledKeyBytes = null;
			byte[] keyBytes = key.getBytes();
			
			if ( keyBytes.length < 24 )
			{
				filledKeyBytes = new byte[24];
				if( keyBytes.length < 12 )
				{
					int absoluteMultiple = 24/keyBytes.length;
					int remainders = 24%keyBytes.length;
					int pointer = 0;
					for( int i = 0; i < absoluteMultiple; i++ )
					{
						System.arraycopy( keyBytes, 0, filledKeyBytes, pointer, keyBytes.length  );
						pointer += keyBytes.length;
					}
					if( remainders != 0 ) 
					{
						System.arraycopy( keyBytes, 0, filledKeyBytes, pointer, remainders  );
					} 	
				}
				else
				{					
					System.arraycopy( keyBytes, 0, filledKeyBytes, 0, keyBytes.length );
				    System.arraycopy( keyBytes, 0, filledKeyBytes, keyBytes.length,
				    					filledKeyBytes.length-keyBytes.length );
				}
			}
			else if( keyBytes.length > 24 )
			{
				MessageDigest algorithm = MessageDigest.getInstance("SHA1",new LunaProvider());
				algorithm.reset();
				algorithm.update(key.getBytes());
				keyBytes = algorithm.digest();				
				filledKeyBytes = new byte[24];
				
				System.arraycopy( keyBytes, 0, filledKeyBytes, 0, keyBytes.length );
				System.arraycopy( keyBytes, 0, filledKeyBytes, keyBytes.length,
									filledKeyBytes.length-keyBytes.length );				
			}
			else if( keyBytes.length == 24 )
			{
				filledKeyBytes = keyBytes;
			}
			
			if( !isParityAdjustedFor3DES( filledKeyBytes ) )
			{
				adjustParityFor3DES( filledKeyBytes );	
			}
			
			SecretKey secKey = new SecretKeySpec( filledKeyBytes, "DESede" );
			keyStore.setKeyEntry( alias, secKey, null, null );
			LunaSecretKey.InjectSecretKey( secKey );
		}
		catch(Exception e)
		{
			throw new CryptoUtilException( "0425311503", e.getMessage(), e );
		}
	}	
	
	/**
	 * @param alias	Entry name in the keystore : chain of certs will be imported with alias name and --cert0, --cert1 ... as suffix.
	 * @param filePath	The file path, which contains certificate chain.
	 * @throws CryptoUtilException
	 */
	public void importCertificateReply( String alias, String filePath ) throws CryptoUtilException
	{
		try
		{
			PKCS7 pkcs7;
			try( FileInputStream fis = new FileInputStream( filePath ) )
			{
				pkcs7 = new PKCS7( fis );
			}
            X509Certificate[] certs = pkcs7.getCertificates();
            
            ArrayList certList = new ArrayList();
            for (int i=0; i<certs.length; i++) {
            	certList.add(certs[i]);
            	System.out.println(certs[i].getSubjectDN().getName());
            }
            
            ArrayList revList = CryptoAPIUtil.getCertsPathInOrder(certList);
            Iterator iter = revList.iterator();
            int index = 0;
            while (iter.hasNext())
            {
            	X509Certificate cert = (X509Certificate)iter.next();
            	LunaCertificateX509 lunaCert = new LunaCertificateX509( cert );
    			lunaCert.MakePersistent( alias     + "--cert" + index);

                index++;
            }
            System.out.println("CA Reply Imported Successfully.");
            
		}
		catch (FileNotFoundException e)
		{
			throw new CryptoUtilException( "0426211501", "Invalid File : " + filePath + " " + e.getMessage(), e );
		}
		catch(Exception e)
		{
			throw new CryptoUtilException( "0426211502", e.getMessage(), e );
		}
	}
	
	/**
	 * @param alias	Entry name in the keystore : the unique name of a key.
	 * @param filePath	certFileName, file path, which is P7 certificate chain.
	 * @throws CryptoUtilException
	 */
	public void importCertificates(String alias, String filePath) throws CryptoUtilException
	{
		try
		{
			PKCS7 pkcs7;
			try( FileInputStream fis = new FileInputStream( filePath ) )
			{
				pkcs7 = new PKCS7( fis );
			}
            X509Certificate[] certs = pkcs7.getCertificates();
            
            ArrayList certList = new ArrayList();
            for (int i=0; i<certs.length; i++) {
            	certList.add(certs[i]);
            	System.out.println(certs[i].getSubjectDN().getName());
            }
            
            ArrayList revList = CryptoAPIUtil.getCertsPathInOrder(certList);
            revList.iterator();
            X509Certificate cert = null;
            cert = (X509Certificate)revList.get( 0 );
            {
                LunaCertificateX509 lunaCert = new LunaCertificateX509( cert );
        		lunaCert.MakePersistent( alias );
                System.out.println( "Certificate Imported Successfully." );
            }            
		}
		catch (FileNotFoundException e)
		{
			throw new CryptoUtilException( "0425411501", "Invalid File : " + filePath + " " + e.getMessage(), e );
		}
		catch(Exception e)
		{
			throw new CryptoUtilException( "0425411502", e.getMessage(), e );
		}
	}

	/**
	 * @param key Key name of the HSM entry.
	 * @param plainBytes Raw plain text bytes which are to be encrypted
	 * @param isIvBytesPrefixed When this flag is set to true, the random iv bytes will be prefixed in the cipher
	 * @return byte array of encrypted bytes.
	 * @throws CryptoUtilException
	 */
	public byte[] encrypt( String key, byte[] plainBytes, boolean isIvBytesPrefixed ) throws CryptoUtilException
	{
		Key encKey = LunaKey.LocateKeyByAlias( key );
		if( encKey == null )
		{
			throw new CryptoUtilException( "0426011507", 
						"Alias " + key + " do not exist in HSM" );
		}
		
		try
		{
			String useAlg = algorithm;
			if( encKey.getAlgorithm() != null && !encKey.getAlgorithm().trim().equals("") )
			{
				useAlg = encKey.getAlgorithm()+"/"+"CBC/PKCS5Padding";
			}
			Cipher desCipher = Cipher.getInstance(useAlg, provider);
			byte[] useIvBytes = null;
						
			if( isIvBytesPrefixed == true )
			{
				desCipher.init( Cipher.ENCRYPT_MODE, encKey );
			}
			else
			{
				useIvBytes = new byte[desCipher.getBlockSize()];
				IvParameterSpec ivSpec = new IvParameterSpec( useIvBytes );
				desCipher.init( Cipher.ENCRYPT_MODE , encKey, ivSpec );
			}
			
			byte[] encryptedbytes = desCipher.doFinal( plainBytes );
			byte[] finalEncryptedBytes = null;

			if( isIvBytesPrefixed == true )
			{
				byte[] iv = desCipher.getIV();
				finalEncryptedBytes = new byte[iv.length + encryptedbytes.length];
				System.arraycopy( iv, 0, finalEncryptedBytes, 0, iv.length );
				System.arraycopy( encryptedbytes, 0, finalEncryptedBytes, iv.length, encryptedbytes.length );

			}
			else
			{
				finalEncryptedBytes = encryptedbytes;				
			}
			
			return( finalEncryptedBytes );
		}
        catch( Exception e)
		{			
			throw new CryptoUtilException( "0425611503", e.getMessage(), e );
		}        
	}

	public String encryptUsing3DES( String plainText ) throws CryptoUtilException {
		throw new CryptoUtilException( "0426011506", "Method encryptUsing3DES is not supported by LunaCrypter class." );
	}
	
	/**
	 * @param key to decrypt the cipher.
	 * @param encryptedBytes cipher of the plain text to be decrypted.
	 * @param isIvBytesPrefixed When this flag is set to true, the first cipher block size bytes will be considered as IV bytes.
	 * @return The byte array of the plain text 
	 * @throws CryptoUtilException
	 */
	public byte[] decrypt( String key, byte[] encryptedBytes, boolean isIvBytesPrefixed ) throws CryptoUtilException
	{
		Key encKey = LunaKey.LocateKeyByAlias( key );
		if( encKey == null )
		{
			throw new CryptoUtilException( "0426011507", 
						"Alias " + key + " do not exist in HSM" );
		}
		
		try
		{
			String useAlg = algorithm;
			if( encKey.getAlgorithm() != null && !encKey.getAlgorithm().trim().equals("") )
			{
				useAlg = encKey.getAlgorithm()+"/"+"CBC/PKCS5Padding";
			}
			
			Cipher desCipher = Cipher.getInstance(useAlg, provider);
			byte[] ivBytes = null;
			byte[] bytesToBeDecrypted = null; 
			
			if( isIvBytesPrefixed == true )
			{
				int ivLen = desCipher.getBlockSize();
				ivBytes = new byte[ivLen];
				System.arraycopy( encryptedBytes, 0, ivBytes, 0, ivLen );
				bytesToBeDecrypted = new byte[encryptedBytes.length-ivLen];
				System.arraycopy( encryptedBytes, ivLen, bytesToBeDecrypted, 0, bytesToBeDecrypted.length );
			}
			else
			{
				ivBytes = new byte[desCipher.getBlockSize()];
				bytesToBeDecrypted = encryptedBytes;
			}				
			
			IvParameterSpec iv = new IvParameterSpec( ivBytes );
			desCipher.init(Cipher.DECRYPT_MODE, encKey, iv);
			
			byte[] decryptedBytes = desCipher.doFinal( bytesToBeDecrypted );
			return( decryptedBytes );    
		}       
        catch( Exception e)
		{
			throw new CryptoUtilException( "0425711503", e.getMessage(), e );
		} 
	}

	/**
	 * @param alias The AES key and name as specified by alias in the keystore
	 * @return AES secret key.
	 * @throws CryptoUtilException
	 */
	public SecretKey genAESKey( String alias ) throws CryptoUtilException
	{
		try
		{
			KeyGenerator keygen = KeyGenerator.getInstance( "AES", provider );
			keygen.init( 128 );  
			LunaSecretKey key = (LunaSecretKey) keygen.generateKey();			
			
			if( alias != null )
			{
				if( isExists( alias ) )
				{
					throw new CryptoUtilException( "0425211502", "Alias - " + alias + " already exists." );
				}
				key.MakePersistent( alias );				
			}				
			return( key );            
		}
		catch( NoSuchAlgorithmException e )
		{
            throw new CryptoUtilException( "0425211501", e.getMessage(), e );
		}
	}
	
	/**
	 * @param alias The 3DES key and name as specified by alias in the keystore
	 * @return 3DES secret key.
	 * @throws CryptoUtilException
	 */
	public SecretKey gen3DESKey( String alias ) throws CryptoUtilException
	{
		return( super.gen3DESKey( alias ) );
	}
	
	/**
	 * Tear Down function.
	 */
	public void tearDown()
	{
		lunaSlotManager.logout();
	}	
	
	/**
	 * Get Key object for the key with the name as specified by alias.
	 * @param alias key alias name
	 * @return Key reference object.
	 * @throws CryptoUtilException If given alias do not exist.
	 */
	public Key getKey( String alias ) throws CryptoUtilException
	{
		Key key = LunaKey.LocateKeyByAlias( alias );
		if( key == null )
		{
			throw new CryptoUtilException( "0426011507",
					"Alias " + alias + " do not exist in HSM" );
		}
		
		return( key );
	}
	
	
	private void init( int slot, String decMasterKey, String decPin ) throws CryptoUtilException
	{
		masterKey = decMasterKey;
		lunaSlotManager	= LunaSlotManager.getInstance();	
		provider = new LunaProvider();
		
		Security.addProvider(new LunaProvider());
		try
		{
			
			int[] activeSlots = lunaSlotManager.getSlotList();
			logger.debug( "Number of active slots on HSM device is: " + activeSlots.length );

			
			if ( lunaSlotManager.login( slot, decPin) == false )
			{
				logger.info( "Login to HSM failed on Slot Number [" + slot + "]" );
				throw new CryptoUtilException( "0425111501", "Login to HSM failed on Slot Number [" + slot + "]" );
			}
			else
			{
				logger.info( "login into HSM device is successful on slot number [" + slot + "]" );
			}
			
			lunaSlotManager.setSecretKeysExtractable( false );
			keyStore = KeyStore.getInstance( "Luna" );
			keyStore.load(null , null );
		}
		catch( Exception e )
		{
			throw new CryptoUtilException( "0425111501", e.getMessage(), e );
		}
		
	}
}
