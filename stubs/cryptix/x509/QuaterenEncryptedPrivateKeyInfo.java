package cryptix.x509;

import cryptix.asn1.lang.ASNAny;
import cryptix.asn1.lang.ASNInteger;
import cryptix.asn1.lang.ASNObjectIdentifier;
import cryptix.asn1.lang.ASNOctetString;
import cryptix.asn1.lang.ASNSequence;

/**
 * Stand-in for the company's private key info structure in cryptix.x509 (not served here), written
 * from com.quateren.crypto.QuaterenEncryptedPrivateKeyInfoRep and PEMHandler, which wrap a key in
 * it for a PKCS8EncodedKeySpec: SEQUENCE { version INTEGER, privateKeyInfo SEQUENCE { oid OBJECT
 * IDENTIFIER, params ANY }, keyEncoding OCTET STRING }.
 */
public class QuaterenEncryptedPrivateKeyInfo extends ASNSequence
{
    public QuaterenEncryptedPrivateKeyInfo()
    {
        ASNSequence pki = new ASNSequence();
        pki.addComponent("oid", new ASNObjectIdentifier());
        pki.addComponent("params", new ASNAny());
        addComponent("version", new ASNInteger());
        addComponent("privateKeyInfo", pki);
        addComponent("keyEncoding", new ASNOctetString());
    }
}
