/*
 * Describes one report input and normalises the values given for it. Setters record where the
 * value comes from, its case rule, its operators and its dependent-parameter details.
 * getProcessedValue trims a raw value and applies the case rule. addMultipleParamInputs builds a
 * list of distinct values. reset empties only that list and the dependent-parameter count, so the
 * configuration can be reused for the next run.
 */
package com.quateren.util.report;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ReportInputParam {

	/**
	 * Codes for requiredCase: getProcessedValue acts only on UPPER_CASE and LOWER_CASE, so
	 * DEFAULT_CASE or any other int leaves the case of the value unchanged.
	 */
	public static final int DEFAULT_CASE = 0;
	public static final int UPPER_CASE = 1;
	public static final int LOWER_CASE = 2;
	
	public static final int INTEGER_DATA_TYPE = 0;
	public static final int STRING_DATA_TYPE = 1;
	public static final int SUBSTRING_DATA_TYPE = 2;
	
	public static final int REQUEST_VARIABLE = 0;
	public static final int ADMIN_ATTRIBUTE = 1;
	public static final int LIST_ATTRIBUTE = 2;
	public static final int CERT_PROPERTY = 3;
	
	/**
	 * These are public static but not final, so any code can reassign them; every holder of this
	 * class then sees the new value.
	 */
	public static String TYPE = "Type";
	public static String DEPENDENT_PARAMETER = "DependentParameter";
	public static String SINGLE_OPERATOR = "SingleOperator";
	public static String MULTI_OPERATOR = "MultiOperator";
	public static String STATIC = "Static";
	public static String DYNAMIC = "Dynamic";
	public static String LIKE_OPERATOR = "like";
	public static String IN_OPERATOR = "in";
	public static String EQUAL_OPERATOR = "=";
	
	private int inputType;
	private int inputFrom;
	private String inputName;
	private boolean isMultiple;
	private String varName;
	private int requiredCase;
	private String defaultValue;
	private String paramType;
	private String dependentParameter;
	private String singleOperator;
	private String multiOperator;
	/**
	 * Raw list of the distinct strings gathered by addMultipleParamInputs. reset swaps in a new
	 * list rather than clearing this one, so a list already returned by getMultipleParamInputs
	 * keeps its old contents.
	 */
	private List multipleParamInputs = new ArrayList();
	private int dependentParameterCount;
	private String secureAttributePrefix;
	
	/**
	 * The other string fields start as null, isMultiple as false and dependentParameterCount as 0;
	 * 0 is also the value of DEFAULT_CASE and REQUEST_VARIABLE.
	 */
	public ReportInputParam() {
		inputType = 0;
		inputFrom = 0;
		inputName = "";
		requiredCase = 0;
	}
	
	public void reset()
	{
		multipleParamInputs = new ArrayList();
		dependentParameterCount = 0;
	}
	
	public int getInputType() {
		return inputType;
	}

	public int getInputFrom() {
		return inputFrom;
	}

	public String getInputName() {
		return inputName;
	}

	public void setInputType( int type ) {
		inputType = type;
	}

	public void setInputFrom( int from ) {
		inputFrom = from;
	}

	public void setInputName( String name ) {
		inputName = name;
	}
	
	public void setIsMultiple( boolean in ) {
		isMultiple = in;
	}
	
	public boolean getIsMultiple() {
		return isMultiple;
	}

	public String getVarName() {
		return varName;
	}

	public void setVarName(String name) {
		varName = name;
	}

	
	/**
	 * @return Returns the requiredCase.
	 */
	public int getRequiredCase() {
		return requiredCase;
	}

	/**
	 * @param caseSensitive The requiredCase to set.
	 */
	public void setRequiredCase(int caseSensitive) {
		requiredCase = caseSensitive ;
	}
	
	/**
	 * A null or "" value is returned untouched. A whitespace-only value passes that check and
	 * trims to "". For example, "  abc " with UPPER_CASE becomes "ABC", and with DEFAULT_CASE it
	 * becomes "abc".
	 */
	public String getProcessedValue( String value ) {
		if( StringUtils.isEmpty( value ) ) {
			return value;
		}
		
		value = value.trim();
		
		if( getRequiredCase() == UPPER_CASE ) {
			return StringUtils.upperCase( value );
		}else if( getRequiredCase() == LOWER_CASE ) {
			return StringUtils.lowerCase( value );
		}
		
		return value;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getParamType() {
		return paramType;
	}

	public void setParamType(String paramType) {
		this.paramType = paramType;
	}

	public String getDependentParameter() {
		return dependentParameter;
	}

	public void setDependentParameter(String dependentParameter) {
		this.dependentParameter = dependentParameter;
	}

	public String getMultiOperator() {
		return multiOperator;
	}

	public void setMultiOperator(String multiOperator) {
		this.multiOperator = multiOperator;
	}

	public String getSingleOperator() {
		return singleOperator;
	}

	public void setSingleOperator(String singleOperator) {
		this.singleOperator = singleOperator;
	}
	
	/**
	 * Returns the live list, so callers that add to it directly skip the duplicate check in
	 * addMultipleParamInputs.
	 */
	public List getMultipleParamInputs() {
		return multipleParamInputs;
	}

	/**
	 * contains compares with equals, so adding "a" twice stores it once while "A" is kept as a
	 * separate entry; each add scans the whole list.
	 */
	public void addMultipleParamInputs( String multiParamInput ) {
		if( !multipleParamInputs.contains( multiParamInput ) ) {
			multipleParamInputs.add( multiParamInput );
		}
	}

	public int getDependentParameterCount() {
		return dependentParameterCount;
	}

	public void setDependentParameterCount(int dependentParameterCount) {
		this.dependentParameterCount = dependentParameterCount;
	}

	public String getSecureAttributePrefix()
	{
		return secureAttributePrefix;
	}

	public void setSecureAttributePrefix(String secureAttributePrefix)
	{
		this.secureAttributePrefix = secureAttributePrefix;
	}
	
}
