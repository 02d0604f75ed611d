/*
 * Runs the next-value SQL of QueryRunner and of the sequence generator on the database that
 * TestDatabase.oracleStandIn prepares, using a sequence ORA_TEST_SEQ created for the class and
 * dropped afterwards. Each test reads one value and expects the next call to give that value plus
 * one. That way neither test depends on where the sequence starts or on which test ran first.
 */
package oraclestandin;

import static com.quateren.database.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quateren.database.TestDatabase;
import com.quateren.dboperations.DBOperationFactory;
import com.quateren.dboperations.util.QueryRunner;

/** The library's Oracle-only SQL, through its own classes, on the Oracle stand-in. */
class OracleStandInTest {

    @BeforeAll
    static void setUp() throws Exception {
        TestDatabase.oracleStandIn();
        sql("CREATE SEQUENCE ORA_TEST_SEQ");
    }

    @AfterAll
    static void tearDown() throws Exception {
        sql("DROP SEQUENCE IF EXISTS ORA_TEST_SEQ");
    }

    @Test
    void queryRunnerSelectNextValGivesSuccessiveNumbers() {
        int first = QueryRunner.selectNextVal("ORA_TEST_SEQ");
        assertEquals(first + 1, QueryRunner.selectNextVal("ORA_TEST_SEQ"));
        // selectNextValObj returns the raw value, a BigDecimal, where selectNextVal gives an int.
        assertTrue(QueryRunner.selectNextValObj("ORA_TEST_SEQ") instanceof BigDecimal);
    }

    @Test
    void oracleSequenceGeneratorGivesSuccessiveNumbers() throws Exception {
        // The factory is set up before getSequenceGenerator is asked for a generator.
        DBOperationFactory.initFactory(1);
        long first = DBOperationFactory.getSequenceGenerator().getNextValForSequence("ORA_TEST_SEQ");
        assertEquals(first + 1, DBOperationFactory.getSequenceGenerator().getNextValForSequence("ORA_TEST_SEQ"));
    }
}
