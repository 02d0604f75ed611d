/*
 * Sends a packet over a real TCP connection on a system-chosen port and checks each header field
 * and the payload on the server side. It then checks the error reply and the exact bytes of a
 * response as the client reads them. Finally it checks that reading after the client closes fails
 * with "Connection closed".
 */
package com.quateren.transport;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class TCPTransportTest {

    @Test
    void exchangesPacketsAndReportsClosedPeer() throws Exception {
        TCPTransport server = new TCPTransport(0);
        TCPTransport client = new TCPTransport();
        try {
            client.connect("localhost", server.ssock_.getLocalPort(), 5);
            Transport conn = server.accept();
            client.setTimeout(5000);
            conn.setTimeout(5000);

            client.write(new QuaterenPacket(2, 1, 0x4d, "abc".getBytes()));
            QuaterenPacket req = conn.read();
            assertEquals(2, req.msgtype);
            assertEquals(1, req.datatype);
            assertEquals(0x4d, req.session_id);
            assertEquals("abc", new String(req.payload));

            // an error reply answers that request
            QuaterenPacket err = new QuaterenErrorPacket(req, 42);
            // An error reply has msgtype 3, one more than the request's 2, keeps the session id
            // and carries the code 42.
            assertEquals(3, err.msgtype);
            assertEquals(0x4d, err.session_id);
            assertEquals(42, QuaterenErrorPacket.getErrorCode(err));

            // the response, as the client receives it on the wire
            conn.write(new QuaterenPacket(req.msgtype + 1, req.datatype, req.session_id, "re:abc".getBytes()));
            ByteArrayOutputStream wire = new ByteArrayOutputStream();
            byte[] buf = new byte[64];
            // A raw read can return partial data, so reading continues until the 16 header bytes
            // plus the 6 payload bytes have arrived.
            while (wire.size() < 22) {
                int n = client.read(buf);
                assertTrue(n > 0);
                wire.write(buf, 0, n);
            }
            // Expected layout: msgtype byte, datatype byte, six ASCII '0' bytes, a four-byte
            // big-endian session id, then a four-byte big-endian payload length of 6, followed by
            // the payload.
            assertArrayEquals(new byte[] {3, 1, '0', '0', '0', '0', '0', '0', 0, 0, 0, 0x4d, 0, 0, 0, 6,
                                          'r', 'e', ':', 'a', 'b', 'c'}, wire.toByteArray());

            client.close();
            // The server side reports the closed peer with a TransportException.
            TransportException e = assertThrows(TransportException.class, () -> conn.read());
            assertTrue(e.getMessage().contains("Connection closed"), e.getMessage());
            conn.close();
        } finally {
            client.close();
            server.close();
        }
    }
}
