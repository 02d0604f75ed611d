package com.quateren.util.report;

import com.quateren.dboperations.report.ReportDataFormatter;
import com.quateren.dboperations.report.ReportOperations;
import com.quateren.util.QuaterenException;
import com.quateren.util.L10NConfig;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One run of a report. Rows come from the database through ReportOperations; rData holds only the
 * page last read by getData.
 */
public class ReportDataCache {
	private Logger log = LogManager.getLogger(ReportDataCache.class);
	private String rID;
    private ReportData rData;
    private ReportDetails rDetail;
    private HashMap attributes;
	private String encryptionKeyName;
    private String reportDescriptionMessage;
    private ReportDataFormatter rDataFormatter;
    private int numRecords;
    private boolean escapeSpecialChars = true;
    private ReportTableObject reportTabObj;
        
    private ReportOperations reportOperations=null;
    
    /*
     * @param dataFormatter ReportDataFormatter used to format report data
     * */
    public ReportDataCache(ReportDetails detail, HashMap attributes, String id, ReportDataFormatter dataFormatter, ReportTableObject reportTabObj, ReportOperations reportOperations) throws QuaterenException{
		
		this.rDetail = detail;
		this.attributes = attributes;
		this.rID = id;
		this.rDataFormatter = dataFormatter;
		this.reportTabObj = reportTabObj;
		// The run id is written into the table object before initReport, so the database work sees
		// it.
		this.reportTabObj.reportId = rID;
		this.reportOperations = reportOperations;
		
		/* Initialize report */
		initializeReportData();

		/* if number of records is zero throw exception */
		if(numRecords == 0){
			throw new QuaterenException("E7601");
		}else if(numRecords <= -1){
			throw new QuaterenException("E7300");
		}
    }

	public void initializeReportData() throws QuaterenException  {
		numRecords = reportOperations.initReport(rID, rDetail, attributes,reportTabObj);
    }

	/**
	 * This method resets report by populating the report data with new data. 
	 * Runs the query for new attributes on same report ID
	 * 
	 * @param detail
	 * @param attributes
	 * @param rdf
	 * 
	 * @throws QuaterenException
	 */
	public void resetReport(ReportDetails detail, HashMap attributes, ReportDataFormatter rdf) throws QuaterenException {
		/* reset existing report data */
		
		reportOperations.resetReportDBById(rID);
		
		/* initialize new report with data */
		rDetail = detail;
		// Dropping the old page forces getData to start with a fresh ReportData.
		rData = null;
		this.attributes = attributes;
		rDataFormatter = rdf;
		initializeReportData();
		
		if(numRecords <= 0){
			throw new QuaterenException("E7601");
		}
	}


	public void setEscapeSpecialChars(boolean escape) {
		escapeSpecialChars = escape;
    }
    
