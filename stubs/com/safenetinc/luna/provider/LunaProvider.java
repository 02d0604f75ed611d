/*
 * All keys and cryptography stay in this process rather than in an HSM partition. The cipher, key
 * generator and signature classes hand keys to BouncyCastle, unwrapping LunaKey handles first. The
 * key store reads and writes through LunaSlotManager's slot file, so it works only after a login
 * there.
 */
package com.safenetinc.luna.provider;

import com.safenetinc.luna.LunaSlotManager;
import com.safenetinc.luna.provider.key.LunaKey;
import com.safenetinc.luna.provider.key.LunaPrivateKey;
import com.safenetinc.luna.provider.key.LunaSecretKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Stand-in for the Luna HSM library's JCA provider (see LunaSlotManager): key store "Luna" over
 * the slot logged in to, AES and DESede CBC ciphers, AES/DESede key generators, RSA key pairs,
 * SHA1 digest and RSA signatures. The cryptography is BouncyCastle's, on the keys that the
 * LunaKey handles wrap.
 */
public class LunaProvider extends Provider
{
    private static final long serialVersionUID = 1L;

    static final Provider BC = new BouncyCastleProvider();

    public LunaProvider()
    {
        super("LunaProvider", "1.0", "Stand-in for the Luna HSM provider");
        put("KeyStore.Luna", LunaKeyStore.class.getName());
        put("Cipher.AES/CBC/PKCS5Padding", AESCipher.class.getName());
        put("Cipher.DESede/CBC/PKCS5Padding", DESedeCipher.class.getName());
        put("KeyGenerator.AES", AESKeyGenerator.class.getName());
        put("KeyGenerator.DESede", DESedeKeyGenerator.class.getName());
        put("KeyPairGenerator.RSA", RSAKeyPairGenerator.class.getName());
        put("MessageDigest.SHA1", "org.bouncycastle.jcajce.provider.digest.SHA1$Digest");
        put("Signature.SHA1withRSA", SHA1withRSA.class.getName());
        put("Signature.SHA256withRSA", SHA256withRSA.class.getName());
    }

    /** Key store over the slot that LunaSlotManager is logged in to; entries are saved as they change. */
    public static class LunaKeyStore extends KeyStoreSpi
    {
        private final LunaSlotManager slots = LunaSlotManager.getInstance();

        public void engineLoad(InputStream stream, char[] password) throws IOException
        {
            if (!slots.isLoggedIn())
                throw new IOException(slots.getLoginError());
        }

        public void engineStore(OutputStream stream, char[] password)
        {
        }

        public Key engineGetKey(String alias, char[] password)
        {
            return LunaKey.wrap(slots.getKey(alias));
        }

        public Certificate[] engineGetCertificateChain(String alias)
        {
            Certificate cert = slots.getCertificate(alias);
            return cert == null ? null : new Certificate[] { cert };
        }

        public Certificate engineGetCertificate(String alias)
        {
            return slots.getCertificate(alias);
        }

        public Date engineGetCreationDate(String alias)
        {
            return null;
        }

        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        {
            slots.setKey(alias, LunaKey.unwrap(key));
            if (chain != null && chain.length > 0)
                slots.setCertificate(alias, chain[0]);
        }

        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException
        {
            throw new KeyStoreException("Encoded keys are not supported.");
        }

        public void engineSetCertificateEntry(String alias, Certificate cert)
        {
            slots.setCertificate(alias, cert);
        }

        public void engineDeleteEntry(String alias)
        {
            slots.delete(alias);
        }

        public Enumeration<String> engineAliases()
        {
            return Collections.enumeration(slots.aliases());
        }

        public boolean engineContainsAlias(String alias)
        {
            return slots.aliases().contains(alias);
        }

        public int engineSize()
        {
            return slots.aliases().size();
        }

        public boolean engineIsKeyEntry(String alias)
        {
            return slots.getKey(alias) != null;
        }

        public boolean engineIsCertificateEntry(String alias)
        {
            return slots.getKey(alias) == null && slots.getCertificate(alias) != null;
        }

        public String engineGetCertificateAlias(Certificate cert)
        {
            for (String alias : slots.aliases())
            {
                if (cert.equals(slots.getCertificate(alias)))
                    return alias;
            }
            return null;
        }
    }

    /** A BouncyCastle cipher of one transformation, used with the key a LunaKey wraps. */
    static class LunaCipher extends CipherSpi
    {
        private final Cipher cipher;

        LunaCipher(String transformation)
        {
            try
            {
                cipher = Cipher.getInstance(transformation, BC);
            }
            catch (GeneralSecurityException e)
            {
                throw new ProviderException(e);
            }
        }

        protected void engineSetMode(String mode) throws NoSuchAlgorithmException
        {
            throw new NoSuchAlgorithmException("Mode is fixed: " + cipher.getAlgorithm());
        }

