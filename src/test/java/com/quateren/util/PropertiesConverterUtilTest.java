/*
 * Converts flat properties into ini sections. The first test checks that pool settings come from
 * the highest-numbered database entry, that the driver is taken from the same entry, and that
 * unset keys fall back to defaults. The second sets up a temporary secure store and checks that an
 * encrypted user id is decrypted into the primary database section built by ConfigurationManager.
 */
package com.quateren.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.quateren.crypto.impl.SecureStoreHome;
import com.quateren.crypto.impl.SecureStoreUtil;
import com.quateren.ini.parser.ConfigurationManager;
import com.quateren.ini.parser.IniSection;

class PropertiesConverterUtilTest {

    @Test
    void dbConfigTakesPoolSettingsOfLastDbAndDefaultsForTheRest() {
        Properties props = new Properties();
        props.setProperty("db.type", "mysql");
        props.setProperty("db.count", "2");
        props.setProperty("db.1.driver", "org.mariadb.jdbc.Driver");
        props.setProperty("db.1.maxconn", "8");
        props.setProperty("db.1.maxidle", "6");
        props.setProperty("db.1.minidle", "2");
        props.setProperty("db.1.maxwait", "500");
        // Entry 0's maxidle of 99 is ignored: with db.count 2 the pool values come from entry 1,
        // so MaxIdle reads 6.
        props.setProperty("db.0.maxidle", "99");

        IniSection db = new PropertiesConverterUtil("myapp", new PropertiesParameters(props)).getDbConfig();

        // The application name is part of the section name.
        assertEquals("quateren/myapp/db/dbconfig", db.getSectionName());
        assertEquals("mysql", db.getStringValue("DbType"));
        assertEquals("org.mariadb.jdbc.Driver", db.getStringValue("Driver"));
        assertEquals("8", db.getStringValue("MaxConnections"));
        assertEquals("6", db.getStringValue("MaxIdle"));
        assertEquals("2", db.getStringValue("MinIdle"));
        assertEquals("500", db.getStringValue("MaxWait"));
        // unset keys come from the default section
        assertEquals("16", db.getStringValue("MinConnections"));
        assertEquals("3", db.getStringValue("MaxTries"));
    }

    @Test
    void primaryDbTakesTheEncryptedUserThroughTheSecureStore(@TempDir Path home) throws Exception {
        // The store lives under the temporary directory and is closed when the block ends.
        try (SecureStoreHome store = new SecureStoreHome(home, "[quateren/crypto/device]\n")) {
            store.put("EncryptKeyName", "MasterLabel");
            Properties props = new Properties();
            props.setProperty("db.type", "mysql");
            props.setProperty("db.count", "1");
            props.setProperty("db.0.url", "jdbc:mariadb://127.0.0.1:3306/test");
            // The user id is encrypted under the same label the store names as its encryption key.
            props.setProperty("db.0.uid", SecureStoreUtil.encrypt3DES64("MasterLabel", "quateren", true));
            props.setProperty("encryption.method", "software");
            props.setProperty("encryption.key", Base64.getEncoder().encodeToString("MasterLabel".getBytes()));

            IniSection primary = ConfigurationManager.getIniConfiguration("myapp", props)
                    .getSection("quateren/db/primarydb");
            // The primary section holds the decrypted user and the URL under index 1, although the
            // properties used index 0.
            assertEquals("quateren", primary.getStringValue("Username.1"));
            assertEquals("jdbc:mariadb://127.0.0.1:3306/test", primary.getStringValue("URL.1"));
        }
    }
}
