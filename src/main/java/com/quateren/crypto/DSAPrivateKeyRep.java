/*
 * Holds a DSA private key as six public fields (version, p, q, g, y, x), which are read from and
 * written to the ASN.1 template by component name.
 */
package com.quateren.crypto;

import cryptix.asn1.lang.ASNObject;
import cryptix.x509.EAYDSAPrivateKey;

import java.math.BigInteger;

public class DSAPrivateKeyRep
    extends CryptixASN1Rep
{
    public int version;
    public BigInteger p;
    public BigInteger q;
    public BigInteger g;
    public BigInteger y;
    public BigInteger x;

    public ASNObject newASN1() { return new EAYDSAPrivateKey(); }

    public void parseASN1(ASNObject asn)
	throws QuaterenException
    {
	// The version is narrowed to an int with intValue. The other five values are kept as
	// BigInteger.
	version = ((BigInteger)asn.getComponent("version").getValue()).intValue();
	p = (BigInteger)asn.getComponent("p").getValue();
	q = (BigInteger)asn.getComponent("q").getValue();
	g = (BigInteger)asn.getComponent("g").getValue();
	y = (BigInteger)asn.getComponent("y").getValue();
	x = (BigInteger)asn.getComponent("x").getValue();
    }

    public void toASN1(ASNObject asn)
    {
	asn.getComponent("version").setValue(BigInteger.valueOf(version));
	asn.getComponent("p").setValue(p);
	asn.getComponent("q").setValue(q);
	asn.getComponent("g").setValue(g);
	asn.getComponent("y").setValue(y);
	asn.getComponent("x").setValue(x);

	// This call comes only after every component has been set.
	asn.pushValueSet();
    }
}
