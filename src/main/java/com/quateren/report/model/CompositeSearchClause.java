/*
 * SearchClause that joins child clauses into one SQL condition. Each child's getSQLClause output
 * is wrapped in parentheses, with the operation word placed between children. A child may itself
 * be a composite, giving nested conditions.
 */
package com.quateren.report.model;

import java.util.ArrayList;
import java.util.List;

public class CompositeSearchClause implements SearchClause {

	String operation;

	/**
	 * Public and replaceable through setSearchClauseList. Elements are cast to SearchClause when
	 * rendered, so other types fail there.
	 */
	public List searchClauseList;

	public CompositeSearchClause(String operation) {
		this.operation = operation;
		searchClauseList = new ArrayList();
	}
	public String getSQLClause() {
		StringBuffer clauseBuffer = new StringBuffer();
		// Example: x and y with OR give (x) OR (y). One child gives (x) with no operator, and an
		// empty list gives an empty string.
		for(int i=0;i<searchClauseList.size();i++) {
			SearchClause searchClause = (SearchClause)searchClauseList.get(i);
			clauseBuffer.append("(" + searchClause.getSQLClause() + ")");
			if(i!=searchClauseList.size() - 1) {
				clauseBuffer.append(" " + getOperation() + " ");
			}
		}
		return clauseBuffer.toString();
	}

	public String getOperation() {
		return operation;
	}
	public void setOperation(String operation) {
		this.operation = operation;
	}

	public List getSearchClauseList() {
		return searchClauseList;
	}

	public void setSearchClauseList(List searchClauseList) {
		this.searchClauseList = searchClauseList;
	}


	public void addSearchClauseList(List searchClauseList) {
		this.searchClauseList.addAll(searchClauseList);
	}
	public void addSearchClause(SearchClause searchClause) {
		searchClauseList.add(searchClause);
	}

}
