package com.quateren.crypto;

/**
 * Base64 text to and from bytes; the work is BouncyCastle's.
 */
public class Base64 {

    /**
     * @param data Base64 text; white space is skipped
     */
    public static byte[] decode(String data) {
        return org.bouncycastle.util.encoders.Base64.decode(data);
    }

    /**
     * @return the Base64 text of data, on a single line
     */
    public static String encode(byte[] data) {
        return org.bouncycastle.util.encoders.Base64.toBase64String(data);
    }
}
