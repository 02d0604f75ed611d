package com.quateren.ini.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <CODE>IniParser</CODE> reads ini text: <CODE>[section/name]</CODE> headers followed by
 * <CODE>key=value</CODE> lines. Blank lines and lines starting with ';' or '#' are skipped.
 */
public class IniParser {

    /**
     * @param reader
     *            the ini text
     * @return section name to <CODE>IniSection</CODE>, in file order; null when the text holds
     *         no section
     * @throws InvalidIniFormatException
     *             on a line that is neither a header nor a key=value pair inside a section
     */
    public Map parse(Reader reader) throws InvalidIniFormatException, IOException {
        Map sections = new LinkedHashMap();
        IniSection section = null;
        BufferedReader in = new BufferedReader(reader);
        String line;
        int lineNo = 0;
        while ((line = in.readLine()) != null) {
            lineNo++;
            line = line.trim();
            if (line.length() == 0 || line.startsWith(";") || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                String name = line.substring(1, line.length() - 1).trim();
                section = (IniSection) sections.get(name);
                if (section == null) {
                    section = new IniSection(name);
                    sections.put(name, section);
                }
                continue;
            }
            // Split at the first '=' only: values such as JDBC URLs hold '=' themselves.
            int eq = line.indexOf('=');
            if (section == null || eq <= 0) {
                throw new InvalidIniFormatException("Invalid ini line " + lineNo + ": " + line);
            }
            section.setValue(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return sections.isEmpty() ? null : sections;
    }
}
