package com.quateren.crypto.api;

/**
 * Stand-in for the library's access key, whose secret comes from a native library that is not
 * part of this build. It answers null, which its callers already take as "no secret".
 */
public class AccessKey
{
    public static String getSecretKey()
    {
        return null;
    }
}
