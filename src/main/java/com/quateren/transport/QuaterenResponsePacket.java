/*
 * Builds the reply to a request: msgtype is the request's plus one, the session id is copied, and
 * datatype is reset to 0.
 */
package com.quateren.transport;

class QuaterenResponsePacket extends QuaterenPacket {
	public QuaterenResponsePacket() { super(); }

	public QuaterenResponsePacket(QuaterenPacket inPkt) {
		msgtype = inPkt.msgtype + 1;
		datatype = 0;
		session_id = inPkt.session_id;
	}
}
