package com.quateren.transport;

import com.quateren.util.ActCodes;

/*
 * This is the base class for the various packets that make up the Common Transport Layer (CTL) protocol.
 * Data is tagged with a message type, a data type and a session id before it is sent.
 */
public class QuaterenPacket implements ActCodes {
	/*
		- Request	: The msgtype field identifies the packet type.
		- Response: The msgtype field is == ( msgtype on the Request, +1)
		- Error		: datatype set to 255 and the error code present in the payload.
	 */
	public int msgtype;
	public int datatype;
//	Filler
	public byte[] reserved = new byte[] {
		'0', '0', '0', '0', '0', '0'
	};
	public int session_id;

	public byte[] payload;

	public QuaterenPacket() {
		msgtype   = 0;
		datatype   = 0;
		session_id = 0;
		payload = null;
	}
	public QuaterenPacket(int mtype, int dtype, int s_id, byte[] data) {
		// Starts with no payload, then setPayload fills both payload fields and recomputes size.
		this (mtype, dtype, s_id, (byte[][])null);
		setPayload(data);
	}
	/**
	 * Creates a packet whose payload is made of several byte arrays; {@link #payload} stays unset.
	 */
	public QuaterenPacket(int mtype, int dtype, int s_id, byte[][] data) {
		msgtype    = mtype;
		datatype = dtype;
		session_id = s_id;
		_payloadByteArr = data;
		// Null parts count as zero bytes, e.g. parts of 3 and 5 bytes give 16 + 8 = 24.
		size = SIZE_HEADER + calculatePayloadSize();
	}

	/**
	 * Returns the total size of the QuaterenPacket, including the packet header.
	 * @return total size of the packet being returned.
	 */
	public final int size() {
		return size;
	}
	/**
	 * Returns the total size of the QuaterenPacket payload (excluding packet header).
	 * @return the total size of the payload.
	 */
	public int getPayloadSize() {
		// Derived from the cached size. Writing the payload field directly does not update it.
		return size - SIZE_HEADER;
	}
	/**
	 *
	 * @return byte data in the 2-D array.
	 */
	public final byte[][] getPayloadByteArr() {
		return _payloadByteArr;
	}

	/**
	 * Keeps payload and the one-element array in step. Size must be recomputed whenever the parts
	 * change.
	 */
	void setPayload(byte[] data) {
		payload = data;
		_payloadByteArr = new byte[][] {data};
		size = SIZE_HEADER + calculatePayloadSize();
	}

	private final int calculatePayloadSize() {
		int size = 0;
		if (_payloadByteArr != null) {
			for (int i=0; i<_payloadByteArr.length; i++) {
				if (_payloadByteArr[i] != null)
					size += _payloadByteArr[i].length;
			}
		}
		return size;
	}

	private byte[][] _payloadByteArr;
	private int size;
	/**
	 * Fixed header length, added to every size and subtracted back by getPayloadSize.
	 */
	private final static int SIZE_HEADER = 8 * 2;
}
