/*
 * Builds and reads error responses: datatype 255 marks an error, and the payload carries the error
 * code as decimal text.
 */
package com.quateren.comm;

class QuaterenErrorPacket extends QuaterenResponsePacket
{
    public QuaterenErrorPacket(QuaterenPacket inPkt, int errCode)
    {
	super(inPkt);
	datatype = 255;

	Integer i = new Integer(errCode);
	String s = i.toString();

	payload = s.getBytes();
    }

    public static int getErrorCode(QuaterenPacket errPkt)
    {
	if (errPkt.datatype != 255)
	    return 0;

	Integer error = new Integer(new String(errPkt.payload));
	return error.intValue();
    }
}
