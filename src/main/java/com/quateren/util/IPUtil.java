package com.quateren.util;

public class IPUtil
{
    public IPUtil()
    {
    }

    public static String long2IPString(long v)
    {

        StringBuffer buf = new StringBuffer();
        buf.append((v & 0xff000000) >>> 24);
        buf.append('.');
        buf.append((v & 0xff0000) >>> 16);
        buf.append('.');
        buf.append((v & 0xff00) >>> 8);
        buf.append('.');
        buf.append(v & 0xff);

        return new String(buf);
    }

    public static long ipString2Long(String ipaddress)
    {
        // Parts are not range-checked; fewer than four leave zeros, and more than four throw
        // ArrayIndexOutOfBoundsException.
        String quads[] = ipaddress.split("\\.");
        long quadLong[] = new long[4];
        for(int i = 0; i < quads.length; i++)
            quadLong[i] = Long.parseLong(quads[i]);

        long v = (quadLong[0] << 24) + (quadLong[1] << 16) + (quadLong[2] << 8) + quadLong[3];
        return v;
    }
}
