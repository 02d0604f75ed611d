package com.quateren.util;

/**
 * String formatter
 * 
 */
public class StringFormat
{
    /**
     * Holds one more piece than parameters: the text before each '?' and the text after the last
     * one. A slot stays null when its text is empty or absent.
     */
    String[] m_pieces;

    /**
     * Create a formatter
     * @param format the basic string format; i.e. sections of text with
     * question marks. The question marks are replaced by values passed to the build method.
     * @param params the number of parameters to expect in the build method.
     * 
     */
    public StringFormat(String format, int params)
    {
        // Example: "a?b?c" with 2 params gives {"a","b","c"}; "?x" with 1 gives {null,"x"}.
        params++;
        m_pieces = new String[params];
        int pos = 0;
        for (int i = 0; i < params; i++)
        {
            int end = format.indexOf('?', pos);
            if (end > pos)
            {
                m_pieces[i] = format.substring(pos, end);
            }
            else if (end == -1)
            {
                // With fewer '?' than expected, parsing ends here and later slots stay null. With
                // more, the text after the extra '?' is dropped: "a?b?c" with 1 param keeps only
                // "a" and "b".
                m_pieces[i] = format.substring(pos);
                return;
            }
            pos = end + 1;
        }
    }

    /**
     * Builds the formatted string.
     * 
     * @param params The objects to be inserted; null entries are skipped
     * @return The format text with each question mark replaced by the
     * matching object's toString() value.
     */
    public String build(Object[] params)
    {
        StringBuffer buf = new StringBuffer();
        buildInto(params, buf);
        return buf.toString();
    }

    public void buildInto(Object[] params, StringBuffer buf)
    {
        if (m_pieces[0] != null)
        {
            buf.append(m_pieces[0]);
        }
        // params.length must not exceed the count passed to the constructor, or m_pieces[i + 1] is
        // out of bounds.
        for (int i = 0; i < params.length; i++)
        {
			if (params[i] != null)
			{
				buf.append(params[i].toString());
			}

			if (m_pieces[i + 1] != null)
			{
				buf.append(m_pieces[i + 1]);
			}
        }
    }
}
