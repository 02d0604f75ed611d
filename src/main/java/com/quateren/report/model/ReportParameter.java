/*
 * Describes a report query parameter keyed by source and name. It also holds a type, a
 * multiple-value flag, a case rule for normalising input and the raw input value. Equality and
 * hashing compare source and name without regard to case and ignore every other field.
 * ReportQuery.getReportParam relies on this when it looks up a parameter through a probe instance.
 */
package com.quateren.report.model;

import org.apache.commons.lang.StringUtils;

public class ReportParameter {

	/**
	 * Values for requiredCase. DEFAULT_CASE is also the field's default of 0, and it leaves letter
	 * case unchanged.
	 */
	public static final int DEFAULT_CASE = 0;
	public static final int UPPER_CASE = 1;
	public static final int LOWER_CASE = 2;


	private String source;
	private String name;
	private String type;
	private boolean multiple;
	private int requiredCase;
	private String inputValue;

	public ReportParameter(String source, String name) {
		this.source = source;
		this.name = name;
	}

	public boolean isMultiple() {
		return multiple;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getRequiredCase() {
		return requiredCase;
	}

	public void setRequiredCase(int requiredCase) {
		this.requiredCase = requiredCase;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getInputValue() {
		return inputValue;
	}

	public void setInputValue(String inputValue) {
		this.inputValue = inputValue;
	}

	public String getProcessedValue(String value) {
		// Null or empty input is returned as is, so null stays null.
		if(StringUtils.isEmpty(value)) {
			return value;
		}
		// Trimming comes before case conversion. Example with UPPER_CASE: "  ab c " becomes "AB
		// C".
		value = value.trim();
		if(getRequiredCase() == UPPER_CASE) {
			return StringUtils.upperCase(value);
		} else if(getRequiredCase() == LOWER_CASE) {
			return StringUtils.lowerCase(value);
		}
		// Any requiredCase other than 1 or 2 returns the trimmed value with its case unchanged.
		return value;
	}

	public boolean equals(Object obj) {
		if(obj instanceof ReportParameter) {
			ReportParameter repParam = (ReportParameter)obj;
			return StringUtils.equalsIgnoreCase(getSource(),repParam.getSource()) &&
				   StringUtils.equalsIgnoreCase(getName(),repParam.getName());
		}
		return false;
	}

	public int hashCode() {
		// Source is weighted by 31 before name is added, so swapping the two values usually
		// changes the hash.
		return 31 * caseInsensitiveHash(getSource()) + caseInsensitiveHash(getName());
	}

	// Agrees with equalsIgnoreCase: each code point is folded the way it compares them.
	static int caseInsensitiveHash(String s) {
		int h = 0;
		if(s != null) {
			// Example: "Ab" and "aB" both fold to a then b, giving 31*97+98 = 3105.
			for(int i = 0; i < s.length(); ) {
				int cp = s.codePointAt(i);
				h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
				i += Character.charCount(cp);
			}
		}
		return h;
	}

	public Object clone() {
		// The copy keeps source, name, type, multiple and requiredCase but not inputValue, so a
		// clone starts with no input.
		ReportParameter clone = new ReportParameter(source,name);
		clone.setType(getType());
		clone.setMultiple(isMultiple());
		clone.setRequiredCase(getRequiredCase());
		return clone;
	}
}
