/*
 * Tests SendEMail in two ways. runMain launches its main method in a separate Java process and
 * returns the output, while the second test calls send directly in this process. The first test
 * runs main once against a GreenMail server with authentication off, checking the printed result
 * and the single message received. It then runs main again against a port that was just closed,
 * and expects a failure.
 */
package com.quateren.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.InternetAddress;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

class SendEMailTest {

    // its own JVM: javax.mail's default session keeps the first properties a JVM gives it
    private static String runMain(int port) throws Exception {
        // The child uses this JVM's own java binary and classpath, and main gets host, port,
        // sender and recipient as its arguments.
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), SendEMail.class.getName(),
                "127.0.0.1", String.valueOf(port), "from@localhost", "to@localhost")
                .redirectErrorStream(true).start();
        // Fails the test if the child runs longer than 60 seconds. The output, with stderr merged
        // in by redirectErrorStream, is read only after the child exits.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return new String(p.getInputStream().readAllBytes());
    }

    @Test
    void mainSendsOneMailAndPrintsTheResult() throws Exception {
        // the sample's placeholder login is taken as it comes
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort())
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        smtp.start();
        try {
            String out = runMain(smtp.getSmtp().getPort());
            assertTrue(out.contains("RESULT=SUCCESS"), out);
            assertEquals(1, smtp.getReceivedMessages().length);
            assertEquals("to@localhost", ((InternetAddress) smtp.getReceivedMessages()[0].getAllRecipients()[0]).getAddress());
        } finally {
            smtp.stop();
        }

        int closed;
        // Port 0 lets the system pick a free loopback port. Closing the socket at once leaves that
        // port with nothing listening, so the second run cannot connect.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        String out = runMain(closed);
        // The check needs the output to begin with "{", so nothing may be printed ahead of the
        // result.
        assertTrue(out.startsWith("{") && out.contains("RESULT=FAILURE"), out);
    }

    @Test
    void illegalAddressIsReportedAsFailure() {
        // A raw Vector holding one empty string as the recipient. The test expects the error to
        // come back in the returned map rather than as an exception.
        Vector to = new Vector();
        to.add("");
        HashMap result = new SendEMail("127.0.0.1", new Properties())
                .send("from@localhost", "", to, null, null, null, null, null, "s", "b");
        assertEquals("FAILURE", result.get("RESULT"));
        assertTrue(((String) result.get("ERROR")).startsWith("Illegal address"), (String) result.get("ERROR"));
    }
}
