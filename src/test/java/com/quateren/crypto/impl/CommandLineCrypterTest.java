package com.quateren.crypto.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the crypter's software operations as a user does: main in its own JVM (it calls System.exit).
 */
class CommandLineCrypterTest {

    @TempDir
    Path dir;

    record Run(int code, String out) {
        /** The text between the angle brackets after label, e.g. "Encrypted Value = <...>". */
        String value(String label) {
            Matcher m = Pattern.compile(Pattern.quote(label) + " = <([^>]*)>").matcher(out);
            assertTrue(m.find(), out);
            return m.group(1);
        }
    }

    /** Runs CommandLineCrypter.main in a child JVM; jvmOptions go before the class name. */
    static Run crypter(Path dir, List<String> jvmOptions, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-XX:TieredStopAtLevel=1", "--add-exports", "java.base/sun.security.x509=ALL-UNNAMED",
                "--add-exports", "java.base/sun.security.pkcs=ALL-UNNAMED",
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
        cmd.addAll(jvmOptions);
        cmd.add(CommandLineCrypter.class.getName());
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        p.getOutputStream().close();
        byte[] out;
        try (InputStream in = p.getInputStream()) {
            out = in.readAllBytes();
        }
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("crypter did not end: " + String.join(" ", args));
        }
        return new Run(p.exitValue(), new String(out, StandardCharsets.UTF_8));
    }

    Run crypter(String... args) throws Exception {
        return crypter(dir, List.of(), args);
    }

    Properties load(Path file) throws Exception {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            props.load(in);
        }
        return props;
    }

    @Test
    void helpAndOptionErrors() throws Exception {
        Run help = crypter("--operation", "HELP");
        assertEquals(0, help.code());
        assertTrue(help.out().contains("Usage: java com.quateren.crypto.impl.CommandLineCrypter"), help.out());

        Run missing = crypter("--alias", "K");
        assertEquals(1, missing.code());
        assertTrue(missing.out().contains("Operation is a required option."), missing.out());
        assertTrue(missing.out().contains("use [--operation help] for usage options"), missing.out());

        Run unknown = crypter("--operation", "frobnicate");
        assertEquals(1, unknown.code());
        assertTrue(unknown.out().contains("'frobnicate' for option --operation"), unknown.out());

        Run badAlg = crypter("--operation", "encrypt", "--value", "v", "--keyalg", "DES");
        assertEquals(1, badAlg.code());
        assertTrue(badAlg.out().contains("keyalg can be either 3DES or AES"), badAlg.out());
    }

    @Test
    void initToStdoutAndFile() throws Exception {
        Run printed = crypter("--operation", "init", "--alias", "K");
        assertEquals(0, printed.code());
        assertTrue(printed.out().contains("encryption.method = software"), printed.out());
        String encKey = printed.value("encryption.key");
        assertTrue(!encKey.isEmpty() && !encKey.equals("K"));

        Path f = Files.createFile(dir.resolve("crypto.properties"));
        assertTrue(crypter("--operation", "init", "--alias", "K", "--outfile", f.toString()).out()
                .contains("Initialize successful."));
        Properties props = load(f);
        assertEquals("software", props.getProperty("encryption.method"));
        assertEquals(encKey, props.getProperty("encryption.key"));

        Run noFile = crypter("--operation", "init", "--alias", "K", "--outfile", "absent.properties");
        assertTrue(noFile.out().contains("Initialization failed : 0426011503"), noFile.out());
    }

    @Test
    void encryptAndDecryptWithEachKeySource() throws Exception {
        Path f = Files.createFile(dir.resolve("crypto.properties"));
        crypter("--operation", "init", "--alias", "K", "--outfile", f.toString());

        String byDefault = crypter("--operation", "encrypt", "--value", "secret").value("Encrypted Value");
        assertEquals("secret", crypter("--operation", "decrypt", "--value", byDefault, "--alias",
                SunCrypter.KEM).value("Decrypted Value"));

        String byAlias = crypter("--operation", "encrypt", "--value", "secret", "--alias", "K",
                "--keyalg", "AES").value("Encrypted Value");
        assertTrue(!byAlias.equals(byDefault));
        assertEquals("secret", crypter("--operation", "decrypt", "--value", byAlias, "--alias", "K")
                .value("Decrypted Value"));

        String byInfile = crypter("--operation", "encrypt", "--value", "secret", "--infile", f.toString())
                .value("Encrypted Value");
        assertEquals(byAlias, byInfile);
        assertEquals("secret", crypter("--operation", "decrypt", "--value", byInfile, "--infile", f.toString())
                .value("Decrypted Value"));

        // an infile without encryption.method is software
        Path noMethod = dir.resolve("nomethod.properties");
        Files.writeString(noMethod, "encryption.key=" + load(f).getProperty("encryption.key") + "\n");
        assertEquals(byAlias, crypter("--operation", "encrypt", "--value", "secret", "--infile",
                noMethod.toString()).value("Encrypted Value"));

        Run toFile = crypter("--operation", "encrypt", "--value", "other", "--file", f.toString(),
                "--propkey", "db.0.encPassword");
        assertTrue(toFile.out().contains("Encryption successful."), toFile.out());
        String stored = load(f).getProperty("db.0.encPassword");
        assertEquals("other", crypter("--operation", "decrypt", "--value", stored, "--infile", f.toString())
                .value("Decrypted Value"));

        // 3DES ECB under the default key padded to 24 bytes, as `openssl enc -des-ede3` gives it
        assertEquals("4B6E76E88CE25080", crypter("--operation", "encrypt", "--value", "hello", "--keyalg",
                "3DES").value("Encrypted Value"));
    }

    @Test
    void encryptIntoDatabase() throws Exception {
        String url = "jdbc:mariadb://127.0.0.1:3306/test";
        String user = "crypter_test";
        try (Connection root = DriverManager.getConnection(url, "root", "");
                Statement st = root.createStatement()) {
            String schema = new String(getClass().getResourceAsStream("/sql/crypter-mysql.sql").readAllBytes(),
                    StandardCharsets.UTF_8);
            try {
                for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";"))
                    if (!sql.isBlank())
                        st.execute(sql);
                st.execute("CREATE USER '" + user + "'@'127.0.0.1' IDENTIFIED BY 'dbpw'");
                st.execute("GRANT SELECT, INSERT, UPDATE ON test.* TO '" + user + "'@'127.0.0.1'");
                st.execute("INSERT INTO ARCAPARAM VALUES ('ENTRUST_MANAGED', 'CFG_LOGIN_PASSWORD', 'old'),"
                        + " ('OTHER_CA', 'CFG_LOGIN_PASSWORD', 'old')");

                Path f = Files.createFile(dir.resolve("crypto.properties"));
                crypter("--operation", "init", "--alias", "K", "--outfile", f.toString());
                crypter("--operation", "encrypt", "--value", "dbpw", "--file", f.toString(), "--propkey",
                        "db.0.encPassword");
                Files.writeString(f, "db.0.url=" + url + "\ndb.0.driver=org.mariadb.jdbc.Driver\ndb.0.uid="
                        + user + "\n", java.nio.file.StandardOpenOption.APPEND);

                for (String v : new String[] { "first", "second" }) {
                    Run r = crypter("--operation", "encrypt", "--value", v, "--infile", f.toString(), "--dbparam",
                            "SOME_PARAM");
                    assertTrue(r.out().contains("updated in the database successfully"), r.out());
                }
                ResultSet rs = st.executeQuery("SELECT PARAMVALUE FROM ARCONFIG WHERE PARAMNAME = 'SOME_PARAM'");
                assertTrue(rs.next());
                assertEquals("second", crypter("--operation", "decrypt", "--value", rs.getString(1), "--infile",
                        f.toString()).value("Decrypted Value"));
                assertTrue(!rs.next());

                crypter("--operation", "encrypt", "--value", "ca", "--infile", f.toString(), "--dbparam",
                        "CFG_LOGIN_PASSWORD");
                rs = st.executeQuery("SELECT CANAME, CAPARAMVALUE FROM ARCAPARAM ORDER BY CANAME");
                rs.next();
                assertEquals("ca", crypter("--operation", "decrypt", "--value", rs.getString(2), "--alias", "K")
                        .value("Decrypted Value"));
                rs.next();
                assertEquals("old", rs.getString(2));
            } finally {
                st.execute("DROP USER IF EXISTS '" + user + "'@'127.0.0.1'");
                st.execute("DROP TABLE IF EXISTS ARCONFIG, ARCAPARAM");
            }
        }
    }
}
