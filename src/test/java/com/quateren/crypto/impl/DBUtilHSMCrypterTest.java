/*
 * Drives the secure store against a PKCS#11 token from softhsm2-util. The test first writes a
 * token config into the file named by SOFTHSM2_CONF and creates a fresh token in the temp
 * directory. It then puts the slot number the tool prints into crypto.ini. Three SecureStoreHome
 * directories are opened in turn: one whose store holds a wrong user pin, one with the right pin
 * where a 3DES key is made under HsmLabel and used, and one whose EncryptKeyName names a label the
 * token lacks. Each home sets and then clears quateren.home, so only one may be open at a time.
 */
package com.quateren.crypto.impl;

import static com.quateren.crypto.impl.SecureStoreUtilTest.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quateren.crypto.api.CryptoAPI;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DBUtilHSMCrypter through the secure store, as the database code uses it, on a SoftHSM token
 * that the test initialises in a temporary directory (the pom points SOFTHSM2_CONF into target/).
 */
class DBUtilHSMCrypterTest {

    @TempDir
    Path dir;

    @Test
    void softhsmStore() throws Exception {
        Files.createDirectories(dir.resolve("tokens"));
        // SOFTHSM2_CONF must be set in the environment, because Path.of throws on null. Pointing
        // tokendir at the temp directory means each run starts with no tokens.
        Files.writeString(Path.of(System.getenv("SOFTHSM2_CONF")),
                "directories.tokendir = " + dir.resolve("tokens") + "\nobjectstore.backend = file\n");
        // The slot number is not fixed in advance; it is read from the tool's output below.
        Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "test", "--so-pin",
                "5678", "--pin", "1234").redirectErrorStream(true).start();
        // The output is drained before waitFor so the child can't stall on a full pipe, and stderr
        // is merged into it.
        String out = new String(init.getInputStream().readAllBytes());
        assertTrue(init.waitFor(60, TimeUnit.SECONDS));
        Matcher slot = Pattern.compile("reassigned to slot (\\d+)").matcher(out);
        // The captured output is the failure message, so a failed token init shows what the tool
        // printed.
        assertTrue(slot.find(), out);
        String ini = "[quateren/crypto/device]\nHSMDevice=softhsm\n[crypto/pkcs11modules/softhsm]\n"
                + "sharedLibrary=/usr/lib/softhsm/libsofthsm2.so\nstorageSlot=" + slot.group(1) + "\n";

        // first, while nothing in this JVM is logged in to the token
        try (SecureStoreHome home = new SecureStoreHome(dir.resolve("wrongpin"), ini)) {
            home.put("EncryptKeyName", "HsmLabel").put("softhsm", "4321");
            // A pin other than the token's must make init throw CryptoUtilException with exactly
            // this code.
            assertEquals("0425111501", code(SecureStoreUtil::initVPASCryptoUtil));
        }
        try (SecureStoreHome home = new SecureStoreHome(dir.resolve("home"), ini)) {
            home.put("EncryptKeyName", "HsmLabel").put("softhsm", "1234");
            assertTrue(SecureStoreUtil.initVPASCryptoUtil());
            CryptoAPI hsm = SecureStoreUtil.getDefaultCrypter();
            assertTrue(hsm instanceof DBUtilHSMCrypter);
            // The key is generated through the crypter that init returned, so the pair written
            // next by put(hsm, ...) is encrypted under it.
            hsm.gen3DESKey("HsmLabel");
            home.put(hsm, "quateren", "dbpass");

            // Init runs again now that securestore.enc holds a pair encrypted on the token, and it
            // must still succeed.
            assertTrue(SecureStoreUtil.initVPASCryptoUtil());
            assertEquals("dbpass", SecureStoreUtil.getKeyValue("quateren", false));
            // Round trip: whatever encrypt3DES64 returns must decrypt to the same text under the
            // same label.
            String enc = SecureStoreUtil.encrypt3DES64("HsmLabel", "quateren", false);
            assertEquals("quateren", new String(SecureStoreUtil.decrypt3DES64("HsmLabel", enc, false)));
        }
        try (SecureStoreHome home = new SecureStoreHome(dir.resolve("nolabel"), ini)) {
            home.put("EncryptKeyName", "NoSuchLabel").put("softhsm", "1234");
            assertTrue(SecureStoreUtil.initVPASCryptoUtil());
            // Init succeeds even though the label is absent; the failure only shows when the key
            // is first used.
            assertEquals("0426011507", code(() -> SecureStoreUtil.encrypt3DES64("NoSuchLabel", "quateren", false)));
        }
    }
}
