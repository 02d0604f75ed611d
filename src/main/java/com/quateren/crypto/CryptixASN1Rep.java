/*
 * Maps Java objects to and from DER bytes through the Cryptix ASN.1 library, as an abstract base
 * for typed record classes. A subclass supplies an empty ASN.1 template (newASN1), copies decoded
 * values out of it (parseASN1) and copies its fields into it (toASN1). Reading goes from a file,
 * Base64 text or a byte array into parseStream, which decodes into a fresh template and then calls
 * parseASN1. Writing builds and fills a template through toASN1() and encodes it to a stream,
 * which toByteArray and toFile wrap.
 */
package com.quateren.crypto;

import cryptix.asn1.encoding.BaseCoder;
import cryptix.asn1.lang.ASNCoder;
import cryptix.asn1.lang.ASNObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CryptixASN1Rep
{
    // abstract functions: what the subclass must implement

    /** Create the ASNObject which represents this type. */
    public abstract ASNObject newASN1();

    /** Parse a generic ASNObject into this representation */
    public abstract void parseASN1(ASNObject asn) throws QuaterenException;

    /** Render this object into a previously created ASNObject */
    public abstract void toASN1(ASNObject asn);

    // concrete functions
    public void parseFile(String filename)
	throws IOException, QuaterenException
	{
	// The stream is closed in the finally block even when parsing throws, so a malformed file does
	// not leave the file open.
	InputStream in = new FileInputStream(filename);
	try {
	    parseStream(in);
	} finally {
	    in.close();
	}
    }

    public void parseFile(File f)
	throws IOException, QuaterenException
	{
	InputStream in = new FileInputStream(f);
	try {
	    parseStream(in);
	} finally {
	    in.close();
	}
    }

    public void parseBase64(String s)
	throws QuaterenException
	{
	// The Base64 text is decoded to DER bytes first and then takes the same path as parseBytes.
	parseBytes(cryptix.mime.Base64.decode(s));
    }

    public void parseBytes(byte[] b)
	throws QuaterenException
	{
	parseStream(new ByteArrayInputStream(b));
    }

    public void parseStream(InputStream in)
	throws QuaterenException
	{
	// A new DER coder is created on each call. If the library returns no DER coder, the method
	// returns without reading the stream or calling parseASN1, so the fields keep their earlier
	// values.
	ASNCoder der = BaseCoder.getInstance("DER");
	if (der == null) return; // Translator doesn't understand DER???
	der.init(in);

	ASNObject asn = newASN1();
	try {
	    // Both I/O and runtime failures during decoding become EARCOT_PARSING_ERROR (22), with the
	    // concrete class name in the message. parseASN1 runs only after decoding has succeeded.
	    asn.code(der);
	} catch (java.io.IOException e) {
	    throw new QuaterenException(QuaterenException.EARCOT_PARSING_ERROR, "ASN.1 error parsing " + getClass().getName() + ": " + e);
	} catch (java.lang.RuntimeException e) {
	    throw new QuaterenException(QuaterenException.EARCOT_PARSING_ERROR, "ASN.1 error parsing " + getClass().getName() + ": " + e);
	}

	parseASN1(asn);
    }

    public ASNObject toASN1() {
	ASNObject asn = newASN1();
	toASN1(asn);
	return asn;
    }

    public void toOutputStream(OutputStream out)
	throws IOException
	{
	// The stream is neither flushed nor closed here; the caller owns it, as the toFile methods
	// show with their finally blocks.
	ASNCoder der = BaseCoder.getInstance("DER");
	if (der == null) return; // Translator doesn't understand DER???

	der.init(out);
	toASN1().code(der);
    }

    public byte[] toByteArray() {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	try {
	    toOutputStream(out);
	} catch (java.io.IOException e) {}

	// If no DER coder is available, nothing is written and the result is an empty array.
	return out.toByteArray();
    }

    public void toFile(String filename)
	throws IOException
	{
	OutputStream out = new FileOutputStream(filename);
	try {
	    toOutputStream(out);
	} finally {
	    out.close();
	}
    }

    public void toFile(File f)
	throws IOException
	{
	OutputStream out = new FileOutputStream(f);
	try {
	    toOutputStream(out);
	} finally {
	    out.close();
	}
    }
}
