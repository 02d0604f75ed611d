/*
 * Tests failover in RedundantStreamPool against an echo server run on a background thread. The
 * first test builds the pool from an ini file whose primary points at a closed port and whose
 * backup resolves to the live server. It then checks that a callback which throws, and a later
 * call, still leave a connection available under a one-connection limit. The second test checks
 * the same for a callback that returns -1. The server thread answers each packet until its client
 * disconnects, then waits for the next client.
 */
package com.quateren.transport;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RedundantStreamPoolTest {

    @TempDir
    Path home;

    @AfterEach
    void clearHome() {
        // The first test sets this property; clearing it keeps later tests from reading its
        // temporary home.
        System.clearProperty("quateren.home");
    }

    /** Answers each packet with msgtype+1 and "re:" before the payload, one connection at a time. */
    private static Thread serve(TCPTransport server) {
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    // Serves one client at a time; a second connection waits here until the
                    // current client leaves.
                    Transport conn = server.accept();
                    try {
                        while (true) {
                            QuaterenPacket req = conn.read();
                            conn.write(new QuaterenPacket(req.msgtype + 1, req.datatype, req.session_id,
                                                          ("re:" + new String(req.payload)).getBytes()));
                        }
                    } catch (TransportException clientGone) {
                        conn.close();
                    }
                }
            } catch (Exception serverClosed) {
            }
        });
        // Daemon, so a server that is never closed cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Test
    void failsOverFromClosedPrimaryAndTrashesConnectionWhoseCallbackThrows() throws Exception {
        // Port 0 lets the system choose a free port.
        TCPTransport server = new TCPTransport(0);
        int live = server.ssock_.getLocalPort();
        int closed;
        // Takes a free port and closes it at once, so connections to it are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        Thread serving = serve(server);
        Files.createDirectories(home.resolve("conf"));
        // The primary is ssl on the refused port with MaxConn 1; Bkup1 gives no port, and with
        // Channel 0 the test expects its port to equal TCPBasePort, the live server.
        Files.writeString(home.resolve("conf/comm.ini"),
                "[quateren/comm]\n"
                + "TCPBasePort=" + live + "\n"
                + "[quateren/engine/toolkit]\n"
                + "ServiceHostHostName=localhost\n"
                + "ServiceHostTransport=ssl\n"
                + "ServiceHostPort=" + closed + "\n"
                + "ServiceHostConnTimeout=2\n"
                + "ServiceHostMaxConn=1\n"
                + "ServiceHostBkup1HostName=localhost\n"
                + "ServiceHostBkup1Transport=tcp\n"
                + "ServiceHostBkup1Channel=0\n");
        System.setProperty("quateren.home", home.toString());

        // as the README joins them
        ConnectConfigLot lot = new ConnectConfigLot("ServiceHost", false);
        lot.readConfigs("quateren/engine/toolkit", 10, 30, 4, 1, true);
        ConnectConfig[] servers = lot.servers();
        // The pool takes its limits from the primary entry, so at most one connection is checked
        // out.
        RedundantStreamPool pool = new RedundantStreamPool(servers[0].maxConns(), servers[0].minConns());
        for (int i = 0; i < servers.length; i++)
            pool.addStreamFactory(new StreamFactory(servers[i]));
        // One primary plus one backup; the second entry carries the live port.
        assertEquals(2, servers.length);
        assertEquals(live, servers[1].port());

        List<String> replies = new ArrayList<>();
        Transport[] last = new Transport[1];
        // Sends msgtype 2, session 77, payload "abc"; the server replies with msgtype 3, the same
        // session and "re:abc", recorded with the remote port.
        RedundantStreamPool.SPCallback echo = conn -> {
            last[0] = conn;
            conn.write(new QuaterenPacket(2, 1, 77, "abc".getBytes()));
            QuaterenPacket reply = conn.read();
            replies.add(reply.msgtype + " " + reply.session_id + " " + new String(reply.payload) + " " + conn.getRemotePort());
            return RedundantStreamPool.SPCallback.CONTINUE;
        };
        try {
            // The primary refuses the connection, so the only reply must come through the backup
            // on the live port.
            pool.sendWithFailover(echo);
            assertEquals(List.of("3 77 re:abc " + live), replies);

            // Bkup1's connection fails in the callback, then the primary is still down
            assertThrows(TransportException.class, () -> pool.sendWithFailover(conn -> {
                throw new TransportException("application failure");
            }));
            // with MaxConn 1 the failed connection must not stay counted as checked out
            pool.sendWithFailover(echo);
            assertEquals(2, replies.size());
            assertEquals("3 77 re:abc " + live, replies.get(1));
        } finally {
            if (last[0] != null)
                last[0].close();
            server.close();
            serving.join(5000);
        }
    }

    @Test
    void connectionOfCallbackThatFailsOverWithoutThrowingIsNotKeptCheckedOut() throws Exception {
        TCPTransport server = new TCPTransport(0);
        Thread serving = serve(server);
        ConnectConfig cfg = new ConnectConfig("Live");
        cfg.uri("tcp", "localhost", server.ssock_.getLocalPort());
        RedundantStreamPool pool = new RedundantStreamPool(1, 0);
        pool.addStreamFactory(new StreamFactory(cfg));
        Transport[] last = new Transport[1];
        try {
            // Returning -1 instead of CONTINUE; with a single factory the call is expected to end
            // in TransportException.
            assertThrows(TransportException.class, () -> pool.sendWithFailover(conn -> -1));
            // with MaxConn 1 the next call needs the connection the -1 gave up
            pool.sendWithFailover(conn -> {
                last[0] = conn;
                conn.write(new QuaterenPacket(2, 1, 77, "abc".getBytes()));
                assertEquals("re:abc", new String(conn.read().payload));
                return RedundantStreamPool.SPCallback.CONTINUE;
            });
            assertNotNull(last[0]);
        } finally {
            // Closing the client ends the server thread's read loop before the server itself is
            // closed.
            if (last[0] != null)
                last[0].close();
            server.close();
            serving.join(5000);
        }
    }
}
