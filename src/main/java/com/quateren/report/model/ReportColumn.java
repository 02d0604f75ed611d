/*
 * Describes one report column: its alias, underlying field and table prefix, group function,
 * decode, format and data type. It also holds flags for indexing, sorting, searching and
 * visibility, and an optional map from raw values to display text. Identity rests on the alias
 * alone, compared without regard to case. ReportQuery.getReportColumn relies on this: it builds a
 * probe column and calls indexOf.
 */
package com.quateren.report.model;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ReportColumn {

	/**
	 * The only key for equals and hashCode. Changing it while the column sits in a hashed
	 * collection leaves the column filed under its old hash.
	 */
	private String fieldAlias;
	private String fieldFormatType;
	private String tablePrefix;
	private String fieldName;
	private String groupFunction;
	private String orgFieldAlias;
	private String decode;
	private String dataType;
	private String attributeName;
	private boolean indexed;
	private boolean sortable;
	private boolean searchable;
	private boolean visible;
	/**
	 * The constructor does not create this map; it stays null until setDisplayValueMap supplies
	 * one.
	 */
	private Map displayValueMap;

	public ReportColumn(String fieldAlias) {
		this.fieldAlias = fieldAlias;
	}



	public String getAttributeName() {
		return attributeName;
	}


	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}


	public String getDataType() {
		return dataType;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}


	/**
	 * Precondition: a map must have been set first, since both putDisplayValue and getDisplayValue
	 * dereference it directly.
	 */
	public void putDisplayValue(Object value, String displayValue) {
		displayValueMap.put(value,displayValue);
	}
	public String getDisplayValue(Object value) {
		return (String)displayValueMap.get(value);
	}


	public Map getDisplayValueMap() {
		return displayValueMap;
	}


	public void setDisplayValueMap(Map displayValueMap) {
		this.displayValueMap = displayValueMap;
	}


	public String getFieldAlias() {
		return fieldAlias;
	}
	public void setFieldAlias(String fieldAlias) {
		this.fieldAlias = fieldAlias;
	}
	public String getFieldFormatType() {
		return fieldFormatType;
	}
	public void setFieldFormatType(String fieldFormatType) {
		this.fieldFormatType = fieldFormatType;
	}
	public String getFieldName() {
		return fieldName;
	}

	public String getOrgFieldAlias() {
		return orgFieldAlias;
	}


	public void setOrgFieldAlias(String orgFieldAlias) {
		this.orgFieldAlias = orgFieldAlias;
	}

	public String getDecode() {
		return decode;
	}


	public void setDecode(String decode) {
		this.decode = decode;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public String getGroupFunction() {
		return groupFunction;
	}
	public void setGroupFunction(String groupFunction) {
		this.groupFunction = groupFunction;
	}
	public boolean isIndexed() {
		return indexed;
	}
	public void setIndexed(boolean indexed) {
		this.indexed = indexed;
	}
	public boolean isSearchable() {
		return searchable;
	}
	public void setSearchable(boolean searchable) {
		this.searchable = searchable;
	}
	public boolean isSortable() {
		return sortable;
	}
	public void setSortable(boolean sortable) {
		this.sortable = sortable;
	}


	public String getTablePrefix() {
		return tablePrefix;
	}



	public void setTablePrefix(String tablePrefix) {
		this.tablePrefix = tablePrefix;
	}



	public boolean isVisible() {
		return visible;
	}



	public void setVisible(boolean visible) {
		this.visible = visible;
	}



	/**
	 * Example: aliases OrderDate and ORDERDATE are equal. Two columns with null aliases are also
	 * equal, because equalsIgnoreCase treats two nulls as equal.
	 */
	public boolean equals(Object object) {
		if(object instanceof ReportColumn) {
			ReportColumn repCol = (ReportColumn) object;
			return StringUtils.equalsIgnoreCase(this.getFieldAlias(), repCol.getFieldAlias());
		}
		return false;
	}
	public int hashCode() {
		// Uses the same case folding as equalsIgnoreCase, so equal columns hash alike; a null
		// alias hashes to 0.
		return ReportParameter.caseInsensitiveHash(getFieldAlias());
	}
}
