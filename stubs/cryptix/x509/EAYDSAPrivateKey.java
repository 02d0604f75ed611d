package cryptix.x509;

import cryptix.asn1.lang.ASNInteger;
import cryptix.asn1.lang.ASNSequence;

/**
 * Stand-in for cryptix's DSA private key structure (cryptix is not served here), the body of an
 * OpenSSL "DSA PRIVATE KEY": SEQUENCE { version, p, q, g, y, x }, all INTEGER.
 */
public class EAYDSAPrivateKey extends ASNSequence
{
    public EAYDSAPrivateKey()
    {
        String[] names = {"version", "p", "q", "g", "y", "x"};
        for (int i = 0; i < names.length; i++)
            addComponent(names[i], new ASNInteger());
    }
}
