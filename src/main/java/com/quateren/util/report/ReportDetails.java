/*
 * Holds one report's definition: output columns, tables, clauses, per-column metadata and input
 * parameters. It turns that definition into a SQL string in two stages. buildQuery assembles
 * SELECT/FROM, WHERE, GROUP BY and ORDER BY from the stored clauses and the caller's search and
 * sort arrays. getQueryWithParameters then fills each '?' or '#' slot with an input parameter
 * value, in the order of the parameter list, and expands inline <Parameter .../> tags. Inserted
 * values have '?' and '#' swapped for private characters, so later slot searches skip them, and
 * the swap is undone at the very end.
 */
package com.quateren.util.report;

import com.quateren.dboperations.util.SearchCriterion;
import com.quateren.util.QuaterenException;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds the details of a report needed for processing, such as
 * output columns, tables, search and sort columns and input parameters.
 */
public class ReportDetails {
   static Logger logger =
        LogManager.getLogger(ReportDetails.class);

	/**
	 * getSelectFromClause emits these tokens for other code to substitute; nothing in this class
	 * replaces them.
	 */
	public static final String SQLSERVER_INTO_PLACEHOLDER = "INTO_TEMPTABLE_PLACEHOLDER";
	public static final String IDENTITY_PLACEHOLDER = "IDENTITY_COLUMN_PLACEHOLDER";
    /**
     * '?' marks a positional value slot and '#' marks a slot for a dynamic parameter; both are one
     * character long, which replace and escapeValuePlaceHolder rely on when they cut out index +
     * 1.
     */
    public static final String QUESTION_MARK_PLACEHOLDER = "?";
    public static final String HASH_PLACEHOLDER = "#";
            
    /**
     * Characters with codes 4 and 5 take the place of '?' and '#' inside substituted values, so a
     * later search for the next slot cannot land inside a value already inserted; unescapeQuery
     * swaps them back.
     */
    private static char QUESTION_MARK_REPLACEMENT_CHARACTER = 4;
    private static char HASH_REPLACEMENT_CHARACTER = 5;
    public static String QUESTION_MARK_REPLACEMENT_STRING = Character.toString( QUESTION_MARK_REPLACEMENT_CHARACTER);
    public static String HASH_REPLACEMENT_STRING = Character.toString( HASH_REPLACEMENT_CHARACTER);
        
    
	/**
	 * reportProductPrefix has no public setter; it is derived from reportId each time setReportId
	 * is called.
	 */
	private String  reportId;
	private String  reportProductPrefix;

    private String action;
	private String outColumns;
	private String tables;
    private String selectFromClause;
    private String whereClause;
    private String groupByClause;
    private List groupByFields;
    private String orderByClause;
    private List orderByFields;
    private String reportName;
    /**
     * Both default to "ORGNAME" until their setters are called.
     */
    private String orgColumnAliasName = "ORGNAME";
    private String orgParameterName = "ORGNAME";
	private String reportDescription;
	private boolean asc;
	
	/**
	 * False unless setDetailsRequired is called; the constructor also sets it to false.
	 */
	private boolean isDetailsRequired;
	
	/**
	 * Package-private; addReportColumn only ever switches these on, so once any searchable or
	 * sortable column is added the flag stays true unless the setter clears it.
	 */
	boolean customSearchEnabled;
	boolean customSortEnabled;

    /**
     * Keyed by column id. The default TreeMap keeps the ids sorted; setReportColumnMap can replace
     * it with any Map.
     */
    private Map reportColumnMap = null;
    //Report column aliases that hold the org name
    private List columnOrgAliasList = null;
	/*
	 * Fields to be decrypted, keyed by column alias, with a Boolean flag as value.
	 */
	private HashMap fieldsToBeDecrypted;
	
	/**
	 * Every entry added through setFieldToBeDecoded has the value "YES", so in practice only the
	 * keys matter.
	 */
	private HashMap fieldsToBeDecoded;
    
    private List decodeColumns; 
    /**
     * Null or whitespace-only aliases are dropped. Duplicates are kept, because the backing list
     * is an ArrayList.
     */
    public void addColumnOrgAliases(String orgColumnAlias){
       if(orgColumnAlias == null || orgColumnAlias.trim().length() == 0){
           return;
       }
       columnOrgAliasList.add(orgColumnAlias);
    }
    /**
     * No null check or de-duplication: every call appends to the list.
     */
    public void addDecodeColumns(String decodeColumn){
        decodeColumns.add(decodeColumn);
     }

    public List getDecodeColumns(){
        return decodeColumns;
    }

    
    public List getColumnOrgAliasList(){
       return columnOrgAliasList;
    }
    /*
	 * This is the input parameter details used for the processing of the reports
	 */
	private Vector inputParameterDetails;
		
	/*
	 * These fields indicate that the column Value is to be customized,
	 * And specify the associated formatter for that column.
	 */
	private HashMap fieldsToBeCustomized;
	
