package com.quateren.crypto;

/**
 * Base64 decoding of bytes that may hold line breaks (MIME); the work is the JDK's.
 */
public class Base64new {

    public static byte[] decode(byte[] data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
