/*
 * Builds one shared set of encryption settings: the signing mode, master key label, device name,
 * PIN location, HSM PIN and session count. One builder reads flat keys from AbstractParameters and
 * decodes the master key from Base64. The other reads the "quateren/crypto/device" INI section and
 * fetches the master key label and PIN from SecureStoreUtil. Whichever getInstance runs first
 * fills the static cache, and every later call returns that object whatever its arguments are. If
 * the master key or PIN cannot be read, the cache is reset to null and a QuaterenException is
 * thrown, so a later call builds it again.
 */
package com.quateren.database;

import com.quateren.crypto.Base64;
import com.quateren.crypto.api.CryptoUtilException;
import com.quateren.crypto.impl.SecureStoreUtil;
import com.quateren.ini.parser.ConfigurationManager;
import com.quateren.ini.parser.IniConfiguration;
import com.quateren.ini.parser.IniSection;
import com.quateren.util.AbstractParameters;
import com.quateren.util.QuaterenException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class represents the configured properties of Encryption type and the encoded Pin used for it.
 */
public class EncryptionProperties {
    private static final Logger Log = LogManager.getLogger(EncryptionProperties.class);
    private String masterKey;
    private String encryptionMethod;
    private String encodedPin;
    private String encodedKeyName;
    private boolean softSign;
    private String device;
    private int noOfSession;
    private String pinlocation;
    /**
     * Static cache shared by all getInstance overloads; it is null until a build starts and is set
     * back to null when a build fails.
     */
    private static EncryptionProperties encryptionProperties = null;
    /**
     * Used as the default method in the parameter builder and as the software marker in the INI
     * builder; any method other than "hardware" (ignoring case) leaves softSign true.
     */
    public static final String DEFAULT_DEVICE_NAME = "S/W";
    public static final String DEFAULT_PIN_LOCATION = "FILE";

    /**
     * The INI builder stores its result in the static field itself, so the returned value is
     * ignored here and the field is read instead.
     */
    public static EncryptionProperties getInstance() throws QuaterenException {
        if (encryptionProperties == null) {
            getInstance(ConfigurationManager.getIniConfiguration());
        }

        return encryptionProperties;
    }

    public static EncryptionProperties getInstance(AbstractParameters m_params) throws QuaterenException {

        // A cached instance wins even if these parameters differ from those it was built from.
        if (encryptionProperties != null) {
            return encryptionProperties;
        }

        // Null parameters fall back to the INI builder with a null configuration, which then reads
        // the global configuration.
        if (m_params == null) {
            IniConfiguration configuration = null;
            return getInstance(configuration);
        }

        // The instance is cached before its fields are filled. If the device PIN cannot be read
        // below, the cache is cleared so that later calls build the instance again.
        encryptionProperties = new EncryptionProperties();

        // Stored as read and possibly null; this builder does not apply DEFAULT_PIN_LOCATION.
        String pinLocation = m_params.get("encryption.PINLOCATION");
        encryptionProperties.setPinlocation(pinLocation);

        // Get encryption method (hardware or software)
        String encryptionMethod = m_params.get("encryption.method");
        if (null == encryptionMethod) {
            encryptionMethod = DEFAULT_DEVICE_NAME; // default
        }
        encryptionProperties.setEncryptionMethod(encryptionMethod);

        // Get/Set symmetric key 'encodedKeyName
        String encodedKeyName = m_params.getRequired("encryption.key");
        // When encryption.key is missing, a built-in Base64 value is used; either way the value
        // goes through Base64.decode and the decoded text becomes the master key.
        if (null == encodedKeyName) {
            encodedKeyName = "TWFzdGVyS2V5";
        }
        encryptionProperties.setEncryptionMethod(encryptionMethod);
        encryptionProperties.setMasterKey(new String(Base64.decode(encodedKeyName)));

        //hardware enabled or disabled
        String device = null;
        // Defaults are set before the hardware check, so software mode ends with 10 sessions and
        // softSign true; the device field takes encryption.device as read, even when null.
        encryptionProperties.setNoOfSession(10);
        encryptionProperties.setDevice(m_params.get("encryption.device"));
        encryptionProperties.setSoftSign(true);
        if (encryptionMethod != null && encryptionMethod.equalsIgnoreCase("hardware")) {
            encryptionProperties.setSoftSign(false);

            //HSM Device PIN
            String PIN = m_params.get("PIN");
            // An explicit PIN parameter is stored as is and the secure store is not consulted.
            if (PIN != null) {
                encryptionProperties.setEncodedPin(PIN);
            } else {
                // The built-in fallback device name only feeds the PIN lookup; the device field
                // set above keeps the raw value.
                device = m_params.get("encryption.device");
                if (device == null) {
                    device = "NCipher";
                }

                // Client PIN cache for accessing to HSM Encryption device
                try {
                    encryptionProperties.setEncodedPin(SecureStoreUtil.getHsmPin(device, null));
                } catch (CryptoUtilException crex) {
                    Log.error("Failed to decrypt device Pin specified.", crex);
                    // Clearing the cache lets a later call retry instead of returning a half-built
                    // instance.
                    encryptionProperties = null;
                    throw new QuaterenException("INIT_ERROR", "Failed to decrypt device Pin specified.", crex);
                }

                // A null PIN from the store becomes an empty string, so hardware mode never leaves
                // encodedPin null after a successful build.
                if (encryptionProperties.getEncodedPin() == null) {
                    encryptionProperties.setEncodedPin("");
                }
            }

            //Init the hardware and software encryption number of session
            try {
                // A numeric value such as "4" gives 4 sessions; a value such as "abc" throws
                // NumberFormatException and the count goes back to 10.
                if (null != m_params.getRequired("encryption.numOfSession")) {
                    encryptionProperties.setNoOfSession(Integer.parseInt(
                            m_params.getRequired("encryption.numOfSession")));
                }
            } catch (NumberFormatException nfe) {
                encryptionProperties.setNoOfSession(10);
            }
        }

        return encryptionProperties;
    }

