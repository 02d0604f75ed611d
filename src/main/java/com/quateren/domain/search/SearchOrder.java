package com.quateren.domain.search;

/**
 * This class models an order of the search results: the field and the order type.
 */
public class SearchOrder {

    /**
     * Order allowed types.
     */
    public static final String ORDER_TYPE_ASC = "asc";
    public static final String ORDER_TYPE_DESC = "desc";

    private String field;

    private String type;

    /**
     * @param cType
     * @return true if cType is one of the allowed order types
     */
    public static boolean validateOrderType(String cType) {
        return ORDER_TYPE_ASC.equals(cType) || ORDER_TYPE_DESC.equals(cType);
    }

    public String getField() {
        return field;
    }

    public void setField(String f) {
        field = f;
    }

    public String getType() {
        return type;
    }

    public void setType(String t) {
        type = t;
    }
}
