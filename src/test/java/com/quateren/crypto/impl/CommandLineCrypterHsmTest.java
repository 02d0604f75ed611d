package com.quateren.crypto.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quateren.crypto.impl.CommandLineCrypterTest.Run;
import com.safenetinc.luna.LunaSlotManager;
import com.safenetinc.luna.provider.LunaProvider;
import com.safenetinc.luna.provider.key.LunaKey;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the crypter's HSM operations as a user does, against the Luna stand-in in a temporary
 * directory (slot 1, made by the first login).
 */
class CommandLineCrypterHsmTest {

    @TempDir
    Path dir;

    Run crypter(String... args) throws Exception {
        return CommandLineCrypterTest.crypter(dir, List.of("-D" + LunaSlotManager.DIR_PROPERTY + "=" + dir.resolve("hsm")),
                args);
    }

    Run hsm(String operation, String... args) throws Exception {
        String[] all = new String[args.length + 4];
        all[0] = "--operation";
        all[1] = operation;
        all[2] = "--pin";
        all[3] = "1234";
        System.arraycopy(args, 0, all, 4, args.length);
        return crypter(all);
    }

    /** Opens slot 1 in this JVM, the way a program using the Luna library does, to look at what the crypter stored. */
    KeyStore openSlot() throws Exception {
        System.setProperty(LunaSlotManager.DIR_PROPERTY, dir.resolve("hsm").toString());
        assertTrue(LunaSlotManager.getInstance().login(1, "1234"));
        KeyStore ks = KeyStore.getInstance("Luna", new LunaProvider());
        ks.load(null, null);
        return ks;
    }

    void closeSlot() {
        LunaSlotManager.getInstance().logout();
        System.clearProperty(LunaSlotManager.DIR_PROPERTY);
    }

    @Test
    void createListDelete() throws Exception {
        assertTrue(hsm("create", "--alias", "A").out().contains("AES Key - A generated."));
        assertTrue(hsm("create", "--alias", "D", "--keyalg", "3DES").out().contains("3DES Key - D generated."));
        String list = hsm("list").out();
        assertTrue(list.matches("(?s).*\nA \t+AES Key\n.*") && list.matches("(?s).*\nD \t+DESede Key\n.*"), list);

        assertTrue(hsm("delete", "--alias", "A").out().contains("Alias deleted - A"));
        list = hsm("list").out();
        assertFalse(list.contains("AES Key"), list);
        assertTrue(list.contains("DESede Key"), list);

        assertTrue(hsm("create", "--alias", "D").out().contains("Operation failed : 0425211502"));
        assertTrue(hsm("delete", "--alias", "A").out().contains("Operation failed : 0426111501"));
        Run wrongPin = crypter("--operation", "list", "--pin", "4321");
        assertTrue(wrongPin.out().contains("Operation failed : 0425111501"), wrongPin.out());
        assertFalse(wrongPin.out().contains("DESede"), wrongPin.out());

        // a crypter logged in to the slot leaves its secret keys inside the HSM
        try {
            System.setProperty(LunaSlotManager.DIR_PROPERTY, dir.resolve("hsm").toString());
            new LunaCrypter(1, "1234", "D", false);
            assertNull(LunaKey.LocateKeyByAlias("D").getEncoded());
        } finally {
            closeSlot();
        }
    }

