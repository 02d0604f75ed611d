package cryptix.asn1.lang;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Stand-in for cryptix's ASN.1 INTEGER (cryptix is not served here); the value is a BigInteger.
 */
public class ASNInteger extends ASNObject
{
    public ASN1Primitive encode() { return new ASN1Integer((BigInteger) value); }

    public void decode(ASN1Primitive p) { value = ASN1Integer.getInstance(p).getValue(); }
}
