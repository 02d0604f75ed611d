package com.ncipher.km.nfkm;

import com.ncipher.nfast.NFException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;

/**
 * Stand-in for the nCipher security world and its Java library (com.ncipher), which cannot be
 * had here: only the members NCipherCrypter calls. The world is the directory that the system
 * property ncipher.standin.dir names, with one module (number 0) and one card set: each key is a
 * file &lt;name&gt;.key holding its algorithm and bytes, sealed under the card set's pin (see
 * CardSet). The provider's key store "nCipher.sworld", loaded with the pin, opens the card set and
 * stores keys; the ciphers are BouncyCastle's.
 */
public class SecurityWorld
{
    public static final String DIR_PROPERTY = "ncipher.standin.dir";

    private final File dir;
    private final CardSet cardSet;

    public SecurityWorld(File dir)
    {
        this.dir = dir;
        this.cardSet = new CardSet(dir);
    }

    public File getDirectory()
    {
        return dir;
    }

    /** @param appName ignored: every key of the world is listed */
    public Key[] listKeys(String appName) throws NFException
    {
        String[] names = dir.list();
        if (names == null)
            throw new NFException("Security world " + dir + " cannot be read.");
        List<Key> keys = new ArrayList<Key>();
        for (int i = 0; i < names.length; i++)
        {
            if (names[i].endsWith(".key"))
                keys.add(new Key(names[i].substring(0, names[i].length() - 4), new File(dir, names[i]), cardSet));
        }
        return keys.toArray(new Key[keys.size()]);
    }

    public Module[] getModules() throws NFException
    {
        return new Module[] { new Module(0) };
    }

    public CardSet getCardSet()
    {
        return cardSet;
    }

    /** Seals the key under the open card set as the file &lt;name&gt;.key. */
    public void storeKey(String name, SecretKey key) throws NFException
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(key.getAlgorithm());
            out.write(key.getEncoded());
            Files.write(new File(dir, name + ".key").toPath(), cardSet.seal(bytes.toByteArray()));
        }
        catch (Exception e)
        {
            throw new NFException("Key " + name + " cannot be stored: " + e.getMessage(), e);
        }
    }
}
