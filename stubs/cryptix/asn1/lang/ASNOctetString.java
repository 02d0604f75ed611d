package cryptix.asn1.lang;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

/**
 * Stand-in for cryptix's ASN.1 OCTET STRING (cryptix is not served here); the value is a byte[].
 */
public class ASNOctetString extends ASNObject
{
    public ASN1Primitive encode() { return new DEROctetString((byte[]) value); }

    public void decode(ASN1Primitive p) { value = ASN1OctetString.getInstance(p).getOctets(); }
}
