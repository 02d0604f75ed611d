package com.quateren.crypto.SHA;

import java.security.Provider;

/**
 * Provider of the library's digests: "SHA" (SHA-1, the JCA standard name) and "SHA-0".
 */
public class SHAProvider extends Provider
{
    public SHAProvider()
    {
        super("QuaterenSHA", "1.0", "Quateren SHA-1 and SHA-0 message digests");
        put("MessageDigest.SHA", SHA.class.getName());
        put("MessageDigest.SHA-0", SHA0.class.getName());
    }
}
