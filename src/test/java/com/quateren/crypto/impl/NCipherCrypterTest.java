/*
 * Runs the secure store against NCipherCrypter, backed by a security world kept in a temp
 * directory. The test points SecurityWorld.DIR_PROPERTY there, stores a fresh AES key under
 * HsmLabel through the nCipher.sworld KeyStore, and names device nfast in crypto.ini. Three homes
 * are then opened in turn: a wrong pin, the right pin, and an EncryptKeyName whose label is
 * absent. The right-pin home does a store round trip and also decrypts the ciphertext with plain
 * AES. clearWorld removes the directory property after each test, so later tests don't inherit
 * this world.
 */
package com.quateren.crypto.impl;

import static com.quateren.crypto.impl.SecureStoreUtilTest.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ncipher.km.nfkm.SecurityWorld;
import com.ncipher.provider.km.nCipherKM;
import com.quateren.crypto.api.CryptoAPI;

import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * NCipherCrypter through the secure store, as the database code uses it, on the nCipher stand-in
 * in a temporary directory; the test class path's hardware-crypter.properties makes nfast's
 * algorithm AES.
 */
class NCipherCrypterTest {

    @TempDir
    Path dir;

    @AfterEach
    void clearWorld() {
        System.clearProperty(SecurityWorld.DIR_PROPERTY);
    }

    @Test
    void nfastStore() throws Exception {
        System.setProperty(SecurityWorld.DIR_PROPERTY, dir.resolve("world").toString());
        KeyStore world = KeyStore.getInstance("nCipher.sworld", new nCipherKM());
        // load with a null stream sets up the keystore without reading one. The pin given here is
        // the one the working home stores under nfast.
        world.load(null, "1234".toCharArray());
        SecretKey master = KeyGenerator.getInstance("AES").generateKey();
        // The entry is a secret key, so no password and no certificate chain are passed.
        world.setKeyEntry("HsmLabel", master, null, null);
        String ini = "[quateren/crypto/device]\nHSMDevice=nfast\n[crypto/pkcs11modules/nfast]\nsharedLibrary=nfast\n"
                + "maxRetries=0\n";

        try (SecureStoreHome home = new SecureStoreHome(dir.resolve("wrongpin"), ini)) {
            home.put("EncryptKeyName", "HsmLabel").put("nfast", "4321");
            // The wrong-pin error code differs from the one DBUtilHSMCrypterTest expects for the
            // PKCS#11 token.
            assertEquals("0425111502", code(SecureStoreUtil::initVPASCryptoUtil));
        }
        try (SecureStoreHome home = new SecureStoreHome(dir.resolve("home"), ini)) {
            home.put("EncryptKeyName", "HsmLabel").put("nfast", "1234");
            assertTrue(SecureStoreUtil.initVPASCryptoUtil());
            CryptoAPI hsm = SecureStoreUtil.getDefaultCrypter();
            assertTrue(hsm instanceof NCipherCrypter);
            // No key is generated here; the store pair is encrypted under the AES key already
            // placed in the world.
            home.put(hsm, "quateren", "dbpass");
            assertEquals("dbpass", SecureStoreUtil.getKeyValue("quateren", false));

            String enc = SecureStoreUtil.encrypt3DES64("HsmLabel", "quateren", false);
            assertEquals("quateren", new String(SecureStoreUtil.decrypt3DES64("HsmLabel", enc, false)));
            // This checks the ciphertext format independently. The decoded Base64 must be
            // AES/CBC/PKCS5 under the master key with a 16-byte zero IV, so the output has no IV
            // or header in front.
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, master, new IvParameterSpec(new byte[16]));
            assertEquals("quateren", new String(aes.doFinal(Base64.getDecoder().decode(enc))));
        }
        try (SecureStoreHome home = new SecureStoreHome(dir.resolve("nolabel"), ini)) {
            home.put("EncryptKeyName", "NoSuchLabel").put("nfast", "1234");
            assertTrue(SecureStoreUtil.initVPASCryptoUtil());
            // As on the PKCS#11 token, the absent label only surfaces on first use.
            assertEquals("0426011507", code(() -> SecureStoreUtil.encrypt3DES64("NoSuchLabel", "quateren", false)));
        }
    }
}
