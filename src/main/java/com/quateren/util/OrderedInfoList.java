package com.quateren.util;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * 
 * This class extends InfoList class, to provide ordering of the keys.
 * 
 */

public class OrderedInfoList extends InfoList {
    /**
     * Keys in first-insertion order. Putting an existing key again keeps its original position.
     */
    protected ArrayList keyOrderList = new ArrayList();
    
    /**
     * Creates this object.
     */
    public OrderedInfoList() {
    }
    /**
     * overloads constructure with structured text, and parses it.
     */
    public OrderedInfoList(String oneDimText) {
        // Null text is treated as empty, so there are no entries.
        if (oneDimText == null) oneDimText = "";
        oneDimBuf = new StringBuffer(oneDimText);
        parse();
    }
    /**
     * Creates object, populates it from the parsed "one-dimensional text" argument.
     * The pair and key/value separators in effect are set to the argument values.
     */
    public OrderedInfoList(String oneDimText, String pairSeparator, String keyvalSeparator) {
        if (oneDimText == null) oneDimText = "";
        oneDimBuf = new StringBuffer(oneDimText);
        this.pairSeparator = pairSeparator;
        this.keyvalSeparator = keyvalSeparator;
        parse();
    }
    private void parse() {
        StringTokenizer tok = new StringTokenizer(oneDimBuf.toString(), pairSeparator);

        String pair = null, key = null, value = null;
        int pos = -1;

        while (tok.hasMoreTokens()) {
            pair = tok.nextToken();

            if (pair == null) {
                continue;
            }

            pos = pair.indexOf(keyvalSeparator);

            // The pair is split at the first separator. With no separator, or one at position 0,
            // the whole pair becomes the key with value "".
            if (pos > 0 && pos < pair.length()) {
                key = pair.substring(0, pos);
                value = pair.substring(pos + 1, pair.length());
            } else {
                key = pair;
                value = "";
            }

            put(key, value);
        }        	
    }
    public Object put(Object key, Object value) {
        // Checked before super.put, because afterwards the key would always be present and never
        // recorded.
        if ( ! super.containsKey(key) ) {
            keyOrderList.add(key);
        }
        return super.put( key, value);
    }
    /**
     * Index into the insertion order. Out-of-range values throw IndexOutOfBoundsException.
     */
    public Object key(int index) {
        return keyOrderList.get(index);
    }
}
