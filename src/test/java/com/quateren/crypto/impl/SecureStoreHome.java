package com.quateren.crypto.impl;

import com.quateren.crypto.api.CryptoAPI;
import com.quateren.crypto.api.CryptoFactory;
import com.quateren.ini.parser.ConfigurationManager;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A temporary QUATEREN_HOME (the system property quateren.home) holding conf/crypto.ini and a
 * conf/securestore.enc written with the project's own crypters, as SecureStoreUtil reads it:
 * pairs of lines, encrypted name then encrypted value, each with its IV in front.
 */
public class SecureStoreHome implements AutoCloseable {

    private final Path conf;
    private final StringBuilder store = new StringBuilder();

    public SecureStoreHome(Path home, String ini) throws Exception {
        conf = Files.createDirectories(home.resolve("conf"));
        Files.writeString(conf.resolve("crypto.ini"), ini);
        System.setProperty("quateren.home", home.toString());
        ConfigurationManager.setIniConfiguration(null);
    }

    /** Adds a pair encrypted under the crypter's master key (a database user's password). */
    public SecureStoreHome put(CryptoAPI crypter, String name, String value) throws Exception {
        store.append(crypter.encryptUsingMasterKeyb64(name, true)).append('\n')
                .append(crypter.encryptUsingMasterKeyb64(value, true)).append('\n');
        Files.writeString(conf.resolve("securestore.enc"), store);
        return this;
    }

    /** Adds a pair under the AccessKey secret ("EncryptKeyName" and its label, a device and its pin). */
    public SecureStoreHome put(String name, String value) throws Exception {
        return put(CryptoFactory.getDBUtilSoftwareCrypter(), name, value);
    }

    public void close() {
        System.clearProperty("quateren.home");
        ConfigurationManager.setIniConfiguration(null);
    }
}
