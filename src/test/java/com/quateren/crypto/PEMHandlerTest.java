package com.quateren.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.junit.jupiter.api.Test;

class PEMHandlerTest {

    private static String pem(PrivateKey key) throws IOException {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter w = new JcaPEMWriter(out)) {
            w.writeObject(key);
        }
        return out.toString();
    }

    private static PrivateKey read(String text) throws Exception {
        return new PEMHandler().readPrivateKey(new BufferedReader(new StringReader(text)));
    }

    @Test
    void readsRsaKeyAfterCertificateAndDsaKey() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        PrivateKey rsaKey = rsa.generateKeyPair().getPrivate();
        String rsaPem = pem(rsaKey);
        assertTrue(rsaPem.startsWith("-----BEGIN RSA PRIVATE KEY-----"));
        // a certificate-and-key file: the key follows the certificate block
        PrivateKey got = read("-----BEGIN CERTIFICATE-----\nMAA=\n-----END CERTIFICATE-----\n" + rsaPem);
        assertEquals("RSA", got.getAlgorithm());
        assertArrayEquals(rsaKey.getEncoded(), got.getEncoded());

        KeyPairGenerator dsa = KeyPairGenerator.getInstance("DSA");
        dsa.initialize(2048);
        PrivateKey dsaKey = dsa.generateKeyPair().getPrivate();
        String dsaPem = pem(dsaKey);
        assertTrue(dsaPem.startsWith("-----BEGIN DSA PRIVATE KEY-----"));
        got = read(dsaPem);
        assertEquals("DSA", got.getAlgorithm());
        assertArrayEquals(dsaKey.getEncoded(), got.getEncoded());
    }

    @Test
    void refusesMissingPkcs8AndEncryptedKeys() throws Exception {
        assertThrows(IOException.class, () -> read("-----BEGIN CERTIFICATE-----\nMAA=\n-----END CERTIFICATE-----\n"));
        assertThrows(InternalError.class, () -> read("-----BEGIN PRIVATE KEY-----\nMAA=\n-----END PRIVATE KEY-----\n"));
        assertThrows(InternalError.class, () -> read("-----BEGIN RSA PRIVATE KEY-----\nProc-Type: 4,ENCRYPTED\n"
                + "DEK-Info: AES-128-CBC,00000000000000000000000000000000\n\nMAA=\n-----END RSA PRIVATE KEY-----\n"));
        // a body that is no DSA key
        IOException e = assertThrows(IOException.class,
                () -> read("-----BEGIN DSA PRIVATE KEY-----\nMAA=\n-----END DSA PRIVATE KEY-----\n"));
        assertTrue(e.getMessage().startsWith("ASN.1 Parse Error"), e.getMessage());
    }
}
