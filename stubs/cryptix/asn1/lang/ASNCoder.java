package cryptix.asn1.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Stand-in for cryptix's ASN.1 coder (cryptix is not served here): set up on an input stream it
 * decodes, on an output stream it encodes.
 */
public abstract class ASNCoder
{
    protected InputStream in;
    protected OutputStream out;

    public void init(InputStream is) { in = is; out = null; }

    public void init(OutputStream os) { out = os; in = null; }

    public boolean decoding() { return in != null; }

    public abstract ASN1Primitive readPrimitive() throws IOException;

    public abstract void writePrimitive(ASN1Primitive p) throws IOException;
}
