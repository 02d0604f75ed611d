/*
 * Builds CryptoAPI implementations by loading their classes by name at run time, so callers depend
 * only on the API package. Each factory method either calls a no-arg constructor or looks up a
 * constructor with an exact parameter list and passes boxed arguments. Failures become
 * CryptoUtilException: when the thrown exception's cause is already a CryptoUtilException its code
 * and message are kept, otherwise the code is CRYPTER_INSTANTIATION_FAILURE. The HSM variant
 * builds its crypter in two steps, no-arg construction then initialize.
 */
package com.quateren.crypto.api;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * This class is used to obtain crypto modules.
 * 
 * Developer needs to implement special construtor in the crypto module class for the factory to use it.
 * 
 *
 */
public class CryptoFactory {
	@SuppressWarnings("rawtypes")
	public static CryptoAPI getLunaCrypter(int slot, String b64EncPin, String b64EncEncryptionKeyLabel, boolean bEncPin) throws CryptoUtilException {
		try {
			Class klass = Class.forName("com.quateren.crypto.impl.LunaCrypter");
			// LunaCrypter must declare a constructor taking exactly (int, String, String,
			// boolean); primitive parameter types are matched, and newInstance unboxes the Integer
			// and Boolean arguments.
			Class[] parameterTypes = new Class[]{int.class, String.class, String.class, boolean.class};
			Constructor constructor = klass.getDeclaredConstructor(parameterTypes);
			Object[] initargs = new Object[]{new Integer(slot), b64EncPin, b64EncEncryptionKeyLabel, new Boolean(bEncPin)};
			return (CryptoAPI)constructor.newInstance(initargs);
			
		} catch (Exception e) {
			// Constructor.newInstance wraps anything the constructor throws in
			// InvocationTargetException, so a CryptoUtilException from the crypter shows up as the
			// cause and is rewrapped with its own code.
			if (e.getCause() instanceof CryptoUtilException) {
				CryptoUtilException cue = (CryptoUtilException)(e.getCause());
				throw new CryptoUtilException(cue.getErrorCode(), cue.getMessage(), cue);
			} else {
				// Covers a missing class, no matching constructor, access errors and a failed cast
				// to CryptoAPI.
				throw new CryptoUtilException(CryptoUtilErrorCodes.CRYPTER_INSTANTIATION_FAILURE, e.getMessage(), e);
			}
		}
	}

	@SuppressWarnings("rawtypes")
	public static CryptoAPI getSunCrypter() throws CryptoUtilException {
		try {
			Class klass = Class.forName("com.quateren.crypto.impl.SunCrypter");
			// Requires an accessible no-arg constructor on SunCrypter.
			return (CryptoAPI)klass.newInstance();
			
		} catch (Exception e) {
			if (e.getCause() instanceof CryptoUtilException) {
				CryptoUtilException cue = (CryptoUtilException)(e.getCause());
				throw new CryptoUtilException(cue.getErrorCode(), cue.getMessage(), cue);
			} else {
				throw new CryptoUtilException(CryptoUtilErrorCodes.CRYPTER_INSTANTIATION_FAILURE, e.getMessage(), e);
			}
		}
	}

	@SuppressWarnings("rawtypes")
	public static CryptoAPI getSunCrypter(String b64EncEncryptionKeyLabel, boolean bEncPin) throws CryptoUtilException {
		try {
			Class klass = Class.forName("com.quateren.crypto.impl.SunCrypter");
			Class[] parameterTypes = new Class[]{String.class, boolean.class};
			// Same lookup as for LunaCrypter, with parameters (String, boolean).
			Constructor constructor = klass.getDeclaredConstructor(parameterTypes);
			Object[] initargs = new Object[]{b64EncEncryptionKeyLabel, new Boolean(bEncPin)};
			return (CryptoAPI)constructor.newInstance(initargs);
			
		} catch (Exception e) {
			if (e.getCause() instanceof CryptoUtilException) {
				CryptoUtilException cue = (CryptoUtilException)(e.getCause());
				throw new CryptoUtilException(cue.getErrorCode(), cue.getMessage(), cue);
			} else {
				throw new CryptoUtilException(CryptoUtilErrorCodes.CRYPTER_INSTANTIATION_FAILURE, e.getMessage(), e);
			}
		}
	}

	@SuppressWarnings("rawtypes")
	public static CryptoAPI getDBUtilSoftwareCrypter() throws CryptoUtilException {
		try {
			Class klass = Class.forName("com.quateren.crypto.impl.DBUtilSoftwareCrypter");
			return (CryptoAPI)klass.newInstance();
			
		} catch (Exception e) {
			if (e.getCause() instanceof CryptoUtilException) {
				CryptoUtilException cue = (CryptoUtilException)(e.getCause());
				throw new CryptoUtilException(cue.getErrorCode(), cue.getMessage(), cue);
			} else {
				throw new CryptoUtilException(CryptoUtilErrorCodes.CRYPTER_INSTANTIATION_FAILURE, e.getMessage(), e);
			}
		}
	}

	@SuppressWarnings("rawtypes")
	public static CryptoAPI getDBUtilSoftwareCrypter(String b64EncEncryptionKeyLabel, boolean bEncPin) throws CryptoUtilException {
		try {
			Class klass = Class.forName("com.quateren.crypto.impl.DBUtilSoftwareCrypter");
			Class[] parameterTypes = new Class[]{String.class, boolean.class};
			Constructor constructor = klass.getDeclaredConstructor(parameterTypes);
			Object[] initargs = new Object[]{b64EncEncryptionKeyLabel, new Boolean(bEncPin)};
			return (CryptoAPI)constructor.newInstance(initargs);
			
		} catch (Exception e) {
			if (e.getCause() instanceof CryptoUtilException) {
				CryptoUtilException cue = (CryptoUtilException)(e.getCause());
				throw new CryptoUtilException(cue.getErrorCode(), cue.getMessage(), cue);
			} else {
				throw new CryptoUtilException(CryptoUtilErrorCodes.CRYPTER_INSTANTIATION_FAILURE, e.getMessage(), e);
			}
		}
	}
	
	public static CryptoAPI getDBUtilHSMCrypter(String deviceName, String moduleClassName, String userPin, String encryptionKeyLabel, HashMap<String, Object> TAConfigProps) throws CryptoUtilException {
		try {
			String defaultClassName = "com.quateren.crypto.impl.DBUtilHSMCrypter"; 
			// A null or empty class name selects the default DBUtilHSMCrypter, so configuration
			// may leave the module class unset.
			if ((moduleClassName == null) || (moduleClassName.length() == 0)) {
				moduleClassName = defaultClassName;
			}
			
			Class<?> klass = Class.forName(moduleClassName);
			// The loaded class must extend HSMCrypter; otherwise the cast fails and the generic
			// handler reports CRYPTER_INSTANTIATION_FAILURE.
			HSMCrypter crypter = (HSMCrypter) klass.newInstance();
			// A CryptoUtilException thrown by initialize keeps its own code.
			crypter.initialize(deviceName, userPin, encryptionKeyLabel, TAConfigProps);
			return crypter;
			
		} catch (CryptoUtilException e) {
			throw e;
		} catch (Exception e) {
			if (e.getCause() instanceof CryptoUtilException) {
				CryptoUtilException cue = (CryptoUtilException)(e.getCause());
				throw new CryptoUtilException(cue.getErrorCode(), cue.getMessage(), cue);
			} else {
				throw new CryptoUtilException(CryptoUtilErrorCodes.CRYPTER_INSTANTIATION_FAILURE, e.getMessage(), e);
			}
		}
	}
}
