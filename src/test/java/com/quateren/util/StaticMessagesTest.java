/*
 * Checks that StaticMessages hands out resource bundles and that a DateUtil built on one of them
 * takes its error texts from that bundle. It also checks that DateUtil formats report dates with
 * and without a zone, and that it still gives back a date for a local time skipped by a
 * daylight-saving change.
 */
package com.quateren.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class StaticMessagesTest {

    @Test
    void baseBundlesServeAnyLocaleAndDateUtilMessages() {
        ResourceBundle res = StaticMessages.getStaticResource("en", "US", "B1");
        assertNotNull(StaticMessages.getErrorResource());
        DateUtil dates = new DateUtil(res);

        Exception e = assertThrows(Exception.class, () -> dates.validateDays("0"));
        assertEquals(res.getString("dateutil.invalid.day"), e.getMessage());
        // A day that the month does not have fails validation, and the message shows the date
        // built from its year, month and day parts joined by dashes.
        e = assertThrows(Exception.class, () -> dates.validateDate("2024", "02", "30", 0, 0, 0,
                DateUtil.BEGINDATE, "yyyy-MM-dd", null, "UTC", "UTC"));
        assertEquals("The date 2024-02-30 is not valid.", e.getMessage());

        // 24-hour input in both forms, the second with the localized zone name
        assertEquals("12:30", dates.GetReportDate("HH:mm", "2024-01-01 12:30:00", null, null, DateUtil.BEGINDATE));
        // Both zones are the same, so the 12:30 input is not shifted.
        assertEquals("12:30 EST", dates.GetReportDate("HH:mm z", "2024-01-01 12:30:00", "EST", "EST",
                DateUtil.BEGINDATE, res));
    }

    @Test
    void reportDateInADaylightSavingGapFallsBackToLenientTime() {
        DateUtil dates = new DateUtil(null);
        // 02:30 does not exist in New York on 2024-03-10; the clock jumps to 03:30 EDT
        String date = dates.GetReportDate("yyyy-MM-dd HH:mm",
                new GregorianCalendar(2024, Calendar.MARCH, 10, 2, 30).getTime(),
                "America/New_York", "UTC", DateUtil.BEGINDATE);
        // Only the prefix is checked, because the test wants a date back rather than an error, not
        // one particular shifted time.
        assertTrue(date.startsWith("2024-03-"), date);
    }
}
