/*
 * Checks that an activity event handed to QuaterenActivityLogger ends up as exactly one row in
 * ARAFPROCESSORACTIVITY. Before any test, setUp drops the table and recreates it from a SQL
 * resource, and tearDown drops it after all tests, so the single test reads a table that holds
 * only its own row. The test registers ProcessorActivityLogger as a service, logs an event with
 * one info entry and one reason entry, and reads the row back through a connection from the same
 * manager.
 */
package com.quateren.notification.logger;

import static com.quateren.database.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quateren.database.IDatabaseManager;
import com.quateren.database.TestDatabase;
import com.quateren.logger.activity.QuaterenActivityLogger;

/** An activity event through QuaterenActivityLogger into ARAFPROCESSORACTIVITY on MariaDB. */
class ProcessorActivityLoggerTest {

    static IDatabaseManager manager;

    @BeforeAll
    static void setUp() throws Exception {
        manager = TestDatabase.mariadb();
        sql("DROP TABLE IF EXISTS ARAFPROCESSORACTIVITY");
        try (InputStream in = ProcessorActivityLoggerTest.class.getResourceAsStream("/sql/arafprocessoractivity.sql")) {
            // Every semicolon in the script is removed before it runs, so the resource must hold a
            // single statement with no semicolon inside its text.
            sql(new String(in.readAllBytes()).replace(";", ""));
        }
    }

    @AfterAll
    static void tearDown() throws Exception {
        sql("DROP TABLE IF EXISTS ARAFPROCESSORACTIVITY");
    }

    @Test
    void loggedActivityBecomesARow() throws Exception {
        QuaterenActivityLogger.addService(ProcessorActivityLogger.class.getName());
        ProcessorActivityEvent event = new ProcessorActivityEvent(7, 2, 31, 1);
        event.addInfo("messageId", "31");
        event.addReason("smtp", "refused");
        QuaterenActivityLogger.logActivity(event);

        Connection c = manager.getConnection();
        try (Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT * FROM ARAFPROCESSORACTIVITY")) {
            assertTrue(rs.next());
            assertEquals(7, rs.getInt("PROCESSORID"));
            assertEquals(2, rs.getInt("ACTIONID"));
            assertEquals(31, rs.getInt("RESOURCEID"));
            assertEquals(1, rs.getInt("STATUSID"));
            // Info and reason entries come back as key=value text; for example
            // addInfo("messageId", "31") is stored as messageId=31.
            assertEquals("messageId=31", rs.getString("INFO"));
            assertEquals("smtp=refused", rs.getString("REASON"));
            // There must be exactly one row; a second one would mean the event was written more
            // than once.
            assertFalse(rs.next());
        } finally {
            // The connection is handed back through the manager's release rather than closed here,
            // because the manager owns it.
            manager.release(c);
        }
    }
}
