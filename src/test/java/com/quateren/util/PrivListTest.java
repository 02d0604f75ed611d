/*
 * Tests PrivList parsing from colon-separated ids, the AND, OR and MINUS set operations, and
 * checking a list against a known superset.
 */
package com.quateren.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PrivListTest {

    @Test
    void setOperationsOnLowerCasedIds() throws Exception {
        // Ids are lower-cased and the trailing colon adds no empty entry.
        PrivList mine = new PrivList("Read:write:admin:");
        PrivList other = new PrivList("WRITE:audit");
        assertEquals(Arrays.asList("read", "write", "admin"), mine);
        // Results follow the receiver's order, with new ids from the other list added at the end
        // for OR.
        assertEquals(Arrays.asList("write"), mine.computeAND(other));
        assertEquals(Arrays.asList("read", "write", "admin", "audit"), mine.computeOR(other));
        assertEquals(Arrays.asList("read", "admin"), mine.computeMINUS(other));
        assertEquals("read:write:admin:", mine.toString());

        PrivList checked = new PrivList("read:bogus", false);
        // "bogus" is missing from the known list, so parse throws E2001 and keeps only "read".
        QuaterenException e = assertThrows(QuaterenException.class, () -> checked.parse(mine));
        assertEquals("E2001", e.getErrorCode());
        assertEquals(Arrays.asList("read"), checked);
    }

    @Test
    void parseAgainstSupersetIgnoresCase() throws Exception {
        PrivList known = new PrivList("read:write:admin:");
        PrivList checked = new PrivList("Read:ADMIN", false);
        // Matching against the superset ignores case, and the parsed ids come out lower-cased.
        checked.parse(known);
        assertEquals(Arrays.asList("read", "admin"), checked);
    }
}