	/**
	 * Keyed by field name. fieldDataType and displayAttrs hold strings, and fieldDisplayFlag holds
	 * Boolean objects.
	 */
	private HashMap fieldDataType;
	private HashMap fieldDisplayFlag;
	private HashMap displayAttrs;
	
	/**
	 * Maps a field alias to the separator string that splits its values.
	 */
	private HashMap multipleValueFields;
    
    /**
     * Maps each placeholder ("?" or "#") to its replacement character string; the constructor
     * fills it, and the escape and unescape steps both read it.
     */
    private Map escapePlaceHolders = null;
    

    /**
     * Starts at zero and only changes through incrementInputSecureAttributePrefixCount.
     */
    private int inputSecureAttributePrefixCount = 0;    
    
	/**
	 * Every collection is created here, so the add and set-one methods can write without null
	 * checks, as long as the bulk setters have not replaced a map with null.
	 */
	public ReportDetails() {
		reportId = "";
		reportName = "";
		reportDescription = "";
        columnOrgAliasList =new ArrayList();
        decodeColumns = new ArrayList();
        reportColumnMap = new TreeMap();
		fieldsToBeDecrypted = new HashMap();
		fieldsToBeDecoded = new HashMap();
		inputParameterDetails = new Vector();
		fieldsToBeCustomized = new HashMap();
		fieldDataType = new HashMap();
		isDetailsRequired=false;
        multipleValueFields = new HashMap();
        fieldDisplayFlag = new HashMap();
        displayAttrs = new HashMap();
        escapePlaceHolders = new HashMap();
        // Without these two entries, escapeValuePlaceHolder would insert a null replacement and
        // unescapeQuery would restore nothing.
        escapePlaceHolders.put(QUESTION_MARK_PLACEHOLDER, QUESTION_MARK_REPLACEMENT_STRING);
        escapePlaceHolders.put(HASH_PLACEHOLDER, HASH_REPLACEMENT_STRING);
    }

    
	public void addFieldDataType(String field,String dt){
		fieldDataType.put(field,dt);
	}
	public String getFieldDataType(String field){
		return (String)fieldDataType.get(field);
	}
	
    public void addFieldDisplayFlag(String field,boolean flag){
        // Stored as a Boolean, so getFieldDisplayFlag can tell "never set" (null) apart from
        // false.
        fieldDisplayFlag.put(field,new Boolean(flag));
    }
	
    /**
     * A field with no flag recorded counts as displayed: the method returns true for unknown
     * fields.
     */
    public boolean getFieldDisplayFlag(String field){
        Object temp=fieldDisplayFlag.get(field);
        if(temp==null)
            return true;
        else
            return ((Boolean)fieldDisplayFlag.get(field)).booleanValue();
    }

    public String getDisplayAttr(String field){
        return (String)displayAttrs.get(field);
    }
    
    public void addDisplayAttr(String field,String displayAttr){
        displayAttrs.put(field,displayAttr);
    }
	/**
	 * The prefix is recomputed immediately, so the id must be set before getReportProductPrefix is
	 * read.
	 */
	public void setReportId(String id) {
		this.reportId = id;
      setReportProductPrefix();
    }

	public String getReportId() {
		return this.reportId;
	}

	public void setReportName(String name) {
		this.reportName = name;
	}

	public String getReportName() {
		return this.reportName;
	}

	public void setReportDescription(String name) {
		this.reportDescription = name;
	}

	public String getReportDescription() {
		return this.reportDescription;
	}


    /**
     * The action is the leading keyword that getSelectFromClause puts before the column list.
     */
    public String getAction() {
		return action;
	}

	/**
	 * Sets the value of action
	 *
	 * @param action Value to assign to this.action
	 */
	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * Returns the value of outColumns
	 *
	 * @return Value of property outColumns.
	 */
	public String getOutColumns() {
		return (outColumns);
	}

	/**
	 * Sets the value of outColumns
	 *
	 * @param outColumns Value to assign to this.outColumns
	 */
	public void setOutColumns(String outColumns) {
		this.outColumns = outColumns;
	}

	/**
	 * Returns the value of tables
	 *
	 * @return Value of property tables.
	 */
	public String getTables() {
		return (tables);
	}

	/**
	 * Sets the value of tables
	 *
	 * @param tables Value to assign to this.tables
	 */
	public void setTables(String tables) {
		this.tables = tables;
	}

	/**
	 * Returns the value of fieldsToBeDecrypted
	 *
	 * @return Value of property fieldsToBeDecrypted.
	 */
	public HashMap getFieldsToBeDecrypted() {
		return (fieldsToBeDecrypted);
	}
	
	public HashMap getFieldsToBeDecoded() {
        return (fieldsToBeDecoded);
    }

	/**
	 * Returns the value of inputParameterDetails
	 *
	 * @return Value of property inputParameterDetails.
	 */
	public Vector getInputParameterDetails() {
		return (inputParameterDetails);
	}

