/*
 * Builds a TLS SSLSocketFactory from a trust store and a key store, read either from an SSLConfig
 * object or from a Map of named settings. Each store comes from a keystore URL or, when a byte
 * array is present, from bytes passed through KeyStoreBuilder. Data flows from the keystore to a
 * trust or key manager factory, then into an SSLContext, whose socket factory is returned. Checked
 * failures along the way are logged and rethrown as ConfigurationException, which the methods
 * declare nowhere, so callers see one unchecked type.
 */
package com.quateren.util.net;

import com.quateren.crypto.KeyStoreBuilder;
import com.quateren.exception.ConfigurationException;
import com.quateren.pool.config.SSLConfig;
import com.quateren.util.MapUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 
 * Utility methods for building SSLSocketFactory instances from SSLConfig
 * properties.
 * 
 */
public class SSLConfigUtil
{
	/**
	 * Shared by every static method. It logs each completed step at info level and each failure at
	 * error level before the failure is rethrown.
	 */
	private static Logger logger =
           LogManager.getLogger(SSLConfigUtil.class);

    /**
     * Returns SSLSocketFactory
     */
    public static SSLSocketFactory getSSLSocketFactory(SSLConfig config)
    {
        KeyManagerFactory keyManagerFactory = null;
        TrustManagerFactory trustManagerFactory = null;

		// if trust store byte array doesn't exists
		if ( (config.getTrustStoreByteArray() ) == null)
		{
			// With no trust-store bytes, the store is read from the configured URL. When bytes are
			// present they take precedence and the URL is ignored.
			trustManagerFactory = getTrustManagerFactory(config.getTrustStoreType(),
                			                                 config.getTrustStoreURL(),
                			                                 config.getTrustStoreAlgorithm());
		}		
		else
		{
			// Byte-array trust stores are loaded without a passphrase, the same as URL trust
			// stores.
			trustManagerFactory = getTrustManagerFactory(config.getTrustStoreType(),
                                         			     config.getTrustStoreByteArray(),
                                         			     config.getTrustStoreAlgorithm());
		}
        
		// if byte array doesn't exists then read key store
		if ( (config.getKeyStoreByteArray() ) == null)
		{
			// Create key manager factory
        	keyManagerFactory = getKeyManagerFactory(config.getKeyStoreType(),
        	                                         config.getKeyStoreURL(),
        	                                         config.getKeyStorePassphrase(),
        	                                         config.getKeyStoreAlgorithm());
    	}
		else
		{
        	// The key-store passphrase both opens the store and recovers its private keys. A null
        	// passphrase fails with NullPointerException in toCharArray before any store is read.
        	keyManagerFactory = getKeyManagerFactory(config.getKeyStoreType(),
        	                                         config.getKeyStoreByteArray(),
        	                                         config.getKeyStorePassphrase(),
        	                                         config.getKeyStoreAlgorithm());
    	}
		
        // The trust manager factory is built before the key manager factory, so a bad trust store
        // fails before the key store is ever opened.
        return getSSLSocketFactory(trustManagerFactory, keyManagerFactory);
    }

