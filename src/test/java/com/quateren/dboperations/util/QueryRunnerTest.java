/*
 * Runs QueryRunner against MariaDB. Its main method takes a properties file and one statement, and
 * the static helpers execute, batch and select through DatabaseManagerFactory's default instance.
 * The first main call in setUp creates QR_T, and every later helper and getInstance() call uses
 * the database it configured. Report's CSV output and DBHandler's Oracle-style date masks are
 * checked beside it. Each test picks its rows by ID range, so the tests do not depend on their run
 * order.
 */
package com.quateren.dboperations.util;

import static org.junit.jupiter.api.Assertions.*;

import com.quateren.database.DatabaseManagerFactory;
import com.quateren.dboperations.DBHandler;
import com.quateren.util.report.Report;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** QueryRunner's command and helpers on MariaDB, with the CSV writer and DBHandler's date helpers beside them. */
class QueryRunnerTest {

    /**
     * Shared by all tests, because the properties file is written once in setUp.
     */
    @TempDir
    static Path dir;
    static String props;

    @BeforeAll
    static void setUp() throws Exception {
        Path f = dir.resolve("db.properties");
        // One database entry, numbered 0, with a pool of one to two connections. The uid and
        // password are given in plain text, unlike the secure-store route.
        Files.writeString(f, "db.type=mysql\ndb.count=1\ndb.0.driver=org.mariadb.jdbc.Driver\n"
                + "db.0.url=jdbc:mariadb://127.0.0.1:3306/test\ndb.0.uid=quateren\ndb.0.password=quateren\n"
                + "db.0.maxconn=2\ndb.0.minconn=1\ndb.0.incconn=1\n");
        props = f.toString();
        // Creating the table here also runs main's setup, which the helper calls in every test
        // rely on.
        QueryRunner.main(new String[] { "x", props, "CREATE TABLE QR_T (ID INT, NAME VARCHAR(20))" });
    }

    @AfterAll
    static void tearDown() {
        // Uses the helper without a properties file, which works because setUp already ran main.
        QueryRunner.executeQuery("DROP TABLE IF EXISTS QR_T");
    }