	/**
	 * Returns the value of fieldsToBeCustomized
	 *
	 * @return Value of property fieldsToBeCustomized.
	 */
	public HashMap getFieldsToBeCustomized() {
		return (fieldsToBeCustomized);
	}

	/**
	 * Sets the value of fieldsToBeDecrypted
	 *
	 * @param fieldsToBeDecrypted Value to assign to this.fieldsToBeDecrypted
	 */
	public void setFieldsToBeDecrypted(HashMap fieldsToBeDecrypted) {
		this.fieldsToBeDecrypted = fieldsToBeDecrypted;
	}
	
	public void setFieldsToBeDecoded(HashMap fieldsToBeDecoded) {
        this.fieldsToBeDecoded = fieldsToBeDecoded;
    }
	
	
	/**
	 * Adds a field to fieldsToBeDecrypted
	 *
	 * @param fieldToDecrypt Column alias of the field
	 * @param status Flag stored for the field
	 */
	public void setFieldToBeDecrypted(String fieldToDecrypt, boolean status) {
		// The Boolean stored here is the same kind of value addFieldToBeDecrypted puts, so both
		// methods write one shared map.
		this.fieldsToBeDecrypted.put(fieldToDecrypt, new Boolean(status));
	}

        /**
         * Repeated calls for the same field simply overwrite the "YES" entry.
         */
        public void setFieldToBeDecoded(String fieldToDecode) {
        	this.fieldsToBeDecoded.put(fieldToDecode, "YES");
        }
    
	/**
	 * Sets the value of inputParameterDetails
	 *
	 * @param inputParameterDetails Value to assign to this.inputParameterDetails
	 */
	public void setInputParameterDetails(Vector inputParameterDetails) {
		this.inputParameterDetails = inputParameterDetails;
	}
    /**
     * Adds inputParmeterDetails to the exisiting vector
     * @param ritemp the input parameter to add
     */
    public void addInputParameterDetail(ReportInputParam ritemp){
        // Appended at the end; the list order decides which '?' slot each parameter fills in
        // getQueryWithParameters.
        this.inputParameterDetails.add(ritemp);
    }
    
    /**
	 * Reset the values of the inputParameterDetails.
	 */
    public void resetReportInputParamData(){
        ReportInputParam rip = null;
        int numParameters = inputParameterDetails.size();
        // Calls reset on every parameter, clearing earlier values so the definition can be reused
        // for another run.
        for(int i = 0; i < numParameters; i++){
            rip = (ReportInputParam) inputParameterDetails.get(i);
            rip.reset();
        }
    }
    
    /**
	 * Gets the ReportInputParam along with the value, set before.
	 * @param inputName
	 * @return the matching input parameter, or null if there is none
	 */
	public ReportInputParam getReportInputParam(String inputName){
        // A null or blank name returns null at once. Otherwise the list is scanned in order and
        // the first parameter with an exactly equal name wins.
        if((inputName == null) || (inputName.trim().length() == 0)){
            return null;
        }
        int numParameters = inputParameterDetails.size();
        ReportInputParam rip = null;
		for(int i = 0; i < numParameters; i++){
			rip = (ReportInputParam)inputParameterDetails.get(i);
			if(inputName.equals(rip.getInputName())){
				return rip;
			}
        }	
        return null;
    }
	
	/**
	 * Writes into the same map as setFieldToBeDecrypted, with the caller's Boolean stored as
	 * given.
	 */
	public void addFieldToBeDecrypted(String str,Boolean isMulti){
		fieldsToBeDecrypted.put(str, isMulti);
	}
	/**
	 * Sets the value of fieldsToBeCustomized
	 *
	 * @param fieldsToBeCustomized Value to assign to this.fieldsToBeCustomized
	 */
	public void setFieldsToBeCustomized(HashMap fieldsToBeCustomized) {
		this.fieldsToBeCustomized = fieldsToBeCustomized;
	}

	/**
	 * Adds a field to fieldsToBeCustomized
	 *
	 * @param customizableField the field to customize
	 * @param fieldNames the customization details for the field
	 */
	public void setFieldToBeCustomized(String customizableField, HashMap fieldNames) {
		this.fieldsToBeCustomized.put(customizableField, fieldNames);
	}

	/**
	 * Returns the value of asc
	 *
	 * @return Value of property asc.
	 */
	public boolean isAscending() {
		return (asc);
	}

	/**
	 * Sets the value of asc
	 *
	 * @param asc Value to assign to this.asc
	 */
	public void setIsAscending(boolean asc) {
		this.asc = asc;
	}
	
	/**
	 * Whether details related to the main query need to be fetched.
	 * Default is false.
	 * @return the isDetailsRequired flag
	 */
	public boolean getDetailsRequired(){
		return isDetailsRequired;
	}

	public void setDetailsRequired(boolean isDetailsRequired) {
		this.isDetailsRequired = isDetailsRequired;
	}
	
