/*
 * Combines child search clauses and queries into one SQL condition string. Each child is rendered,
 * wrapped in parentheses and joined to the next by the operation word. Children may be composites,
 * so conditions nest recursively.
 */
package com.quateren.report.model;

import java.util.ArrayList;
import java.util.List;

public class CompositeQuery implements Query {

	/**
	 * Inserted verbatim between children, for example SearchClause.OP_AND or OP_OR.
	 */
	String operation;

	/**
	 * Public and replaceable through setSearchClauseList; each element is a SearchClause or a
	 * Query.
	 */
	public List queryList;

	public CompositeQuery(String operation) {
		this.operation = operation;
		queryList = new ArrayList();
	}
	public String getSQLQuery() {
		StringBuffer queryBuffer = new StringBuffer();
		// Example: children a, b and c with operation AND give (a) AND (b) AND (c). A single child
		// gives (a), and an empty list gives an empty string.
		for(int i=0;i<queryList.size();i++) {
			Object query = queryList.get(i);
			// Any element that is not a SearchClause is cast to Query, so an element of another
			// type throws ClassCastException.
			queryBuffer.append("(" + (query instanceof SearchClause ? ((SearchClause)query).getSQLClause()
					: ((Query)query).getSQLQuery()) + ")");
			if(i!=queryList.size() - 1) {
				queryBuffer.append(" " + getOperation() + " ");
			}
		}
		return queryBuffer.toString();
	}

	public String getOperation() {
		return operation;
	}
	public void setOperation(String operation) {
		this.operation = operation;
	}

	public List getSearchClauseList() {
		return queryList;
	}
	public void setSearchClauseList(List queryList) {
		this.queryList = queryList;
	}
	public void addSearchClause(SearchClause query) {
		queryList.add(query);
	}
	/**
	 * Appends to the current list rather than replacing it.
	 */
	public void addSearchClauseList(List queryList) {
		this.queryList.addAll(queryList);
	}
}
