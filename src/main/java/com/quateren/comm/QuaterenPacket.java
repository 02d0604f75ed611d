package com.quateren.comm;

import com.quateren.util.ActCodes;

/**
 * This is a base class for all Quateren request and response packet
 * exchanged between client and QuaterenCore.
 */
public class QuaterenPacket implements ActCodes
{
    /**
     * Identify type of Quateren message
     */
    public int msgtype;

    /**
     * Identify the type of payload. Supported types are given
     * in ActCodes.
     */
    public int datatype;

    /**
     * Reserved and unused.
     */
    public byte reserved[] = { 0x30, 0x30, 0x30, 0x30, 0x30, 0x30 };

    /**
     * Session identifier used by Quateren servers.
     */
    public int session_id;

    public byte payload[];

    public QuaterenPacket()
    {
	msgtype = 0;
	datatype = 0;
	session_id = 0;
	payload = null;
    }

    public QuaterenPacket(int mtype, int dtype, int s_id, byte data[])
    {
	msgtype = mtype;
	datatype = dtype;
	session_id = s_id;
	payload = data;
    }

    /**
     * Fixed 16-byte header plus payload; a 10-byte payload gives 26. Payload must be set, as the
     * default constructor leaves it null.
     */
    public final int size()
    {
	return 16 + payload.length;
    }
}