	/*
	 * Fills data with the page specific rows and returns the number of rows
	 */
	public int getData(int from, int num, ArrayList data, L10NConfig l10nConf) throws QuaterenException{
			int recFrom = from;
			int recNum = num;

			if(recFrom <= 0)
				recFrom = 1;

			if(recFrom > numRecords){
				return 0;
			}else if((recFrom+recNum) > numRecords){
				recNum = numRecords - recFrom + 1;
			}
			
			Object record = null;
			int numReturnRecords = 0;
			if(rData == null)
				rData = new ReportData();
			else
				rData.clearData();


			// For the listed database type and error-code pairs, the report data is rebuilt with
			// initReport and the read is tried once more. Any other error is rethrown. The count
			// returned by the rebuild is stored in numRecords and the page is limited to it.
			try{
				reportOperations.getRows(rID,recFrom,recNum,rData,rDataFormatter,escapeSpecialChars, l10nConf);
			}catch(QuaterenException e){
				if(!e.isSQLException())
					throw e;
				// retry only when the database reports the report's table as missing
				if((ReportOperations.getDBType() != 1 || e.getSQLErrorCode() != 942)
						&& (ReportOperations.getDBType() != 2 || e.getSQLErrorCode() != -204)
						&& (ReportOperations.getDBType() != 5 || e.getSQLErrorCode() != 1051 && e.getSQLErrorCode() != 1146)
						&& (ReportOperations.getDBType() != 3 || e.getSQLErrorCode() != 3701 && e.getSQLErrorCode() != 208))
					throw e;
				numRecords = reportOperations.initReport(rID,rDetail,attributes,reportTabObj);
				if(recFrom > numRecords){
					return 0;
				}else if((recFrom+recNum) > numRecords){
					recNum = numRecords - recFrom + 1;
				}
				reportOperations.getRows(rID,recFrom,recNum,rData,rDataFormatter,escapeSpecialChars, l10nConf);
			}

			// The caller's list is cleared only after the read succeeds, so on an exception it
			// keeps its earlier contents.
			data.clear();
			
			for(int i=0 ; i < recNum; i++){
                if(rData.getDisplayValues() == null || rData.getDisplayValues().size() <= 0 ){
						log.error("No records found between start index:["+from+"] and end index:["+(recFrom+recNum)+"]");
						return 0;
				}
				
				record = rData.getDisplayValues().get(i);				
				// Null rows are skipped but still counted in the returned recNum.
				if(record != null)
					data.add((ArrayList)record);
			}
			return recNum;
	}
	
	
	public int getData(int from, int num, ArrayList data, String prefTimezone) throws QuaterenException{		
		L10NConfig l10nC = new L10NConfig();
		l10nC.setTimezone(prefTimezone);
		return (getData(from, num, data, l10nC));
	}
	
	/**
	 * Uses its own ReportData, so the page kept for getDetailData is left untouched.
	 */
	public ReportData getAllData(L10NConfig l10nConf) throws QuaterenException {
		ReportData rd = new ReportData();
		reportOperations.getRows(rID, 1, numRecords, rd, rDataFormatter,
				escapeSpecialChars, l10nConf);
		return rd;
	}
	
	public ReportData getAllData(String preffTimeZone) throws QuaterenException {		
		L10NConfig l10nC = new L10NConfig();		
		l10nC.setTimezone(preffTimeZone);
		return (getAllData(l10nC));
	}
	

	//getDetailData works only on data retrieved by the getData method
	public ArrayList getDetailData(int index) throws QuaterenException{
		ArrayList disValues = rData.getDisplayValues();
		if(disValues != null && index < disValues.size()){
			Object data = disValues.get(index);
			if(data == null)
				return new ArrayList();
			else
				return (ArrayList)data;
		} 
		return new ArrayList();
	}

    public int getNumberOfRecords() {
        return numRecords;
    }

    /**
     * Like getReportColumnNames, this needs a prior getData so that rData exists.
     */
    public int getColumnPosition(String columnName){
		return rData.getColumnPosition(columnName);
	}

    public void setReportDescriptionMessage(String rdm) {
        reportDescriptionMessage = rdm;
    }

    public String getReportDescriptionMessage()  {
        return reportDescriptionMessage;
    }

    public ReportDetails getReportDetails() {
    	return rDetail;
    }

    public ArrayList getReportColumnNames() {
    	return rData.getDisplayNames();
    }

    public ArrayList getVisibleReportColumnNames() {
    	ArrayList reportColumnNames = rData.getDisplayNames();

    	ArrayList visibleReportColumnNames = new ArrayList();

    	for (int i=0; i<reportColumnNames.size(); i++) {
    		String reportColumnName = (String)reportColumnNames.get(i);
    		if (rDetail.getFieldDisplayFlag(reportColumnName)) visibleReportColumnNames.add(reportColumnName);
    	}
    	return visibleReportColumnNames;
    }
    
    public String getReportRunId() {
		return reportTabObj.reportId;
	}
    
    public ReportTableObject getReportTableObject() {
    	return reportTabObj;
    }
    
    /* Destroy the report by dropping its data and its ARREPORTTABLES entry in the database */
    public void destroy() throws QuaterenException {
    	reportOperations.resetReportDBById(rID);
    	reportOperations.deleteReportTableEntryById(rID);
    }
    
}
