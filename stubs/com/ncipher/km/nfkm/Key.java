package com.ncipher.km.nfkm;

import com.ncipher.nfast.NFException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a key of an nCipher security world (see SecurityWorld): a file &lt;name&gt;.key
 * sealed by the world's card set, usable once loaded with the open card set onto a module.
 */
public class Key
{
    private final String name;
    private final File file;
    private final CardSet cardSet;
    private SecretKey loaded;

    Key(String name, File file, CardSet cardSet)
    {
        this.name = name;
        this.file = file;
        this.cardSet = cardSet;
    }

    public String getName()
    {
        return name;
    }

    public CardSet getCardSet()
    {
        return cardSet;
    }

    public void load(CardSet cardSet, Module module) throws NFException
    {
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(cardSet.unseal(Files.readAllBytes(file.toPath()))));
            String algorithm = in.readUTF();
            loaded = new SecretKeySpec(in.readAllBytes(), algorithm);
        }
        catch (Exception e)
        {
            throw new NFException("Key " + name + " cannot be loaded onto module " + module.getNumber() + ": " + e.getMessage(), e);
        }
    }

    /** @return the key material once load has run, else null */
    public SecretKey getLoadedKey()
    {
        return loaded;
    }
}
