package cryptix.asn1.lang;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Stand-in for cryptix's ASN.1 OBJECT IDENTIFIER (cryptix is not served here); the value is the
 * dotted string, e.g. "1.2.840.113549.1.1.1".
 */
public class ASNObjectIdentifier extends ASNObject
{
    public ASN1Primitive encode() { return new ASN1ObjectIdentifier((String) value); }

    public void decode(ASN1Primitive p) { value = ASN1ObjectIdentifier.getInstance(p).getId(); }
}
