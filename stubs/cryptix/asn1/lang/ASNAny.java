package cryptix.asn1.lang;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Stand-in for cryptix's ASN.1 ANY (cryptix is not served here); the value is the DER encoding of
 * whatever object stands in this place.
 */
public class ASNAny extends ASNObject
{
    public ASN1Primitive encode() throws IOException { return ASN1Primitive.fromByteArray((byte[]) value); }

    public void decode(ASN1Primitive p) throws IOException { value = p.getEncoded(ASN1Encoding.DER); }
}
