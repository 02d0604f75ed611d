/*
 * Builds plain-text debug dumps of an Enumeration, a String array, a stack trace, or the current
 * HTTP session's attributes followed by the request's parameters. The HttpServletRequest form
 * calls the ServletRequest form for the parameters, and String values pass through
 * EncodingUtil.toUnicode before being appended.
 */
package com.quateren.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class Debug
{

    public Debug()
    {
    }

    /**
     * Consumes the enumeration and writes one element per line, skipping nulls; a null enumeration
     * gives null and an empty one gives "".
     */
    public static String dump(Enumeration enumr)
    {
        if(enumr == null)
            return null;
        StringBuffer buf = new StringBuffer();
        if(enumr != null)
        {
            while(enumr.hasMoreElements()) 
            {
                Object obj = enumr.nextElement();
                if(obj != null)
                {
                    buf.append(obj.toString());
                    buf.append('\n');
                }
            }
        }
        return buf.toString();
    }

    /**
     * Lists non-null entries with their index after a leading newline; {"a", null, "c"} gives
     * "\n[0]=a\n[2]=c\n".
     */
    public static String dump(String sa[])
    {
        if(sa == null)
            return null;
        StringBuffer buf = new StringBuffer();
        buf.append('\n');
        for(int i = 0; i < sa.length; i++)
        {
            String s = sa[i];
            if(s != null)
            {
                buf.append('[');
                buf.append(i);
                buf.append("]=");
                buf.append(s);
                buf.append('\n');
            }
        }

        return buf.toString();
    }

    public static String dump(HttpServletRequest req)
    {
        // getSession(false) does not create a session, so a request without one returns "no
        // session" and its parameters are not dumped.
        HttpSession ses = req.getSession(false);
        if(ses == null)
            return "no session";
        StringBuffer buf = new StringBuffer();
        Enumeration enumr = ses.getAttributeNames();
        if(enumr != null)
        {
            buf.append("\n*** Session Attributes ***\n");
            while(enumr.hasMoreElements())
            {
                Object obj = enumr.nextElement();
                if(obj != null)
                {
                    buf.append('\n');
                    String name = obj.toString();
                    buf.append(name);
                    buf.append("=");
                    Object value = ses.getAttribute(name);
                    if(value instanceof String)
                    {
                        String msg = (String)value;
                        // Values stored under VPAS_MESSAGE are appended as they are; non-String
                        // values are appended with String.valueOf.
                        if(name.equalsIgnoreCase("VPAS_MESSAGE"))
                            buf.append(msg);
                        else
                            buf.append(EncodingUtil.toUnicode(msg));
                    } else
                    {
                        buf.append(value);
                    }
                }
            }
        }

        // The cast selects the ServletRequest overload; without it the call would resolve to this
        // method again and recurse.
        buf.append(dump((ServletRequest)req));
        return buf.toString();
    }

    public static String dump(ServletRequest req)
    {
        StringBuffer buf = new StringBuffer();
        Enumeration enumr = req.getParameterNames();
        if(enumr != null)
        {
            buf.append("\n*** Request Parameters ***\n");
            while(enumr.hasMoreElements())
            {
                Object obj = enumr.nextElement();
                if(obj != null)
                {
                    buf.append('\n');
                    String name = obj.toString();
                    buf.append(name);
                    buf.append("=");
                    // Only the first value of a multi-valued parameter is shown.
                    String param = req.getParameter(name);
                    param = EncodingUtil.toUnicode(param);
                    buf.append(param);
                }
            }
        }

        return buf.toString();
    }

    public static String dump(Throwable t)
    {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
