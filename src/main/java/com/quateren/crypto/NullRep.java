/*
 * ASN.1 NULL carries no data: parsing reads nothing, and theNullRep is one shared instance.
 */
package com.quateren.crypto;

import cryptix.asn1.lang.ASNNull;
import cryptix.asn1.lang.ASNObject;

public class NullRep
    extends CryptixASN1Rep
{
    public static final NullRep theNullRep = new NullRep();

    public ASNObject newASN1() { return new ASNNull(true); }

    public void parseASN1(ASNObject asn) throws QuaterenException { /* empty -- no data */ }

    public void toASN1(ASNObject asn) { asn.setValue(new String()); }
}
