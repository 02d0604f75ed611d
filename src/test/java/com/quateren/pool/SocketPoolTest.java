/*
 * Tests SocketPool and SSLSocketPool against loopback servers that are started once for the class.
 * servers() uses the JDK's keytool to make a server key, a client key and a truststore holding the
 * server certificate. It then finds a port with no listener and starts a plain server and a TLS
 * server that demands a client certificate. Each pool test gets its pool from SocketPoolManager or
 * SSLSocketPoolManager, built either from a flat map or from a config object. It checks which
 * server answered or which client subject the TLS server saw, then returns the socket, confirms it
 * is reused and closes the pool.
 */
package com.quateren.pool;

import static org.junit.jupiter.api.Assertions.*;

import com.quateren.exception.ConfigurationException;
import com.quateren.pool.config.SSLSocketPoolConfig;
import com.quateren.pool.config.SocketPoolConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Pools on loopback: a refused first host, a plain server, and a TLS server that needs a client certificate. */
@Timeout(60)
class SocketPoolTest {

    @TempDir
    static Path dir;
    static ServerSocket plain;
    static SSLServerSocket tls;
    static int refused;
    /**
     * Filled by the TLS accept thread with each peer's subject or a failure text, and drained by
     * assertClientAuthenticated after it clears it; being a blocking queue, it lets the test wait
     * for the server thread.
     */
    static final BlockingQueue<String> clientSubjects = new LinkedBlockingQueue<String>();

