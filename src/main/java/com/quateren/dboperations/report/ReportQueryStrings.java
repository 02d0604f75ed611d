/*
 * Builds SQL strings for report temporary tables named ARTT_ plus an id, their row-number
 * sequences named ARTS_ plus an id, and the bookkeeping rows in ARREPORTTABLES. Many builders
 * branch on ReportOperations.getDBType() and return null for a type they have no SQL for, so
 * callers must check before executing. Quoted string values pass through escapeLiteral, while ids
 * and table names are concatenated as given. Table space clauses depend on the
 * UseDefaultTableSpace setting, which is read from the ini configuration on every call.
 */
package com.quateren.dboperations.report;

import com.quateren.ini.parser.ConfigurationManager;
import com.quateren.ini.parser.IniConfiguration;
import com.quateren.ini.parser.IniSection;
import com.quateren.util.report.ReportDetails;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportQueryStrings {
	
	static Logger Log = LogManager.getLogger(ReportQueryStrings.class);
	
	/**
	 * Table space named in CREATE TABLE clauses unless UseDefaultTableSpace is true.
	 */
	protected static final String ReportTablespace = "ARREPORTS";

	private static final String tableNamePrefix = "ARTT_";

	private static final String sequenceNamePrefix = "ARTS_";

	/**
	 * Row-number column that the paging queries filter with BETWEEN.
	 */
	private static final String countColumnName = "ARTT_COUNT";
	
	private static final String checkTableName = "AR_CH_TBL_SPC";
	
	/**
	 * Overwritten by each createTemporaryTable call with that report's id. Because it is static,
	 * all callers share the value.
	 */
	public static String reportID = "";

	/**
	 * Rows tagged with the literal SERVER_INFO_NOT_DEFINED match as well as those of the given
	 * server.
	 */
	public static String getAllTemporaryTables(String serverInfo) {
		StringBuilder query = new StringBuilder();
		query.append("select GLOBALID from ARREPORTTABLES WHERE ");
		query.append(" SERVERINFO = '");
		query.append(escapeLiteral(serverInfo));
		query.append("' OR ");
		query.append(" SERVERINFO = '");
		query.append("SERVER_INFO_NOT_DEFINED");
		query.append("'");
		return query.toString();
	}

	/**
	 * Only types 1 and 2 have a catalog query, and both filter names by the ARTS_ prefix; every
	 * other type yields null.
	 */
	public static String getAllSequences() {
		int dbType=ReportOperations.getDBType();
		
		if(dbType==1){
			return "select object_name from user_objects where object_type='SEQUENCE' and object_name like 'ARTS_%'";
		}else if(dbType==2){
			return "select seqname from syscat.sequences where seqname like 'ARTS_%'";
		}else if(dbType==3 || dbType==5)
			return null;
		
		return null;
	}

	public static String isTemporaryTableById(String id) {
		return "select count(1) from " + tableNamePrefix + id;
	}

	public static String dropTemporaryTableById(String id) {
		return "DROP TABLE " + tableNamePrefix + id; 
	}

	public static String dropTemporaryTable(String table) {
		return "DROP TABLE " + table; 
	}
	
	public static String truncateTemporaryTableById(String id) {
		return "TRUNCATE TABLE " + tableNamePrefix + id;
	}
	
	public static String truncateTemporaryTable(String table) {
		return "TRUNCATE TABLE " + table;
	}
	
	/**
	 * The two placeholders take the first and last ARTT_COUNT of a page, both inclusive, for
	 * example 1 and 50, then 51 and 100.
	 */
	public static String getRowsFromTemporaryTable(String id) {
		StringBuilder query = new StringBuilder();
		query.append("SELECT * FROM ");
		query.append(tableNamePrefix);
		query.append(id);
		query.append(" WHERE ");
		query.append(countColumnName);
		query.append(" BETWEEN ? AND ?");
		return query.toString();
	}
	
	/**
	 * Numbers the rows with rownum in an inner select. The alias is visible only to the outer
	 * WHERE, which is why the query is nested.
	 */
	public static String getRowsFromTemporaryTable_oracle(String id) {
		StringBuilder query = new StringBuilder();
		query.append("SELECT * from (SELECT rownum ");
		query.append(countColumnName);
		query.append(", ");
		query.append(tableNamePrefix);
		query.append(id);
		query.append(".* ");
		query.append(" FROM ");
		query.append(tableNamePrefix);
		query.append(id);
		query.append(") WHERE ");
		query.append(countColumnName);
		query.append(" BETWEEN ? AND ?");
		return query.toString();
	}
	
	/**
	 * ROW_NUMBER over a constant ordering numbers rows in whatever order the server returns them.
	 * The derived table needs an alias to be selectable.
	 */
	public static String getRowsFromTemporaryTable_mssql(String id) {
		StringBuilder query = new StringBuilder();
		query.append("SELECT * FROM (SELECT ROW_NUMBER() OVER(ORDER BY (select NULL as noorder)) AS ");
		query.append(countColumnName);
		query.append(", * FROM ");
		query.append(tableNamePrefix);
		query.append(id);
		query.append(")as alias ");
		query.append("WHERE ");
		query.append(countColumnName);
		query.append(" BETWEEN ? AND ?");
		return query.toString();
	}
	
	/**
	 * Returns true only when the quateren/report/config section sets UseDefaultTableSpace to true
	 * in any letter case. A missing configuration, section or value, any other text, or any error
	 * while reading gives false.
	 */
	public static boolean isUseDefaultTableSpace() {
		boolean useDefaultTableSpace = false;
		try {		
			IniConfiguration iniConfiguration = ConfigurationManager.getIniConfiguration();
			if (iniConfiguration == null)
				return useDefaultTableSpace;
			
			IniSection section =iniConfiguration.getSection("quateren/report/config");
			if (section == null)
				return useDefaultTableSpace;
				
			String useDefaultTableSpaceStr = section.getStringValue("UseDefaultTableSpace");
			if (useDefaultTableSpaceStr == null || useDefaultTableSpaceStr.trim().length() == 0)
				return useDefaultTableSpace;
				
			if ("true".equalsIgnoreCase(useDefaultTableSpaceStr) || "false".equalsIgnoreCase(useDefaultTableSpaceStr)) {
				Boolean booleanObject = new Boolean (useDefaultTableSpaceStr);							
				useDefaultTableSpace= booleanObject.booleanValue();
			}				
		} catch (Throwable t) {
			Log.error("Error while reading report tablespace configuration. " + t.getMessage());
		}
		return useDefaultTableSpace;
	}
		
	/**
	 * Turns the report SQL into a statement that creates and fills ARTT_<id> for the current
	 * database type, filling or removing the IDENTITY_COLUMN_PLACEHOLDER and
	 * INTO_TEMPTABLE_PLACEHOLDER markers. An unknown type returns null.
	 */
	public static String createTemporaryTable(String id, String reportSql, ReportDetails rDetail) {
		String tempTableName = tableNamePrefix + id;
		String query = reportSql;
		// The static reportID is overwritten before any branch runs, even for an unknown type.
		reportID = rDetail.getReportId();
		if(ReportOperations.getDBType()==1){
			
			query = replace(query,"IDENTITY_COLUMN_PLACEHOLDER","");
			query = replace(query,"INTO_TEMPTABLE_PLACEHOLDER","");
			// These nine report ids, compared case-insensitively, get ARTT_COUNT from NEXTVAL of
			// ARTS_<id> and read only the query's own tables.
			if(rDetail.getReportId().equalsIgnoreCase("AAC.ViewUserCreationReport") ||
			rDetail.getReportId().equalsIgnoreCase("RF.ViewUntrustedIpReport") ||
			rDetail.getReportId().equalsIgnoreCase("RF.ViewExceptionUserReport") || 
			rDetail.getReportId().equalsIgnoreCase("RF.ViewNegativeCountryReport") ||
			rDetail.getReportId().equalsIgnoreCase("Rf.ViewTrustedAggregatorReport") ||
			rDetail.getReportId().equalsIgnoreCase("Rf.ViewTrustedIPReport") ||
			rDetail.getReportId().equalsIgnoreCase("RF.ViewListAddonReport") ||
			rDetail.getReportId().equalsIgnoreCase("RF.ViewMappingAddonReport") ||
			rDetail.getReportId().equalsIgnoreCase("WF.ViewOathReport")
			) {
				query = "create table "+tempTableName +(isUseDefaultTableSpace()?"":" TABLESPACE "+ReportTablespace)+" as ( select "+sequenceNamePrefix+id+".NEXTVAL AS "+countColumnName+", temp_result.* from ("+query+") temp_result )";
			} else {
				// Combines the main table with its "_AR" counterpart
				String mainSelect = "select temp_result.* from (" + query + ") temp_result";
				String temp = "select temp_result.* from (" + query + ") temp_result";
				// The first word of getTables() is replaced by itself plus _AR, so a table list
				// such as "USERS u" makes the copy read USERS_AR. Rows built in this branch carry
				// no ARTT_COUNT column.
				temp = replace(temp, rDetail.getTables().trim().split(" ")[0], (rDetail.getTables().trim().split(" ")[0]) + "_AR");
				// UNION ALL keeps duplicates, so a row present in both tables appears twice.
				query = "create table " + tempTableName + (isUseDefaultTableSpace()?"":" TABLESPACE "+ReportTablespace) + " as ( " + mainSelect + " union all " + temp + " )";
			}
			return query;
		} else if(ReportOperations.getDBType()==2){
			query = replace(query,"IDENTITY_COLUMN_PLACEHOLDER","");
			query = replace(query,"INTO_TEMPTABLE_PLACEHOLDER","");
			query = replace(query, "to_date", "to_date");
			// Copies only the column layout (DEFINITION ONLY), with 0 as a placeholder ARTT_COUNT.
			// populateDB2Table adds the rows afterwards.
			query = "create table "+tempTableName+" as ( select 0 as "+countColumnName+" , temp_result.* from ("+query+") temp_result ) DEFINITION ONLY NOT LOGGED INITIALLY"+(isUseDefaultTableSpace()?"":" IN "+ReportTablespace);
			return query;
		}else if(ReportOperations.getDBType()==3){
			boolean havingOrderByFlag = false;
			if(!rDetail.getReportId().equalsIgnoreCase("AAC.ViewUserCreationReport")  &&
			!rDetail.getReportId().equalsIgnoreCase("RF.ViewUntrustedIpReport") &&
			!rDetail.getReportId().equalsIgnoreCase("RF.ViewExceptionUserReport") && 
			!rDetail.getReportId().equalsIgnoreCase("RF.ViewNegativeCountryReport") &&
			!rDetail.getReportId().equalsIgnoreCase("Rf.ViewTrustedAggregatorReport") &&
			!rDetail.getReportId().equalsIgnoreCase("Rf.ViewTrustedIPReport") &&
			!rDetail.getReportId().equalsIgnoreCase("RF.ViewListAddonReport") &&
			!rDetail.getReportId().equalsIgnoreCase("RF.ViewMappingAddonReport") &&
			!rDetail.getReportId().equalsIgnoreCase("WF.ViewOathReport")) {
				
				// The match is case-sensitive and needs exactly "order by " followed by the
				// trimmed clause. When it is found, the ORDER BY is cut from the first query and
				// put back only after the _AR copy, so it ends the whole UNION ALL.
				if(query.contains("order by "+rDetail.getOrderByClause().trim())){
					query = replace(query,"order by "+rDetail.getOrderByClause().trim()," ");
					havingOrderByFlag = true;
				}
				String tempQuery = query;
				query = replace(query,"IDENTITY_COLUMN_PLACEHOLDER"," ");
				// Only the first query keeps INTO ARTT_<id>; the copy drops the marker, because a
				// union carries a single INTO.
				query = replace(query,"INTO_TEMPTABLE_PLACEHOLDER"," INTO "+tempTableName+" ");
				tempQuery = replace(tempQuery,"IDENTITY_COLUMN_PLACEHOLDER"," ");
				tempQuery = replace(tempQuery,"INTO_TEMPTABLE_PLACEHOLDER"," ");
				tempQuery = replace(tempQuery, rDetail.getTables().trim().split(" ")[0], (rDetail.getTables().trim().split(" ")[0]) + "_AR");
				if(havingOrderByFlag){
					tempQuery = tempQuery+" order by "+rDetail.getOrderByClause().trim();
					query = query+" Union ALL "+tempQuery+"";
				}else{
					// Without an ORDER BY, the whole _AR copy is parenthesised.
					query = query+" Union ALL ("+tempQuery+")";
				}
			} else{
				// For the nine listed reports, the identity expression numbers rows 1, 2, 3 and so
				// on as ARTT_COUNT while SELECT INTO creates the table.
				query = replace(query,"IDENTITY_COLUMN_PLACEHOLDER"," IDENTITY(int,1,1) as "+countColumnName+", ");
				query = replace(query,"INTO_TEMPTABLE_PLACEHOLDER"," INTO "+tempTableName+" ");
			}
			return query;
		}else if(ReportOperations.getDBType()==5){
			query = replace(query,"IDENTITY_COLUMN_PLACEHOLDER","");
			query = replace(query,"INTO_TEMPTABLE_PLACEHOLDER","");
			// Type 5 adds neither a row-number column nor the _AR union.
			query = "create table "+tempTableName +(isUseDefaultTableSpace()?"":" TABLESPACE "+ReportTablespace)+" as ( select temp_result.* from ("+query+") temp_result )";
			return query;
		}
		return null;
	}

	/**
	 * Re-enables NOT LOGGED INITIALLY on the table, matching the type 2 create statement.
	 */
	public static String activeDB2Table(String id) {
		return "alter table " + tableNamePrefix + id + " activate not logged initially ";
	}
	
	/**
	 * Fills the table from createTemporaryTable's type 2 layout, taking ARTT_COUNT from NEXTVAL of
	 * ARTS_<id>, so createSequence must have run for the same id first.
	 */
	public static String populateDB2Table(String id, String reportSql) {
		reportSql = replace(reportSql,"IDENTITY_COLUMN_PLACEHOLDER","");
		reportSql = replace(reportSql,"INTO_TEMPTABLE_PLACEHOLDER","");
		String query = "INSERT INTO " + tableNamePrefix + id +" \t"
				+ "SELECT NEXTVAL FOR "+sequenceNamePrefix+id+", temp_result.* from ("+reportSql+") temp_result " ;
		query = replace(query, "to_date", "to_date");
		return query;
	}
	
	/**
	 * Sequences start at 1 and step by 1, so ARTT_COUNT values line up with the paging bounds.
	 * Only types 1 and 2 get SQL; every other type gets null.
	 */
	public static String createSequence(String id) {
		if(ReportOperations.getDBType()==1)
			return "create sequence " + sequenceNamePrefix + id + " start with 1 increment by 1 nomaxvalue";
		else if(ReportOperations.getDBType()==2)
			return "create sequence " + sequenceNamePrefix + id + " as INT start with 1 increment by 1 nomaxvalue";
		return null;
	}

	/**
	 * Types 3 and 5 get an empty string rather than null. Every other type, including unknown
	 * ones, gets a drop statement.
	 */
	public static String dropSequenceById(String id) {
		String query = "";
		
		if(ReportOperations.getDBType()==3 || ReportOperations.getDBType()==5) {
			return query;
		} else {
			 query = "drop sequence "+ sequenceNamePrefix + id;
		}
		return query;
	}

	/**
	 * Parsing the id means only an integer reaches the SQL; a non-numeric id returns null.
	 */
	public static String deleteReportTableEntryById(String id) {
		try{
			return "delete from ARREPORTTABLES where GLOBALID = " + Integer.parseInt(id);
		} catch (NumberFormatException nfe) {
			return null;
		}
	}
	
	public static String cleanReportTableEntries(String serverInfo) {
		return "delete from ARREPORTTABLES where SERVERINFO = '" + escapeLiteral(serverInfo) + "' " + "or SERVERINFO = '" + "SERVER_INFO_NOT_DEFINED" + "'";
	}
	
	public static String deleteReportTableEntryBySessionId(String sessionId) {
		return "delete from ARREPORTTABLES where SESSIONID = '" + escapeLiteral(sessionId) + "'";
	}
	
	/**
	 * A non-numeric reportId is logged and returns null. Each of the four types uses its own
	 * current-time expression for INSERTTIME.
	 */
	public static String insertReportTableEntry(String sessionId,String reportId,String serverInfo) {
		try{
			StringBuffer query = new StringBuffer("INSERT INTO ARREPORTTABLES(GLOBALID,SESSIONID,SERVERINFO,INSERTTIME) VALUES(");
			query.append(Integer.parseInt(reportId));
			query.append(",'");
			query.append(escapeLiteral(sessionId));
			query.append("','");
			query.append(escapeLiteral(serverInfo));
			
			if(ReportOperations.getDBType()==1)
				query.append("',sysdate)");
			else if(ReportOperations.getDBType()==3)
				query.append("',getdate())");
			else if(ReportOperations.getDBType()==5)
				query.append("',CURRENT_TIMESTAMP)");
			else if(ReportOperations.getDBType()==2)
				query.append("',current_timestamp)");
			
			return query.toString();
		}catch(NumberFormatException nfe){
			Log.error("Error occured while making report table entry", nfe);
			return null;
		}
	}
	
	public static String getReportIdForSessionId(String sessionId) {
		return "SELECT GLOBALID AS REPORTID "
				+ "FROM ARREPORTTABLES WHERE SESSIONID = '"+ escapeLiteral(sessionId) +"'";
	}
	
	public static String dropSequence(String seqName) {
		return "drop sequence "+ seqName;
	}
	
	public static String countRowsInTemporaryTable(String id) {
		return "SELECT count(1) from "+tableNamePrefix+id;
	}
	
	/**
	 * Only types 1 and 2 get a query; any other type returns null.
	 */
	public static String getNextSeqNumberForTempTableString() {
		if(ReportOperations.getDBType()==1)
			return "SELECT ARTEMPTABLESEQUENCE.NEXTVAL FROM DUAL";
		else if(ReportOperations.getDBType()==2)
			return "VALUES NEXTVAL FOR ARTEMPTABLESEQUENCE";
		return null;
	}

	/**
	 * The table space clause is written TABLESPACE for type 1 and IN for type 2; other types get
	 * null.
	 */
	public static String getCreateCheckTableSpaceString() {
		if(ReportOperations.getDBType()==1)
			return "create table "+checkTableName+"(tempcolumn int)"+(isUseDefaultTableSpace()?"":" TABLESPACE "+ReportTablespace);
		else if(ReportOperations.getDBType()==2)
			return "create table "+checkTableName+"(tempcolumn int)"+(isUseDefaultTableSpace()?"":" IN "+ReportTablespace);
		return null;
	}
	
	public static String getDropCheckTableSpaceString(){
		return "drop table " + checkTableName;
	}
	
	/**
	 * StringUtils.replace replaces every occurrence and returns null for a null source.
	 */
	private static String replace(String source, String value, String newValue) {
      return StringUtils.replace(source, value, newValue);  
	}	

	/**
	 * Doubling single quotes keeps a value such as it's inside its SQL literal as it''s.
	 */
	private static String escapeLiteral(String value) {
		return StringUtils.replace(value, "'", "''");
	}
}
