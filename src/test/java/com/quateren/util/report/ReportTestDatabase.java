/*
 * Shared fixture for the report tests. setUp readies MariaDB through TestDatabase, creates
 * ARREPORTTABLES from a schema resource and fills RPT_LOGIN with seven rows. run starts a
 * ReportDataCache for TEST.UserLogins under a given run id, session and server label, and the two
 * exists methods look for a run's ARTT_<id> table and its ARREPORTTABLES row. setUp has to come
 * before run, and tearDown drops only the run tables named to it plus both fixture tables.
 */
package com.quateren.util.report;

import static com.quateren.database.TestDatabase.count;
import static com.quateren.database.TestDatabase.sql;

import com.quateren.database.TestDatabase;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** MariaDB for the report tests: the library's pool (db.type=mysql), ARREPORTTABLES from its schema file and a base table. */
public class ReportTestDatabase {

    public static void setUp() throws Exception {
        TestDatabase.mariadb();
        try (InputStream in = ReportTestDatabase.class.getResourceAsStream("/sql/arreporttables.sql")) {
            // Lines starting with -- are blanked and every semicolon is removed, so the file goes
            // to sql as one statement. This works while the file holds a single statement with no
            // semicolon inside a string.
            sql(new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").replace(";", ""));
        }
        // ORGNAME is BINARY, so comparisons on it are case-sensitive; alan is the one row with
        // upper-case ACME.
        sql("CREATE TABLE RPT_LOGIN (USERNAME VARCHAR(20), ORGNAME VARCHAR(20) BINARY, KEYDATA VARCHAR(20), LOGINTIME DATETIME)");
        // Seven rows: alice twice with the same key, al<b> for HTML escaping, anna with no key,
        // and bob, zara and alan, which the report leaves out.
        sql("INSERT INTO RPT_LOGIN VALUES ('alice','acme','AQr/','2024-01-02 03:04:05'), ('alice','acme','AQr/','2024-01-05 10:00:00'),"
                + " ('al<b>','acme','AAE=','2024-01-03 00:00:00'), ('anna','acme',NULL,'2024-01-04 00:00:00'),"
                + " ('bob','acme',NULL,'2024-01-01 00:00:00'), ('zara','acme',NULL,'2024-01-01 00:00:00'),"
                + " ('alan','ACME',NULL,'2024-01-01 00:00:00')");
    }

    public static void tearDown(String... runIds) throws Exception {
        for (String id : runIds) {
            // IF EXISTS lets tearDown take ids whose run was already destroyed.
            sql("DROP TABLE IF EXISTS ARTT_" + id);
        }
        sql("DROP TABLE IF EXISTS RPT_LOGIN, ARREPORTTABLES");
    }

    /** Whether the run table ARTT_<id> is there, and its ARREPORTTABLES row. */
    public static boolean runTableExists(String id) throws Exception {
        // DATABASE() limits the lookup to the current database. The id is pasted into the quoted
        // table name.
        return count("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name = 'ARTT_" + id + "'") > 0;
    }

    public static boolean runRowExists(String id) throws Exception {
        // GLOBALID is compared without quotes, so the id has to be numeric text.
        return count("SELECT COUNT(*) FROM ARREPORTTABLES WHERE GLOBALID = " + id) > 0;
    }

    /** A run of the test report TEST.UserLogins for organisation ACME, users starting with "a", newest name first. */
    public static ReportDataCache run(String runId, String sessionId, String serverInfo) throws Exception {
        ReportDetails rd = ReportCacheFactory.getReportDetails("TEST.UserLogins");
        java.util.HashMap params = new java.util.HashMap();
        // The list parameters are parallel arrays, and index 0 of each describes the same single
        // search or sort. A sortDirList entry of false gives the descending order seen in the
        // tests.
        params.put("ORGNAME", "ACME");
        params.put("searchColumnList", new String[] { "UNAME" });
        params.put("operandList", new String[] { "SRCH_STARTS_WITH" });
        params.put("searchTextList", new String[] { "a" });
        params.put("searchTextList2", new String[] { null });
        params.put("sortColumnList", new String[] { "UNAME" });
        params.put("sortDirList", new String[] { "false" });
        // sessionId and serverInfo go into the ReportTableObject, and resetReportDB later selects
        // runs by that server label.
        return new ReportDataCache(rd, params, runId, new com.quateren.dboperations.report.ReportDataFormatter(rd),
                new ReportTableObject(sessionId, serverInfo, null), new com.quateren.dboperations.report.ReportOperations(null));
    }
}
