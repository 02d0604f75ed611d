/*
 * Tests SSLTransport against certificates made by a shell script in a shared temporary directory
 * before any test runs. The tests cover a full run of the test_ssl program in a child JVM, a
 * subject check that rejects the server's certificate, and a client key loaded from a PKCS12 file.
 * The in-process tests use a helper that accepts one connection on a background thread and reads
 * into a given buffer.
 */
package com.quateren.transport;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SSLTransportTest {

    @TempDir
    static Path run;

    /**
     * Directory holding the generated PEM files, ending in a slash so file names can be appended.
     */
    private static String certs;

    /**
     * Sends stdout and stderr to one temporary file so the child cannot block on a full pipe. On
     * timeout the process is killed and the test fails with its output.
     */
    private static String runToEnd(ProcessBuilder pb, int seconds) throws Exception {
        Path out = Files.createTempFile(run, "out", ".txt");
        Process p = pb.redirectErrorStream(true).redirectOutput(out.toFile()).start();
        if (!p.waitFor(seconds, TimeUnit.SECONDS)) {
            p.destroyForcibly().waitFor();
            fail("timed out: " + pb.command() + "\n" + Files.readString(out));
        }
        return Files.readString(out);
    }

    @BeforeAll
    static void makeTestCerts() throws Exception {
        // The script is run from the working directory and writes a TestCerts directory under the
        // shared temporary directory.
        String out = runToEnd(new ProcessBuilder("sh", "src/main/scripts/mktestcerts.sh", run.toString()), 60);
        certs = run.resolve("TestCerts") + "/";
        // The script output is the failure message if the chain file is missing.
        assertTrue(Files.isRegularFile(Path.of(certs + "test-chain.pem")), out);
    }

    @Test
    void testSslSucceedsBesideTestCerts() throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Prefers the Surefire test class path so the child JVM can load test classes, falling
        // back to the current class path.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // Runs in the temporary directory so the program finds TestCerts beside it.
        String out = runToEnd(new ProcessBuilder(java, "-cp", cp, "com.quateren.transport.test_ssl")
                .directory(run.toFile()), 120);
        assertTrue(out.contains("test_ssl SUCCEEDED"), out);
    }

    @Test
    void subjectCheckRefusesOtherServer() throws Exception {
        SSLTransport server = new SSLTransport("TLS", 0);
        // One-byte buffer; the helper returns once the server socket exists.
        Thread serving = serveOnce(server, new byte[1]);

        StringBuffer errors = new StringBuffer();
        ConnectConfig cfg = new ConnectConfig("Other");
        cfg.uri("ssl", "localhost", server.ssock_.getLocalPort());
        cfg.sslClientValues(new String[] {certs + "test-cacert.pem"}, "", "",
                            new SSLSubject("CN=\"CommS Test Certificate 2004\",OU=\"Engineering\"", errors));
        // An empty error buffer means the expected subject string was accepted.
        assertEquals("", errors.toString());
        // Connecting succeeds; the rejection is expected to show up on the first write.
        Transport client = new StreamFactory(cfg).getConnectedTransport();
        try {
            // the check closes the client's socket after the handshake, which ends the server's read
            serving.join(10000);
            TransportException e = assertThrows(TransportException.class,
                    () -> client.write(new QuaterenPacket(2, 1, 1, "abc".getBytes())));
            assertTrue(e.getMessage().contains("Peer certificate Subject does not match"), e.getMessage());
        } finally {
            client.close();
            server.close();
            serving.join(5000);
        }
    }

    @Test
    void clientKeyFromPkcs12WithItsOwnPasswordConnects() throws Exception {
        String p12 = run.resolve("client.p12").toString();
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        // keytool makes a self-signed RSA key pair in a PKCS12 store protected by "changeit".
        runToEnd(new ProcessBuilder(keytool, "-genkeypair", "-alias", "client", "-keyalg", "RSA", "-dname",
                "CN=PKCS12 Client", "-storetype", "PKCS12", "-keystore", p12, "-storepass", "changeit"), 60);
        SSLTransport server = new SSLTransport("TLS", 0);
        byte[] got = new byte[3];
        Thread serving = serveOnce(server, got);

        SSLTransport client = new SSLTransport("TLS");
        client.setTrustedCertificatePEM(certs + "test-cacert.pem");
        // The same password opens the PKCS12 store and its key.
        client.setClientCertAndKeyPKCS12(p12, "changeit");
        try {
            client.connect("localhost", server.ssock_.getLocalPort());
            client.write("abc".getBytes(), 3);
            // Waits up to 10 seconds for the server to read the three bytes into the buffer.
            serving.join(10000);
            assertEquals("abc", new String(got));
        } finally {
            client.close();
            server.close();
            serving.join(5000);
        }
    }

    // The server takes the test certificate, accepts one connection and reads into the buffer.
    private Thread serveOnce(SSLTransport server, byte[] into) throws Exception {
        // Certificate and key must be set before accept, which starts the handshake.
        server.setServerCertificatePEM(certs + "test-cert.pem");
        server.setServerPrivateKeyPEM(certs + "test-key.pem");
        Thread serving = new Thread(() -> {
            try {
                Transport conn = server.accept();
                // Five seconds, so a peer that sends nothing cannot block the thread indefinitely.
                conn.setTimeout(5000);
                conn.read(into);
                conn.close();
            } catch (TransportException e) {
            }
        });
        serving.setDaemon(true);
        serving.start();
        // Polls up to 100 times at 50 ms, about five seconds, until the server socket exists,
        // since callers read its port straight afterwards.
        for (int i = 0; i < 100 && server.ssock_ == null; i++)
            Thread.sleep(50);
        return serving;
    }
}
