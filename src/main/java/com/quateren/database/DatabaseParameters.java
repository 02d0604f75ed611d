package com.quateren.database;

import com.quateren.crypto.Base64;
import com.quateren.crypto.api.CryptoUtilException;
import com.quateren.crypto.impl.SecureStoreUtil;
import com.quateren.util.AbstractParameters;
import com.quateren.util.QuaterenException;
import com.quateren.util.ContextParameters;
import com.quateren.util.JNIConfig;
import com.quateren.util.PropertiesParameters;

import java.sql.Connection;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stores the configuration/config elements for the database. This class reads configuration.
 */
public class DatabaseParameters {
    public String debug;
    public String encryptionMethod;

    /**
     * Client's pin cache for accessing to the HSM device.
     */
    public String encodedPin;
    public int numOfSession;

    /**
     * Symmetric key name.
     */
    public String encodedKeyName;
    public int dbCount;
    public String Dbtype;
    public int dbType;
    /**
     * -1 means no level was set, or the configured name was not one of the four accepted.
     */
    public int dbConnIsolationLevel = -1;
    public String hackHTTPS;
    public boolean hackPAN;
    /**
     * Only init can clear this, and only in hardware mode. It is never set back to true, so a
     * second init on the same object stays in hardware mode.
     */
    public boolean softsign = true;   // default - software
    public String masterKey;
    public String serverInfo = null;
    public int maxTriesForGettingConnection;
    public long connRetrySleepTimeForGettingConnection;
    public int maxTriesForNewConnection;
    public long connRetrySleepTimeForNewConnection;
    public boolean bAutoRevert = true;
    /**
     * The per-data-source arrays are all sized dbCount, and index i holds the "db.<i>." settings.
     * They stay null when dbCount is zero or less.
     */
    public String[] driver;
    public String[] url;
    public String[] clearUserid;
    public String[] encUserid;
    public String[] clearPwd;
    public String[] maxconn;
    public String[] minconn;
    public String[] incconn;
    public String[] timezones;

    private static final Logger Log = LogManager.getLogger(DatabaseParameters.class);

    /**
     * Initializes the secure store utility when JNI is available.
     */
    static {
        // This runs once when the class loads. A failure is logged and not rethrown, so the class
        // still loads and init proceeds without an initialised store.
        if (JNIConfig.jniAvailable) {
            Log.debug("Quateren JNI loaded");

            try {
                SecureStoreUtil.initVPASCryptoUtil();
                Log.debug("SecureStoreUtil initialized successfully");
            } catch(CryptoUtilException cux) {
                Log.error("Failed to intialize non JNI based SecureStoreUtil", cux);
            }
        } else {
            Log.info("Quateren JNI loading is disabled");
        }
    }

    /**
     * Populates the parameters from the Servlet Context.
     *
     * @param ctx Servlet Context.
     * @throws ServletException The exception is thrown by this method.
     * @throws QuaterenException The exception is thrown by this method.
     */
    public void populate(ServletContext ctx) throws ServletException, QuaterenException {
        // Both populate overloads feed the same init, so context and Properties sources follow
        // identical defaults.
        AbstractParameters m_params = new ContextParameters(ctx);
        init(m_params);
    }

