/*
 * Points the running log4j2 context at a test configuration that routes several loggers to
 * DBAppender over a MariaDB table, and restores the original configuration afterwards. Each test
 * logs a TestLoggerData event and reads the row back by serial number through the same manager.
 * The serial numbers differ per test so the tests do not interfere.
 */
package com.quateren.logger.dblogger;

import static com.quateren.database.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quateren.database.IDatabaseManager;
import com.quateren.database.TestDatabase;

/** DBAppender named in a log4j2 configuration, writing TestLoggerData rows to MariaDB. */
class DBAppenderTest {

    static IDatabaseManager manager;
    static LoggerContext context;
    /**
     * Kept so tearDown can hand the shared log4j2 context back its original configuration.
     */
    static URI shippedConfig;

    @BeforeAll
    static void setUp() throws Exception {
        manager = TestDatabase.mariadb();
        // Dropped first so a table left by an earlier run does not make CREATE fail.
        sql("DROP TABLE IF EXISTS TESTLOG");
        sql("CREATE TABLE TESTLOG (SERIALNO INT PRIMARY KEY, DATA1 VARCHAR(20), DATA2 VARCHAR(20))");
        // false returns the context for the calling class loader, the same one
        // LogManager.getLogger uses in the tests.
        context = (LoggerContext) LogManager.getContext(false);
        shippedConfig = context.getConfigLocation();
        context.setConfigLocation(DBAppenderTest.class.getResource("/dbappender-log4j2.xml").toURI());
    }

    @AfterAll
    static void tearDown() throws Exception {
        context.setConfigLocation(shippedConfig);
        sql("DROP TABLE IF EXISTS TESTLOG");
    }

    static String row(int serialNo) throws Exception {
        Connection c = manager.getConnection();
        try (Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT DATA1, DATA2 FROM TESTLOG WHERE SERIALNO = " + serialNo)) {
            // Returns "DATA1,DATA2" for the serial number, or null if there is no row.
            return rs.next() ? rs.getString(1) + "," + rs.getString(2) : null;
        } finally {
            manager.release(c);
        }
    }

    @Test
    void loggedDataBecomesARow() throws Exception {
        // The row is read right after logging, so the test expects the appender to have written it
        // by the time info returns.
        LogManager.getLogger("dbtest.insert").info(new TestLoggerData(1, "alpha", "beta"));
        assertEquals("alpha,beta", row(1));
        // with a buffer size set, a driver with batch updates and one query
        LogManager.getLogger("dbtest.buffered").info(new TestLoggerData(4, "gamma", "delta"));
        assertEquals("gamma,delta", row(4));
    }

    @Test
    void updateFirstUpdatesAnExistingRowAndInsertsANewOne() throws Exception {
        LogManager.getLogger("dbtest.update").info(new TestLoggerData(2, "new", "row"));
        assertEquals("new,row", row(2));
        // The dbtest.update logger changes the existing row with serial 2 instead of failing on
        // the duplicate key.
        LogManager.getLogger("dbtest.update").info(new TestLoggerData(2, "changed", "row"));
        assertEquals("changed,row", row(2));
    }

    @Test
    void failedInsertGoesToTheBackupLogger() throws Exception {
        LogManager.getLogger("dbtest.insert").info(new TestLoggerData(3, "first", "x"));
        // The same primary key makes this insert fail. The event goes to the backup file and the
        // first row stays unchanged.
        LogManager.getLogger("dbtest.insert").info(new TestLoggerData(3, "again", "y"));
        assertEquals("first,x", row(3));
        String backup = new String(Files.readAllBytes(Paths.get("target/dbappender-backup.log")));
        assertTrue(backup.contains("DATA1=again"), backup);
        // Only the failed event is written to the backup, not the one that was stored.
        assertFalse(backup.contains("DATA1=first"), backup);
    }
}
