package com.quateren.domain.search;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Search criteria  object
 */
public class SearchCriteria {

    /**
     * Restrictions and orders stay null until the first add call or setter, so their getters can
     * return null.
     */
    private List restrictions;
    private List logicalOperators;
    private List orders;
    private static Logger logger = LogManager.getLogger(SearchCriteria.class);

    /**
     * Adds a restriction of the search.
     * Restrictions are modeled as an object value, the field in which the restriction should
     * be applied and the restriction type.
     * A restriction with an invalid type is logged and not added.
     *
     * @param cField The name of the field on which this restriction should be applied.
     * @param cValue The value of the field.
     * @param cRestrictionType Type of restriction: <, > and so on.
     * The restriction types are defined in SearchRestrictions.
     */
    public void addRestrictions(String cField, Object cValue, String cRestrictionType) {

        if (restrictions == null) {
            restrictions = new ArrayList();
        }

        // The type is checked before anything is stored. A rejected type leaves the list
        // unchanged, although a null list has already been replaced by an empty one.
        SearchRestriction sr = new SearchRestriction();

        if (sr.validateRestrictionType(cRestrictionType)) {
            sr.setField(cField);
            sr.setType(cRestrictionType);
            sr.setValue(cValue);
            restrictions.add(sr);
        } else {

            logger.warn("Invalid Restriction type passed. Not adding any restriction");
        }

    }

    /**
     * Adds a order by criteria to results. The orders are modeled as the order field
     * and the order type. The applicable orders are defined in SearchOrder.
     * An order with an invalid type is logged and not added.
     *
     * @param cField The order by field to be added.
     * @param cType DESCENDING or ASCENDING.
     */
    public void addOrders(String cField, String cType) {

        if (orders == null) {
            orders = new ArrayList();
        }

        SearchOrder sr = new SearchOrder();

        // SearchOrder decides which order types pass; a rejected type is logged and dropped, with
        // the list already created.
        if (sr.validateOrderType(cType)) {
            sr.setField(cField);
            sr.setType(cType);
            orders.add(sr);
        } else {

            logger.warn("Invalid Order type passed. Not adding any order");
        }

    }

    /**
     * @return List
     */
    public List getOrders() {
        return orders;
    }

    /**
     * @param o the orders
     */
    public void setOrders(List o) {
        // Later addOrders calls append to the list passed in here, so it must accept add.
        orders = o;
    }

    /**
     * @return List
     */
    public List getRestrictions() {
        return restrictions;
    }

    /**
     * @param r the restrictions
     */
    public void setRestrictions(List r) {
        restrictions = r;
    }

}
