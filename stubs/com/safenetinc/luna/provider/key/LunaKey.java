package com.safenetinc.luna.provider.key;

import com.safenetinc.luna.LunaSlotManager;

import java.security.Key;
import java.security.PrivateKey;

import javax.crypto.SecretKey;

/**
 * Stand-in for the Luna HSM library's key handle (see LunaSlotManager): wraps a JDK/BouncyCastle
 * key, which the stand-in provider's ciphers and signatures use. MakePersistent stores it in the
 * slot logged in to.
 */
public class LunaKey implements Key
{
    private static final long serialVersionUID = 1L;

    protected final Key key;

    public LunaKey(Key key)
    {
        this.key = key;
    }

    public String getAlgorithm()
    {
        return key.getAlgorithm();
    }

    public String getFormat()
    {
        return key.getFormat();
    }

    /** Only secret keys leave the HSM, and only while the slot manager allows it. */
    public byte[] getEncoded()
    {
        return (this instanceof SecretKey && LunaSlotManager.getInstance().areSecretKeysExtractable())
                ? key.getEncoded() : null;
    }

    public void MakePersistent(String alias)
    {
        LunaSlotManager.getInstance().setKey(alias, key);
    }

    public static PrivateKey InjectPrivateKey(PrivateKey privateKey)
    {
        return new LunaPrivateKey(unwrap(privateKey));
    }

    /** @return the key stored under alias in the slot logged in to, or null */
    public static Key LocateKeyByAlias(String alias)
    {
        LunaSlotManager slots = LunaSlotManager.getInstance();
        return slots.isLoggedIn() ? wrap(slots.getKey(alias)) : null;
    }

    public static LunaKey wrap(Key key)
    {
        if (key == null || key instanceof LunaKey)
            return (LunaKey) key;
        return (key instanceof SecretKey) ? new LunaSecretKey((SecretKey) key) : new LunaPrivateKey((PrivateKey) key);
    }

    /** @return the JDK/BouncyCastle key a LunaKey wraps, or key itself */
    public static <K extends Key> K unwrap(K key)
    {
        return (key instanceof LunaKey) ? (K) ((LunaKey) key).key : key;
    }
}
