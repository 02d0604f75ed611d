package com.quateren.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

/**
 * Turns text that was read as ISO-8859-1 (one char per byte, as containers decode request
 * parameters by default) back into the UTF-8 text it was sent as.
 */
public class EncodingUtil
{

    public EncodingUtil()
    {
    }

    /**
     * Null gives null. Text that is not a UTF-8 byte sequence read as ISO-8859-1 (a char above
     * 0xFF, or bytes that are not valid UTF-8) is returned unchanged.
     */
    public static String toUnicode(String s)
    {
        if(s == null)
            return null;
        try
        {
            ByteBuffer bytes = StandardCharsets.ISO_8859_1.newEncoder().encode(CharBuffer.wrap(s));
            return StandardCharsets.UTF_8.newDecoder().decode(bytes).toString();
        }
        catch(CharacterCodingException e)
        {
            return s;
        }
    }
}
