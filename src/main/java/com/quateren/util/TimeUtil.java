package com.quateren.util;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class TimeUtil
{
    /**
     * A custom "GMT-08:00" zone has a fixed offset and no daylight saving.
     */
    public static TimeZone GMTTimeZone = TimeZone.getTimeZone("GMT");
    public static TimeZone PSTTimeZone = TimeZone.getTimeZone("GMT-08:00");

    private static SimpleTimeZone localTimeZone;

    private static float localTimeZoneGMTOffsetInDays;
    private static float localTimeZoneGMTOffsetInDays_DST;

    /**
     * Offsets are read once at class load from the default zone and the current date, then kept.
     * Example: in GMT+05:30 the zone offset is 19800000 ms, about 0.229 days. The DST offset is
     * read again each time the SQL expression is built.
     */
    static
    {
        Calendar cl = Calendar.getInstance();
        localTimeZoneGMTOffsetInDays = cl.get(Calendar.ZONE_OFFSET) / 86400000.0f;
        localTimeZoneGMTOffsetInDays_DST = cl.get(Calendar.DST_OFFSET) / 86400000.0f;
    }

    /**
     * Calendar - GMT, with language codes
     */
    public final static Calendar getGMTCalendar()
    {
        // Returns a new Calendar on each call, so callers may change it without affecting others.
        return Calendar.getInstance(GMTTimeZone, Locale.US);
    }

    /**
     * Sysdate timestamp
     */
    public static Timestamp getTimestamp()
    {
        return new Timestamp(System.currentTimeMillis());
    }

    public static float getTimeZoneOffsetInDays()
    {
        return localTimeZoneGMTOffsetInDays;
    }

    /**
     * Builds a SQL expression that moves the database's current time back by the zone offset
     * captured at load and the current DST offset. With an offset of 1/24 day and no DST, dbType 1
     * gives "(SYSDATE-0.041666668-0.0)", and dbType 2 applies the same shift in seconds.
     */
    public static String getTimeZoneBasedSysdateString(int dbType)
    {
        float offset = TimeUtil.getTimeZoneOffsetInDays();
        localTimeZoneGMTOffsetInDays_DST = Calendar.getInstance().get(Calendar.DST_OFFSET) / 86400000.0f;
        String SysDate = null;
        String adjust = "";

        // dbType 1 uses days arithmetic on SYSDATE, dbType 2 uses "current timestamp" with SECONDS
        if (dbType == 1)
            SysDate = "SYSDATE";
        else if (dbType == 2)
            SysDate = "current timestamp";

        // A zero offset takes the else branch and yields "+0.0".
        if (offset > 0.0)
        {
            if (dbType == 2)
            {
                adjust = "-" + String.valueOf((offset * 60 * 60 * 24))
                        + " SECONDS -"
                        + String.valueOf((localTimeZoneGMTOffsetInDays_DST * 60 * 60 * 24))
                        + " SECONDS";
            }
            else if (dbType == 1)
            {
                adjust = "-" + offset + "-" + localTimeZoneGMTOffsetInDays_DST;
            }
        }
        else
        {
            if (dbType == 2)
            {
                adjust = "+"
                        + String.valueOf((Math.abs(offset) * 60 * 60 * 24))
                        + " SECONDS -"
                        + String.valueOf((localTimeZoneGMTOffsetInDays_DST * 60 * 60 * 24))
                        + " SECONDS";
            }
            else if (dbType == 1)
            {
                adjust = "+" + Math.abs(offset) + "-"
                        + localTimeZoneGMTOffsetInDays_DST;
            }
        }
        SysDate = "(" + SysDate + adjust + ")";

        return SysDate;
    }

    /**
     * Gets the current GMT time as a java.sql.Timestamp.
     */
    public static Timestamp getGMTTimestamp()
    {
        // The zone's full offset at this instant, including daylight saving, is subtracted, so the
        // Timestamp shows GMT wall-clock time when rendered in the default zone. In GMT+02:00 the
        // value is 7200000 ms earlier.
        long time = System.currentTimeMillis();

        TimeZone timeZone = TimeZone.getDefault();
        int localOffset = timeZone.getOffset(time);
        time = time - localOffset;

        Timestamp timestamp = new Timestamp(time);
        return timestamp;
    }

}
