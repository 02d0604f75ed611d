package cryptix.asn1.lang;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Stand-in for cryptix's ASN.1 object (cryptix is not served here), written from the calls in
 * com.quateren.crypto: a value that codes itself to and from DER through an ASNCoder, whose DER
 * work BouncyCastle does. Structured types hold named components (see ASNSequence).
 */
public abstract class ASNObject
{
    protected Object value;

    public Object getValue() { return value; }

    public void setValue(Object v) { value = v; }

    /** Only structured types have components; any other answers null. */
    public ASNObject getComponent(String name) { return null; }

    /** Components keep the values set on them, so there is nothing further to push. */
    public void pushValueSet() { }

    /** Decodes this object from the coder's input, or encodes it to the coder's output. */
    public void code(ASNCoder coder) throws IOException
    {
        if (coder.decoding())
            decode(coder.readPrimitive());
        else
            coder.writePrimitive(encode());
    }

    public abstract ASN1Primitive encode() throws IOException;

    public abstract void decode(ASN1Primitive p) throws IOException;
}