    /**
     * Runs keytool from the running JDK inside the temporary directory, so relative -keystore and
     * -file names land in dir, and fails with keytool's merged output whenever the exit code is
     * not 0.
     */
    static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        // With stdin closed, any prompt reads end-of-input instead of blocking the test.
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
    }

    /**
     * Opens a JKS file from dir with the single store password that every keytool call here uses.
     */
    static KeyStore load(String file) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(dir.resolve(file).toFile())) {
            ks.load(in, "changeit".toCharArray());
        }
        return ks;
    }

    @BeforeAll
    @Timeout(60)
    static void servers() throws Exception {
        // These options are shared by both -genkeypair calls; because the key password equals the
        // store password, load()'s one password also unlocks each private key for
        // KeyManagerFactory.
        String[] common = {"-storetype", "JKS", "-storepass", "changeit", "-keypass", "changeit", "-keyalg", "RSA", "-keysize", "2048"};
        keytool(cat(new String[] {"-genkeypair", "-alias", "server", "-dname", "CN=localhost", "-keystore", "server.jks"}, common));
        keytool(cat(new String[] {"-genkeypair", "-alias", "client", "-dname", "CN=Pool Client,O=Quateren", "-keystore", "client.jks"}, common));
        // The server certificate is exported as PEM and imported into trust.jks, the truststore
        // for the map-based TLS pool; the config-based TLS test reads server.pem directly as
        // bytes.
        keytool("-exportcert", "-rfc", "-alias", "server", "-keystore", "server.jks", "-storepass", "changeit", "-file", "server.pem");
        keytool("-importcert", "-noprompt", "-alias", "server", "-file", "server.pem", "-keystore", "trust.jks",
                "-storetype", "JKS", "-storepass", "changeit");

        // Binding port 0 and closing at once yields a port that nothing listens on afterwards; the
        // failover tests list it as the first host so that it is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            refused = s.getLocalPort();
        }
        plain = new ServerSocket(0);
        serve(plain);

        // The TLS server presents the key from server.jks and trusts only the client certificate
        // copied into a fresh store, so only a client holding client.jks can complete the
        // handshake.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(load("server.jks"), "changeit".toCharArray());
        KeyStore trusted = KeyStore.getInstance("JKS");
        // load(null, null) initialises an empty in-memory keystore, which must happen before
        // setCertificateEntry.
        trusted.load(null, null);
        trusted.setCertificateEntry("client", load("client.jks").getCertificate("client"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        tmf.init(trusted);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        tls = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0);
        // Needing client auth makes the handshake fail unless the client sends a certificate the
        // server trusts.
        tls.setNeedClientAuth(true);
        serve(tls);
    }

    /**
     * Returns a new array with a's elements followed by b's.
     */
    static String[] cat(String[] a, String[] b) {
        String[] r = new String[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** Accepts until closed; a TLS peer is told its own subject, which is also queued, and let go. */
    static void serve(ServerSocket server) {
        // The loop ends only when accept throws, which happens once stop() closes the server
        // socket. Plain connections are accepted and then left untouched.
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    if (s instanceof SSLSocket) {
                        try {
                            // getSession() runs the handshake; if the client certificate is
                            // missing or untrusted it throws, and the failure text is queued so
                            // that the test's assertion shows the cause instead of waiting for a
                            // timeout.
                            String subject = ((SSLSocket) s).getSession().getPeerPrincipal().getName();
                            clientSubjects.add(subject);
                            new DataOutputStream(s.getOutputStream()).writeUTF(subject);
                            s.close(); // else the client's close waits its read timeout for close_notify
                        } catch (Exception e) {
                            clientSubjects.add("failed: " + e);
                        }
                    }
                }
            } catch (Exception closed) {
            }
        });
        // As a daemon thread, a thread still blocked in accept does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    @AfterAll
    static void stop() throws Exception {
        plain.close();
        tls.close();
    }

    /**
     * After the socket is returned the pool must report 0 active and 1 idle. The next borrow must
     * hand back the very same Socket object. The pool is then closed, so each pool is used by one
     * test only.
     */
    static void assertReused(SocketPool pool, Socket s) throws Exception {
        pool.returnSocket(s);
        assertEquals(0, pool.getNumActive());
        assertEquals(1, pool.getNumIdle());
        assertSame(s, pool.borrowSocket());
        pool.returnSocket(s);
        pool.close();
    }

    @Test
    void mapPoolFailsOverToSecondHost() throws Exception {
        Map<String, String> m = new HashMap<String, String>();
        m.put("remotehost.1", "localhost");
        m.put("remoteport.1", String.valueOf(refused));
        m.put("remotehost.2", "localhost");
        m.put("remoteport.2", String.valueOf(plain.getLocalPort()));
        m.put("connecttimeout", "2000");
        SocketPool pool = SocketPoolManager.getSocketPool("map-failover", m);
        // Asking again by the same name returns the cached pool even with an empty map, so the
        // settings from the first call stay in force.
        assertSame(pool, SocketPoolManager.getSocketPool("map-failover", new HashMap()));
        Socket s = pool.borrowSocket();
        // Getting the plain server's port shows that the first host, the refused port, was
        // skipped.
        assertEquals(plain.getLocalPort(), s.getPort());
        assertReused(pool, s);
        // The name is removed from the manager's shared map so that a later lookup does not get
        // this closed pool.
        SocketPoolManager.socketPools.remove("map-failover");
    }

    @Test
    void socketPoolConfigFailsOverToSecondHost() throws Exception {
        Map<String, Object> m = new HashMap<String, Object>();
        // serverlist gives the entry names, and each name prefixes its own .host and .port keys.
        m.put("serverlist", new String[] {"a", "b"});
        m.put("a.host", "localhost");
        m.put("a.port", String.valueOf(refused));
        m.put("b.host", "localhost");
        m.put("b.port", String.valueOf(plain.getLocalPort()));
        // The pool.* keys set at most 2 active sockets and FAIL when the pool is exhausted; the
        // test borrows only one socket, so neither limit is reached.
        m.put("pool.maxActive", "2");
        m.put("pool.whenExhaustedAction", "FAIL");
        SocketPool pool = SocketPoolManager.getSocketPool("config-failover", new SocketPoolConfig(m));
        Socket s = pool.borrowSocket();
        assertEquals(plain.getLocalPort(), s.getPort());
        assertReused(pool, s);
        SocketPoolManager.socketPools.remove("config-failover");
    }

    static void assertClientAuthenticated(SSLSocketPool pool) throws Exception {
        clientSubjects.clear();
        SSLSocket s = pool.borrowSSLSocket();
        // The client reads the subject the server wrote back; receiving it means the handshake
        // finished with the certificate from client.jks.
        assertEquals("CN=Pool Client,O=Quateren", new DataInputStream(s.getInputStream()).readUTF());
        assertEquals("CN=Pool Client,O=Quateren", clientSubjects.poll(10, TimeUnit.SECONDS));
        assertReused(pool, s);
    }

    @Test
    void sslPoolFromMapPresentsClientCertificate() throws Exception {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("remotehost.1", "localhost");
        m.put("remoteport.1", String.valueOf(tls.getLocalPort()));
        m.put("readtimeout", "10000");
        // The map lists a provider class that does not exist, and the pool must still be built and
        // connect.
        m.put("securityProviderClassnames", new String[] {"no.such.Provider"});
        m.put("trustStoreURL", dir.resolve("trust.jks").toUri().toString());
        m.put("keyStoreURL", dir.resolve("client.jks").toUri().toString());
        m.put("keyStorePassphrase", "changeit");
        assertClientAuthenticated(SSLSocketPoolManager.getSocketPool("ssl-map", m));
    }

    @Test
    void sslPoolFromConfigPresentsClientCertificate() throws Exception {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("serverlist", new String[] {"tls"});
        m.put("tls.host", "localhost");
        m.put("tls.port", String.valueOf(tls.getLocalPort()));
        m.put("socketTimeout", "10000");
        // Here the truststore is given as the PEM bytes of the server certificate rather than as a
        // URL.
        m.put("trustStoreByteArray", Files.readAllBytes(dir.resolve("server.pem")));
        m.put("keyStoreURL", dir.resolve("client.jks").toUri().toString());
        m.put("keyStorePassphrase", "changeit");
        assertClientAuthenticated(SSLSocketPoolManager.getSocketPool("ssl-config", new SSLSocketPoolConfig(m)));
    }

    @Test
    void missingRequiredKeyIsNamed() {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("serverlist", new String[] {"a"});
        m.put("a.host", "localhost");
        // Without a.port, construction fails and the exception's getName() reports the missing
        // key.
        ConfigurationException e = assertThrows(ConfigurationException.class, () -> new SocketPoolConfig(m));
        assertEquals("a.port", e.getName());
        m.put("a.port", "1");
        // With a.port and trustStoreURL present but no keyStoreURL, SSLSocketPoolConfig must name
        // keyStoreURL both in getName() and in the message.
        m.put("trustStoreURL", "file:/nowhere.jks");
        e = assertThrows(ConfigurationException.class, () -> new SSLSocketPoolConfig(m));
        assertEquals("keyStoreURL", e.getName());
        assertTrue(e.getMessage().contains("keyStoreURL"));
    }
}
