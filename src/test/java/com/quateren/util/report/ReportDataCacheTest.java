/*
 * Runs the test reports through ReportDataCache against the MariaDB tables that ReportTestDatabase
 * creates once for the class. The run ids used here are dropped at the end. Each test builds a
 * run, which fills a table ARTT_<id> and an ARREPORTTABLES row, then reads pages with getData and
 * destroys the run. Together the tests cover paging and formatting, rebuilding a dropped run
 * table, a parameter containing a quote, and a reset limited to one server label.
 */
package com.quateren.util.report;

import static org.junit.jupiter.api.Assertions.*;

import com.quateren.database.TestDatabase;
import com.quateren.dboperations.report.ReportDataFormatter;
import com.quateren.dboperations.report.ReportOperations;
import com.quateren.util.L10NConfig;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The test app/Report.xml run on MariaDB the way a web layer runs a report, then paged and destroyed. */
class ReportDataCacheTest {

    @BeforeAll
    static void setUp() throws Exception {
        ReportTestDatabase.setUp();
    }

    @AfterAll
    static void tearDown() throws Exception {
        ReportTestDatabase.tearDown("9101", "9201", "9202", "9301", "9401");
    }

    @Test
    void runPagesFormatsAndDestroys() throws Exception {
        ReportDataCache report = ReportTestDatabase.run("9101", "sess-page", "srv-test");
        // Three grouped rows: anna, alice (two logins counted as one row with LOGINS 2) and al<b>,
        // in descending name order.
        assertEquals(3, report.getNumberOfRecords());
        assertTrue(ReportTestDatabase.runRowExists("9101"));

        L10NConfig l10n = new L10NConfig();
        l10n.setDateFormat("yyyy-MM-dd HH:mm");
        l10n.setTimezone("Asia/Kolkata");
        ArrayList page = new ArrayList();
        // Starts at row 1 (1-based) and reads up to two rows. page is emptied and refilled, and
        // the return value is the number of rows put in.
        assertEquals(2, report.getData(1, 2, page, l10n));
        // KEYDATA is shown in hex after 0X, and a null key is shown empty. LOGINTIME moves to
        // Asia/Kolkata in the l10n format, so midnight becomes 05:30 and alice's later login,
        // 10:00, becomes 15:30. ARTT_COUNT is the running row number.
        assertEquals(Arrays.asList(
                Arrays.asList("anna", "", "1", "2024-01-04 05:30", "1"),
                Arrays.asList("alice", "0X010AFF", "2", "2024-01-05 15:30", "2")), page);
        assertEquals(1, report.getData(3, 2, page, l10n));
        // Starting at row 3 gives the last row only. The < and > are escaped as the numeric
        // entities &#60; and &#62;.
        assertEquals(Arrays.asList(Arrays.asList("al&#60;b&#62;", "0X0001", "1", "2024-01-03 05:30", "3")), page);
        assertEquals(Arrays.asList("UNAME", "KEYID", "LOGINS", "LASTLOGIN", "ARTT_COUNT"), report.getReportColumnNames());

        // a run table that went missing is built again
        TestDatabase.sql("DROP TABLE ARTT_9101");
        // Rebuilding runs the query again, and anna is still first.
        assertEquals(1, report.getData(1, 1, page, l10n));
        assertEquals("anna", ((ArrayList) page.get(0)).get(0));

        // destroy removes both the run table and its ARREPORTTABLES row.
        report.destroy();
        assertFalse(ReportTestDatabase.runTableExists("9101"));
        assertFalse(ReportTestDatabase.runRowExists("9101"));
    }

    @Test
    void rebuiltRunWithFewerRowsPagesOnlyThoseRows() throws Exception {
        ReportDataCache report = ReportTestDatabase.run("9301", "sess-rebuild", "srv-test");
        assertEquals(3, report.getNumberOfRecords());
        ArrayList page = new ArrayList();
        // anna is removed before the run table is dropped, so the rebuild finds only two rows.
        // getData then returns 2 even though three were asked for and the run counted 3.
        TestDatabase.sql("DELETE FROM RPT_LOGIN WHERE USERNAME = 'anna'");
        try {
            TestDatabase.sql("DROP TABLE ARTT_9301");
            assertEquals(2, report.getData(1, 3, page, new L10NConfig()));
            assertEquals(2, page.size());
        } finally {
            // The row is put back in finally so the other tests still see the same seven rows,
            // even when an assertion fails.
            TestDatabase.sql("INSERT INTO RPT_LOGIN VALUES ('anna','acme',NULL,'2024-01-04 00:00:00')");
            report.destroy();
        }
    }

    @Test
    void fieldParameterValueIsAStringLiteral() throws Exception {
        ReportDetails rd = ReportCacheFactory.getReportDetails("TEST.OrgLabel");
        java.util.HashMap params = new java.util.HashMap();
        params.put("LABEL", "it's");
        // Built directly because this report takes LABEL, which ReportTestDatabase.run does not
        // supply.
        ReportDataCache report = new ReportDataCache(rd, params, "9401", new ReportDataFormatter(rd),
                new ReportTableObject("sess-label", "srv-test", null), new ReportOperations(null));
        ArrayList page = new ArrayList();
        assertEquals(1, report.getData(1, 1, page, new L10NConfig()));
        // The quote arrives in the second column as &#39;, so the value went into the SQL as a
        // string literal rather than ending it.
        assertEquals("it&#39;s", ((ArrayList) page.get(0)).get(1));
        report.destroy();
    }

    @Test
    void resetReportDBDropsOnlyThatServersRuns() throws Exception {
        ReportTestDatabase.run("9201", "sess-a", "srv-test");
        ReportDataCache other = ReportTestDatabase.run("9202", "sess-b", "srv-other");

        // Only runs whose row carries srv-test are dropped: 9201 goes and 9202 under srv-other
        // stays.
        assertTrue(new ReportOperations(null).resetReportDB("srv-test"));
        assertFalse(ReportTestDatabase.runTableExists("9201"));
        assertFalse(ReportTestDatabase.runRowExists("9201"));
        assertTrue(ReportTestDatabase.runTableExists("9202"));
        assertTrue(ReportTestDatabase.runRowExists("9202"));
        other.destroy();
    }
}