    /**
     * A second call for the same alias replaces the earlier separator.
     */
    public void setMultiValueFields(String fieldAlias, String dataSeparator){
        multipleValueFields.put(fieldAlias, dataSeparator);
    }
    
    public HashMap getMultiValueFields(){
        return multipleValueFields;
    }
    

    public String getOrderByClause() {
        // A null or empty clause becomes "", so callers can test it with isNotBlank without a null
        // check.
        if (StringUtils.isEmpty(orderByClause)) {
            return "";
        }
        return orderByClause;
    }
    public void setOrderByClause(String orderByClause) {
        this.orderByClause = orderByClause;
    }
    /**
     * The list is created on first use. getGroupByClause and getOrderByClause do not read these
     * field lists.
     */
    public void addOrderByField(String attrValue) {
        if (this.orderByFields == null) {
            this.orderByFields = new ArrayList();
        }
        this.orderByFields.add(attrValue);
    }
    
    public String getGroupByClause() {
        if (StringUtils.isEmpty(groupByClause)) {
            return "";
        }
        return groupByClause;
    }
    public void setGroupByClause(String groupByClause) {
        this.groupByClause = groupByClause;
    }
    public void addGroupByField(String attrValue) {
        if (this.groupByFields == null) {
            this.groupByFields = new ArrayList();
        }
        this.groupByFields.add(attrValue);
    }
    /**
     * Built fresh on every call from action, outColumns and tables. For action "SELECT", columns
     * "a.X, b.Y" and tables "T1 a, T2 b" the result is "SELECT IDENTITY_COLUMN_PLACEHOLDERa.X, b.Y
     * INTO_TEMPTABLE_PLACEHOLDER FROM T1 a, T2 b". No space is added between the identity token
     * and the columns.
     */
    public String getSelectFromClause() {

    	// Placeholders for an identity column and a SQL Server INTO clause,
    	// to be filled in later
        return getAction() + " " + 
            ReportDetails.IDENTITY_PLACEHOLDER + getOutColumns() +
            " " + ReportDetails.SQLSERVER_INTO_PLACEHOLDER + 
            " FROM " + getTables();
    }
    
