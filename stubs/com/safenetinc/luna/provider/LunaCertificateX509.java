package com.safenetinc.luna.provider;

import com.safenetinc.luna.LunaSlotManager;

import java.security.cert.X509Certificate;

/**
 * Stand-in for the Luna HSM library's certificate object (see LunaSlotManager).
 */
public class LunaCertificateX509
{
    private final X509Certificate certificate;

    public LunaCertificateX509(X509Certificate certificate)
    {
        this.certificate = certificate;
    }

    public void MakePersistent(String alias)
    {
        LunaSlotManager.getInstance().setCertificate(alias, certificate);
    }
}
