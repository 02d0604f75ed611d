/*
 * Encrypts and decrypts byte arrays with Triple-DES in CBC mode, using keys derived from a string
 * by an EVP_BytesToKey routine applied to the string plus a fixed suffix. The constructors set
 * masterKey, either from AccessKey or from a caller value that may first be decrypted, and derive
 * the cached key and IV from it. encrypt and decrypt use that cache unless they are given a
 * different non-null key, in which case they derive a fresh key and IV for that call. Padding is
 * added and removed by hand, and a random IV can be placed in front of the ciphertext.
 */
package com.quateren.crypto.impl;

import com.quateren.crypto.SHA.SHAProvider;
import com.quateren.crypto.api.AccessKey;
import com.quateren.crypto.api.CryptoAPI;
import com.quateren.crypto.api.CryptoUtilException;

import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class DBUtilSoftwareCrypter extends SunCrypter {
	private SecretKey masterKeyDES;

	/**
	 * deriveMasterKeyDES fills this array in place, so once a constructor has run it holds the IV
	 * derived alongside masterKeyDES.
	 */
	private byte ivBytes[] = new byte[8];

	private String saltAppendString="you salty k9";

	public DBUtilSoftwareCrypter() {
		super();
		String quaterenSecretKey = AccessKey.getSecretKey();
		if (quaterenSecretKey == null) {
			System.err.println("Secret Key is obtained as null from the JNI.");
			quaterenSecretKey = "";
		}
		// masterKey is inherited from SunCrypter; encrypt and decrypt compare the caller's key
		// with it to decide whether the cached key can be reused.
		this.masterKey = quaterenSecretKey;
		this.masterKeyDES = deriveMasterKeyDES(masterKey, ivBytes);		
	}

	public DBUtilSoftwareCrypter(String b64EncMasterKey, boolean isEncrypted)
			throws CryptoUtilException {
		// this() first sets masterKey from AccessKey; the branches below then replace it.
		this();
		if (isEncrypted) {
			String quaterenSecretKey = AccessKey.getSecretKey();
			if (quaterenSecretKey == null) {				
				quaterenSecretKey = "";
			}
			// A crypter keyed by the AccessKey secret unwraps the supplied Base64 master key
			// through the inherited decryptUsingMasterKeyb64.
			CryptoAPI decrypter = new DBUtilSoftwareCrypter(quaterenSecretKey,
					false);
			String decMasterKey = decrypter
					.decryptUsingMasterKeyb64(b64EncMasterKey);
			this.masterKey = decMasterKey;
		} else {
			this.masterKey = b64EncMasterKey;
		}
		// Deriving again overwrites both masterKeyDES and ivBytes, so the cache matches the final
		// masterKey.
		this.masterKeyDES = deriveMasterKeyDES(masterKey, ivBytes);
	}

	private SecretKey deriveMasterKeyDES(String keyLabel, byte[] ivInBytes) {
		// 24 bytes is the DESede key length; derivation uses one hashing round (count 1) and no
		// salt.
		byte[] keyBytes = new byte[24];
		EVP_BytesToKey("SHA", null, (keyLabel+saltAppendString).getBytes(), (short) 1,
				keyBytes, ivInBytes);
		return new javax.crypto.spec.SecretKeySpec(keyBytes,
				"DESede");
	}

	public byte[] encrypt(String key, byte[] plainBytes,
			boolean isIvBytesPrefixed) throws CryptoUtilException {
		CryptoUtilException quaterenException = null;
		SecretKey useMasterKeyDES = null;
		byte[] useIvBytes = null;

		// A null key, or one equal to masterKey, reuses the cached key and IV; any other string
		// triggers a full derivation on every call.
		if ((key != null) && !(masterKey.equals(key))) {
			useIvBytes = new byte[8];
			useMasterKeyDES = deriveMasterKeyDES(key, useIvBytes);
		} else {
			useMasterKeyDES = masterKeyDES;
			useIvBytes = this.ivBytes;
		}
		// A random IV replaces the derived one and is written in front of the ciphertext so that
		// decrypt can read it back.
		if (isIvBytesPrefixed) {
			useIvBytes = new byte[8];
			new SecureRandom().nextBytes(useIvBytes);
		}
		try {
			int blockSize = 8;
			// Padding is always 1 to 8 bytes, each holding the pad length: 13 input bytes get
			// three 3s (16 total), and 16 bytes get a full block of 8s (24 total), so the input is
			// a multiple of 8 as NoPadding requires.
			int padLength = blockSize - plainBytes.length % blockSize;
			byte pkcs5PaddingBytes[] = new byte[padLength];
			for (int i = 0; i < padLength; i++)
				pkcs5PaddingBytes[i] = (byte) padLength;

			byte[] bytesToBeEncrypted = new byte[plainBytes.length
					+ pkcs5PaddingBytes.length];
			System.arraycopy(plainBytes, 0, bytesToBeEncrypted, 0,
					plainBytes.length);
			System.arraycopy(pkcs5PaddingBytes, 0, bytesToBeEncrypted,
					plainBytes.length, pkcs5PaddingBytes.length);
			Cipher ecipher = Cipher.getInstance("DESede/CBC/NoPadding", "BC");
			IvParameterSpec iv = new IvParameterSpec(useIvBytes);

			ecipher.init(Cipher.ENCRYPT_MODE, useMasterKeyDES, iv);
			byte cipherBytes[] = ecipher.doFinal(bytesToBeEncrypted);
			byte encCipherBytes[] = null;
			if (isIvBytesPrefixed) {
				encCipherBytes = new byte[useIvBytes.length
						+ cipherBytes.length];
				System.arraycopy(useIvBytes, 0, encCipherBytes, 0,
						useIvBytes.length);
				System.arraycopy(cipherBytes, 0, encCipherBytes,
						useIvBytes.length, cipherBytes.length);
			}

			else {
				encCipherBytes = new byte[cipherBytes.length];
				System.arraycopy(cipherBytes, 0, encCipherBytes, 0,
						cipherBytes.length);
			}

			return encCipherBytes;
		} catch (Exception e) {
			quaterenException = new CryptoUtilException("0425611503",
					e.getMessage(), e);
			throw quaterenException;
		}

	}

	public byte[] decrypt(String key, byte[] encryptedBytes,
			boolean isIvBytesPrefixed) throws CryptoUtilException {
		CryptoUtilException quaterenException = null;
		SecretKey useMasterKeyDES = null;
		byte[] useIvBytes = null;
		if ((key != null) && !(masterKey.equals(key))) {
			useIvBytes = new byte[8];
			useMasterKeyDES = deriveMasterKeyDES(key, useIvBytes);
		} else {
			useMasterKeyDES = masterKeyDES;
			useIvBytes = this.ivBytes;
		}
		try {
			Cipher dcipher = Cipher.getInstance("DESede/CBC/NoPadding", "BC");
			byte[] decBytes = null;
			if (isIvBytesPrefixed) {
				useIvBytes = new byte[8];
				// The first 8 bytes are the IV that encrypt prepended; the remaining bytes are the
				// ciphertext.
				System.arraycopy(encryptedBytes, 0, useIvBytes, 0,
						useIvBytes.length);
				IvParameterSpec iv = new IvParameterSpec(useIvBytes);
				dcipher.init(Cipher.DECRYPT_MODE, useMasterKeyDES, iv);
				decBytes = dcipher.doFinal(encryptedBytes, useIvBytes.length,
						encryptedBytes.length - useIvBytes.length);
			} else {
				IvParameterSpec iv = new IvParameterSpec(useIvBytes);

				dcipher.init(Cipher.DECRYPT_MODE, useMasterKeyDES, iv);
				decBytes = dcipher.doFinal(encryptedBytes);
			}

			// Drops as many trailing bytes as the last byte's value, undoing encrypt's padding; a
			// 16-byte result ending in 3 yields 13 bytes.
			int bytesLength = decBytes.length - decBytes[decBytes.length - 1];
			byte decBytesStr[] = new byte[bytesLength];
			for (int i = 0; i < bytesLength; i++) {
				decBytesStr[i] = decBytes[i];
			}
			return decBytesStr;
		} catch (Exception e) {
			quaterenException = new CryptoUtilException("0425711503",
					e.getMessage(), e);
			throw quaterenException;
		}
	}

	/**
	 * Derives a DESede key from the given alias.
	 */
	public Key getKey(String alias) throws CryptoUtilException {
		// The derived IV is discarded; only the key is returned.
		byte[] useIvBytes = new byte[8];
		SecretKey returnKey = deriveMasterKeyDES(alias, useIvBytes);
		return returnKey;
	}

	private void EVP_BytesToKey(String digest, byte[] salt, byte[] data,
			short count, byte[] key, byte[] iv) {
		// Convert password to a key

		byte[] md_buf = null;

		int key_offset = 0;
		int key_left = key.length;
		int iv_offset = 0;
		int iv_left = 0;
		if (iv != null)
			iv_left = iv.length;

		try {
			MessageDigest md = MessageDigest.getInstance(digest,
					new SHAProvider());
			// Each round hashes the previous round's digest (if any), then data, then salt, and
			// rehashes count-1 more times; the output fills key first and then iv.
			do {
				if (md_buf != null) {
					md.update(md_buf);
				}
				md.update(data);

				if (salt != null)
					md.update(salt);

				md_buf = md.digest();
				for (short i = 1; i < count; i++) {
					md.update(md_buf);
					md_buf = md.digest();
				}

				int left = md_buf.length;
				int offset = 0;

				// With a 20-byte digest, round one fills key bytes 0-19, and round two supplies
				// key bytes 20-23 and then the IV from digest offset 4 through 11.
				if (key_left != 0) {
					int tocpy = min(key_left, left);
					System.arraycopy(md_buf, 0, key, key_offset, tocpy);
					left -= tocpy;
					offset = tocpy;
					key_left -= tocpy;
					key_offset += tocpy;
				}

				if (left >= 0 && iv_left > 0) {
					int tocpy = min(iv_left, left);
					System.arraycopy(md_buf, offset, iv, iv_offset, tocpy);
					iv_left -= tocpy;
					iv_offset += tocpy;
				}
			} while (key_left != 0 || iv_left != 0);
			// key and/or iv are set
			return;
		} catch (Exception e) {
			// Any failure, such as the provider lacking the named digest, is rethrown as an
			// unchecked error.
			throw new InternalError(e.toString());
		}
	}

	private int min(int a, int b) {
		return (a > b) ? b : a;
	}

}
