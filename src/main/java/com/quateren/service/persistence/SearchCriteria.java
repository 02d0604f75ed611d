/*
 * Pairs a where-clause string with a list of parameters for it. Both fields are package-visible
 * and stored as given without checks, and both stay null after the no-argument constructor. The
 * two-argument constructor takes the list first.
 */
package com.quateren.service.persistence;

import java.util.List;

public class SearchCriteria {

    String whereClause;
    List paramList;


    public SearchCriteria() {
        // do nothing.
    }


    public SearchCriteria(String whereClause) {
        this.whereClause = whereClause;
    }


    public SearchCriteria(List paramList, String whereClause) {
        this.paramList = paramList;
        this.whereClause = whereClause;
    }


    public List getParamList() {
        return paramList;
    }


    public void setParamList(List paramList) {
        this.paramList = paramList;
    }


    public String getWhereClause() {
        return whereClause;
    }


    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }

}
