package com.claymoresystems.cert;

import java.io.BufferedReader;
import java.io.IOException;

import org.bouncycastle.util.encoders.Base64;

/**
 * Stand-in for PureTLS's PEM block reader (PureTLS is not served here), written from
 * com.quateren.crypto.PEMHandler's calls; BouncyCastle decodes the Base64 body.
 */
public class WrappedObject
{
    /**
     * Skips lines up to "-----BEGIN [prefix ]<type>-----", appends the prefix (e.g. "RSA" for
     * "RSA PRIVATE KEY", "" for a bare "PRIVATE KEY") to prefixBuf and leaves the reader after
     * that line. Returns false when no such line is left.
     */
    public static boolean findObject(BufferedReader in, String type, StringBuffer prefixBuf)
        throws IOException
    {
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.trim();
            if (!line.startsWith("-----BEGIN ") || !line.endsWith("-----"))
                continue;
            String label = line.substring(11, line.length() - 5);
            if (label.equals(type) || label.endsWith(" " + type)) {
                prefixBuf.append(label.substring(0, label.length() - type.length()).trim());
                return true;
            }
        }
        return false;
    }

    /** Reads the Base64 lines up to the "-----END" line and returns them decoded. */
    public static byte[] readBlock(BufferedReader in) throws IOException
    {
        StringBuffer body = new StringBuffer();
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.startsWith("-----END"))
                return Base64.decode(body.toString());
            body.append(line.trim());
        }
        throw new IOException("PEM block has no -----END line");
    }
}
