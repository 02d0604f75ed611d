/*
 * Rewrites report rows in place before display. For each cell in a column listed in the
 * ReportDetails decode map, it turns the Base64 text into an upper-case hex literal. Other cells
 * keep their value, with special characters escaped when the caller asks.
 */
package com.quateren.dboperations.report;

import com.quateren.crypto.Base64new;
import com.quateren.util.InputUtil;
import com.quateren.util.report.ReportData;
import com.quateren.util.report.ReportDetails;

import java.util.ArrayList;
import java.util.HashMap;

public class ReportDataFormatter {

	private ReportDetails rd;
	public ReportDataFormatter(ReportDetails rd) {

		this.rd = rd;

	}

	public void format(ReportData rData, boolean isSetRData) {
		
		ArrayList displayNames = rData.getDisplayNames();
		ArrayList displayValues = rData.getDisplayValues();
		int numColumns = displayNames.size();
		int numRows = displayValues.size();
		HashMap fieldsToBeDecoded = rd.getFieldsToBeDecoded();
		String colName = null;
		ArrayList row = null;

		for (int i = 0; i < numRows; i++) {
			row = (ArrayList) displayValues.get(i);
			for(int j =0; j < numColumns; j++) {
				
				colName = (String) displayNames.get(j);
				// With escaping on, the column name is escaped before the lookup, so keys in the
				// decode map must match the escaped form.
				if(isSetRData){
					colName = InputUtil.escapeSpecialChars(colName);
				}				
					
				String colEValue = null;
				
				if (fieldsToBeDecoded.containsKey(colName)) {
					if (row.get(j) != null) {
						// Base64 value is shown as an upper-case hex literal
						byte[] decodedBytes = Base64new.decode(((String) row.get(j)).getBytes());
						String hex = "0X";
						for (int k = 0; k < decodedBytes.length; k++) {
							// Masking before shifting keeps negative bytes in range: byte -1 gives
							// high 15 and low 15, so bytes 10 and -1 build 0X0aff, which is
							// upper-cased to 0X0AFF.
							int high = ((decodedBytes[k] & 0xf0) >> 4);
							int low = (decodedBytes[k] & 0x0f);
	 
							hex += Integer.toHexString(high);
							hex += Integer.toHexString(low);
						}
						colEValue = hex.toUpperCase();
					} else {
						// A null encoded cell becomes an empty string rather than staying null.
						colEValue = "";
					}
					
					// Removing and then adding at j replaces the cell without shifting the other
					// columns.
					row.remove(j);
					row.add(j, colEValue);
					
				} else {
					// The cast assumes every cell not being decoded holds a String or null.
					String val = (String) row.get(j);
					if(isSetRData){
						val = InputUtil.escapeSpecialChars(val);
					}
					row.remove(j);
					row.add(j, val);
				}
				
			}
			
			displayValues.remove(i);
			displayValues.add(i, row);
		}
		
		
	}
}
