/*
 * Checks the exact SQL strings built by the static helpers of QueryBuilder, QueryFormatter and
 * SearchCriterion, including their spacing. Every call is pure text building, so no database is
 * involved. The expected strings are the helpers' literal output, with their double spaces and
 * trailing blanks.
 */
package com.quateren.dboperations.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/** The SQL text QueryBuilder, QueryFormatter and SearchCriterion build. */
class QueryHelpersTest {

    @Test
    void queryBuilder() {
        assertEquals("select * from T", QueryBuilder.getSelectAllQuery("T", null));
        assertEquals("select A, COUNT(*) from T where B = 1 group by A having COUNT(*) > 1 order by A",
                QueryBuilder.getSelectQuery("T", new String[] { "A", "COUNT(*)" }, "B = 1", new String[] { "A" },
                        new String[] { "A" }, "COUNT(*) > 1"));
        assertEquals("update T set A = 1, B = 2 where C = 3", QueryBuilder.getUpdateQuery("T", "C = 3", new String[] { "A = 1", "B = 2" }));
        // An update with no assignments gives null instead of a statement with an empty set list.
        assertNull(QueryBuilder.getUpdateQuery("T", "C = 3", new String[0]));
        assertEquals("delete from T where C = 3", QueryBuilder.getDeleteQuery("T", "C = 3"));
        HashMap values = new HashMap();
        values.put("A", "'x'");
        // The doubled and trailing spaces belong to the builder's output, so the expected text
        // must keep them. Map values are inserted as given, and here the quotes come from the
        // caller.
        assertEquals("insert into T (A) values  ('x') ", QueryBuilder.getInsertQuery("T", values));
        // This insert form takes a sub-select in place of a values list and wraps it in
        // parentheses.
        assertEquals("insert into T (A, B)  (select 1, 2) ", QueryBuilder.getInsertQuery("T", new String[] { "A", "B" }, "select 1, 2"));
        assertEquals("ID in  (1, 2) ", QueryBuilder.getInClause("ID", new Object[] { 1, 2 }));
        assertEquals("truncate table T", QueryBuilder.getTruncateQuery("T"));
    }

    @Test
    void queryFormatterSplitsLongInLists() {
        ArrayList all = new ArrayList();
        for (int i = 1; i <= 3000; i++) {
            all.add(String.valueOf(i));
        }
        // With ids given as text, the spaces after the commas are removed and the clause is
        // wrapped in an outer pair of parentheses.
        assertEquals("(ID IN (2,3))", QueryFormatter.formatLongInClauseStringOfIds(all, -1, "2, 3", "ID"));
        int[] most = new int[2998];
        for (int i = 0; i < most.length; i++) {
            most[i] = i + 1;
        }
        // Here 2998 of the 3000 ids are chosen, so the helper writes the shorter complement: NOT
        // IN over the two ids left over, 2999 and 3000.
        assertEquals("(ID NOT IN (2999,3000))", QueryFormatter.formatLongInClauseStringOfIds(all, -1, most, "ID"));
        int[] many = new int[1001];
        for (int i = 0; i < many.length; i++) {
            many[i] = i + 1;
        }
        // 1001 of 3000 ids suits neither a single list nor the complement. The IN list is cut into
        // groups of 1000 joined by OR: ids 1 to 1000 first, then 1001 alone.
        String split = QueryFormatter.formatLongInClauseStringOfIds(all, -1, many, "ID");
        assertTrue(split.startsWith("(ID IN (1,2,") && split.endsWith(",1000) OR ID IN (1001))"), split);
        // The old style keeps ", " separators and adds no outer parentheses.
        assertEquals("ID IN (1, 2)", QueryFormatter.formatOldStyle(new int[] { 1, 2 }, "ID"));
    }

    @Test
    void searchCriterion() {
        // The fourth argument is only read by BETWEEN. The value goes into the text unchanged, so
        // quoting is left to the caller, as the 'a%' case shows.
        assertEquals("c = 1", SearchCriterion.getWhereClause("c", SearchCriterion.EQUALS, "1", ""));
        assertEquals("c <> 1", SearchCriterion.getWhereClause("c", SearchCriterion.NOT_EQUALS, "1", ""));
        assertEquals("c < 1", SearchCriterion.getWhereClause("c", SearchCriterion.LESS_THAN, "1", ""));
        assertEquals("c >= 1", SearchCriterion.getWhereClause("c", SearchCriterion.NOT_LESS_THAN, "1", ""));
        assertEquals("c > 1", SearchCriterion.getWhereClause("c", SearchCriterion.GREATER_THAN, "1", ""));
        assertEquals("c <= 1", SearchCriterion.getWhereClause("c", SearchCriterion.NOT_GREATER_THAN, "1", ""));
        assertEquals("c between 1 and 2", SearchCriterion.getWhereClause("c", SearchCriterion.BETWEEN, "1", "2"));
        assertEquals("c like 'a%'", SearchCriterion.getWhereClause("c", SearchCriterion.STARTS_WITH, "'a%'", ""));
        // The sort flag is the text "true" or "false", mapped to asc or desc.
        assertEquals("c asc", SearchCriterion.getOrderByClause("c", "true"));
        assertEquals("c desc", SearchCriterion.getOrderByClause("c", "false"));
    }
}
