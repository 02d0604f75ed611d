package cryptix.asn1.encoding;

import java.io.EOFException;
import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;

import cryptix.asn1.lang.ASNCoder;

/**
 * Stand-in for cryptix's coder factory (cryptix is not served here). Only "DER" is known; the DER
 * reading and writing is BouncyCastle's.
 */
public class BaseCoder extends ASNCoder
{
    /** Returns null for an encoding other than DER. */
    public static ASNCoder getInstance(String encoding)
    {
        return "DER".equalsIgnoreCase(encoding) ? new BaseCoder() : null;
    }

    public ASN1Primitive readPrimitive() throws IOException
    {
        ASN1Primitive p = new ASN1InputStream(in).readObject();
        if (p == null)
            throw new EOFException("no DER object in input");
        return p;
    }

    public void writePrimitive(ASN1Primitive p) throws IOException
    {
        out.write(p.getEncoded(ASN1Encoding.DER));
    }
}