    /**
     * Returns SSLSocketFactory	
     */
    public static SSLSocketFactory getSSLSocketFactory(Map params)
    {
        //
        // Installing a security provider, so that SSL(SSLContext) is available 
        //
        String defaultProviderClassname = "com.sun.net.ssl.internal.ssl.Provider"; 

        // Optional provider class names, with null as the default when the entry is missing.
        String[] securityProviderClassnames 
                        = MapUtils.getStringArray(params, 
                                                  "securityProviderClassnames", 
                                                  null);

        // A null or missing list adds no providers. Security.addProvider appends each one at the
        // lowest preference and skips one already installed under the same name; a class that
        // cannot be loaded is skipped.
        for(int i=0; 
            securityProviderClassnames !=null && i<securityProviderClassnames.length; 
            i++)
        {
            // Providers are appended in list order, so an earlier name gets higher preference than
            // a later one among those added here. This choice can affect which provider
            // SSLContext.getInstance picks below.
            Provider provider = getSecurityProvider(securityProviderClassnames[i]);
            if (provider != null)
                Security.addProvider(provider);
        }
        //
        // The TrustManagerFactory object to be used for initializing the SSLContext object. 
        //
        String trustManagerKeyStoreType = MapUtils.getString(params, "trustStoreType", "JKS");
        // Missing entries fall back to a JKS store and the SunX509 algorithm, for the trust
        // managers here and for the key managers below.
        String trustManagerAlgorithm = MapUtils.getString(params, "trustStoreAlgorithm", "SunX509");
        String trustManagerKeyStoreURLSpec = "file:///c:/quateren/trustMgrKeyStore.jks";

        KeyManagerFactory keyManagerFactory = null;
        TrustManagerFactory trustManagerFactory = null;

        // if trust store byte array doesn't exists
		if ( (params.get("trustStoreByteArray") ) == null)
		{
			// The trustStoreURL entry is read only when no trust-store bytes are present. If it is
			// also missing, a fixed local file URL is used.
			trustManagerKeyStoreURLSpec = MapUtils.getString(params, "trustStoreURL", "file:///c:/quateren/trustMgrKeyStore.jks");
			trustManagerFactory = getTrustManagerFactory(trustManagerKeyStoreType, trustManagerKeyStoreURLSpec, trustManagerAlgorithm);
		}		
		else
		{
			// The map value must be a byte[]; any other type fails here with ClassCastException.
			trustManagerFactory = getTrustManagerFactory(trustManagerKeyStoreType, 
                											(byte[])params.get("trustStoreByteArray"), 
                											trustManagerAlgorithm);
		}
        //
        // The KeyManagerFactory object to be used for initializing the SSLContext object.
        //                        
        String keyManagerKeyStoreType =  MapUtils.getString(params, "keyStoreType", "JKS");
        // A missing passphrase falls back to a built-in default rather than failing.
        String keyManagerKeyStorePassphrase = MapUtils.getString(params, "keyStorePassphrase", "123456");
        String keyManagerAlgorithm = MapUtils.getString(params, "keyStoreAlgorithm", "SunX509");
        String keyManagerKeyStoreURLSpec = "file:///c:/quateren/keyMgrKeyStore.jks";

        // if key store byte array doesn't exists
        if ( (params.get("keyStoreByteArray") ) == null)
        {
        	// Same precedence as the trust store: bytes win over the URL, and a missing
        	// keyStoreURL falls back to a fixed local file URL.
        	keyManagerKeyStoreURLSpec = MapUtils.getString(params, "keyStoreURL", "file:///c:/quateren/keyMgrKeyStore.jks");

        	keyManagerFactory = getKeyManagerFactory(keyManagerKeyStoreType,
        	                                         keyManagerKeyStoreURLSpec,
        	                                         keyManagerKeyStorePassphrase,
        	                                         keyManagerAlgorithm);
        }
        else
        {
        	// The same passphrase opens the byte-built store and recovers its keys.
        	keyManagerFactory = getKeyManagerFactory(keyManagerKeyStoreType,
        	                                         (byte[])params.get("keyStoreByteArray"),
        	                                         keyManagerKeyStorePassphrase,
        	                                         keyManagerAlgorithm);
        }

        return getSSLSocketFactory(trustManagerFactory, keyManagerFactory);
    }


    /**
     * Returns SSLSocketFactory	
     */
    public static SSLSocketFactory getSSLSocketFactory(TrustManagerFactory trustManagerFactory, 
	                                                   KeyManagerFactory keyManagerFactory)
    {
        String sslProtocol;
        String errorMessage;
        SSLContext sslContext;

        SSLSocketFactory sslSocketfactory = null;
        sslProtocol =  "TLS";
        errorMessage="Error instantiating SSLContext using protocol:" 
                     + sslProtocol;
        // errorMessage starts with the protocol text so that a getInstance failure names TLS. The
        // KeyManagementException handler replaces it with its own message.
        try
        {
            sslContext = SSLContext.getInstance(sslProtocol);
            // init receives the key managers that present local credentials, the trust managers
            // that check the peer, and a null SecureRandom. With null, the context uses the
            // default source of randomness. Both factories must already be initialized, or
            // getKeyManagers and getTrustManagers throw IllegalStateException.
            logger.info("Instantiated SSLContext using protocol:" + sslProtocol);
        
            // Initialize the SSL context
            sslContext.init(keyManagerFactory.getKeyManagers(),
                            trustManagerFactory.getTrustManagers(),
                            null);
            logger.info("Initialized SSLContext");
            // Create the SSLSocketFactory
            sslSocketfactory = sslContext.getSocketFactory();
            logger.info ("SSLSocketFactory configured");
        } 
        catch (NoSuchAlgorithmException e)
        {
            logger.error(errorMessage, e);
            // The original exception is kept as the cause, so the stack shows the underlying
            // provider or key failure.
            throw new ConfigurationException(errorMessage, e);
        } catch (KeyManagementException e)
        {
            errorMessage="Error initializing SSLContext";
            logger.error(errorMessage, e);
            throw new ConfigurationException(errorMessage, e);
        }

        return sslSocketfactory;	
    }

