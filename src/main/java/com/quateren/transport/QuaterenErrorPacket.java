package com.quateren.transport;

// The error code is carried as decimal text in the payload; datatype 255 marks an error packet.
class QuaterenErrorPacket extends QuaterenResponsePacket {
	public QuaterenErrorPacket(QuaterenPacket inPkt, int errCode) {
		super(inPkt);
		datatype = 255;
		Integer i = new Integer(errCode);
		String s = i.toString();
		setPayload(s.getBytes());
	}
	/**
	 * Returns 0 for non-error packets. A payload that is not decimal text throws
	 * NumberFormatException.
	 */
	public static int getErrorCode(QuaterenPacket errPkt) {
		if (errPkt.datatype != 255)
			return 0;
		Integer error = new Integer(new String(errPkt.payload));
		return error.intValue();
	}
}
