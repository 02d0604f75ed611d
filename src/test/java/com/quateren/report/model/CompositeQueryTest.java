/*
 * Checks that a CompositeQuery made with OR wraps the SQL of each added clause in parentheses and
 * joins them with OR.
 */
package com.quateren.report.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CompositeQueryTest {

    @Test
    void joinsItsSearchClauses() {
        ReportColumn column = new ReportColumn("UNAME");
        column.setTablePrefix("l");
        column.setFieldName("USERNAME");
        ColumnSearchClause clause = new ColumnSearchClause();
        clause.reportColumn = column;
        // A starts-with comparison on value a gives like 'a%'. The column is written from its
        // table prefix and field name as l.USERNAME, and its own name UNAME does not appear.
        clause.comparison = SearchClause.CMP_STARTS;
        clause.value = "a";
        CompositeQuery query = new CompositeQuery(SearchClause.OP_OR);
        query.addSearchClause(clause);
        // The same clause object added twice is kept twice, so the expected SQL holds two copies.
        query.addSearchClause(clause);
        assertEquals("(l.USERNAME like 'a%') OR (l.USERNAME like 'a%')", query.getSQLQuery());
    }
}