    @Test
    void mainRunsTheStatementFromItsPropertiesFile() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.out is swapped for a buffer to read what main prints. The finally block restores
        // it even if main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            QueryRunner.main(new String[] { "x", props, "insert into QR_T values (1, 'one')" });
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString().contains("success:true"), buf.toString());
        assertEquals("one", QueryRunner.selectSingleColumnRecord("NAME", "QR_T", "ID = 1"));
    }

    @Test
    void helpersWriteAndSelect() {
        // List elements fill the ? placeholders in order: ID 2, NAME "two".
        assertTrue(QueryRunner.executeQuery("insert into QR_T values (?, ?)", new ArrayList(Arrays.asList(2, "two"))));
        // Each inner list is one batch entry, and the result holds one update count per entry, 1
        // for each inserted row.
        assertArrayEquals(new int[] { 1, 1 }, QueryRunner.executeBatch("insert into QR_T values (?, ?)", new ArrayList[] {
                new ArrayList(Arrays.asList(3, "three")), new ArrayList(Arrays.asList(4, "four")) }));
        // A failing statement, here on a missing table, is reported as false instead of thrown.
        assertFalse(QueryRunner.executeQuery("insert into QR_MISSING values (1)"));

        String sql = "select ID, NAME from QR_T where ID between 2 and 4 order by ID";
        assertEquals(Arrays.asList("two", "three", "four"),
                QueryRunner.selectSingleColumnData("select NAME from QR_T where ID between 2 and 4 order by ID"));
        // The query matches three rows (IDs 2 to 4), but the limit of 2 keeps only two. Each row
        // is a HashMap keyed by column name, and ID comes back as an Integer.
        ArrayList rows = QueryRunner.selectMultiColumnData(sql, 2);
        assertEquals(2, rows.size());
        assertEquals("three", QueryRunner.getString((HashMap) rows.get(1), "NAME"));
        assertEquals(2, ((HashMap) rows.get(0)).get("ID"));
        // Keyed by the ID column, each entry maps an ID to the row's other column, NAME. A limit
        // of 0 still returns all three rows.
        HashMap byId = QueryRunner.selectMultiColumnData(sql, "ID", 0);
        assertEquals("four", byId.get(4));
        assertEquals(3, byId.size());
        // Only the first row of the result is returned, which is ID 2 under this ordering.
        assertEquals("two", QueryRunner.selectMultiColumnRecord(sql).get("NAME"));
    }

    @Test
    void reportPrintsCsv() throws Exception {
        QueryRunner.executeQuery("insert into QR_T values (10, 'ten'), (11, NULL)");
        Connection c = DatabaseManagerFactory.getInstance().getConnection();
        try {
            // A scroll-insensitive result set is needed because printReport moves the cursor back
            // to the start. The next line advances it first to show that the rewind happens.
            ResultSet rs = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
                    .executeQuery("select ID, NAME as N from QR_T where ID >= 10 order by ID");
            rs.next(); // printReport rewinds
            StringWriter w = new StringWriter();
            Report.printReport(rs, w, Report.FORMAT_CSV);
            String nl = System.lineSeparator();
            // The header uses the column label N rather than NAME. The header ends in "\n", rows
            // end in the platform line separator, fields are joined by ", ", and a SQL NULL prints
            // as "null".
            assertEquals("ID, N\n10, ten" + nl + "11, null" + nl, w.toString());
        } finally {
            DatabaseManagerFactory.getInstance().release(c);
        }
        java.util.Vector records = new java.util.Vector();
        records.add(new String[] { " a\nb ", "c" });
        StringWriter w = new StringWriter();
        Report.printReport(new String[] { "row1 " }, records, w, Report.FORMAT_CSV);
        // In this array form the header value is trimmed. The record value " a\nb " is trimmed,
        // its newline becomes a space, and each value is quoted, with commas and no spaces
        // between.
        assertEquals("row1,\"a b\",\"c\"\n", w.toString());
        // Format 1 is not a known format, so an exception is thrown instead of output being
        // written.
        assertThrows(com.quateren.util.report.UnknownFormatException.class, () -> Report.printReport(records, w, 1));
    }

    @Test
    void reportDoublesQuotesInCsvValues() throws Exception {
        java.util.Vector records = new java.util.Vector();
        records.add(new String[] { "5\" disk", "c" });
        StringWriter w = new StringWriter();
        Report.printReport(records, w, Report.FORMAT_CSV);
        // A double quote inside a value is doubled within the surrounding quotes, and without a
        // header only the record line is written.
        assertEquals("\"5\"\" disk\",\"c\"\n", w.toString());
    }

    @Test
    void dbHandlerDateHelpers() {
        // The mask uses Oracle-style tokens. The ".7" fraction in the text is dropped, so the
        // result has zero nanoseconds.
        Timestamp ts = DBHandler.getTimeStamp("2024-01-02 03:04:05.7", "yyyy-mm-dd HH24:MI:SS");
        assertEquals(Timestamp.valueOf("2024-01-02 03:04:05"), ts);
        // Lowercase tokens and a mask without separators parse to the same instant.
        assertEquals(ts, DBHandler.getTimeStamp("20240102 03:04:05", "yyyymmdd hh24:mi:ss"));
        assertEquals(ts, DBHandler.getTimeStamp("2024/01/02 03:04:05", "yyyy/mm/dd HH24:MI:SS"));
        // Text that stops short of the mask, or a mask that is not supported, gives null rather
        // than an exception.
        assertNull(DBHandler.getTimeStamp("2024-01-02", "yyyy-mm-dd HH24:MI:SS"));
        assertNull(DBHandler.getTimeStamp("2024-01-02 03:04:05", "dd.mm.yyyy"));

        assertEquals("20240102 03:04:05", DBHandler.getCharsFromTimestamp(ts, "yyyymmdd hh24:mi:ss"));
        assertEquals("2024-01-02", DBHandler.getCharsFromTimestamp(ts, "yyyy-mm-dd"));
        // mm is the month, so 31 December gives "12", while minutes come from mi.
        assertEquals("12", DBHandler.getCharsFromTimestamp(Timestamp.valueOf("2024-12-31 23:59:59"), "mm"));
        assertEquals("03:04:05", DBHandler.getCharsFromTimestamp(ts, "hh24:mi:ss"));
        assertNull(DBHandler.getCharsFromTimestamp(ts, "dd.mm.yyyy"));
    }
}
