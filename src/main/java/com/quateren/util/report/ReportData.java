/*
 * Holds report column names and rows, and a name-to-position map built only by setDisplayNames,
 * not by addDisplayName.
 */
package com.quateren.util.report;

import java.util.ArrayList;
import java.util.HashMap;

public class ReportData {
	private ArrayList displayNames = null;
	private ArrayList displayValues = null;
	private HashMap columnMap = new HashMap();

	public ReportData() {
		displayNames = new ArrayList();
		displayValues = new ArrayList();
	}

	public ArrayList getDisplayNames() {
		return this.displayNames;
	}

	public ArrayList getDisplayValues() {
		return this.displayValues;
	}

	public void setDisplayNames(ArrayList names) {
		for (int index = 0; index < names.size(); index++) {
			// Positions are stored from 1, e.g. names [A,B] store A=1, B=2, and getColumnPosition
			// subtracts 1 to give 0 and 1.
			columnMap.put((String) names.get(index), new Integer(index + 1));
		}
		displayNames = names;
	}

	public void setDisplayValues(ArrayList values) {
		displayValues = values;
	}

	/**
	 * Adds the whole list as a single row, unlike addDisplayValue, which adds one value.
	 */
	public void setDisplayValue(ArrayList values) {
		displayValues.add(values);
	}

	public void addDisplayName(String name) {
		displayNames.add(name);
	}

	public void addDisplayValue(String value) {
		displayValues.add(value);
	}

	/**
	 * Only the rows are cleared; the names and the position map are kept.
	 */
	public void clearData() {
		displayValues.clear();
	}

	public int getColumnPosition(String columnName) {
		Integer indexObj = (Integer) columnMap.get(columnName);
		// The name must have been set through setDisplayNames; an unknown name gives null here and
		// calling intValue on it throws NullPointerException.
		return indexObj.intValue() - 1;
	}
}
