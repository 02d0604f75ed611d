/*
 * Writes an inline ini text and a database user's credentials into a temporary secure-store home.
 * It then derives DatabaseProperties from the "myapp" ini configuration and registers a manager
 * with DatabaseManagerFactory under a per-run key. Finally it checks that a pooled connection logs
 * in as the expected user.
 */
package com.quateren.database.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quateren.crypto.api.CryptoFactory;
import com.quateren.crypto.impl.SecureStoreHome;
import com.quateren.database.DatabaseManagerFactory;
import com.quateren.database.DatabaseProperties;
import com.quateren.database.IDatabaseManager;
import com.quateren.ini.parser.ConfigurationManager;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The database code's encrypted route: settings from the ini files, the user's password from the
 * secure store, a connection to MariaDB (user quateren, which .ci/run creates).
 */
class DatabaseConfiguratorTest {

    @Test
    @Timeout(60)
    void iniAndSecureStoreGiveAWorkingConnection(@TempDir Path home) throws Exception {
        String ini = "[quateren/crypto/device]\nHSMDevice=S/W\n"
                + "[quateren/db/dbconfig]\nDbType=mysql\nDriver=org.mariadb.jdbc.Driver\n"
                + "MinConnections=1\nIncConnections=1\nMaxConnections=2\n"
                + "[quateren/db/primarydb]\nURL.1=jdbc:mariadb://127.0.0.1:3306/test\nUsername.1=quateren\n";
        // The factory is looked up by this key both in init and in getInstance, so a random suffix
        // gives each run its own entry.
        String key = "test-" + UUID.randomUUID();
        try (SecureStoreHome store = new SecureStoreHome(home, ini)) {
            // The ini's encryption section names the software device, and EncryptKeyName points at
            // the label passed to the crypter. The second put stores the "quateren" user and
            // password through that crypter, so the password never appears in the ini text.
            store.put("EncryptKeyName", "MasterLabel")
                    .put(CryptoFactory.getDBUtilSoftwareCrypter("MasterLabel", false), "quateren", "quateren");
            DatabaseProperties dp = DatabaseConfigurator
                    .buildDatabaseProperties(ConfigurationManager.getIniConfiguration("myapp"), key);
            DatabaseManagerFactory.init(dp, key);
            IDatabaseManager db = DatabaseManagerFactory.getInstance(key);
            Connection conn = db.getConnection();
            try (ResultSet rs = conn.createStatement().executeQuery("SELECT CURRENT_USER()")) {
                rs.next();
                // CURRENT_USER() returns user@host, and "quateren@" is exactly nine characters.
                // The substring therefore compares only the user part and ignores whatever host
                // the server records for the client.
                assertEquals("quateren@", rs.getString(1).substring(0, 9));
            } finally {
                // The connection is handed back to the manager's pool rather than closed, even
                // when the query or assertion fails.
                db.release(conn);
            }
        }
    }
}
