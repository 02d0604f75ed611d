package com.quateren.util;

/**
 * This class exposes many utility functions to deal
 * with bytes, bitops and conversion between the
 * regular data types. 
 */ 

public class Bytes {

	/**
	 * Converts an integer to byte array.
	 * Note: Always 4 bytes are used.
	 * @param v Integer to be converted to byte array.
	 * @return converted byte array 
	 */
	static public byte [] toBytes (int v) {
		byte [] bytes = new byte [4];
		// Big-endian: 0x01020304 gives {1, 2, 3, 4}.
		bytes [0] = (byte) ((v & 0xFF000000) >>> 24);
		bytes [1] = (byte) ((v & 0x00FF0000) >>> 16);
		bytes [2] = (byte) ((v & 0x0000FF00) >>> 8);
		bytes [3] = (byte) (v & 0x000000FF);
		return bytes;
	}

	/**
	 * Converts 4 bytes of a byte array (starting at offset)
	 * to integer. If the byte array contains less than 4 bytes
	 * starting at offset, then 0 is returned.
	 *
	 * @param bytes  array of bytes
	 * @param offset starting offset
	 * @return       converted integer or 0
	 */
	static public int toInt (byte [] bytes, int offset) {
		// An offset at or past the end also gives 0, e.g. length 6 with offset 3.
		if ((bytes.length-offset) < 4) {
			return 0;
		}
		
		// The masks drop the sign extension of negative bytes; without them 0xFF in a low byte
		// would set all higher bits.
		int v = (bytes [offset] << 24 & 0xFF000000) |
				(bytes [offset + 1] << 16 & 0x00FF0000) |
				(bytes [offset + 2] << 8 & 0x0000FF00) |
				(bytes [offset + 3] & 0x000000FF);
		return v;
	}

	/**
	 * Converts a 4 byte array to integer. 
	 * If the byte array contains less than 4 bytes
	 * then 0 is returned.
	 *
	 * @param bytes  array of bytes
	 * @return       converted integer or 0
	 */
	static public int toInt (byte [] bytes) {
		return toInt (bytes, 0);
	}
	
	/**
	 * Converts a whole byte array into equivalent hex string.
	 *
	 * @param bytes  array of bytes
	 * @return       string with hex equivalent
	 */
	static public String toHexString (byte [] bytes) {
		return toHexString (bytes, 0, bytes.length);
	}

	/**
	 * Converts a byte array into equivalent hex string.
	 *
	 * @param bytes    array of bytes
	 * @param startInx initial index in the byte array
	 * @param count    number of bytes to be converted
	 * @return         string with hex equivalent
	 */
	static public String toHexString (byte [] bytes, int startInx, int count) {
		String out = "";
		for (int i=startInx; i<(startInx+count); i++) {
			int v = bytes [i];
			// Adding 256 maps a signed byte to 0..255, e.g. -1 becomes 255, "ff"; values below 16
			// get a leading zero, 10 becomes "0a".
			if (v < 0) { v += 256; }
			if (v < 16) { out += "0"; }
			out += Integer.toHexString(v);
		}
		return out;
	}
	
}