    /**
     * Populates the parameters from Properties.
     *
     * @param prop the Properties holding the configuration.
     * @throws QuaterenException The exception is thrown by this method.
     */
    public void populate(Properties prop) throws QuaterenException {
        AbstractParameters m_params = new PropertiesParameters(prop);
        init(m_params);
    }
    /**
     * Init for the AbstractParamater
     *
     * @param m_params The instance of abstract parameter
     * @throws QuaterenException The exception is thrown by this method.
     */
    public void init(AbstractParameters m_params) throws QuaterenException {
        // Settings are read in a fixed order. The encryption block must come before the data
        // source loop, because InitSigner needs encodedPin, numOfSession and device before any
        // user id is decrypted with softsign.
        debug = m_params.get("debug");
        if (null == debug) {
            debug = "0";
        }

        //get default database type if type is not specified in the configuration file
        //oracle[1] = default
        Dbtype = m_params.get("db.type"); //      oracle,db2,mssqlserver,sysqlserver,mysql,postgresql
        if (null == Dbtype) {
            Dbtype = "oracle"; // Defaults to oracle
        }

        // Matching is case-sensitive, unlike the isolation level names. An unrecognised db.type
        // leaves dbType unchanged, which is 0 on a fresh object. The codes are oracle 1, db2 2,
        // mssqlserver 3, sysqlserver 4, mysql 5 and postgresql 6.
        if ("oracle".equals(Dbtype)) {
            dbType = 1; //oracle[1]
        } else if ("db2".equals(Dbtype)) {
            dbType = 2; //db2[2]
        } else if ("mssqlserver".equals(Dbtype)) {
            dbType = 3; //mssqlserver[3]
        } else if ("mysql".equals(Dbtype)) {
            dbType = 5; // mysql[5]
        } else if ("postgresql".equals(Dbtype)) {
            dbType = 6; // postgresql[6]
        } else if ("sysqlserver".equals(Dbtype)) {
            dbType = 4; // sysqlserver[4]
        }

        // Set the database connection isolation level
        String isolationLevel = m_params.get("db.connIsolationLevel");
        if(null != isolationLevel) {
            // Names are compared ignoring case, so "transaction_serializable" gives 8.
            // READ_UNCOMMITTED is not accepted here, and it or any other name results in -1.
            if ("TRANSACTION_NONE".equalsIgnoreCase(isolationLevel)) { //NONE = 0(0x0000)
                dbConnIsolationLevel = Connection.TRANSACTION_NONE;
                // dbConnIsolationLevel = 0(0x0000) The constant indicating that transactions are not supported.
            } else if ("TRANSACTION_READ_COMMITTED".equalsIgnoreCase(isolationLevel)) {
                dbConnIsolationLevel = Connection.TRANSACTION_READ_COMMITTED;
                //dbConnIsolationLevel = 2 (0x0002) The constant indicating that dirty reads are prevented; non-repeatable reads and phantom reads can occur.
            } else if ("TRANSACTION_REPEATABLE_READ".equalsIgnoreCase(isolationLevel)) {
                dbConnIsolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
                //dbConnIsolationLevel = 4 (0x0004) The constant indicating that dirty reads and non-repeatable reads are prevented; phantom reads can occur.
            } else if ("TRANSACTION_SERIALIZABLE".equalsIgnoreCase(isolationLevel)) {
                dbConnIsolationLevel = Connection.TRANSACTION_SERIALIZABLE;
                //dbConnIsolationLevel = 8 (0x0008) The constant indicating that dirty reads, non-repeatable reads and phantom reads are prevented.
            } else {
                dbConnIsolationLevel = -1;
            }
        }

        // Get encryption method (hardware or software)
        encryptionMethod = m_params.get("encryption.method");
        if (null == encryptionMethod) {
            encryptionMethod = "software"; // default
        }

        //hardware enabled or disabled
        String device = null;
        // Only "hardware", ignoring case, switches to HSM mode. Any other value keeps software
        // signing.
        if (encryptionMethod != null && encryptionMethod.equalsIgnoreCase("hardware")) {
            softsign = false;

            //HSM Device PIN
            String PIN = m_params.get("PIN");
            // A PIN given directly is used as is, and encryption.device is not read, so device
            // stays null for InitSigner.
            if (PIN != null) {
                encodedPin = PIN;
            } else {
                device = m_params.get("encryption.device");
                if (device == null) {
                    device = "NCipher";
                }

                // Client PIN cache for accessing to HSM Encryption device
                try {
                    encodedPin = SecureStoreUtil.getHsmPin(device, null);
                } catch (CryptoUtilException e) {
                    Log.error("Failed to decrypt device Pin specified.", e);
                    throw new QuaterenException("INIT_ERROR", "Failed to decrypt device Pin specified.", e);
                }

                // An empty string replaces null because new String(encodedPin) before InitSigner
                // would throw NullPointerException on null.
                if (encodedPin == null) {
                    encodedPin = "";
                }
            }

            //Init the hardware and software encryption number of session
            try {

                // numOfSession is set only in hardware mode and stays 0 in software mode. It is 10
                // when the key is absent or not a number.
                if (null != m_params.getRequired("encryption.numOfSession")) {
                    numOfSession = Integer.parseInt(m_params.getRequired("encryption.numOfSession"));
                } else {
                    numOfSession = 10;
                }

            } catch (NumberFormatException nfe) {
                numOfSession = 10;
            }
        }

        //symmetric key name
        encodedKeyName = m_params.getRequired("encryption.key");
        if (encodedKeyName == null) {
            encodedKeyName = "TWFzdGVyS2V5";
        }

        // HTTPS
        hackHTTPS = m_params.getRequired("hack.https");
        if (null == hackHTTPS) {
            hackHTTPS = "0";
        }

        //HTTPFakedPAN
        if (null != m_params.getRequired("hack.pan")) {
            // Only the exact string "1" enables this; "true" or "yes" leaves it false.
            hackPAN = m_params.getRequired("hack.pan").equals("1") ? true : false;
        } else {
            hackPAN = false;
        }

        //get label of symmetrickey set in the configuration file
        masterKey = new String(Base64.decode(encodedKeyName));

        //number of data source
        if (m_params.getRequired("db.count") != null) {
            // A non-numeric db.count is not caught here. The NumberFormatException leaves init
            // with the encryption fields set but no arrays.
            dbCount = Integer.parseInt(m_params.getRequired("db.count"));
        } else {
            dbCount = 1;
        }

        // A count of zero or less skips the arrays, signer setup and every setting below,
        // including the retry values, autoRevert and serverInfo, so they keep their current
        // values.
        if (dbCount > 0) {
            driver = new String[dbCount];
            url = new String[dbCount];
            clearUserid = new String[dbCount];
            encUserid = new String[dbCount];
            clearPwd = new String[dbCount];
            maxconn = new String[dbCount];
            minconn = new String[dbCount];
            incconn = new String[dbCount];
            timezones = new String[dbCount];

            //connect ivs DB using HSM Device
            if (softsign == false) {
                //set the pin to be used for hardware encryption
                String pin = new String(encodedPin);

                //Initialize the HSM with the specified PIN and Device; 0 means success.
                int rc = SecureStoreUtil.InitSigner(pin, numOfSession, device);

                if (rc != 0) {
                    Log.debug("Failed to load Quateren JNI, + InitSigner failed");
                    throw new QuaterenException("INIT_ERROR", "InitSigner() FAILED to execute, please check your hardware encryption configuration");
                }
            }

            //loop all connect IVS database
            //connection properties for DB
            for (int i = 0; i < dbCount; i++) {
                // Keys are numbered from 0, e.g. dbCount 2 reads "db.0.url" and "db.1.url". Each
                // index up to dbCount-1 is looked up. Driver, url and uid are read with true; the
                // pool sizes and timezone are read with false.
                String prefix = "db." + Integer.toString(i);
                driver[i] = m_params.getPrefixed(prefix, ".driver", true);
                url[i] = m_params.getPrefixed(prefix, ".url", true);
                encUserid[i] = m_params.getPrefixed(prefix, ".uid", true);

                byte[] cubytes;
                try {
                    //Decrypt the specified user id.
                    cubytes = SecureStoreUtil.decrypt3DES64(masterKey, encUserid[i], softsign);

                } catch (CryptoUtilException e) {
                    Log.error("Failed to decrypt database user id specified.", e);
                    throw new QuaterenException("INIT_ERROR", "Failed to decrypt database user id specified.", e);

                }

                // The decrypted bytes are turned into text with the platform default charset.
                clearUserid[i] = new String(cubytes);

                try {
                    //Decrypt the specified database pwd.
                    clearPwd[i] = SecureStoreUtil.getKeyValue(clearUserid[i], false);

                } catch (CryptoUtilException e) {
                    Log.error("Failed to decrypt database user password specified.", e);
                    throw new QuaterenException("INIT_ERROR", "Failed to decrypt database user password specified.", e);

                }

                maxconn[i] = m_params.getPrefixed(prefix, ".maxconn", false);
                minconn[i] = m_params.getPrefixed(prefix, ".minconn", false);
                incconn[i] = m_params.getPrefixed(prefix, ".incconn", false);
                timezones[i] = m_params.getPrefixed(prefix, ".timezone", false);
            }

            //connection time for retrying DB
            String temp = null;
            // For each retry setting, a missing or non-numeric value is skipped silently, keeping
            // the current value (0 on a fresh object).
            temp = m_params.get("maxTriesForGettingConnection");

            if (temp != null) {
                try {
                    maxTriesForGettingConnection = Integer.parseInt(temp);

                } catch (NumberFormatException nfe) {
                    //ignore
                }
            }

            temp = m_params.get("connRetrySleepTimeForGettingConnection");
            if (temp != null) {
                try {
                    connRetrySleepTimeForGettingConnection = Long.parseLong(temp);

                } catch (NumberFormatException nfe) {
                    // ignore
                }
            }

            temp = m_params.get("maxTriesForNewConnection");
            if (temp != null) {
                try {
                    maxTriesForNewConnection = Integer.parseInt(temp);

                } catch (NumberFormatException nfe) {
                    // ignore
                }
            }

            temp = m_params.get("connRetrySleepTimeForNewConnection");
            if (temp != null) {
                try {
                    connRetrySleepTimeForNewConnection = Long.parseLong(temp);

                } catch (NumberFormatException nfe) {
                    // ignore
                }
            }

            // Takes a Boolean value (1=true, anything else=false)
            // (If this value is NOT set, it stays true)
            temp = m_params.get("autoRevert");

            // Only an exact "1" keeps true. Any other present value, including "true", turns it
            // off, while a missing key leaves it unchanged.
            if (temp != null) {
                if (temp.equals("1")) {
                    bAutoRevert = true;
                } else {
                    bAutoRevert = false;
                }
            }

            // server info
            serverInfo = m_params.get("serverInfo");
        }
    }
}
