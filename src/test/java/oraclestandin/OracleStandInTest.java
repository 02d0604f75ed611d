package oraclestandin;

import static com.quateren.database.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quateren.database.IDatabaseManager;
import com.quateren.database.TestDatabase;
import com.quateren.dboperations.DBOperationFactory;
import com.quateren.dboperations.util.QueryRunner;

/** The library's Oracle-only SQL, through its own classes, on the Oracle stand-in. */
class OracleStandInTest {

    static IDatabaseManager manager;

    @BeforeAll
    static void setUp() throws Exception {
        manager = TestDatabase.oracleStandIn();
        sql("CREATE SEQUENCE ORA_TEST_SEQ");
        sql("CREATE TABLE ORA_TEST_T (ID INT, DUE DATETIME)");
    }

    @AfterAll
    static void tearDown() throws Exception {
        sql("DROP SEQUENCE IF EXISTS ORA_TEST_SEQ");
        sql("DROP TABLE IF EXISTS ORA_TEST_T");
    }

    @Test
    void queryRunnerSelectNextValGivesSuccessiveNumbers() {
        int first = QueryRunner.selectNextVal("ORA_TEST_SEQ");
        assertEquals(first + 1, QueryRunner.selectNextVal("ORA_TEST_SEQ"));
        assertTrue(QueryRunner.selectNextValObj("ORA_TEST_SEQ") instanceof BigDecimal);
    }

    @Test
    void oracleSequenceGeneratorGivesSuccessiveNumbers() throws Exception {
        DBOperationFactory.initFactory(1);
        long first = DBOperationFactory.getSequenceGenerator().getNextValForSequence("ORA_TEST_SEQ");
        assertEquals(first + 1, DBOperationFactory.getSequenceGenerator().getNextValForSequence("ORA_TEST_SEQ"));
    }

    @Test
    void sysdateArithmeticCountsDays() throws Exception {
        Connection c = manager.getConnection();
        try {
            PreparedStatement ins = c.prepareStatement("INSERT INTO ORA_TEST_T VALUES (?, sysdate+?)");
            ins.setInt(1, 1);
            ins.setInt(2, 2);
            ins.executeUpdate();
            ins.setInt(1, 2);
            ins.setInt(2, -1);
            ins.executeUpdate();
            ResultSet rs = c.createStatement().executeQuery(
                    "SELECT ID, DUE FROM ORA_TEST_T WHERE DUE > sysdate - 15/(24*60) AND DUE < sysdate+(3) ORDER BY ID");
            assertTrue(rs.next());
            assertEquals(new BigDecimal(1), rs.getObject(1));
            long days = (rs.getTimestamp(2).getTime() - System.currentTimeMillis()) / 3600000L;
            assertTrue(days >= 47 && days <= 48, "two days ahead, got hours " + days);
            assertFalse(rs.next());
            rs = c.createStatement().executeQuery(
                    "SELECT COUNT(*) FROM ORA_TEST_T WHERE NVL(DUE, sysdate-365) < sysdate - 15/(24*60)");
            rs.next();
            assertEquals(new BigDecimal(1), rs.getObject(1));
        } finally {
            manager.release(c);
        }
    }
}
