/*
 * Builds an in-memory JKS keystore of trusted certificates from PEM input. Each add parses the
 * first PEM object, creates a new keystore loaded from the bytes saved by the previous add, adds
 * the certificate, and saves the result again into keyStoreIS. Because of this round trip, entries
 * accumulate across calls. The constructor registers the Bouncy Castle provider that the
 * certificate conversion asks for by the name "BC".
 */
package com.quateren.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;

public class KeyStoreBuilder {

	private KeyStore keystore;

	/**
	 * The same value is used both to load the previously saved bytes and to store the new ones, so
	 * the password in effect at each add applies to both steps.
	 */
	private String password = "123456";

	/**
	 * Holds the serialized keystore from the last add. It is null before the first add, which
	 * makes KeyStore.load start from an empty keystore.
	 */
	private InputStream keyStoreIS = null;

	public KeyStoreBuilder() {
		Security.addProvider(new BouncyCastleProvider());
	}

	public void addFromCertificatePEM(byte[] pemByteArray, String alias) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {

		ByteArrayInputStream byteArrIS = new ByteArrayInputStream(pemByteArray);
		PEMParser pem = new PEMParser(new InputStreamReader(byteArrIS));

		X509Certificate certificate = null;
		// Only the first PEM object is read. A certificate may come back as a holder, which is
		// converted through the BC provider, or already as an X509Certificate.
		Object object = pem.readObject();
		if (object instanceof X509CertificateHolder) {
			certificate = new JcaX509CertificateConverter().setProvider("BC")
					.getCertificate((X509CertificateHolder) object);
		} else if (object instanceof X509Certificate) {
			certificate = (X509Certificate) object;
		}

		// Input with no PEM object, and any object that is not a certificate, both leave
		// certificate null and end here.
		if (certificate == null)
			throw new IOException("Certificate is not in PEM format");

		byteArrIS.close();

		// A new keystore is created on every add and refilled from the last saved bytes, so a
		// KeyStore set through setKeystore is replaced by the next add.
		keystore = KeyStore.getInstance("JKS");
		keystore.load(keyStoreIS, password.toCharArray());

		// An existing certificate entry under the same alias is replaced rather than duplicated.
		keystore.setCertificateEntry(alias, certificate);

		// Saving immediately after adding the entry is what lets the next add see it.
		keyStoreIS = getInputStream();
	}

	public void addFromCertificatePEM(byte[] pemByteArray) throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException {

		ByteArrayInputStream byteArrIS = new ByteArrayInputStream(pemByteArray);
		PEMParser pem = new PEMParser(new InputStreamReader(byteArrIS));

		X509Certificate certificate = null;
		Object object = pem.readObject();
		if (object instanceof X509CertificateHolder) {
			certificate = new JcaX509CertificateConverter().setProvider("BC")
					.getCertificate((X509CertificateHolder) object);
		} else if (object instanceof X509Certificate) {
			certificate = (X509Certificate) object;
		}

		if (certificate == null)
			throw new IOException("Certificate is not in PEM format");

		byteArrIS.close();

		// The alias is the whole subject distinguished name string from getSubjectDN().getName(),
		// so two certificates with the same subject share one alias.
		String CN = certificate.getSubjectDN().getName();

		keystore = KeyStore.getInstance("JKS");
		keystore.load(keyStoreIS, password.toCharArray());

		keystore.setCertificateEntry(CN, certificate);

		keyStoreIS = getInputStream();
	}

	/*
	 * Get the InputStream of the keystore object
	 */
	public InputStream getInputStream()
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

		// Requires keystore to be set, either by an add or by setKeystore. Each call stores the
		// keystore afresh, so the stream reflects its contents at the moment of the call.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		keystore.store(out, password.toCharArray());
		InputStream keyStoreInputStream = new ByteArrayInputStream(out.toByteArray());
		out.close();

		return keyStoreInputStream;
	}

	/**
	 * @return the keystore
	 */
	public KeyStore getKeystore() {
		return keystore;
	}

	/**
	 * @param keystore the keystore to set
	 */
	public void setKeystore(KeyStore keystore) {
		this.keystore = keystore;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

}