    /**
     * Returns security provider.
     *
     * Used for security provider registeration
     */
    public static Provider getSecurityProvider(String securityProviderClassname)
    {
        Provider provider = null;

        try
        {
            // Class.newInstance needs an accessible no-argument constructor. The cast throws
            // ClassCastException, which is not caught here, if the class does not extend Provider.
            Class securityProviderClass = Class.forName(securityProviderClassname);
            provider = (Provider)securityProviderClass.newInstance();
        }
        catch(ClassNotFoundException e)
        {
            // Each handler only logs, leaving provider null. The Map-based caller then adds
            // nothing and moves on to the next name.
            logger.error("ClassNotFoundException occured, ignoring to " +
                            "attempt loading other providers", e);
        }
        catch(InstantiationException e)
        {
            logger.error("InstantiationException occured, ignoring to " +
                            "attempt loading other providers", e);
        }
        catch(IllegalAccessException e)
        {
            logger.error("IllegalAccessException occured, ignoring to " +
                            "attempt loading other providers", e);
        }
        return provider;
    }


    /**
     * Returns KeyManagerFactory
     */
    public static KeyManagerFactory getKeyManagerFactory(String keyManagerKeyStoreType,
                                                         String keyManagerKeyStoreURLSpec,
                                                         String keyManagerKeyStorePassphrase,
                                                         String keyManagerAlgorithm)
    {
        // The same char array opens the store and unlocks its private keys, so the store password
        // and every key password must both equal this value.
        char[] keyStorePassphraseChars = keyManagerKeyStorePassphrase.toCharArray();
        KeyStore keyManagerKeyStore = getKeyStore(keyManagerKeyStoreType,
                                                  keyManagerKeyStoreURLSpec,
                                                  keyStorePassphraseChars);
        KeyManagerFactory keyManagerFactory = null;

        // errorMessage is reassigned between steps so the handler reports the step that failed. If
        // the SunX509 lookup fails, the message names the algorithm; if init fails, it names the
        // keystore URL.
        String errorMessage = "Error instantiating KeyManagerFactory using algorithm:" + keyManagerAlgorithm;
        try
        {
            keyManagerFactory = KeyManagerFactory.getInstance(keyManagerAlgorithm);
            logger.info("Instantiated KeyManagerFactory using algorithm:" + keyManagerAlgorithm);
            errorMessage = "Error initializing KeyManagerFactory using KeyStore:" + keyManagerKeyStoreURLSpec;
            // Throws UnrecoverableKeyException if a private key cannot be recovered with this
            // passphrase.
            keyManagerFactory.init(keyManagerKeyStore, keyStorePassphraseChars);
            logger.info("Initialized KeyManagerFactory using KeyStore:" + keyManagerKeyStoreURLSpec);

        }
        catch (NoSuchAlgorithmException e)
        {
            logger.error(errorMessage, e);
            throw new ConfigurationException(errorMessage, e);
        }
        catch (KeyStoreException e)
        {
            logger.error(errorMessage, e);
            throw new ConfigurationException(errorMessage, e);
        }
        catch (UnrecoverableKeyException e)
        {
            logger.error(errorMessage, e);
            throw new ConfigurationException(errorMessage, e);
        }
        return keyManagerFactory;
    }

    /**
     * Returns TrustManagerFactory.
     */

