package cryptix.asn1.lang;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERNull;

/**
 * Stand-in for cryptix's ASN.1 NULL (cryptix is not served here). Its value is not coded.
 */
public class ASNNull extends ASNObject
{
    /** The flag its caller passes does not change how a NULL is coded. */
    public ASNNull(boolean flag) { }

    public ASN1Primitive encode() { return DERNull.INSTANCE; }

    public void decode(ASN1Primitive p) throws IOException
    {
        if (!(p instanceof ASN1Null))
            throw new IOException("expected NULL, found " + p);
    }
}
