/*
 * Round-trips an InfoList through its text form, checking typed reads, array values, null removal
 * and custom separators. It also checks that OrderedInfoList keeps keys in insertion order.
 */
package com.quateren.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class InfoListTest {

    @Test
    void textRoundTripAndTypedReads() {
        // "url=a=b" splits at the first '=' only, and "flag" with no '=' reads back as "".
        InfoList info = new InfoList("n=5;on=yes;url=a=b;flag");
        info.put("ids", new int[] {1, 2});
        // Putting null removes the key, so "on" is absent after the round trip.
        info.put("on", (Object) null);
        InfoList back = new InfoList(info.toString());
        assertEquals(5, back.getInt("n"));
        assertEquals("a=b", back.getString("url"));
        assertEquals("", back.getString("flag"));
        assertEquals("1,2", back.getString("ids"));
        assertFalse(back.containsKey("on"));
        // Here "|" joins key and value.
        assertTrue(new InfoList("x|true", ",", "|").getBoolean("x"));

        OrderedInfoList ordered = new OrderedInfoList("z=1;a=2;m=3");
        // Keys are indexed from zero in insertion order, not sorted: z, a, m.
        assertEquals("a", ordered.key(1));
        assertEquals("m", ordered.key(2));
    }
}