        protected void engineSetPadding(String padding) throws NoSuchPaddingException
        {
            throw new NoSuchPaddingException("Padding is fixed: " + cipher.getAlgorithm());
        }

        protected int engineGetBlockSize()
        {
            return cipher.getBlockSize();
        }

        protected int engineGetOutputSize(int inputLen)
        {
            return cipher.getOutputSize(inputLen);
        }

        protected byte[] engineGetIV()
        {
            return cipher.getIV();
        }

        protected AlgorithmParameters engineGetParameters()
        {
            return cipher.getParameters();
        }

        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
        {
            cipher.init(opmode, LunaKey.unwrap(key), random);
        }

        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
        {
            cipher.init(opmode, LunaKey.unwrap(key), params, random);
        }

        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
        {
            cipher.init(opmode, LunaKey.unwrap(key), params, random);
        }

        protected byte[] engineUpdate(byte[] input, int offset, int len)
        {
            return cipher.update(input, offset, len);
        }

        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset)
        throws ShortBufferException
        {
            return cipher.update(input, offset, len, output, outputOffset);
        }

        protected byte[] engineDoFinal(byte[] input, int offset, int len)
        throws IllegalBlockSizeException, BadPaddingException
        {
            return cipher.doFinal(input, offset, len);
        }

        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
        {
            return cipher.doFinal(input, offset, len, output, outputOffset);
        }
    }

    public static class AESCipher extends LunaCipher
    {
        public AESCipher()
        {
            super("AES/CBC/PKCS5Padding");
        }
    }

    public static class DESedeCipher extends LunaCipher
    {
        public DESedeCipher()
        {
            super("DESede/CBC/PKCS5Padding");
        }
    }

    /** Makes BouncyCastle secret keys and hands them out as LunaSecretKey. */
    static class LunaKeyGenerator extends KeyGeneratorSpi
    {
        private final KeyGenerator generator;

        LunaKeyGenerator(String algorithm)
        {
            try
            {
                generator = KeyGenerator.getInstance(algorithm, BC);
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new ProviderException(e);
            }
        }

        protected void engineInit(SecureRandom random)
        {
            generator.init(random);
        }

        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException
        {
            generator.init(params, random);
        }

        protected void engineInit(int keysize, SecureRandom random)
        {
            generator.init(keysize, random);
        }

        protected SecretKey engineGenerateKey()
        {
            return new LunaSecretKey(generator.generateKey());
        }
    }

    public static class AESKeyGenerator extends LunaKeyGenerator
    {
        public AESKeyGenerator()
        {
            super("AES");
        }
    }

    public static class DESedeKeyGenerator extends LunaKeyGenerator
    {
        public DESedeKeyGenerator()
        {
            super("DESede");
        }
    }

    /** RSA key pairs whose private key is a LunaPrivateKey. */
    public static class RSAKeyPairGenerator extends KeyPairGeneratorSpi
    {
        private final KeyPairGenerator generator;

        public RSAKeyPairGenerator() throws NoSuchAlgorithmException
        {
            generator = KeyPairGenerator.getInstance("RSA", BC);
        }

        public void initialize(int keysize, SecureRandom random)
        {
            generator.initialize(keysize, random);
        }

        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException
        {
            generator.initialize(params, random);
        }

        public KeyPair generateKeyPair()
        {
            KeyPair pair = generator.generateKeyPair();
            return new KeyPair(pair.getPublic(), new LunaPrivateKey(pair.getPrivate()));
        }
    }

    /** A BouncyCastle signature, used with the key a LunaKey wraps. */
    static class LunaSignature extends SignatureSpi
    {
        private final Signature signature;

        LunaSignature(String algorithm)
        {
            try
            {
                signature = Signature.getInstance(algorithm, BC);
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new ProviderException(e);
            }
        }

        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
        {
            signature.initVerify(publicKey);
        }

        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
        {
            signature.initSign(LunaKey.unwrap(privateKey));
        }

        protected void engineUpdate(byte b) throws SignatureException
        {
            signature.update(b);
        }

        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException
        {
            signature.update(b, off, len);
        }

        protected byte[] engineSign() throws SignatureException
        {
            return signature.sign();
        }

        protected boolean engineVerify(byte[] sigBytes) throws SignatureException
        {
            return signature.verify(sigBytes);
        }

        @Deprecated
        protected void engineSetParameter(String param, Object value)
        {
            throw new UnsupportedOperationException();
        }

        @Deprecated
        protected Object engineGetParameter(String param)
        {
            throw new UnsupportedOperationException();
        }
    }

    public static class SHA1withRSA extends LunaSignature
    {
        public SHA1withRSA()
        {
            super("SHA1withRSA");
        }
    }

    public static class SHA256withRSA extends LunaSignature
    {
        public SHA256withRSA()
        {
            super("SHA256withRSA");
        }
    }
}
