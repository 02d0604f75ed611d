package cryptix.mime;

/**
 * Stand-in for cryptix's Base64 (cryptix is not served here); BouncyCastle decodes.
 */
public class Base64
{
    public static byte[] decode(String s)
    {
        return org.bouncycastle.util.encoders.Base64.decode(s);
    }
}
