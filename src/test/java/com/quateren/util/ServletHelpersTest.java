package com.quateren.util;

import static org.junit.jupiter.api.Assertions.*;

import com.quateren.database.DatabaseParameters;
import com.quateren.ini.parser.ConfigurationManager;
import com.quateren.ini.parser.IniConfiguration;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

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
import org.junit.jupiter.api.io.TempDir;

/** The servlet pieces inside an embedded Jetty on an ephemeral loopback port. */
class ServletHelpersTest {

    static Server server;
    /**
     * Built only after start, once the connector knows its port. Every request path is appended to
     * it.
     */
    static String base;
    /**
     * Taken after quateren.home is set, and put back in stop so later test classes see the
     * configuration as it was.
     */
    static IniConfiguration iniBefore;
    @TempDir
    static Path home;

    @BeforeAll
    static void start() throws Exception {
        // DatabaseParameters' class start reads the crypto ini under the home; an empty conf/ will do
        Files.createDirectories(home.resolve("conf"));
        System.setProperty("quateren.home", home.toString());
        iniBefore = ConfigurationManager.getIniConfiguration();
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Only loopback is bound. No port is set, so Jetty picks a free one, which is read back
        // after start.
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ctx.setContextPath("/app");
        ctx.setInitParameter("db.type", "mysql");
        ctx.setInitParameter("db.connIsolationLevel", "transaction_read_committed");
        ctx.setInitParameter("encryption.key", "TXlLZXk="); // "MyKey"
        ctx.setInitParameter("hack.https", "1");
        ctx.setInitParameter("hack.pan", "1");
        ctx.setInitParameter("db.count", "0");
        ctx.addServlet(new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest req, HttpServletResponse res) {
                // The https query parameter decides which Redirector is built. The relative target
                // resolves against the request's directory, /app/pages.
                new Redirector("1".equals(req.getParameter("https"))).redirect(req, res, "next.jsp");
            }
        }), "/pages/go");
        ctx.addServlet(new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException {
                ArrayList empty = new ArrayList();
                // The field list is passed as a mutable ArrayList. markEmptyFields puts a
                // <field>.required key into empty for each field it marks.
                boolean marked = CheckRequiredFields.markEmptyFields(req,
                        new ArrayList(Arrays.asList("name", "bankId", "city", "zip")), empty);
                res.getWriter().print(marked + " " + empty);
            }
        }), "/check");
        ctx.addServlet(new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException {
                DatabaseParameters p = new DatabaseParameters();
                try {
                    p.populate(getServletContext());
                } catch (Exception e) {
                    // Rethrown as IOException because that is the only checked exception doGet may
                    // throw.
                    throw new java.io.IOException(e);
                }
                res.getWriter().print(p.dbType + " " + p.dbConnIsolationLevel + " " + p.masterKey + " "
                        + p.hackHTTPS + " " + p.hackPAN + " " + p.dbCount + " " + p.encryptionMethod);
            }
        }), "/db");
        server.setHandler(ctx);
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/app";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        // Cleared after the server stops so that no later test reads this temp home.
        System.clearProperty("quateren.home");
        ConfigurationManager.setIniConfiguration(iniBefore);
    }

    static HttpResponse<String> get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void redirectsPlainAndThroughHttps() throws Exception {
        HttpResponse<String> plain = get("/pages/go");
        assertEquals(302, plain.statusCode());
        // The plain redirect keeps the request's scheme, host and port, so the target is base plus
        // /pages/next.jsp.
        assertEquals(base + "/pages/next.jsp", plain.headers().firstValue("Location").orElse(null));

        HttpResponse<String> https = get("/pages/go?https=1");
        assertEquals(302, https.statusCode());
        // With https on, the Location uses the https scheme and drops the port, while keeping the
        // host and the path.
        assertEquals("https://127.0.0.1/app/pages/next.jsp", https.headers().firstValue("Location").orElse(null));
    }

    @Test
    void marksEmptyRequiredFields() throws Exception {
        // name is one space (+ decodes to a space) and counts as empty, bankId -1 counts as empty,
        // city is set and zip is absent. The three keys come out sorted, not in the order of the
        // field list.
        assertEquals("true [bankId.required, name.required, zip.required]",
                get("/check?name=+&bankId=-1&city=Pune").body());
        // With all four fields set and bankId positive, nothing is marked and false is returned.
        assertEquals("false []", get("/check?name=a&bankId=7&city=Pune&zip=1").body());
    }

    @Test
    void databaseParametersFromContextParams() throws Exception {
        // Traces populate: db.type mysql gives 5, transaction_read_committed gives 2 (JDBC's
        // TRANSACTION_READ_COMMITTED), hack.https stays 1, hack.pan becomes true, and with no
        // parameter for it the encryption method is software.
        assertEquals("5 2 MyKey 1 true 0 software", get("/db").body());
    }
}
