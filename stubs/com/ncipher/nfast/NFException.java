package com.ncipher.nfast;

/**
 * Stand-in for the nCipher library's checked exception (see com.ncipher.km.nfkm.SecurityWorld).
 */
public class NFException extends Exception
{
    private static final long serialVersionUID = 1L;

    public NFException(String message)
    {
        super(message);
    }

    public NFException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
