/*
 * Reads a PEM-wrapped unencrypted private key and turns it into a JCA PrivateKey. readPrivateKey
 * finds the block, rejects any header, decodes the DER body and then branches on the key type. An
 * RSA body is wrapped into a PKCS#8 encoding. A DSA body is parsed into its numbers. Either result
 * is handed to a KeyFactory from createKeyFactory, which uses the provider named through
 * useProvider if one is set. The passphrase is accepted but never used.
 */
package com.quateren.crypto;

import com.claymoresystems.cert.WrappedObject;
import com.claymoresystems.util.RFC822Hdr;

import java.io.BufferedReader;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Miscellaneous functions for managing PEM-encoded objects
 */
public class PEMHandler {

  protected String providerName = null;

  /**
   * Tell the Handler that we want to use a particular
   * provider for Keyfactorys
   */
  public void useProvider(String pname) {
    // A null name keeps the platform's default provider search in createKeyFactory.
    providerName = pname;
  }

  public void usePassphrase(String pp) {
  /* Encrypted keys are not supported, so the passphrase is ignored. */
  }

  /**
   * Read a private key from the stream
   */
  public PrivateKey readPrivateKey(BufferedReader in)
    throws IOException, NoSuchAlgorithmException, NoSuchProviderException
	{
	StringBuffer keyTypeBuf = new StringBuffer();

	// The text that findObject places in keyTypeBuf is then used as the key type and compared with
	// "RSA" and "DSA".
	if (!WrappedObject.findObject(in, "PRIVATE KEY", keyTypeBuf)) {
	  throw new IOException("Couldn't find private key in this file");
	}
	String keyType = keyTypeBuf.toString();

	RFC822Hdr proc_type = new RFC822Hdr(in);
	// Any named header line is treated as encryption, which is not handled here, and stops reading
	// with an InternalError.
	if (proc_type.getName() != null) {
	  throw new InternalError("Encrypted keys not yet supported");
	}

	byte[] plainKey = WrappedObject.readBlock(in);
	PrivateKey ret = null;

	// Now we have a plaintext DER private key.

	try {
	  if (keyType.equals("RSA")) {
	    // The raw RSA key bytes are wrapped with the RSA OID and DER NULL parameters, then
	    // DER-encoded, so the KeyFactory can accept them as a PKCS8EncodedKeySpec.
	    QuaterenEncryptedPrivateKeyInfoRep pkcs8Key = new QuaterenEncryptedPrivateKeyInfoRep();
	    pkcs8Key.oid = OID.RSA;
	    pkcs8Key.params = NullRep.theNullRep.toByteArray();
	    pkcs8Key.key = plainKey;

	    PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(pkcs8Key.toByteArray());
	    KeyFactory keyFactory = createKeyFactory("RSA");
	    ret = keyFactory.generatePrivate(spec);
	  } else if (keyType.equals("DSA")) {
	    DSAPrivateKeyRep dsaKey = new DSAPrivateKeyRep();
	    // The DSA block is decoded into six fields, but only x, p, q and g go into the key spec; y
	    // and version are not used.
	    dsaKey.parseBytes(plainKey);
	    DSAPrivateKeySpec spec = new DSAPrivateKeySpec(dsaKey.x, dsaKey.p, dsaKey.q, dsaKey.g);
	    KeyFactory keyFactory = createKeyFactory("DSA");
	    ret = keyFactory.generatePrivate(spec);
	  } else {
	    throw new InternalError("KeyType " + keyType + " not supported");
	  }
	} catch (InvalidKeySpecException e) {
	  // An invalid key spec from the KeyFactory surfaces as InternalError, while an ASN.1 decoding
	  // failure on the DSA path becomes an IOException.
	  throw new InternalError("Invalid KeySpec: " + e.getMessage());
	} catch(QuaterenException e) {
	  throw new IOException("ASN.1 Parse Error: " + e.getMessage());
	}

	return ret;
  }

  /**
   * Create a KeyFactory object using the preferred provider
   */
  protected KeyFactory createKeyFactory(String algorithm)
    throws NoSuchAlgorithmException, NoSuchProviderException
	{
	if (providerName == null) {
	  return KeyFactory.getInstance(algorithm);
	} else {
	  // With a provider name set, a missing provider raises NoSuchProviderException instead of
	  // falling back to the default search.
	  return KeyFactory.getInstance(algorithm, providerName);
	}
  }
}
