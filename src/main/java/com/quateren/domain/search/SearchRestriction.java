package com.quateren.domain.search;

/**
 * This class models a restriction to be searched. The restriction value,
 * and the restriction type are stored in this class.
 *
 */
public class SearchRestriction {

    /**
     * The value for this restriction.
     */
    private Object value;

    /**
     * Restriction allowed types.
     */
    public static final String RESTRICTION_TYPE_GT = "gt";
    /**
     * These eight strings are the complete set accepted by validateRestrictionType; a new type
     * must be added to that check as well.
     */
    public static final String RESTRICTION_TYPE_LT = "lt";
    public static final String RESTRICTION_TYPE_GE = "ge";
    public static final String RESTRICTION_TYPE_LE = "le";
    public static final String RESTRICTION_TYPE_EQ = "eq";
    public static final String RESTRICTION_TYPE_NE = "ne";
    public static final String RESTRICTION_TYPE_LIKE = "like";
    public static final String RESTRICTION_TYPE_IN = "in";

    /**
     * Restriction type.
     */
    private String type;

    /**
     * The field to restrict.
     */
    private String field;

    /**
     * Validate a restriction type to see if it the correct one.
     * @param cType
     * @return true if cType is one of the allowed restriction types
     */
    public static boolean validateRestrictionType(String cType) {

        // Matching is exact and case-sensitive, so "GT" is rejected. A null type returns false
        // because equals is called on the constants.
        if (RESTRICTION_TYPE_GT.equals(cType)
                || RESTRICTION_TYPE_GE.equals(cType)
                || RESTRICTION_TYPE_LT.equals(cType)
                || RESTRICTION_TYPE_LE.equals(cType)
                || RESTRICTION_TYPE_EQ.equals(cType)
                || RESTRICTION_TYPE_NE.equals(cType)
                || RESTRICTION_TYPE_LIKE.equals(cType)
                || RESTRICTION_TYPE_IN.equals(cType)) {
                    return true;
                } else {
                    return false;
                }
    }

    /**
     * @return String
     */
    public String getField() {
        return field;
    }

    /**
     * @param f the field
     */
    public void setField(String f) {
        field = f;
    }

    /**
     * @return String
     */
    public String getType() {
        return type;
    }

    /**
     * @param t the type
     */
    public void setType(String t) {
        type = t;
    }

    /**
     * @return Object
     */
    public Object getValue() {
        return value;
    }

    /**
     * @param v the value
     */
    public void setValue(Object v) {
        value = v;
    }
}
