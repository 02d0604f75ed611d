/*
 * Checks SecureStoreUtil and CryptoDevice in software mode and on a Luna slot kept under a temp
 * directory. lunaHome prepares the slot: it points LunaSlotManager.DIR_PROPERTY into the temp dir
 * and generates HsmLabel on slot 1. It then writes a home whose store holds the label, the
 * chrysalis pin and a database password encrypted on that slot. closeSlot logs out and clears the
 * directory property after every test, so a login can't carry into the next test. code() is shared
 * with the other crypto tests.
 */
package com.quateren.crypto.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quateren.crypto.api.CryptoAPI;
import com.quateren.crypto.api.CryptoFactory;
import com.quateren.crypto.api.CryptoUtilException;
import com.safenetinc.luna.LunaSlotManager;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * The secure store as the database and config code use it, in software and on the Luna
 * stand-in, and CryptoDevice's crypters.
 */
class SecureStoreUtilTest {

    /**
     * This is the module section for the chrysalis device. It is appended after the device section
     * so that init, InitSigner and CryptoDevice find slot 1.
     */
    static final String LUNA = "[crypto/pkcs11modules/chrysalis]\nsharedLibrary=luna\nstorageSlot=1\n";

    @TempDir
    Path dir;

    @AfterEach
    void closeSlot() {
        LunaSlotManager.getInstance().logout();
        System.clearProperty(LunaSlotManager.DIR_PROPERTY);
    }

    static String code(Executable call) {
        // Returns the error code of the CryptoUtilException the call must throw. No exception, or
        // a different one, fails the test.
        return assertThrows(CryptoUtilException.class, call).getErrorCode();
    }

    @Test
    void softwareStore() throws Exception {
        try (SecureStoreHome home = new SecureStoreHome(dir, "[quateren/crypto/device]\nHSMDevice=S/W\n")) {
            // The database password is encrypted by a software crypter built for MasterLabel, the
            // same label the EncryptKeyName pair names.
            home.put("EncryptKeyName", "MasterLabel")
                    .put(CryptoFactory.getDBUtilSoftwareCrypter("MasterLabel", false), "quateren", "dbpass");
            assertEquals("MasterLabel", SecureStoreUtil.getMasterKeyLabel());
            assertTrue(SecureStoreUtil.initVPASCryptoUtil());
            assertEquals("dbpass", SecureStoreUtil.getKeyValue("quateren", false));
            // A name that is not in the store yields null, not an exception.
            assertNull(SecureStoreUtil.getKeyValue("nobody", false));

            String enc = SecureStoreUtil.encrypt3DES64("MasterLabel", "quateren", true);
            assertEquals("quateren", new String(SecureStoreUtil.decrypt3DES64("MasterLabel", enc, true)));
        }
        // The device section lacks HSMDevice, and init must fail with this code.
        try (SecureStoreHome home = new SecureStoreHome(dir.resolve("nolabel"), "[quateren/crypto/device]\n")) {
            home.put(CryptoFactory.getDBUtilSoftwareCrypter("MasterLabel", false), "quateren", "dbpass");
            assertEquals("0426511003", code(SecureStoreUtil::initVPASCryptoUtil));
        }
        // This check runs only when the QUATEREN_HOME environment variable is unset; by now
        // close() has cleared the quateren.home property.
        if (System.getenv("QUATEREN_HOME") == null)
            assertEquals("0426511004", code(SecureStoreUtil::getMasterKeyLabel));
    }

    /** A home whose store names HsmLabel, a 3DES key made on slot 1 of the Luna stand-in, and the slot's pin. */
    SecureStoreHome lunaHome(String ini) throws Exception {
        // The property is set before the crypter is built, so the slot's key is kept in this
        // test's temp dir.
        System.setProperty(LunaSlotManager.DIR_PROPERTY, dir.resolve("hsm").toString());
        CryptoAPI luna = CryptoFactory.getLunaCrypter(1, "1234", "HsmLabel", false);
        luna.gen3DESKey("HsmLabel");
        // The label and pin go under the software secret, then dbpass is encrypted on the slot, in
        // the form init reads.
        return new SecureStoreHome(dir, ini).put("EncryptKeyName", "HsmLabel").put("chrysalis", "1234")
                .put(luna, "quateren", "dbpass");
    }

    @Test
    void lunaStore() throws Exception {
        try (SecureStoreHome home = lunaHome("[quateren/crypto/device]\nHSMDevice=chrysalis\n" + LUNA)) {
            assertTrue(SecureStoreUtil.initVPASCryptoUtil());
            assertTrue(SecureStoreUtil.getDefaultCrypter() instanceof LunaCrypter);
            // For a device that has its module section, InitSigner returns 0, in contrast with the
            // -1 below.
            assertEquals(0, SecureStoreUtil.InitSigner("1234", 1, "chrysalis"));
            assertEquals("dbpass", SecureStoreUtil.getKeyValue("quateren", false));

            String enc = SecureStoreUtil.encrypt3DES64("HsmLabel", "quateren", false);
            assertEquals("quateren", new String(SecureStoreUtil.decrypt3DES64("HsmLabel", enc, false)));
            // A separately built Luna crypter on the same slot and label decrypts the store's
            // ciphertext directly. This shows encrypt3DES64 used the slot's master-key encryption.
            assertEquals("quateren", CryptoFactory.getLunaCrypter(1, "1234", "HsmLabel", false)
                    .decryptUsingMasterKeyb64(enc));
            // a device without its [crypto/pkcs11modules/...] section
            assertEquals(-1, SecureStoreUtil.InitSigner("1234", 1, "NCipher"));
        }
    }

    @Test
    void cryptoDeviceHoldsSoftwareAndHardwareCrypters() throws Exception {
        // HSMDevice=S/W while the Luna section remains, so software is the default but a hardware
        // crypter is also built.
        try (SecureStoreHome home = lunaHome("[quateren/crypto/device]\nHSMDevice=S/W\n" + LUNA)) {
            CryptoDevice device = CryptoDevice.getInstance();
            assertEquals(CryptoDevice.StorageType.SOFTWARE, device.getDefaultStorageType());
            assertTrue(device.getCryptoDevice("software") instanceof DBUtilSoftwareCrypter);
            assertTrue(device.getCryptoDevice("hardware") instanceof LunaCrypter);
            assertTrue(device.isHardwareDeviceConfigured());
        }
    }
}