    public void setSelectFromClause(String selectClause){
        selectFromClause = selectClause;
    }
    public String getWhereClause() {
        return whereClause;
    }

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }
    
    public Map getReportColumnMap(){
        return reportColumnMap;
    }
    
    public void setReportColumnMap(Map reportColumns){
        this.reportColumnMap = reportColumns;
    }
    
    /**
     * The column's flags are read before it is stored, and a column added again under the same id
     * replaces the earlier one.
     */
    public void addReportColumn(ReportColumnDetails rcDetail){
        if(rcDetail.isSearchable()){
            setCustomSearchEnabled(true);
        }
        if(rcDetail.isSortable()){
            setCustomSortEnabled(true);
        }
        reportColumnMap.put(rcDetail.getColumnId(), rcDetail);
    }
    
    public ReportColumnDetails getReportColumnDetail(String fieldId){
    	return (ReportColumnDetails) reportColumnMap.get(fieldId);
    }
    
    
    /**
     * @return the customSearchEnabled
     */
    public boolean isCustomSearchEnabled() {
        return customSearchEnabled;
    }
    /**
     * @param customSearchEnabled the customSearchEnabled to set
     */
    public void setCustomSearchEnabled(boolean customSearchEnabled) {
        this.customSearchEnabled = customSearchEnabled;
    }
    /**
     * @return the customSortEnabled
     */
    public boolean isCustomSortEnabled() {
        return customSortEnabled;
    }
    /**
     * @param customSortEnabled the customSortEnabled to set
     */
    public void setCustomSortEnabled(boolean customSortEnabled) {
        this.customSortEnabled = customSortEnabled;
    }
    
    
    
    /**
     * Builds the query with the search, group by and sort clauses.
     */
    public String buildQuery(HashMap inputParams) {
        
        // create search criteria
        //get all the search parameters values
        String[] searchColumnList = (String[]) inputParams.get("searchColumnList");
        // The search arrays are matched by index: entry i of searchColumnList, operandList,
        // searchTextList and searchTextList2 together describe one criterion, so all four must be
        // at least as long as searchColumnList.
        String[] operandList = (String[]) inputParams.get("operandList");
        // copies, worked on below: the caller's lists stay as given, so a rebuild makes the same query
        String[] searchTextList = (String[]) ArrayUtils.clone((String[]) inputParams.get("searchTextList"));
        String[] searchTextList2 = (String[]) ArrayUtils.clone((String[]) inputParams.get("searchTextList2"));
        

        String[] searchClauses = null;
        // searchClauses is only allocated on the first pass, so it stays null when no search
        // columns are given, and the later join loop then adds nothing.
        for (int i = 0; searchColumnList != null && i < searchColumnList.length; i++) {
            if (i == 0) {
                searchClauses = new String[searchColumnList.length];
            }

            // A criterion with null text is skipped and leaves its slot null. A missing second
            // text becomes "" so it can be trimmed and wrapped like the first.
            if (searchTextList[i] != null) {
                if (searchTextList2[i] == null) {
                    searchTextList2[i] = "";
                }
                searchTextList[i] = searchTextList[i].trim();
                searchTextList2[i] = searchTextList2[i].trim();
                // Each searched id must be a key in reportColumnMap; the column is addressed as
                // tableAlias.fieldName.
                ReportColumnDetails rcDetail = getReportColumnDetail(searchColumnList[i]);
                String dataType = rcDetail.getFieldDataTyped();
                String columnAlias = rcDetail.getTableAlias()+"." + rcDetail.getFieldName();
                
                // String searches are made case-insensitive by upper-casing both the column and
                // the text, with single quotes doubled here. That is why the string branch below
                // wraps the text in quotes without doubling them again.
                if (StringUtils.equalsIgnoreCase(dataType, ReportCache.STRINGDATATYPE)){
                    columnAlias = "UPPER(" + columnAlias + ")";
                    searchTextList[i] = searchTextList[i].toUpperCase().replaceAll("'", "''");
                    searchTextList2[i] = searchTextList2[i].toUpperCase().replaceAll("'", "''");
                }

                // Wildcards are added after upper-casing and before quoting. For example "o'brien"
                // with SRCH_LIKE on a string column becomes '%O''BRIEN%' and the column becomes
                // UPPER(a.NAME).
                if ("SRCH_LIKE".equals(operandList[i])) {
                    searchTextList[i] = "%" + searchTextList[i] + "%";
                    searchTextList2[i] = "%" + searchTextList2[i] + "%";
                }
                if ("SRCH_STARTS_WITH".equals(operandList[i])) {
                    searchTextList[i] = searchTextList[i] + "%";
                    searchTextList2[i] = searchTextList2[i] + "%";
                }
                if ("SRCH_ENDS_WITH".equals(operandList[i])) {
                    searchTextList[i] = "%" + searchTextList[i];
                    searchTextList2[i] = "%" + searchTextList2[i];
                }
                // Every branch ends up with a quoted literal. Strings were already escaped above,
                // while timestamp and other types double their quotes here.
                if (StringUtils.equalsIgnoreCase(dataType, ReportCache. STRINGDATATYPE)){
                    searchTextList[i] = "'" + searchTextList[i] + "'";
                    searchTextList2[i] = "'" + searchTextList2[i] + "'";
                }
                else
                    if (StringUtils.equalsIgnoreCase(dataType, ReportCache. TIMESTAMPDATATYPE)){
                        // Timestamp text is passed to to_date with the MM-dd-yyyy pattern, so the
                        // caller must supply dates in that form.
                        searchTextList[i] = "to_date('" + searchTextList[i].replaceAll("'", "''") + "', 'MM-dd-yyyy')";
                        searchTextList2[i] = "to_date('" + searchTextList2[i].replaceAll("'", "''") + "', 'MM-dd-yyyy')";
                    }
                    else {
                        // Numbers and any other types are also quoted as string literals, leaving
                        // any conversion to the database.
                        searchTextList[i] = "'" + searchTextList[i].replaceAll("'", "''") + "'";
                        searchTextList2[i] = "'" + searchTextList2[i].replaceAll("'", "''") + "'";
                    }
                
                // Both texts are passed on, and SearchCriterion decides from the operand which of
                // them the clause uses.
                searchClauses[i] = SearchCriterion.getWhereClause(columnAlias, operandList[i], searchTextList[i], searchTextList2[i]);
            }
        }

        String finalWhereClause = "";
        String reportXmlWhereClause = getWhereClause();
        String addlWhereClause = "";

        // Skipped criteria are filtered out so the join does not produce empty " and " segments.
        List nonNullClauses = new ArrayList();
        for (int i = 0; searchClauses != null && i < searchClauses.length; i++) {
            if (searchClauses[i] != null) {
                nonNullClauses.add(searchClauses[i]);
            }
        }
        addlWhereClause = StringUtils.join(nonNullClauses.iterator(), " and ");
        
        // The report's own condition and the user criteria are each put in parentheses, so an OR
        // inside either one cannot bind across the "and". If both are blank, finalWhereClause
        // stays "".
        if (StringUtils.isNotBlank(reportXmlWhereClause) && StringUtils.isNotBlank(addlWhereClause)) {
            finalWhereClause = "where ( " + reportXmlWhereClause + " ) and ( " + addlWhereClause + " )";
        } else if (StringUtils.isNotBlank(reportXmlWhereClause) && StringUtils.isBlank(addlWhereClause)) {
            finalWhereClause = "where ( " + reportXmlWhereClause + " )";
        } else if (StringUtils.isBlank(reportXmlWhereClause) && StringUtils.isNotBlank(addlWhereClause)) {
            finalWhereClause = "where ( " + addlWhereClause + " )";
        }

        //Creating the order by clause for the valid sort columns
        String[] sortColumnList = (String[]) inputParams.get("sortColumnList");
        String[] sortDirList = (String[]) inputParams.get("sortDirList");
        String addlSortClause = "";
        String[] sortClauses = null;
        // Each sort id must be a key in reportColumnMap, and sortDirList must match sortColumnList
        // by index.
        for (int i = 0; sortColumnList != null && i < sortColumnList.length; i++) {
            if (i == 0) {
                sortClauses = new String[sortColumnList.length];
            }
            ReportColumnDetails rcDetail = getReportColumnDetail(sortColumnList[i]);
            String columnAlias = rcDetail.getTableAlias()+"." + rcDetail.getFieldName();
            sortClauses[i] = SearchCriterion.getOrderByClause(columnAlias, sortDirList[i]);
            
        }
        // When no sort columns are given, sortClauses is null and the join returns null.
        // isNotBlank then fails, so the report's stored order by clause is used; user sort
        // columns, when present, replace it entirely.
        addlSortClause = StringUtils.join(sortClauses, " , ");
        String finalSortClause = "";
        if (StringUtils.isNotBlank(addlSortClause)) {
            finalSortClause = "order by " + addlSortClause;
        } else if (StringUtils.isNotBlank(getOrderByClause())) {
            finalSortClause = "order by " + getOrderByClause();
        }

        //Assemble the query, include the group by clause if available
        String finalGroupByClause = "";
        // The trailing space keeps "group by" separate from a following "order by".
        if (StringUtils.isNotBlank(getGroupByClause())) {
            finalGroupByClause = "group by " + getGroupByClause() + " ";
        }
        
        
        // For example: "SELECT ... FROM T1 a where ( a.ID > 0 ) and ( UPPER(a.NAME) ... ) group by
        // a.ID order by a.NAME ASC". Missing parts leave extra spaces but no keywords.
        return getSelectFromClause() + " " + finalWhereClause + " " + finalGroupByClause + finalSortClause;
    }
    
    
    /**
     * Builds the query, then fills the slots from inputParams, keyed by each parameter's input
     * name. It throws QuaterenException for a list-fed dynamic parameter and for a malformed or
     * failing <Parameter .../> tag.
     */
    public String getQueryWithParameters(HashMap inputParams) throws QuaterenException{
        
        String output = buildQuery(inputParams);

        int numParameters = inputParameterDetails.size();
        ReportInputParam rip = null;
        // Each parameter fills the first remaining placeholder, so the order of
        // inputParameterDetails must match the order of the '?' and '#' slots in the built query.
        for(int i = 0; i < numParameters; i++){
            
            rip = (ReportInputParam)inputParameterDetails.get(i);
            Object inputParamValue = inputParams.get(rip.getInputName());
            
            // input from 2 means the values come from a list
            if(rip.getInputFrom() == 2){
                // A list-fed parameter must carry a String[] value; dynamic parameters cannot take
                // this path.
                if(ReportInputParam.DYNAMIC.equals(rip.getParamType())){
                    throw new QuaterenException(0, "Input from 'LIST' type is not supported for Dynamic parameters.");
                }
                String[] values = (String[])inputParamValue;
                String value = "";
                // use single quotes only for strings
                if (rip.getInputType() == 1) {
                    // For string-typed lists, each non-empty value is quoted with its quotes
                    // doubled. For example {"x","o'k"} becomes 'x','o''k'.
                    String[] normalizedValues = new String[values == null ? 0 : values.length];
                    for (int j = 0; values != null && j < values.length; j++) {
						if(StringUtils.isNotEmpty(values[j]))
							normalizedValues[j] = "'"+values[j].replaceAll("'", "''")+"'";
                    }
                    value = StringUtils.join(normalizedValues, ",");
                } else {
                    // Other types are joined unquoted, so numeric lists go in as written, such as
                    // 1,2,3.
                    value = StringUtils.join(values, ",");
                }
                // The whole joined list replaces a single '?'. The query text therefore needs one
                // slot per list, written inside the parentheses of an IN.
                output = replace(output, value);
            }else{
                String value = null;
                if(ReportInputParam.DYNAMIC.equals(rip.getParamType())){
                    String operator = null;
                    List multiInputList = rip.getMultipleParamInputs();
                    String[] multiInputs = (String[])multiInputList.toArray(new String[multiInputList.size()]);
                    // A dynamic parameter with no inputs becomes the LIKE operator with '%%',
                    // which matches any non-null value instead of removing the condition.
                    if(multiInputs.length <= 0) {
                    	value = " " + ReportInputParam.LIKE_OPERATOR +" '%%'";
                    } else{
	                    // With at most one dependent parameter only the first input is used, with
	                    // either LIKE and surrounding % or EQUAL and an exact quoted value.
	                    if(rip.getDependentParameterCount() <= 1){
	                        operator = rip.getSingleOperator();
	                        if(ReportInputParam.LIKE_OPERATOR.equalsIgnoreCase(operator)){
	                            value = " " + ReportInputParam.LIKE_OPERATOR + " '%" + multiInputs[0].replaceAll("'", "''")+"%'";
	                        }else if(ReportInputParam.EQUAL_OPERATOR.equalsIgnoreCase(operator)){
	                            value = " " + ReportInputParam.EQUAL_OPERATOR + " '" + multiInputs[0].replaceAll("'", "''")+"'";
	                        }
	                    }else{//several dependent parameters may use an 'in' clause.
	                    	// With several dependent parameters and the IN operator, all inputs
	                    	// are quoted and joined into a parenthesised list.
	                    	operator = rip.getMultiOperator();
	                    	if(ReportInputParam.IN_OPERATOR.equalsIgnoreCase(operator)){
	                    		String[] normalizedValues = new String[multiInputs.length];
		                        for (int j = 0; multiInputs != null && j < multiInputs.length; j++) {
									if(StringUtils.isNotEmpty(multiInputs[j]))
										normalizedValues[j] = "'"+multiInputs[j].replaceAll("'", "''")+"'";
		                        }
	                    		value = " " + ReportInputParam.IN_OPERATOR + " (" + StringUtils.join(normalizedValues, ",") + ")";
	                    	}
	                    }
                    }
                    // The value carries its own operator, so it fills a '#' slot rather than a '?'
                    // one.
                    output = replace(output, value, HASH_PLACEHOLDER);
                }else{
                    // A plain parameter must carry a single String value. Multiple-value
                    // parameters are inserted unchanged, so the caller supplies any quoting.
                    value = (String)inputParamValue; 
                    if(value != null){
                        //Handle for List types.
                        if(rip.getIsMultiple()){
                            /*
                             * Multiple values are used as they are.
                             */
                        }else{
                            // use single quotes only for strings
                            if (rip.getInputType() == 1) {
                                // Input type 1 is quoted as a string literal, type 2 has its
                                // quotes doubled but no wrapping, and type 0 is inserted as
                                // processed.
                                value = "'"+ rip.getProcessedValue(value).replaceAll("'", "''") + "'"; 
                            } else if (rip.getInputType() == 2) {
                                value = rip.getProcessedValue(value).replaceAll("'", "''"); 
                            }
                            else if (rip.getInputType() == 0) {
                                //just use the raw value
                                value = rip.getProcessedValue(value); 
                            }
                        }
                    }else{
                        //No input given, use the default value
                        value = rip.getDefaultValue();
                    }
                    // When no value was given, the default value fills the slot unchanged, so a
                    // default is inserted without quoting.
                    output = replace(output, value);
                }
            }
        }
        
        String subString = null;

      try{
	      // Each pass expands the first remaining tag and splices in its value, so the loop ends
	      // when no "<Parameter" text is left.
	      while(output.indexOf("<Parameter") != -1){
	          int beginIndex = output.indexOf("<Parameter");
	          // endIndex is the first "/>" anywhere in the query. The tag text runs from
	          // "<Parameter" up to it, and the two characters of "/>" are added back before
	          // parsing.
	          int endIndex = output.indexOf("/>");
              //endIndex points to the start of the closing "/>"
              
              if(endIndex == -1){
                  throw new QuaterenException("E7300", "The Field Paramater must have a corresponding closing tag");       
              }
	          subString = output.substring(beginIndex, endIndex)+"/>";
	          
	          // A fresh parser is made for each tag, with external general and parameter entities
	          // turned off before parsing.
	          DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

              // disable external entities
              dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
              dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

              DocumentBuilder db = dbf.newDocumentBuilder();
	          Document document = db.parse( new ByteArrayInputStream(subString.getBytes()) );            
	          Element node = document.getDocumentElement(); 
	          //node --- only contains the field parameter tag.
	          ReportInputParam param = ReportCache.parseParam(node, this);
	          
	          // The tag's input name is looked up in inputParams. Strings are quoted and escaped,
	          // and type 2 values have their quotes doubled, as for '?' slots.
	          String inputParamValue = (String)inputParams.get(param.getInputName());
	          // the value is quoted like the other parameters of its data type
	          if (inputParamValue != null && param.getInputType() == 1) {
	              inputParamValue = "'" + inputParamValue.replaceAll("'", "''") + "'";
	          } else if (inputParamValue != null && param.getInputType() == 2) {
	              inputParamValue = inputParamValue.replaceAll("'", "''");
	          }
	          // endIndex + 2 skips past the "/>", so the whole tag is replaced by the value.
	          output = output.substring(0, beginIndex)+inputParamValue+output.substring(endIndex+2);
	      }
      }catch(QuaterenException e){
          logger.debug(e.getMessage(), e);
          logger.error("Error occured while processing Field Parameter: "+e.getMessage());
          throw e;
      }catch(Exception e){
          // Parser and other failures are logged and rethrown as QuaterenException E7300 carrying
          // the tag text. A QuaterenException from the loop is logged and rethrown unchanged.
          logger.debug(e.getMessage(), e);
          logger.error("Error occured while processing Field Parameter: "+e.getMessage());
          throw new QuaterenException("E7300", "Error Occured while processing Report Field Parameter : "+subString);
      }
       // Only now are the swapped characters turned back into '?' and '#', after every slot has
       // been filled.
       return unescapeQuery(output);
    }
    
    
    /**
     * Each occurrence of the placeholder in the value is replaced one at a time, cutting out a
     * single character. Null or blank values are returned unchanged.
     */
    private String escapeValuePlaceHolder(String value, String placeHolder){
        if((value != null) && (value.trim().length() > 0) && (escapePlaceHolders != null)){
            String escapeReplcement = (String)escapePlaceHolders.get(placeHolder);
            int index = -1;
            while((index = value.indexOf(placeHolder)) >= 0){
                value = value.substring(0, index)+
                        escapeReplcement+value.substring(index + 1);
            }
        }
        return value;
    }
    
    /**
     * The swap characters are used as regex patterns, and "?" and "#" as replacement text. Neither
     * has special meaning in those positions, so the swap is restored literally.
     */
    private String unescapeQuery(String query){
        if((escapePlaceHolders != null) && (query != null)){
            Set entrySet = escapePlaceHolders.entrySet();
            Iterator iter = entrySet.iterator();
            while(iter.hasNext()){
                Map.Entry entry = (Map.Entry)iter.next();
                String placeHolder = (String)entry.getKey();
                String replacement = (String)entry.getValue();
                query = query.replaceAll(replacement, placeHolder);
            }
        }
        return query;
    }
    /**
     * Uses the '?' placeholder by default; dynamic parameters call the three-argument form with
     * '#'.
     */
    private String replace(String source,String value){
        return replace(source, value, QUESTION_MARK_PLACEHOLDER);
        
    }
    private String replace(String source,String value, String placeHolder){
        // Both '?' and '#' in the value are swapped out first, whichever slot is being filled, so
        // neither kind of later search can match inside this value.
        value = escapeValuePlaceHolder(escapeValuePlaceHolder(value, QUESTION_MARK_PLACEHOLDER), HASH_PLACEHOLDER);
        int index = 0;
        index = source.indexOf(placeHolder);
        if(index<0)
            return source;

        // Only the first occurrence is replaced. If the placeholder is absent, the source is
        // returned unchanged and the value is dropped.
        return source.substring(0, index)+value+source.substring(index+1);
    }
    
     private String removeCriterion(String source){
         int index = 0;
         index = source.indexOf(QUESTION_MARK_PLACEHOLDER);
         if(index <0)
             return source;
         int indexOperand = source.substring(0, index).lastIndexOf("AND"+source.substring(0, index));
         if(indexOperand < 0)
             return source;
         int indexOperandNext = source.indexOf("AND", indexOperand);
         String out = "";
         if(indexOperandNext < 0)
             out = source.substring(0, indexOperand)+ source.substring(indexOperand+3);
         else
             out = source.substring(0, indexOperand)+ source.substring(indexOperandNext);
         return out;
     }

    /**
     * @return the orgColumnAliasName
     */
    public String getOrgColumnAliasName() {
        return orgColumnAliasName;
    }

    /**
     * @param orgName the orgColumnAliasName to set
     */
    public void setOrgColumnAliasName(String orgName) {
        this.orgColumnAliasName = orgName;
    }


    /**
     * @return the reportProductPrefix
     */
    public String getReportProductPrefix() {
        return reportProductPrefix;
    }

    /**
     * Blank ids leave the prefix as it was. A non-blank id must contain a dot, and the prefix is
     * the text before the first one; for example "abc.sales" gives "abc".
     */
    private void setReportProductPrefix(){
        if (reportId == null || reportId.trim().length() == 0){
            return;
        }
        int dotIndex = reportId.indexOf(".");
        this.reportProductPrefix = reportId.substring(0, dotIndex);
        
    }

    /**
     * @return the orgParameterName
     */
    public String getOrgParameterName() {
        return orgParameterName;
    }

    /**
     * @param orgParameterName the orgParameterName to set
     */
    public void setOrgParameterName(String orgParameterName) {
        this.orgParameterName = orgParameterName;
    }
    
    
    /**
     * Maintains a count of the number of input secure attributes.
     * @return The Count.
     */
    public int getInputSecureAttributePrefixCount(){
		return inputSecureAttributePrefixCount;
    }
    
    /**
     * Increments the inputSecureAttributePrefixCount.
     */
    public void incrementInputSecureAttributePrefixCount(){
		// Not synchronized, so concurrent callers sharing one instance can lose increments.
		inputSecureAttributePrefixCount++;
    }
}
