/*
 * Supplies the SHA-0 message schedule to the SHA base class; clone copies state through a private
 * constructor that hands the source to the base copy constructor.
 */
package com.quateren.crypto.SHA;

public final class SHA0 extends SHA implements Cloneable
{
    //====================================================================
    // Public methods
    //====================================================================

    public SHA0()
    {
    }

    private SHA0(SHA0 src)
    {
        super(src);
    }

    //---------------------------------------------------------------------
    // @see com.quateren.crypto.SHA.SHA
    //------
    public Object clone()
    {
        return new SHA0(this);
    }

    //---------------------------------------------------------------------
    // @see com.quateren.crypto.SHA.SHA
    //------
    public void expand(int[] W)
    {
        for (int i = 16; i < 80; i++) {
            // Unlike SHA-1 there is no rotate-left by one here; W needs 80 slots with the first 16
            // already filled.
            W[i] = W[i-16] ^ W[i-14] ^ W[i-8] ^ W[i-3];
        }
    }
}
