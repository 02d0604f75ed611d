/*
 * Response packets answer a request with the next message type and the same session.
 */
package com.quateren.comm;

class QuaterenResponsePacket extends QuaterenPacket
{
    public QuaterenResponsePacket()
    {
    }

    public QuaterenResponsePacket(QuaterenPacket inPkt)
    {
	msgtype = inPkt.msgtype + 1;
	datatype = 0;
	session_id = inPkt.session_id;
    }
}
