package com.claymoresystems.util;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Stand-in for PureTLS's RFC 822 header reader (PureTLS is not served here), written from
 * com.quateren.crypto.PEMHandler's call: reads one "Name: value" line, such as a PEM block's
 * "Proc-Type: 4,ENCRYPTED". When the next line is not a header it is left unread and the name is
 * null.
 */
public class RFC822Hdr
{
    private String name_ = null;

    public RFC822Hdr(BufferedReader in) throws IOException
    {
        in.mark(8192);
        String line = in.readLine();
        int colon = (line == null) ? -1 : line.indexOf(':');
        if (colon > 0)
            name_ = line.substring(0, colon).trim();
        else
            in.reset();
    }

    public String getName()
    {
        return name_;
    }
}
