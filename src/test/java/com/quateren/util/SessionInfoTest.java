/*
 * Registers SessionInfo on a Jetty context served on loopback. One servlet runs the test report
 * under run id 9301 and keeps the ReportDataCache in the session, and another servlet invalidates
 * the session. The test keeps the session cookie across both requests, so the logout ends the same
 * session the report filled. Before and after the logout it asks ReportTestDatabase about the run
 * table and its ARREPORTTABLES row.
 */
package com.quateren.util;

import static org.junit.jupiter.api.Assertions.*;

import com.quateren.util.report.ReportTestDatabase;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SessionInfo registered in an embedded Jetty: a session's report run is dropped when the session ends. */
class SessionInfoTest {

    static Server server;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        // The MariaDB tables must exist before the first /report request runs the report.
        ReportTestDatabase.setUp();
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ctx.setContextPath("/app");
        // Added before start, as an event listener of the context.
        ctx.addEventListener(new SessionInfo());
        ctx.addServlet(new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException {
                try {
                    // The run gets this session's id and the server label srv-test, and the cache
                    // is kept under the session attribute "report".
                    req.getSession().setAttribute("report", ReportTestDatabase.run("9301", req.getSession().getId(), "srv-test"));
                } catch (Exception e) {
                    throw new java.io.IOException(e);
                }
            }
        }), "/report");
        ctx.addServlet(new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest req, HttpServletResponse res) {
                req.getSession().invalidate();
            }
        }), "/logout");
        server.setHandler(ctx);
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/app";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        // Drops ARTT_9301 if it is still there, then the two fixture tables.
        ReportTestDatabase.tearDown("9301");
    }

    @Test
    void sessionEndDropsItsReportTableAndEntry() throws Exception {
        // The CookieManager keeps the session cookie, so /logout reaches the session that /report
        // created. Without it, getSession would make a fresh, empty session and invalidate that
        // one instead.
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        assertEquals(200, client.send(HttpRequest.newBuilder(URI.create(base + "/report")).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
        assertTrue(ReportTestDatabase.runTableExists("9301"));
        assertTrue(ReportTestDatabase.runRowExists("9301"));

        client.send(HttpRequest.newBuilder(URI.create(base + "/logout")).build(), HttpResponse.BodyHandlers.ofString());
        // Checked as soon as the logout response arrives, so the test relies on the drop having
        // finished within that request.
        assertFalse(ReportTestDatabase.runTableExists("9301"));
        assertFalse(ReportTestDatabase.runRowExists("9301"));
    }
}
