package com.ncipher.km.nfkm;

/**
 * Stand-in for an nCipher hardware module (see SecurityWorld): keys are loaded onto one.
 */
public class Module
{
    private final int number;

    public Module(int number)
    {
        this.number = number;
    }

    public int getNumber()
    {
        return number;
    }
}