    /**
     * Retrieves the crypto device configuration and returns the system EncryptionProperties
     * @param configuration IniConfiguration object, or null to use the global configuration
     * @return the encryption properties
     * @throws QuaterenException if the master key or the device pin cannot be read from the secure store
     */
    public static EncryptionProperties getInstance(IniConfiguration configuration) throws QuaterenException {

        if (encryptionProperties != null) {
            return encryptionProperties;
        }

        IniSection section = null;
        // A null configuration means the global configuration held by ConfigurationManager.
        if (null == configuration) {
            section = ConfigurationManager.getIniConfiguration().getSection("quateren/crypto/device");
        } else {
            section = configuration.getSection("quateren/crypto/device");
        }

        encryptionProperties = new EncryptionProperties();
        String pinLocation = DEFAULT_PIN_LOCATION;
        String deviceName = DEFAULT_DEVICE_NAME;

        // Without the section, the pinlocation and device fields stay null, although the local
        // defaults FILE and S/W still decide the method below.
        if(null != section) {
            pinLocation = section.getStringValue("HSMDevicePinLocation");
            encryptionProperties.setPinlocation(pinLocation);

            // Get encryption method (hardware or software) will be updated based on the actual device attribute
            deviceName = section.getStringValue("HSMDevice");
            encryptionProperties.setDevice(deviceName);
        }

        String encryptionMethod = null;
        // A missing, blank or exactly "S/W" device name (case-sensitive) selects software; any
        // other name, even "s/w", selects hardware.
        if(null == deviceName || deviceName.trim().length() == 0 || deviceName.equals(DEFAULT_DEVICE_NAME)) {
            encryptionMethod = DEFAULT_DEVICE_NAME;
        } else {
            encryptionMethod = "hardware";
        }
        encryptionProperties.setEncryptionMethod(encryptionMethod);

        // Get/Set master key label
        try {
            // In this path the master key label comes from the secure store, not from the
            // configuration.
            encryptionProperties.setMasterKey(SecureStoreUtil.getMasterKeyLabel());
        } catch (CryptoUtilException crex) {
            Log.error("Failed to get Masterkey from secure store.", crex);
            encryptionProperties = null;
            throw new QuaterenException("INIT_ERROR", "Failed to get Masterkey from secure store.", crex);
        }

        //Init the hardware and software encryption number of session using the default value
        encryptionProperties.setNoOfSession(10);

        //hardware enabled or disabled
        encryptionProperties.setSoftSign(true);
        if (encryptionMethod != null && encryptionMethod.equalsIgnoreCase("hardware")) {
            encryptionProperties.setSoftSign(false);

            try {
                // The PIN is looked up for the HSMDevice name read from the section.
                encryptionProperties.setEncodedPin(SecureStoreUtil.getHsmPin(deviceName, null));
            } catch (CryptoUtilException crex) {
                Log.error("Failed to decrypt device pin from secure store.", crex);
                encryptionProperties = null;
                throw new QuaterenException("INIT_ERROR", "Failed to decrypt device pin from secure store.", crex);
            }

            if (encryptionProperties.getEncodedPin() == null) {
                encryptionProperties.setEncodedPin("");
            }
        }

        return encryptionProperties;
    }


    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    /**
     * Neither builder sets this field, so it stays null unless a caller sets it.
     */
    public String getEncodedKeyName() {
        return encodedKeyName;
    }

    public void setEncodedKeyName(String encodedKeyName) {
        this.encodedKeyName = encodedKeyName;
    }

    public String getEncodedPin() {
        return encodedPin;
    }

    public void setEncodedPin(String encodedPin) {
        this.encodedPin = encodedPin;
    }

    public String getEncryptionMethod() {
        return encryptionMethod;
    }

    public void setEncryptionMethod(String encryptionMethod) {
        this.encryptionMethod = encryptionMethod;
    }

    public String getMasterKey() {
        return masterKey;
    }

    public void setMasterKey(String masterKey) {
        this.masterKey = masterKey;
    }

    public int getNoOfSession() {
        return noOfSession;
    }

    public void setNoOfSession(int noOfSession) {
        this.noOfSession = noOfSession;
    }

    /**
     * True means software signing; it is false only when the method equals "hardware" ignoring
     * case.
     */
    public boolean isSoftSign() {
        return softSign;
    }

    public void setSoftSign(boolean softSign) {
        this.softSign = softSign;
    }

    public String getPinlocation() {
        return pinlocation;
    }

    public void setPinlocation(String pinlocation) {
        this.pinlocation = pinlocation;
    }

}
