/*
 * Dotted-decimal object identifier strings shared by the crypto classes. They are kept as String
 * so callers compare them with equals and pass them directly into ASN.1 fields, such as the oid of
 * QuaterenEncryptedPrivateKeyInfoRep, where PEMHandler places RSA. Related identifiers are grouped
 * by arc prefix.
 */
package com.quateren.crypto;

public class OID
{
    // Object Identifier constants
    public static final String akpWithSHA1AndXOR = "2.16.840.1.113862.9.1.0";
    public static final String akpWithMGF1 = "2.16.840.1.113862.9.1.1";
    public static final String akpWithMGF1PHASH = "2.16.840.1.113862.9.1.2";
    public static final String akpWithSHAAndDESSTREAM = "2.16.840.1.113862.9.1.3";
    public static final String akpWithSHAAndDESPHASHSTREAM = "2.16.840.1.113862.9.1.4";
    public static final String akpWithSHA1AndDESSTREAM = "2.16.840.1.113862.9.1.5";
    public static final String akpWithSHA1AndDESPHASHSTREAM = "2.16.840.1.113862.9.1.6";
    public static final String QuaterenRSAEncryption = "2.16.840.1.113862.9.2.0";
    /**
     * This is the exact same string as QuaterenRSAEncryption, so an OID comparison cannot tell the
     * two names apart.
     */
    public static final String sha1WithQuaterenRSAEncryption = QuaterenRSAEncryption;

    public static final String OIWSEC = "1.3.14.3.2";
    /**
     * Built by appending to OIWSEC, giving 1.3.14.3.2.12 here and 1.3.14.3.2.26 below; changing
     * OIWSEC moves both.
     */
    public static final String OIWSEC_dsa = OIWSEC+".12";
    public static final String OIWSEC_sha1 = OIWSEC+".26";

    /**
     * The key algorithm and its SHA-1 signature algorithm are separate identifiers, and the same
     * split holds for RSA and RSA_SHA1.
     */
    public static final String X9_57_DSA = "1.2.840.10040.4.1";
    public static final String X9_57_DSA_SHA1 = "1.2.840.10040.4.3";

    public static final String RSA = "1.2.840.113549.1.1.1";
    public static final String RSA_SHA1 = "1.2.840.113549.1.1.5";

    // PKCS objects
    public static final String pkcs7data = "1.2.840.113549.1.7.1";
    /**
     * The PKCS#7 content types differ only in the final arc, running 1 through 6.
     */
    public static final String pkcs7signedData = "1.2.840.113549.1.7.2";
    public static final String pkcs7envelopedData = "1.2.840.113549.1.7.3";
    public static final String pkcs7signedAndEnvelopedData = "1.2.840.113549.1.7.4";
    public static final String pkcs7digestedData = "1.2.840.113549.1.7.5";
    public static final String pkcs7encryptedData = "1.2.840.113549.1.7.6";

    /**
     * The PKCS#9 attribute identifiers likewise run 1 through 5 in the final arc.
     */
    public static final String pkcs9emailAddress = "1.2.840.113549.1.9.1";
    public static final String pkcs9unstructuredName = "1.2.840.113549.1.9.2";
    public static final String pkcs9contentType = "1.2.840.113549.1.9.3";
    public static final String pkcs9messageDigest = "1.2.840.113549.1.9.4";
    public static final String pkcs9signingTime = "1.2.840.113549.1.9.5";

    /**
     * Name attribute types under 2.5.4. The final arcs are not contiguous and skip 4, 5 and 9.
     */
    public static final String X509commonName = "2.5.4.3";
    public static final String X509countryName = "2.5.4.6";
    public static final String X509localityName = "2.5.4.7";
    public static final String X509stateOrProvinceName = "2.5.4.8";
    public static final String X509organizationName = "2.5.4.10";
    public static final String X509organizationalUnitName = "2.5.4.11";
}