    public static TrustManagerFactory getTrustManagerFactory(String trustManagerKeyStoreType,
                                                             String trustManagerKeyStoreURLSpec,
                                                             String trustManagerAlgorithm)
    {
        // The trust store is loaded with a null passphrase. KeyStore.load accepts null and then
        // skips the integrity check.
        KeyStore trustManagerKeyStore = getKeyStore(trustManagerKeyStoreType,
                                                    trustManagerKeyStoreURLSpec);
        TrustManagerFactory trustManagerFactory = null;
        String errorMessage = "Error instantiating TrustManagerFactory using algorithm:" + trustManagerAlgorithm;
        try
        {
            trustManagerFactory = TrustManagerFactory.getInstance(trustManagerAlgorithm);
            logger.info("Instantiated TrustManagerFactory using algorithm:" + trustManagerAlgorithm);
            errorMessage = "Error initializing TrustManagerFactory using KeyStore:" + trustManagerKeyStoreURLSpec;
            // Initializing with a KeyStore makes the factory trust the certificate entries that
            // store holds.
            trustManagerFactory.init(trustManagerKeyStore);
            logger.info("Trust manager initialized");
        }
        catch (NoSuchAlgorithmException e)
        {
            logger.error(errorMessage, e);
            throw new ConfigurationException(errorMessage, e);
        }
        catch (KeyStoreException e)
        {
            logger.error(errorMessage, e);
            throw new ConfigurationException(errorMessage, e);
        }
        return trustManagerFactory;
    }
    
    /**
     * Returns KeyStore
     */
    public static KeyStore getKeyStore(String keyStoreType, String keyStoreURLSpec)
    {
        // The null passphrase passes through to KeyStore.load unchanged.
        return getKeyStore(keyStoreType, keyStoreURLSpec, null);
    }

    /**
     * Returns KeyStore
     */
    public static KeyStore getKeyStore(String keyStoreType, String keyStoreURLSpec, char[] keyStorePassphrase)
    {
        KeyStore keyStore = null;
        String errorMessage = "Error instantiating KeyStore of type:" + keyStoreType;
        try
        {
            keyStore = KeyStore.getInstance(keyStoreType);
            logger.info("Instantiated KeyStore of type:" + keyStoreType);

            // Widened once the store object exists, so failures while opening or parsing the URL
            // name both the type and the URL.
            errorMessage = "Error loading KeyStore of type " + keyStoreType  + " from URL:" + keyStoreURLSpec;

            // A malformed spec throws MalformedURLException, a subclass of IOException, and is
            // reported through the IOException handler below.
            URL keyStoreURL = new URL(keyStoreURLSpec);

            InputStream keyStoreInputStream = keyStoreURL.openStream();

            if (keyStoreInputStream == null)
            {
                logger.error(errorMessage);
                throw new ConfigurationException(errorMessage);
            }

            try
            {
                // A wrong passphrase makes load throw IOException, which is reported as a loading
                // failure for this URL.
                keyStore.load(keyStoreInputStream, keyStorePassphrase);
            }
            finally
            {
                // The finally block closes the stream whether load succeeds or throws. Any load
                // exception still reaches the handlers below after the close.
                keyStoreInputStream.close();
            }
            logger.info("Loaded KeyStore of type " + keyStoreType
                            + " from URL:" + keyStoreURLSpec);
        }
        catch (KeyStoreException e)
        {
            logger.error(errorMessage, e);
            throw new ConfigurationException(errorMessage, e);
        }
        catch (IOException e)
        {
            logger.error(errorMessage, e);
            throw new ConfigurationException(errorMessage, e);
        }
        catch (NoSuchAlgorithmException e)
        {
            logger.error(errorMessage, e);
            throw new ConfigurationException(errorMessage, e);
        }

        catch (CertificateException e)
        {
            logger.error(errorMessage, e);
            throw new ConfigurationException(errorMessage, e);
        }

        return keyStore;
    }

	/**
     * Returns KeyManagerFactory.
     */