    @Test
    void inject3DesKeyThenEncryptAndDecrypt() throws Exception {
        String raw = "0123456789abcdefABCDEFGH";
        assertTrue(hsm("inject3DesKey", "--alias", "B", "--value", raw).out().contains("3DES Key - B imported."));
        String enc = hsm("encrypt", "--alias", "B", "--value", "secret").value("Encrypted Value");

        Cipher des = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(raw.getBytes(StandardCharsets.US_ASCII), "DESede"),
                new IvParameterSpec(new byte[8]));
        assertEquals("secret", new String(des.doFinal(java.util.Base64.getDecoder().decode(enc)), StandardCharsets.UTF_8));
        assertEquals("secret", hsm("decrypt", "--alias", "B", "--value", enc).value("Decrypted Value"));
    }

    @Test
    void hardwareInitThenEncryptAndDecrypt() throws Exception {
        Path f = Files.createFile(dir.resolve("crypto.properties"));
        assertTrue(hsm("init", "--alias", "K", "--outfile", f.toString()).out().contains("Initialize successful."));
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(f)) {
            props.load(in);
        }
        assertEquals("hardware", props.getProperty("encryption.method"));
        assertEquals("1", props.getProperty("encryption.slot"));
        assertFalse(props.getProperty("encryption.pin").contains("1234"));

        String enc = crypter("--operation", "encrypt", "--value", "secret", "--infile", f.toString())
                .value("Encrypted Value");
        assertEquals("secret", crypter("--operation", "decrypt", "--value", enc, "--infile", f.toString())
                .value("Decrypted Value"));
        assertEquals(enc, hsm("encrypt", "--alias", "K", "--value", "secret").value("Encrypted Value"));
        assertEquals("secret", hsm("decrypt", "--alias", "K", "--value", enc).value("Decrypted Value"));
        assertTrue(hsm("list").out().contains("AES Key"));
    }

    static X509Certificate cert(String subject, String issuer, PublicKey key, PrivateKey signer) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(System.nanoTime()), new Date(), new Date(System.currentTimeMillis() + 86400000L),
                new X500Name(subject), key).build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    @Test
    void importJksCertAndReply() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        KeyPair rootKey = gen.generateKeyPair(), caKey = gen.generateKeyPair(), leafKey = gen.generateKeyPair();
        X509Certificate root = cert("CN=Root", "CN=Root", rootKey.getPublic(), rootKey.getPrivate());
        X509Certificate ca = cert("CN=CA", "CN=Root", caKey.getPublic(), rootKey.getPrivate());
        X509Certificate leaf = cert("CN=Leaf", "CN=CA", leafKey.getPublic(), caKey.getPrivate());

        KeyStore jks = KeyStore.getInstance("JKS");
        jks.load(null, null);
        jks.setKeyEntry("mykey", leafKey.getPrivate(), "kpw".toCharArray(), new Certificate[] { leaf, ca, root });
        try (FileOutputStream out = new FileOutputStream(dir.resolve("in.jks").toFile())) {
            jks.store(out, "fpw".toCharArray());
        }
        CMSSignedDataGenerator p7 = new CMSSignedDataGenerator();
        p7.addCertificates(new JcaCertStore(List.of(root, leaf, ca)));
        Files.write(dir.resolve("chain.p7b"), p7.generate(new CMSAbsentContent()).getEncoded());

        hsm("importjks", "--alias", "J", "--infile", "in.jks", "--jfilepass", "fpw", "--jkeyalias", "mykey",
                "--jkeypass", "kpw");
        assertTrue(hsm("importCert", "--alias", "P", "--infile", "chain.p7b").out()
                .contains("Certificate Imported Successfully."));
        assertTrue(hsm("importReply", "--alias", "R", "--infile", "chain.p7b").out()
                .contains("CA Reply Imported Successfully."));
        String list = hsm("list").out();
        for (String alias : new String[] { "J", "J--cert0", "J--cert1", "J--cert2", "P", "R--cert0", "R--cert2" })
            assertTrue(list.contains("\n" + alias + " \t"), alias + " not in " + list);

        try {
            KeyStore slot = openSlot();
            assertEquals("RSA", slot.getKey("J", null).getAlgorithm());
            assertEquals(leaf, slot.getCertificate("J--cert0"));
            assertEquals(root, slot.getCertificate("J--cert2"));
            assertEquals(leaf, slot.getCertificate("P"));
            assertEquals(ca, slot.getCertificate("R--cert1"));
        } finally {
            closeSlot();
        }
    }

    @Test
    void genKeyCsr() throws Exception {
        Run run = hsm("genKeyCsr", "--alias", "C", "--dn", "CN=Test,O=Quateren", "--outfile", "c.csr");
        assertTrue(run.out().contains("CSR Generated into file - c.csr"), run.out());
        PKCS10CertificationRequest csr;
        try (PEMParser pem = new PEMParser(new FileReader(dir.resolve("c.csr").toFile()))) {
            csr = (PKCS10CertificationRequest) pem.readObject();
        }
        assertEquals("CN=Test,O=Quateren", new X500Principal(csr.getSubject().getEncoded()).getName());
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));

        try {
            Signature sig = Signature.getInstance("SHA1withRSA", new LunaProvider());
            sig.initSign((PrivateKey) openSlot().getKey("C", null));
            sig.update(new byte[] { 1, 2, 3 });
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(new JcaPKCS10CertificationRequest(csr).getPublicKey());
            check.update(new byte[] { 1, 2, 3 });
            assertTrue(check.verify(sig.sign()));
        } finally {
            closeSlot();
        }
    }
}
