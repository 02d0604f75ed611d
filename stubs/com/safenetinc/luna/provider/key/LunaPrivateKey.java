package com.safenetinc.luna.provider.key;

import java.security.PrivateKey;

/**
 * Stand-in for the Luna HSM library's private key (see LunaSlotManager).
 */
public class LunaPrivateKey extends LunaKey implements PrivateKey
{
    private static final long serialVersionUID = 1L;

    public LunaPrivateKey(PrivateKey key)
    {
        super(key);
    }
}
