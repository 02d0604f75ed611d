package com.safenetinc.luna.provider.key;

import javax.crypto.SecretKey;

/**
 * Stand-in for the Luna HSM library's secret key (see LunaSlotManager).
 */
public class LunaSecretKey extends LunaKey implements SecretKey
{
    private static final long serialVersionUID = 1L;

    public LunaSecretKey(SecretKey key)
    {
        super(key);
    }

    public static LunaSecretKey InjectSecretKey(SecretKey key)
    {
        return new LunaSecretKey(unwrap(key));
    }
}