    public static KeyManagerFactory getKeyManagerFactory(String keyManagerKeyStoreType,
                                                         byte[] keyStoreByteArray,
                                                         String keyManagerKeyStorePassphrase,
                                                         String keyManagerAlgorithm)
    {
        // Same steps as the URL overload, except the store comes from bytes, so the error messages
        // cannot name a source.
        char[] keyStorePassphraseChars = keyManagerKeyStorePassphrase.toCharArray();
        KeyStore keyManagerKeyStore = getKeyStore(keyManagerKeyStoreType,
                                                  keyStoreByteArray,
                                                  keyStorePassphraseChars);
        KeyManagerFactory keyManagerFactory = null;

        String errorMessage = "Error instantiating KeyManagerFactory using algorithm:" + keyManagerAlgorithm;
        try
        {
            keyManagerFactory = KeyManagerFactory.getInstance(keyManagerAlgorithm);
            logger.info("Instantiated KeyManagerFactory using algorithm:" + keyManagerAlgorithm);
            // Reassigned so an init failure is reported separately from an algorithm lookup
            // failure.
            errorMessage = "Error initializing KeyManagerFactory using KeyStore:";
            keyManagerFactory.init(keyManagerKeyStore, keyStorePassphraseChars);
            logger.info("Initialized KeyManagerFactory using KeyStore:");

        }
        catch (NoSuchAlgorithmException e)
        {
            logger.error(errorMessage, e);
            throw new ConfigurationException(errorMessage, e);
        }
        catch (KeyStoreException e)
        {
            logger.error(errorMessage, e);
            throw new ConfigurationException(errorMessage, e);
        }
        catch (UnrecoverableKeyException e)
        {
            logger.error(errorMessage, e);
            throw new ConfigurationException(errorMessage, e);
        }
        return keyManagerFactory;
    }

	/**
     * Returns KeyStore 
     */
    private static KeyStore getKeyStore(String keyManagerKeyStoreType, byte[] keyStoreByteArray,
                                        char[] keyStorePassphraseChars)
    {
        KeyStore keyStore = null;
        String errorMessage = "Error instantiating KeyStore of type:" + keyManagerKeyStoreType;
        try
        {
            keyStore = KeyStore.getInstance(keyManagerKeyStoreType);
            logger.info("Instantiated KeyStore of type:" + keyManagerKeyStoreType);

            errorMessage = "Error loading KeyStore of type " + keyManagerKeyStoreType ;

            // The byte array is handed to KeyStoreBuilder as PEM certificate data. The builder's
            // input stream then supplies what load reads.
            KeyStoreBuilder ks = new KeyStoreBuilder();
            ks.addFromCertificatePEM(keyStoreByteArray);

            InputStream keyStoreStream = ks.getInputStream();

            if (keyStoreStream == null)
            {
                logger.error(errorMessage);
                throw new ConfigurationException(errorMessage);
            }

            // load uses the requested store type, so that type has to be able to parse the stream
            // the builder produces.
            keyStore.load(keyStoreStream, keyStorePassphraseChars);
            logger.info("Loaded KeyStore of type " + keyManagerKeyStoreType + " from URL:");

        }
        catch (KeyStoreException e)
        {
            logger.error(errorMessage, e);
            throw new ConfigurationException(errorMessage, e);
        }
        catch (IOException e)
        {
            logger.error(errorMessage, e);
            throw new ConfigurationException(errorMessage, e);
        }
        catch (NoSuchAlgorithmException e)
        {
            logger.error(errorMessage, e);
            throw new ConfigurationException(errorMessage, e);
        }

        catch (CertificateException e)
        {
            logger.error(errorMessage, e);
            throw new ConfigurationException(errorMessage, e);
        }
        return keyStore;
    }

	/**
	 * Returns TrustManagerFactory
	 */	
	public static TrustManagerFactory getTrustManagerFactory(String trustManagerKeyStoreType,
                                                         	byte[] trustStoreByteArray, String trustManagerAlgorithm)
    {
        // Trust bytes go through the same private builder path as key bytes, but with a null
        // passphrase.
        KeyStore trustManagerKeyStore = getKeyStore(trustManagerKeyStoreType, trustStoreByteArray, null);
        TrustManagerFactory trustManagerFactory = null;
        String errorMessage = "Error instantiating TrustManagerFactory using algorithm:" + trustManagerAlgorithm;
        try
        {
            trustManagerFactory = TrustManagerFactory.getInstance(trustManagerAlgorithm);
            logger.info("Instantiated TrustManagerFactory using algorithm:" + trustManagerAlgorithm);
            errorMessage = "Error initializing TrustManagerFactory using KeyStore";
            // The factory trusts the certificates that the builder placed in the store.
            trustManagerFactory.init(trustManagerKeyStore);
            logger.info("Trust manager initialized");
        }
        catch (NoSuchAlgorithmException e)
        {
            logger.error(errorMessage, e);
            throw new ConfigurationException(errorMessage, e);
        }
        catch (KeyStoreException e)
        {
            logger.error(errorMessage, e);
            throw new ConfigurationException(errorMessage, e);
        }
        return trustManagerFactory;
    }
}
