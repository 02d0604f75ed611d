package com.quateren.util;

import org.apache.commons.lang.StringUtils;

import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * 
 * Implements a field in the form of a List of Strings.
 * <p>
 * The constructor takes a text string with values separated by a separator
 * </p>
 */
public class PrivList extends ArrayList {
    /**
     * oneDimBuf holds the source text. The list holds the ids parsed from it, split on
     * valSeparator, with ":" as default.
     */
    private StringBuffer oneDimBuf;
    private String valSeparator = ":";
   
    /**
     * Creates this object from a null string
     */
    public PrivList() {
        oneDimBuf = new StringBuffer();
    }
    /**
     * Creates object, populates it from the parsed "one-dimensional text" argument.
     * @param oneDimText the text to be parsed. 
     */
    public PrivList(String oneDimText) {
        oneDimBuf = new StringBuffer(oneDimText);     
        parse();
    }
    /**
     * With parseNow false, the list stays empty until parse(PrivList) fills it.
     */
    public PrivList(String oneDimText, boolean parseNow) {
        oneDimBuf = new StringBuffer(oneDimText);     
        if ( parseNow )
        parse();
    }
    /**
     * Creates object, populates it from the parsed "one-dimensional text" argument.
     * The symbols in effect is set to the 
     * argument separator value
     * @param oneDimText the text to be parsed.
     * @param separator the separator value
     */
    public PrivList(String oneDimText, String separator) {      
        oneDimBuf = new StringBuffer(oneDimText);  
        valSeparator = separator;   
        parse();
    }
    /**
     * Gets the "one-dimensional text string" representation 
     *
     */
    public String toString() {
        // Overwrites the source text with text rebuilt from the list. A later parse(PrivList) then
        // reads this rebuilt text. Each id is followed by the separator, e.g. [a, b] gives "a:b:".
        oneDimBuf = new StringBuffer();
        for (int index = 0; index < super.size(); index++) {
            oneDimBuf.append((String) super.get(index));
            oneDimBuf.append(valSeparator);        
        }    
        return oneDimBuf.toString();
    }
    /**
     * Keeps this list's order. Ids are compared as exact strings, with no case folding.
     */
    public PrivList getListIntersection(ArrayList other) {
        PrivList priv = new PrivList(); 
        for (int index = 0; index < super.size(); index++) {    
            String privId = (String)super.get(index);
            if ( other.contains(privId) ) {
                priv.add(privId);
            }   
        }
        return priv;
    }
    private void parse() {
        super.clear();
        
        StringTokenizer tok = new StringTokenizer(oneDimBuf.toString(), valSeparator);
      
        while (tok.hasMoreTokens()) {
            String privId = tok.nextToken();
            // Ids are stored lower-cased. The set operations below compare against these
            // lower-case forms.
            super.add( StringUtils.lowerCase(privId)); 
        }
    }
    public void parse(PrivList superSetList) throws QuaterenException{
        super.clear();
        
        StringTokenizer tok = new StringTokenizer(oneDimBuf.toString(), valSeparator);
        boolean throwExcepion = false;
        while (tok.hasMoreTokens()) {
            String privId = tok.nextToken();
            // The lookup uses the lower-cased id. Known ids are added before the
            // exception, so the list is partly filled when it is thrown.
            if ( superSetList.contains(StringUtils.lowerCase(privId))) {
                super.add( StringUtils.lowerCase(privId));
            } else {
                throwExcepion = true;
            }
        }      
        if ( throwExcepion ) {
            throw new QuaterenException("E2001", "Invalid admin privilege");
        }    
    }
    
    /**
     * The stored lower-case id is the bundle key. ResourceBundle throws MissingResourceException
     * when the key is absent.
     */
    public String getLocalizedDescription(ResourceBundle resource,int index) {
        return resource.getString((String)super.get(index) );
    }
    
    /**
     * The result follows other's order, and repeated ids in other repeat in the result.
     */
    public PrivList computeAND(PrivList other) {
        if ( other == null ) 
        return new PrivList();
        
        PrivList result = new PrivList();
        for (int index = 0; index < other.size(); index++) {
            
            String priv = StringUtils.lowerCase((String)other.get(index)) ;
            if ( super.contains( priv ) ) {
                result.add(priv);
            }
        }
        
        return result;
    }
    
    /**
     * A null argument returns this list itself, not a copy.
     */
    public PrivList computeOR(PrivList other) {
        if ( other == null ) 
        return this;
        
        PrivList result = this.copy();
        for (int index = 0; index < other.size(); index++) {
            
            String priv = StringUtils.lowerCase((String)other.get(index)) ;
            if ( ! result.contains( priv ) ) {
                result.add(priv);
            }
        }
        
        return result;
    }
    
    /**
     * A null argument returns this list itself. Ids are lower-cased before being checked against
     * other.
     */
    public PrivList computeMINUS(PrivList other) {
        if ( other == null ) 
        return this;
        
        PrivList result = new PrivList();
        for (int index = 0; index < super.size(); index++) {
            
            String priv = StringUtils.lowerCase((String)this.get(index)) ;
            if ( ! other.contains( priv ) ) {
                result.add(priv);
            }
        }
        
        return result;
    }
    /**
     * Shallow copy with the default separator and empty source text. The elements are shared.
     */
    private PrivList copy() {
        PrivList clone = new PrivList();
        for (int index = 0; index < super.size(); index++) {
            clone.add(super.get(index)); 
        }
        
        return clone;
    }
    
}
