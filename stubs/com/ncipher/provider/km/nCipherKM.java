/*
 * Keys and cryptography here stay in this process rather than inside an nCipher module. The
 * ciphers are BouncyCastle software classes. Key store calls go through the SecurityWorld that
 * getSW keeps for the directory in the system property, and getSW builds a new one whenever that
 * property names another directory.
 */
package com.ncipher.provider.km;

import com.ncipher.km.nfkm.Key;
import com.ncipher.km.nfkm.SecurityWorld;
import com.ncipher.nfast.NFException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.SecretKey;

/**
 * Stand-in for the nCipher JCA provider (see com.ncipher.km.nfkm.SecurityWorld): the security
 * world under -Dncipher.standin.dir, key store "nCipher.sworld" over it (loading it with the pin
 * opens the card set), and AES and DESede CBC ciphers, which are BouncyCastle's.
 */
public class nCipherKM extends Provider
{
    private static final long serialVersionUID = 1L;

    private static SecurityWorld world;

    public nCipherKM()
    {
        super("nCipherKM", "1.0", "Stand-in for the nCipher provider");
        put("KeyStore.nCipher.sworld", WorldKeyStore.class.getName());
        put("Cipher.AES/CBC/PKCS5Padding", "org.bouncycastle.jcajce.provider.symmetric.AES$CBC");
        put("Cipher.DESede/CBC/PKCS5Padding", "org.bouncycastle.jcajce.provider.symmetric.DESede$CBC");
    }

    /** @return the security world in the directory that the system property ncipher.standin.dir names */
    public static synchronized SecurityWorld getSW() throws NFException
    {
        String dir = System.getProperty(SecurityWorld.DIR_PROPERTY);
        if (dir == null || dir.length() == 0)
            throw new NFException("No security world: the system property " + SecurityWorld.DIR_PROPERTY + " is not set.");
        if (world == null || !world.getDirectory().equals(new File(dir)))
            world = new SecurityWorld(new File(dir));
        return world;
    }

    /** The world's keys; each entry is stored as it is set. */
    public static class WorldKeyStore extends KeyStoreSpi
    {
        private static Key find(String alias) throws NFException
        {
            Key[] keys = getSW().listKeys(null);
            for (int i = 0; i < keys.length; i++)
            {
                if (keys[i].getName().equals(alias))
                    return keys[i];
            }
            return null;
        }

        private static List<String> names()
        {
            List<String> names = new ArrayList<String>();
            try
            {
                Key[] keys = getSW().listKeys(null);
                for (int i = 0; i < keys.length; i++)
                    names.add(keys[i].getName());
            }
            catch (NFException e)
            {
                throw new IllegalStateException(e.getMessage(), e);
            }
            return names;
        }

        public void engineLoad(InputStream stream, char[] password) throws IOException
        {
            try
            {
                getSW().getCardSet().open(password);
            }
            catch (NFException e)
            {
                throw new IOException(e.getMessage(), e);
            }
        }

        public void engineStore(OutputStream stream, char[] password)
        {
        }

        public java.security.Key engineGetKey(String alias, char[] password)
        {
            try
            {
                Key key = find(alias);
                if (key == null)
                    return null;
                key.load(key.getCardSet(), getSW().getModules()[0]);
                return new KMKey(key.getLoadedKey());
            }
            catch (NFException e)
            {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }

        public void engineSetKeyEntry(String alias, java.security.Key key, char[] password, Certificate[] chain)
        throws KeyStoreException
        {
            if (!(key instanceof SecretKey))
                throw new KeyStoreException("Only secret keys are kept in the security world.");
            try
            {
                getSW().storeKey(alias, (SecretKey) key);
            }
            catch (NFException e)
            {
                throw new KeyStoreException(e.getMessage(), e);
            }
        }

        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException
        {
            throw new KeyStoreException("Encoded keys are not supported.");
        }

        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException
        {
            throw new KeyStoreException("Certificates are not supported.");
        }

        public void engineDeleteEntry(String alias) throws KeyStoreException
        {
            try
            {
                new File(getSW().getDirectory(), alias + ".key").delete();
            }
            catch (NFException e)
            {
                throw new KeyStoreException(e.getMessage(), e);
            }
        }

        public Certificate[] engineGetCertificateChain(String alias)
        {
            return null;
        }

        public Certificate engineGetCertificate(String alias)
        {
            return null;
        }

        public Date engineGetCreationDate(String alias)
        {
            return null;
        }

        public Enumeration<String> engineAliases()
        {
            return Collections.enumeration(names());
        }

        public boolean engineContainsAlias(String alias)
        {
            return names().contains(alias);
        }

        public int engineSize()
        {
            return names().size();
        }

        public boolean engineIsKeyEntry(String alias)
        {
            return names().contains(alias);
        }

        public boolean engineIsCertificateEntry(String alias)
        {
            return false;
        }

        public String engineGetCertificateAlias(Certificate cert)
        {
            return null;
        }
    }
}
