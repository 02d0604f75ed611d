package com.ncipher.provider.km;

import com.ncipher.km.nfkm.Key;
import com.ncipher.nfast.NFException;

import javax.crypto.SecretKey;

/**
 * Stand-in for the nCipher provider's key (see com.ncipher.km.nfkm.SecurityWorld): a world key
 * loaded onto a module, as the key class its name gives (KMRijndaelKey for AES, KMDESedeKey for
 * DESede), which the stand-in provider's ciphers take.
 */
public class KMKey implements SecretKey
{
    private static final long serialVersionUID = 1L;

    private final SecretKey key;

    KMKey(SecretKey key)
    {
        this.key = key;
    }

    public static KMKey getInstance(String keyClassName, Key key) throws NFException
    {
        SecretKey loaded = key.getLoadedKey();
        if (loaded == null)
            throw new NFException("Key " + key.getName() + " is not loaded.");
        String className = "AES".equals(loaded.getAlgorithm()) ? "KMRijndaelKey" : "KM" + loaded.getAlgorithm() + "Key";
        if (!keyClassName.equals(KMKey.class.getPackage().getName() + "." + className))
            throw new NFException("Key " + key.getName() + " is a " + loaded.getAlgorithm() + " key, not a " + keyClassName);
        return new KMKey(loaded);
    }

    public String getAlgorithm()
    {
        return key.getAlgorithm();
    }

    public String getFormat()
    {
        return key.getFormat();
    }

    public byte[] getEncoded()
    {
        return key.getEncoded();
    }
}
