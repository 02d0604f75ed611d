package com.quateren.util.report;

import com.quateren.util.StaticMessages;

import java.util.HashMap;

/**
 * Holds the settings for one report column. fieldAlias also serves as the message key for the
 * column's display name.
 */
public class ReportColumnDetails {

	private String columnId; // database column name
	private String fieldAlias; // field name displayed in report ,query return
								// this alias key
	private String orgFieldAlias; // field name returned from database
	private String decode;
	private String secureAttributePrefix;
	private String fieldFormatType; // field formate( ex. int,String,Date)
	private String fieldName;
	private String tableAlias;
	private String fieldDataTyped; // select, input etc
	private String attrDisplay; // for secure field attributes decide
								// check/uncheck for display
	private String defaultDisplayValue;
	private boolean displayFlag; // ui display column to display
	private boolean searchable; // ui display add to choose columns
	private boolean sortable; // ui display order by this column
	private HashMap customValueMap; // ex:0-'True', 1-'False',

	/**
	 * @param columnId
	 *            - column name
	 * @param fieldAlias
	 *            - key value of fields
	 */
	public ReportColumnDetails(String columnId, String fieldAlias) {
		this.columnId = columnId;
		this.fieldAlias = fieldAlias;
		customValueMap = new HashMap();
	}

	/**
	 * The column's label comes from the localized static messages, looked up by fieldAlias rather
	 * than by columnId.
	 */
	public String getDisplayName(String language, String country, String bankDir) {

		return StaticMessages.getStaticResource(language, country, bankDir)
				.getString(getFieldAlias());
	}

	public String getAttrDisplay() {
		return attrDisplay;
	}

	public void setAttrDisplay(String attrDisplay) {
		this.attrDisplay = attrDisplay;
	}

	public String getColumnId() {
		return columnId;
	}

	public void setColumnId(String columnId) {
		this.columnId = columnId;
	}

	public HashMap getCustomValueMap() {
		return customValueMap;
	}

	/**
	 * @param customValueMap
	 *            ex: '0'==>'True',... if the report has
	 *            different field value resources
	 */
	public void setCustomValueMap(HashMap customValueMap) {
		this.customValueMap = customValueMap;
	}

	/**
	 * add custom value into hash
	 * 
	 * @param actualValue
	 *            ,customValue
	 */
	public void addCustomValue(String actualValue, String customValue) {
		customValueMap.put(actualValue, customValue);
	}

	/**
	 * check if the column has customValue
	 * 
	 * @return boolean true or false
	 */
	public boolean isCustomValueColumn() {
		return (customValueMap == null || customValueMap.size() == 0) ? false
				: true;
	}

	/**
	 * get customValue by specified key
	 * 
	 * @param actualValue
	 * @return String customValue
	 */
	public String getCustomValue(String actualValue) {
		return (String) customValueMap.get(actualValue);
	}

	public boolean getDisplayFlag() {
		return displayFlag;
	}

	public void setDisplayFlag(boolean displayFlag) {
		this.displayFlag = displayFlag;
	}

	public String getFieldAlias() {
		return fieldAlias;
	}

	public void setFieldAlias(String fieldAlias) {
		this.fieldAlias = fieldAlias;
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

	public String getSecureAttributePrefix() {
		return secureAttributePrefix;
	}

	public void setSecureAttributePrefix(String secureAttributePrefix) {
		this.secureAttributePrefix = secureAttributePrefix;
	}

	public String getFieldFormatType() {
		return fieldFormatType;
	}

	public void setFieldFormatType(String fieldFormatType) {
		this.fieldFormatType = fieldFormatType;
	}

	public String getFieldDataTyped() {
		return fieldDataTyped;
	}

	public void setFieldDataTyped(String fieldDataTyped) {
		this.fieldDataTyped = fieldDataTyped;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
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

	public String getTableAlias() {
		return tableAlias;
	}

	public void setTableAlias(String tableAlias) {
		this.tableAlias = tableAlias;
	}

	/**
	 * @return the defaultDisplayValue
	 */
	public String getDefaultDisplayValue() {
		return defaultDisplayValue;
	}

	/**
	 * @param defaultDisplayValue the defaultDisplayValue to set
	 */
	public void setDefaultDisplayValue(String defaultDisplayValue) {
		this.defaultDisplayValue = defaultDisplayValue;
	}

}
