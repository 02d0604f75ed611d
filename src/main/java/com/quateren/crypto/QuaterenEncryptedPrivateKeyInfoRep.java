/*
 * Maps a structure made of a version, a nested privateKeyInfo holding an algorithm OID and its
 * encoded parameters, and a keyEncoding byte string, to and from public fields.
 */
package com.quateren.crypto;

import cryptix.asn1.lang.ASNObject;
import cryptix.x509.QuaterenEncryptedPrivateKeyInfo;

import java.math.BigInteger;

public class QuaterenEncryptedPrivateKeyInfoRep
    extends CryptixASN1Rep
{
    public int version = 0;
    public String oid = "";
    /**
     * params and key hold bytes that are already encoded and are placed unchanged; PEMHandler
     * fills params with a DER NULL.
     */
    public byte[] params;
    public byte[] key;

    public ASNObject newASN1() { return new QuaterenEncryptedPrivateKeyInfo(); }

    public void parseASN1(ASNObject asn)
	throws QuaterenException
    {
	version = ((BigInteger)asn.getComponent("version").getValue()).intValue();

	ASNObject pki = asn.getComponent("privateKeyInfo");
	oid = (String)pki.getComponent("oid").getValue();
	params = (byte[])pki.getComponent("params").getValue();
	key = (byte[])asn.getComponent("keyEncoding").getValue();
    }

    public void toASN1(ASNObject asn)
    {
	asn.getComponent("version").setValue(BigInteger.valueOf(version));

	ASNObject pki = asn.getComponent("privateKeyInfo");
	pki.getComponent("oid").setValue(oid);
	pki.getComponent("params").setValue(params);
	// The inner set is pushed before the outer keyEncoding is set and the outer set is pushed.
	pki.pushValueSet();

	asn.getComponent("keyEncoding").setValue(key);
	asn.pushValueSet();
    }
}
