/*
 * Builds and holds a process-wide crypter for master-key encryption, reading its settings from the
 * crypto ini configuration, an optional hardware-crypter.properties resource and the encrypted
 * securestore.enc file. initVPASCryptoUtil and InitSigner feed getDeviceProperties into
 * initializeCrypter. initializeCrypter first reads the master key from the store with the default
 * software crypter. It then picks a software crypter, or a hardware crypter whose pin comes from
 * getHsmPin for any device other than blank, software or S/W. The result sits in the static
 * defaultCrypter, which the hardware paths of encrypt3DES64, decrypt3DES64 and getKeyValue use,
 * while standalone helpers hash and fill random bytes through the BouncyCastle provider.
 */
package com.quateren.crypto.impl;

import com.quateren.crypto.api.CryptoAPI;
import com.quateren.crypto.api.CryptoFactory;
import com.quateren.crypto.api.CryptoUtilException;
import com.quateren.crypto.api.HSMPinProvider;
import com.quateren.ini.parser.ConfigurationManager;
import com.quateren.ini.parser.IniConfiguration;
import com.quateren.ini.parser.IniSection;
import com.quateren.util.EnvUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public class SecureStoreUtil
{

    /**
     * Shared by every caller: it starts null, is replaced on each initVPASCryptoUtil(HashMap)
     * call, and is filled lazily by getKeyValue with firstKey false; encrypt3DES64 and
     * decrypt3DES64 with softSign false need it set first.
     */
    private static CryptoAPI defaultCrypter = null;
    static Logger Log = LogManager.getLogger(SecureStoreUtil.class);
    
    static
    {
        // Registers BouncyCastle once per class load so the "BC" lookups in hashDataB64 and
        // genRandom find the provider; without it they would fail with NoSuchProviderException.
        Security.addProvider(new BouncyCastleProvider());
    }
    
    public SecureStoreUtil()
    {
    
    }

    
    /**
     * SHA-1 over data.getBytes(), which uses the platform default charset, then Base64: the
     * 20-byte digest becomes a 28-character string ending in one '='. Null input returns null
     * rather than throwing.
     */
    public static String hashDataB64(String data)
        throws CryptoUtilException
    {
    	String hashString = null;
        if (data != null)
        {
            try
            {
            	MessageDigest md = MessageDigest.getInstance("SHA1", "BC");
            	md.update(data.getBytes());
            	byte[] hashBytes = md.digest();
            	byte[] b64HashBytes = Base64.encode(hashBytes);
            	hashString = new String(b64HashBytes);
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new CryptoUtilException("0426411001", "SHA1 is not supported by BouncyCastle provider.", e);
            }
            catch (NoSuchProviderException e)
            {
                throw new CryptoUtilException("0426411001", "BouncyCastle provider is not available.", e);
            }
        }
        
        return hashString;
    }
    
    public static String getProxyPAN(String data)
    {
        return null;
    }
    
    public static String getAttemptsPAN(String data)
    {
        return null;
    }
    
    /**
     * Overwrites buf in place with bytes from a new SHA1PRNG instance on each call; null is
     * ignored and a zero-length array is left as is.
     */
    public static void genRandom(byte[] buf)
        throws CryptoUtilException
    {
        if (buf != null)
        {
            try
            {
            	SecureRandom.getInstance("SHA1PRNG", "BC").nextBytes(buf);
            	
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new CryptoUtilException("0426411002", "Failed to generate random bytes. Algoritm SHA1PRNG not supported bu Bouncy Castle.", e);
            }
            catch (NoSuchProviderException e)
            {
                throw new CryptoUtilException("0426411002", "BouncyCastle provider is not available.", e);
            }
        }
    }
    
    public static int genRandomInteger()
    {
        return 0;
    }
    
    /**
     * Sets up the crypter of the device named (the ini's device when none is named), whose pin
     * comes from the pin provider; 0 when that worked, else -1.
     */
    public static int InitSigner(String pin, int sessions, String device)
    {
        try
        {
            // A blank name defers to initVPASCryptoUtil(), which reads the device from the ini
            // section; a given name builds its properties directly, so the ini device section is
            // then not copied. Only CryptoUtilException becomes -1; other exceptions reach the
            // caller.
            if(device == null || device.trim().length() == 0)
                initVPASCryptoUtil();
            else
                initVPASCryptoUtil(getDeviceProperties(device));
            return 0;
        }
        catch(CryptoUtilException e)
        {
            Log.error("Failed to initialize the crypter of device ["+device+"]. ErrorMessage - "+e.getMessage(), e);
            return -1;
        }
    }
    
    public static int InitSigner2(String pin, int sessions, String device, String keyLabel)
    {
        return 0;
    }

    public static String encrypt3DES64(String keyName, String msg, boolean softSign)
    	throws CryptoUtilException
    {
        // Software uses the named key; hardware the crypter that initVPASCryptoUtil or InitSigner set up.
        CryptoAPI crypter = softSign ? CryptoFactory.getDBUtilSoftwareCrypter(keyName,false) : defaultCrypter;
        return crypter.encryptUsingMasterKeyb64( msg);
    }
    
    public static byte[] decrypt3DES64(String keyName, String encodedMsg, boolean softSign)
    	throws CryptoUtilException

    {
        // In software mode keyName is handed to the factory in the place where initializeCrypter
        // hands the master key value, not used as a store lookup name. The decrypted string is
        // turned back into bytes with the platform default charset.
        CryptoAPI crypter = softSign ? CryptoFactory.getDBUtilSoftwareCrypter(keyName,false) : defaultCrypter;
        return crypter.decryptUsingMasterKeyb64(encodedMsg).getBytes();
    }
    
    public static String decrypt3DES64NonDb(String keyName, String encodedMsg, boolean softSign, boolean padData)
    {
        return null;
    }
    
    public static String encryptPKI(byte[] cert, String msg)
    {
        return null;
    }
    
    public static String decryptPKI(byte[] cert, byte[] key, String encrMsg)
    {
        return null;
    }

    /**
     * Assembles the property map handed to initializeCrypter and getHsmPin. With a name, only
     * HSMDevice is seeded; without one, all values of the ini device section are copied. For a
     * hardware name the pkcs11 module section must exist and is copied over, then prefixed entries
     * from hardware-crypter.properties are added last, so they win on equal keys.
     */
    static HashMap<String, Object> getDeviceProperties(String DeviceName) throws CryptoUtilException 
    {
    	HashMap<String, Object> deviceProps = new HashMap<String, Object>();
    	
		IniConfiguration configuration = ConfigurationManager.getIniConfiguration("quateren-crypto-lib");
        IniSection deviceNameSection = configuration.getSection("quateren/crypto/device");
    	// If no device name is passed, take the values of the device section, if any.
        // If deviceName is passed, put it in props and check for other properties.
        if(DeviceName != null && DeviceName.trim().length() != 0)
        {
        	deviceProps.put("HSMDevice", DeviceName);
        }
        else if(deviceNameSection != null)
        {
        	deviceProps.putAll(deviceNameSection.getValues());
        }
		
		// Check if the hardware configuration section is available or not.
		// If it is available, read all the property values defined in the section and put them in deviceProps.
		if(DeviceName != null && DeviceName.trim().length() != 0 && !"software".equals(DeviceName) && !"S/W".equals(DeviceName))
		{
            //Checking if the passed DeviceName has a specification for it in ini section
            Log.debug("Hardware Device Name is specified as ["+DeviceName+"]");
            
            // The section name is built from the raw device name, e.g. device hsm1 needs section
            // crypto/pkcs11modules/hsm1; without it the method throws 0426511006.
            String pkcs11SectionName = "crypto/pkcs11modules/" + DeviceName;
            IniSection hsmSection = configuration.getSection(pkcs11SectionName);
            if(hsmSection == null)
            {
            	throw new CryptoUtilException("0426511006", "Hardware configuration section ["+pkcs11SectionName+"] missing.");
            }
            else
            {
                Log.debug("PKCS11 Hardware Configuration section found for ["+DeviceName+"]");
                
                deviceProps.putAll(hsmSection.getValues());
            }
            
            InputStream hardwarePropsFin = null;
            Properties hardwareprops = new Properties();
            // Defaults in case hardware-crypter.properties is not present.
            hardwareprops.put("chrysalis.HSMCryptoModuleClass", "com.quateren.crypto.impl.LunaCrypter");
            hardwareprops.put("chrysalis.EncryptionAlgorithm", "DESede");
            hardwareprops.put("nfast.HSMCryptoModuleClass", "com.quateren.crypto.impl.NCipherCrypter");
            hardwareprops.put("nfast.EncryptionAlgorithm", "DESede");

            try
            {
            	// Looked up on the thread context class loader. An absent resource leaves only the
            	// built-in defaults, and load overwrites any default with the same key. Read
            	// errors are logged and the defaults kept.
            	hardwarePropsFin = Thread.currentThread().getContextClassLoader().getResourceAsStream("hardware-crypter.properties");
            	if(hardwarePropsFin != null)
            	{
            		hardwareprops.load(hardwarePropsFin);
            	}
            }
            catch (IOException ex)
            {
            	Log.error("Error reading hardware-crypter.properties. ErrorMessage - "+ex.getMessage());
            	Log.debug("Error reading hardware-crypter.properties. ", ex);
            }
            finally
            {
            	if(hardwarePropsFin != null)
                {
                	try
                	{
                		hardwarePropsFin.close();
                	}
                	catch(IOException fex)
                	{}
                }
            }
            
            // Only keys that start with the device name are copied, with the name and one
            // separator character cut off: for device hsm1, hsm1.EncryptionAlgorithm=AES lands as
            // EncryptionAlgorithm=AES. The built-in defaults thus reach the map only when the
            // device name is a prefix of their keys.
            Set<Object> hardwarePropsKeySet = hardwareprops.keySet();
            Iterator iterator = hardwarePropsKeySet.iterator();
            while(iterator.hasNext())
            {
            	String hardwarePropsKeyName = (String) iterator.next();
            	//iterate through hardwarePropsKeySet and put those key values in deviceProps 
            	// whose key name starts with the Device Name.
                if(hardwarePropsKeyName.startsWith(DeviceName))
                {
                    // Remove Prefix of DeviceName from entries in hardware-crypter.properties
                	deviceProps.put(hardwarePropsKeyName.substring(DeviceName.length()+1), hardwareprops.getProperty(hardwarePropsKeyName));
                }	
            }
		}
		
		return deviceProps;
	}

    
    /**
     * Reads HSMDevice from the ini device section and initialises from its properties. With no
     * section the name stays S/W, giving the map {HSMDevice=S/W} and so a software crypter. If the
     * section yields a null or blank name, getDeviceProperties copies the whole section instead.
     */
    public static boolean initVPASCryptoUtil()
       throws CryptoUtilException
    {
        Log.debug("Starting to initialize SecureStoreUtil.");
        
        IniConfiguration configuration = ConfigurationManager.getIniConfiguration("quateren-crypto-lib");
        IniSection hsmSection = configuration.getSection("quateren/crypto/device");
        
        String deviceName = "S/W";
        
        // Get HSM Device Name
        if(hsmSection != null)
        {
        	deviceName = hsmSection.getStringValue("HSMDevice");
        }
        
        return initVPASCryptoUtil(getDeviceProperties(deviceName));
    }
    
    public static boolean initVPASCryptoUtil(HashMap<String, Object> deviceProps)
    throws CryptoUtilException
    { 
        // Replaces the shared crypter only after initializeCrypter succeeds; on an exception the
        // previous one stays. Returns true or throws, never false.
        defaultCrypter = initializeCrypter(deviceProps);
        return true;
    }
 
    
    public static String getKeyValue(String lookUpName, boolean firstKey)
    	throws CryptoUtilException
    {
        // With firstKey true a fresh default software crypter is used, and the local variable
        // shadows the static field, so the shared crypter is untouched. With firstKey false the
        // shared crypter is used, built as a software crypter from the store's master key if none
        // was set; the matching line pair must then decrypt under that crypter.
        if(firstKey){
            CryptoAPI defaultCrypter = CryptoFactory.getDBUtilSoftwareCrypter();
			return getValueFromSecureStore(defaultCrypter, lookUpName);
        }else{
            if(defaultCrypter == null)
            	defaultCrypter = initializeCrypter(null);
            return getValueFromSecureStore(defaultCrypter, lookUpName);
        }    	
    }
    
    
    public static String getMasterKeyLabel()
    	throws CryptoUtilException
    {
        // The empty name becomes EncryptKeyName in getValueFromSecureStore, so this returns the
        // same stored value that initializeCrypter uses as the master key.
        return getKeyValue("", true);
    }


	public static CryptoAPI getDefaultCrypter() {
		return defaultCrypter;
	}
	
	public static boolean isSoftware(String deviceName) {
		
    	// True for null, blank, software and S/W. The comparison is case-sensitive, so Software or
    	// SW count as hardware device names. getDeviceProperties uses the same test inline.
    	if(deviceName != null && deviceName.trim().length() != 0 && !"software".equals(deviceName) && !"S/W".equals(deviceName))
    		return false;
    	else
    		return true;
		
	}
	
	/**
	 * Initializes the crypter for use. Set up all the properties and underlying components so that encryption and 
	 * decryption functions work smoothly.
	 * 
	 * @param deviceProps the properties from ini files that define the crypter to be used.
	 * @return Returns the crypter initialized by default.
	 * @throws CryptoUtilException when any error occurs during initialization of crypter. 
	 */
    static CryptoAPI initializeCrypter(HashMap<String, Object> deviceProps)
	    throws CryptoUtilException
    {
        CryptoAPI crypter = null;
        
        CryptoAPI SoftwareCrypter = CryptoFactory.getDBUtilSoftwareCrypter();
        // A null lookup name reads the EncryptKeyName entry, decrypted with the factory's default
        // software crypter. This runs before any device check, so even hardware setup needs a
        // readable store.
        String MasterKey = getValueFromSecureStore(SoftwareCrypter, null);
        
        if(MasterKey == null)
        {
        	Log.error("Master key not found in securestore.enc. Please initialize the same using dbutil.");
            throw new CryptoUtilException("0426511003", "Master key not found in securestore.enc. Please initialize the same using dbutil.");
        }
    	         
         boolean isSoftwareBased = false;
        if(deviceProps != null)
        {
        	 String deviceName = (String) deviceProps.get("HSMDevice");
        	 if(isSoftware(deviceName)) 
             {
            	 Log.info("All Encryption/Decryption operations will be Software based.");
            	 isSoftwareBased = true;
             }         	 
        	 else 
        	 {
        		 Log.info("All Encryption/Decryption operations will be Hardware based. Device used is ["+deviceName+"]");
             	 // Fetched before the crypter is built; a provider failure aborts the whole
             	 // initialisation with 0426511009.
             	 String hsmPin = getHsmPin(deviceName, deviceProps);
             	 Log.debug("Successfully obtained HSM Pin");

                 // A missing algorithm is written back as DESede into the caller's map, so the
                 // factory and later users of the same map see it.
                 String algConfigStr = (String) deviceProps.get("EncryptionAlgorithm");

                 if(algConfigStr == null || algConfigStr.length() == 0)
                 {
                 	algConfigStr = "DESede";
                 	deviceProps.put("EncryptionAlgorithm", "DESede");
                 }

                 Log.debug("All Encryption/Decryption operations will use ["+algConfigStr+"] algorithm");
                 String className = (String)deviceProps.get("HSMCryptoModuleClass");
                 
                 Log.info("Successfully initialized Crypter corresponding to device ["+deviceName+"]");
                 crypter = CryptoFactory.getDBUtilHSMCrypter(deviceName, className, hsmPin, 
                		 MasterKey, deviceProps);
         }
        } 
        else
        {
       	 Log.info("All Encryption/Decryption operations will be Software based.");
         isSoftwareBased = true;
        }
        
        // Reached both for a null map and for a software device name; the software crypter is
        // keyed with the master key read above.
        if(isSoftwareBased)
        {
       	 Log.info("Successfully initialized Software Crypter");       
       	 crypter = CryptoFactory.getDBUtilSoftwareCrypter(MasterKey,false);         	 
        }
       
        return crypter;
    }

    
    /**
     * The pin provider class comes from the map whenever one is given, even if the map lacks the
     * key; otherwise it comes from the ini device section, and a blank or absent value falls back
     * to DefaultHSMPinProvider. The class is loaded by name and needs a public no-arg constructor,
     * and any failure, including one thrown by getHSMPin, is rethrown as 0426511009. For a named
     * device the map holds no ini device section values, so the class must come from the pkcs11
     * section or the properties resource.
     */
    public static String getHsmPin(String deviceName, HashMap<String, Object> additionalProps)
    	throws CryptoUtilException
    {
    	String defaultPinProvider = "com.quateren.crypto.impl.DefaultHSMPinProvider";
    	String pinProviderClassName = null;
    	Class klass = null;
    	if(additionalProps != null)
    	{
    		pinProviderClassName = (String)additionalProps.get("HSMPinProviderClassName");
    	}
    	else
    	{
	    	IniConfiguration configuration = ConfigurationManager.getIniConfiguration("quateren-crypto-lib");
	        IniSection hsmSection = configuration.getSection("quateren/crypto/device");
	        
	        if(hsmSection != null)
	        {
	        	pinProviderClassName = hsmSection.getStringValue("HSMPinProviderClassName");
	        }
    	}
    	
        if(pinProviderClassName != null && pinProviderClassName.length() != 0)
        {
            Log.debug("HSMPinProviderClassName configuration found. Using ["+pinProviderClassName+"] to get HSM Pin.");                 
        }
        else
        {
        	pinProviderClassName = defaultPinProvider;
        }

        try
        {
            klass = Class.forName(pinProviderClassName);
            HSMPinProvider pinProvider = (HSMPinProvider)klass.newInstance();

            return pinProvider.getHSMPin(deviceName, additionalProps);
        }
        catch(Exception e)
        {
            Log.error("Failed to get HSM Pin Using Pin Provider Class - ["+pinProviderClassName+"]",e);
            throw new CryptoUtilException("0426511009", "Failed to get HSM Pin Using Pin Provider Class - ["+pinProviderClassName+"]", e);
        }
    }

        

    private static String getValueFromSecureStore(CryptoAPI crypter, String lookUpName)
    	throws CryptoUtilException
    {
        if(lookUpName == null || lookUpName.trim().equals("")){
            lookUpName = "EncryptKeyName";
        } 
    	FileReader frdr = null;
    	BufferedReader bir = null;
    	    	                
    	try {
        	String quateren_Home = EnvUtils.getQuaterenHomePath();   
        	if(quateren_Home == null){
            	throw new CryptoUtilException("0426511004", "QUATEREN_HOME environment variable is not set");
            }
        	String file =  quateren_Home +"/conf/securestore.enc";
            frdr = new FileReader(file);
            bir = new BufferedReader(frdr);
            
            // The store holds pairs of lines: an encrypted name followed by its encrypted value.
            String line;
			while ((line = bir.readLine()) != null) {

    			String keyNameFromSecureStoreEnc = null;

    			try
    			{
    				// A name line that does not decrypt under this crypter is skipped together
    				// with its value line, so entries written under other keys are passed over
    				// rather than failing the scan.
    				keyNameFromSecureStoreEnc = crypter.decryptUsingMasterKeyb64(line, true);
    			}
    			catch(Exception e){
    				bir.readLine();
            		continue;
                }
    			
	    		if (lookUpName.equals(keyNameFromSecureStoreEnc)) {
	    			line = bir.readLine();
	    			String retValue = crypter.decryptUsingMasterKeyb64(line, true);
	    			return retValue;
	    		}
	    		// Skips the value line of a non-matching pair so the next read lands on a name
	    		// line.
	    		bir.readLine();
    		}
    		return null;
    	} catch (FileNotFoundException ex) {
            Log.error("securestore.enc is not found. Please initialize the same using dbutil.", ex);
            throw new CryptoUtilException("0426511001", "securestore.enc is not found. Please initialize the same using dbutil.", ex);
        } catch (IOException ex) {
            Log.error("securestore.enc could not be read. Please re-initialize the same using dbutil.", ex);
            throw new CryptoUtilException("0426511002", "securestore.enc could not be read. Please re-initialize the same using dbutil.", ex);
        } finally{
			if(bir != null)
        	try {
          	    bir.close();
          	} catch (IOException e) {
          	    Log.error("securestore.enc could not be closed.", e);
          	}        	
			if(frdr != null)
        	try {
          	    frdr.close();
          	} catch (IOException e) {
          	    Log.error("securestore.enc reader could not be closed.", e);
          	}
	    }		
        
    }
}
