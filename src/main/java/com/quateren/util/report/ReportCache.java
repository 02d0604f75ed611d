/*
 * Loads report definitions from XML files on the classpath and keeps them in memory as
 * ReportDetails objects, keyed by report ID. init() parses every configured file, and each Report
 * element passes through parseReport. From there parseQuery builds the SELECT column list, the
 * FROM list and the WHERE text, calling parseTable, parseOutFields/parseFields,
 * parseWhere/parseOperand/getCritData and parseParam. These also record column, parameter,
 * ordering and grouping metadata on the same ReportDetails as they go. Callers should run init()
 * before the lookup methods, because the map starts empty and only init() or setReportDetails fill
 * it.
 */
package com.quateren.util.report;

import com.quateren.logger.QuaterenLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The Class ReportCache.
 */
public class ReportCache {

	/**
	 * * Logger variable
	 */
	final static Logger logger = LogManager.getLogger(ReportCache.class);
	
	/**
	 * Map of Report Details
	 */
	private HashMap reports = new HashMap();

	/**
	 * Names of the XML reports files.
	 */
	private String []fileNames;

	/**
	 * Instantiates a new report cache.
	 *
	 * @param fileName the file name
	 */
	public ReportCache(String fileName) {
		// Wraps the single name in a one-element array so init() can treat one file and many files
		// the same way.
		fileNames = new String[1];
		fileNames[0] = fileName;
	}

	/**
	 * Instantiates a new report cache.
	 *
	 * @param fileNames the file names
	 */
	public ReportCache(String []fileNames) {
		// Keeps the caller's array itself, so later changes to it are seen by init(); null entries
		// are skipped there.
		this.fileNames = fileNames;
	}
	
	/**
	 * Instantiates a new report cache.
	 *
	 * @param fileNameList the file name list
	 */
	public ReportCache(List fileNameList) {
		// Every element must be a String; any other type makes toArray throw ArrayStoreException.
		this.fileNames = (String[]) fileNameList.toArray(new String[fileNameList.size()]);
	}

	/**
	 * Gets the report details.
	 *
	 * @param id the id
	 * @return the report details
	 */
	public ReportDetails getReportDetails(String id) {
		// Returns null when no report with this ID has been loaded, including before init() has
		// run.
		return (ReportDetails) reports.get(id);
	}

	/**
	 * Gets the report details of a particular category.
	 * 
	 * There is a provision to group the reports, if there is a need for it.
	 * This grouping is achieved by adding the grouping information at the front of the report ID.
	 *
	 * @param category the category
	 * @return the report details by category
	 */
	public ReportDetails[] getReportDetailsByCategory(String category) {
		// Collects matches by scanning every map entry, so the order of the result follows HashMap
		// iteration and is not the file order.
		List reportDetailsList = new ArrayList();
		Iterator reportMapIter = reports.entrySet().iterator();
		Map.Entry reportMapEntry;
		String reportId;
		while (reportMapIter.hasNext()) {
			reportMapEntry = (Map.Entry) reportMapIter.next();
			reportId = (String) reportMapEntry.getKey();
			// Matches on the category followed by an underscore, so category "audit" picks
			// "audit_login" but not "auditlog" or plain "audit".
			if (reportId.startsWith(category+"_"))
				reportDetailsList.add(reportMapEntry.getValue());
		}
		// Gives an empty array, not null, when nothing matches.
		return (ReportDetails[]) reportDetailsList.toArray(new ReportDetails[reportDetailsList.size()]);
	}

	/**
	 * Gets the all report details.
	 *
	 * @return the all report details
	 */
	public HashMap getAllReportDetails() {
		// Hands out the live map, so any change a caller makes to it changes this cache.
		return reports;
	}

	/**
	 * Sets the report details.
	 *
	 * @param rd the new report details
	 */
	public void setReportDetails(ReportDetails rd) {
		// Keys by the report ID, so a report with an ID already present replaces the earlier one;
		// across several files the one parsed last wins.
		reports.put(rd.getReportId(), rd);
	}
	
	/**
	 * XML tag, attribute and value names
	 */
	public static String REPORT = "Report";
	/**
	 * Element names are compared with equalsIgnoreCase in the parsers, but attribute names go
	 * through getNamedItem, which matches case exactly, so attributes must be written in the XML
	 * exactly as given here.
	 */
	public static String NAME = "Name";
	public static String DESCRIPTION = "Description";
	public static String ID = "Id";
	public static String ORGCOLUMNALIASNAME = "OrgColumnAliasName";
	public static String ORGPARAMETERNAME = "OrgParameterName";
	public static String QUERY = "Query";
	public static String TABLE = "Table";
	public static String OUTFIELDS = "OutFields";
	public static String FIELD = "Field";
	public static String WHERECLAUSE = "WhereClause";
	public static String ORDERCLAUSE = "OrderClause";
	public static String GROUPCLAUSE = "GroupClause";
	public static String CRITERIA = "Criteria";
	public static String FIELDDISPLAY = "FieldDisplay";
	public static String DISPLAYFLAG = "DisplayFlag";
	/**
	 * Attribute on the Report element; only the exact value "1" turns the details flag on.
	 */
	public static String DETAILSREQUIRED = "detailsRequired";
	public static String QUERYACTION = "QueryAction";
	public static String FIELDNAME = "FieldName";
	public static String TABLEALIAS = "TableAlias";
	public static String FIELDALIAS = "FieldAlias";
	public static String ORG_FIELDALIAS = "OrgFieldAlias";
	public static String DECODE = "Decode";
	public static String SECUREATTR_PREFIX = "SecureAttributePrefix";
	public static String FIELDFORMATTYPE = "FieldFormatType";	
	public static String NUMBER_FORMAT = "Number";
	public static String CURRENCY_FORMAT = "Currency";
	/**
	 * The attribute name really is spelled "FieldDataTyped" in the XML; a "FieldDataType"
	 * attribute would not be read.
	 */
	public static String FIELDDATATYPE = "FieldDataTyped";
	public static String DEFAULTDISPLAYVALUE = "DefaultDisplayValue";
	public static String ENCRYPTED = "Encrypted";
	public static String ENCODED = "Encoded";
	public static String VALUE = "value";
	public static String DISPLAY = "display";
	public static String TABLENAME = "TableName";
	public static String BOOLEANOPERAND = "BooleanOperand";
	public static String ATTRIBUTE = "Attribute";
	public static String ORDER = "Order";
	public static String ASCENDING = "Asc";
	public static String PARAMETER = "Parameter";
	public static String DATATYPE = "DataType";
	public static String DEFAULTVALUE = "DefaultValue";
	/**
	 * Prefixes of a Parameter's Name attribute, which parseParam maps to input sources 0 to 3 in
	 * this order.
	 */
	public static String USERINPUTPARAMETER = "$USER";
	public static String USERATTRIBUTEPARAMETER = "$ADMIN";
	public static String USERLISTPARAMETER = "$LIST";
	public static String CERTPROPERTY = "$CERT";
	public static String STRINGDATATYPE = "STRING";
	public static String SUBSTRINGDATATYPE = "SUBSTRING";
	public static String INTDATATYPE = "INTEGER";
	public static String IPINTDATATYPE = "IPINT";
	public static String PARAMVARNAME = "VarName";
	public static String TIMESTAMPDATATYPE = "TIMESTAMP";
	public static String COUNTRYDATATYPE = "COUNTRY";
	public static String CURRENCYDATATYPE = "CURRENCY";
	public static String MULTIPLE = "Multiple";
	public static String USEREQUESTORKEY = "UseRequestorKey";
	public static String MULTIVALUES = "MultiValues";
	public static String DATASEPARATOR = "DataSeparator";
	public static String DISPLAYATTR =  "attrDisplay";
	public static String sortable =  "sortable";
	public static String searchable =  "searchable";
	/**
	 * Attribute on Parameter that picks the case code parseParam stores (Default 0, Upper 1, Lower
	 * 2).
	 */
	private static String reqdCase = "ReqdCase";
	private static String DEFAULTCASE = "Default";
	private static String UPPERCASE = "Upper";
	private static String LOWERCASE = "Lower";
	
	
	/**
	 * Initialization function that reads the XML files and 
	 * seeds the class with the values.
	 *
	 * @return true, if successful
	 */
	public boolean init() {
		// One DocumentBuilder is built here and reused for every file in the loop below.
		DocumentBuilderFactory dbf = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder db;
		try {
			// Turns off external general and parameter entities so that parsing the report files
			// does not pull in content from outside them.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			logger.error("ParserConfigurationException occured", e);
			return false;
		}
		// Stops at the first file that is missing or fails to parse and returns false; reports
		// already loaded from earlier files stay in the map.
		for(int i=0; i<fileNames.length; i++){
			String fileName = fileNames[i];
			//Reading report resources.
			if(fileName != null){
				// Looks the name up through the context class loader, so it is a classpath
				// resource path, not a file system path.
				InputStream reportResourceStream = Thread.currentThread().getContextClassLoader()
						.getResourceAsStream(fileName);
				if (reportResourceStream == null) {
					logger.error("init()::Report resource not found:" + fileName);
					return false;
				}
				Document doc;
				try {
					// A SAXException here covers malformed XML; either exception ends init() with
					// false.
					doc = db.parse(reportResourceStream);
				} catch (SAXException e) {
					logger.error("SAXException occured", e);
					return false;
				} catch (IOException e) {
					logger.error("IOException occured", e);					
					return false;
				}
				// getElementsByTagName matches "Report" with exact case and finds such elements at
				// any depth below the root, in document order.
				NodeList reportList = doc.getDocumentElement()
						.getElementsByTagName(REPORT);
				int numReports = reportList.getLength();
				ReportDetails rd;
				// Each parsed report goes straight into the map, so a duplicate ID later in the
				// same file replaces the earlier one.
				for (int j = 0; j < numReports; j++) {
					rd = parseReport(reportList.item(j));
					setReportDetails(rd);
					QuaterenLogger.logDebug("Reading report XML of ID:"+rd.getReportId());
				}
			}
		}

		return true;
	}

	/**
	 * Parses a <Report> node.
	 *
	 * @param report the report
	 * @return the report details
	 */
	private ReportDetails parseReport(Node report) {

		// Children are handled in document order, and a Query child calls parseParam, which reads
		// the org parameter and column alias names from rd; Name and OrgParameterName or
		// OrgColumnAliasName elements must therefore come before Query to be used as dynamic
		// parameter defaults.
		ReportDetails rd = new ReportDetails();
		NamedNodeMap attribs = report.getAttributes();
		// Any value other than "1", or no attribute at all, leaves the details flag at whatever
		// ReportDetails starts with.
		if (attribs.getNamedItem(DETAILSREQUIRED) != null) {
			if (attribs.getNamedItem(DETAILSREQUIRED).getNodeValue().equals(
					"1"))
				rd.setDetailsRequired(true);
		}
		// Whitespace text nodes between elements are also returned here; their names ("#text")
		// match none of the branches and are skipped.
		NodeList reportDetails = report.getChildNodes();
		int numDetails = reportDetails.getLength();
		Node detail = null;
		String tagName = null;
		// Id, Name, Description and the two org elements must contain text, because their value is
		// read from getFirstChild(), which is null for an empty element.
		for (int i = 0; i < numDetails; i++) {
			detail = reportDetails.item(i);
			tagName = detail.getNodeName();
			if (tagName.equalsIgnoreCase(ID))
				rd.setReportId(detail.getFirstChild().getNodeValue());
			else if (tagName.equalsIgnoreCase(QUERY))
				parseQuery(detail,rd);
			else if (tagName.equalsIgnoreCase(NAME))
				rd.setReportName(detail.getFirstChild().getNodeValue());
			else if (tagName.equalsIgnoreCase(DESCRIPTION))
				rd.setReportDescription(detail.getFirstChild().getNodeValue());
			else if (tagName.equalsIgnoreCase(ORGCOLUMNALIASNAME))
				rd.setOrgColumnAliasName(detail.getFirstChild().getNodeValue());
            else if (tagName.equalsIgnoreCase(ORGPARAMETERNAME))
                rd.setOrgParameterName(detail.getFirstChild().getNodeValue());
		}
		return rd;
	}

	/**
	 * Parses a <Query> node.
	 *
	 * @param query the query
	 * @param rd the report details
	 * @return the query part
	 */
	private String parseQuery(Node query,ReportDetails rd) {
		// The QueryAction attribute is required; without it getNamedItem returns null and the next
		// call throws.
		String queryAction = query.getAttributes()
				.getNamedItem(QUERYACTION).getNodeValue();
		StringBuffer frombuf = new StringBuffer(" ");
		StringBuffer selectbuf = new StringBuffer(" ");
		StringBuffer wherebuf = new StringBuffer(" ");
		NodeList queryDetails = query.getChildNodes();
		int numDetails = queryDetails.getLength();
		Node detail = null;
		String tagName = null;
		boolean firstTable = true;
      
		// Table elements are joined with ", " in order, e.g. two tables give " " + "  USERS u " +
		// ", " + "  ROLES r " before the trailing space.
		for (int i = 0; i < numDetails; i++) {
			detail = queryDetails.item(i);
			tagName = detail.getNodeName();
			if (tagName.equalsIgnoreCase(TABLE)) {
				// The comma goes in before every table except the first, so no leading or trailing
				// comma appears.
				if (!firstTable)
					frombuf.append(", ");
				frombuf.append(parseTable(detail,rd));
				if (firstTable)
					firstTable = false;
			} else if (tagName.equalsIgnoreCase(OUTFIELDS))
				selectbuf.append(parseOutFields(detail,rd));
			else if (tagName.equalsIgnoreCase(WHERECLAUSE))
				wherebuf.append(parseWhere(detail,rd));
			else if (tagName.equalsIgnoreCase(ORDERCLAUSE))
				parseOrder(detail,rd);
            else if (tagName.equalsIgnoreCase(GROUPCLAUSE))
                parseGroupBy(detail,rd);
		}
		// Each part is padded with a trailing space so the pieces can be glued together without
		// extra separators.
		frombuf.append(" ");
		selectbuf.append(" ");
		wherebuf.append(" ");
		rd.setAction(queryAction);
		rd.setOutColumns(selectbuf.toString());
		rd.setTables(frombuf.toString());
		rd.setWhereClause(wherebuf.toString());
		// A nested query inside a Table also runs these setters on the same rd, but this outer
		// call runs its own setters after the loop, so the outermost query's parts are the ones
		// kept; the returned text matters only to parseTable, which embeds it as a subquery.
		return (queryAction+selectbuf.toString()+frombuf.toString()+wherebuf.toString());
	}

	/**
	 * Parses a <OutFields> node.
	 *
	 * @param outFields the out fields
	 * @param rd the rd
	 * @return the out fields
	 */
	private String parseOutFields(Node outFields, ReportDetails rd) {
		// Only Field children add columns; the separator goes before every field after the first,
		// giving e.g. "  u.name as userName  ,  u.id as userId  ".
		StringBuffer buf = new StringBuffer(" ");
		NodeList reportFields = outFields.getChildNodes();
		int numFields = reportFields.getLength();
		Node field = null;
		String tagName = null;
		boolean first = true;
		for (int i = 0; i < numFields; i++) {
			field = reportFields.item(i);
			tagName = field.getNodeName();
			// Comparison ignores case, so "field" and "FIELD" are accepted too.
			if (tagName.equalsIgnoreCase(FIELD)) {
				if (!first)
					buf.append(", ");
				if (first)
					first = false;
				buf.append(parseFields(field,rd));
			}
		}
		return buf.toString();
	}

	/**
	 * Parses a <Field> node.
	 *
	 * @param fields the fields
	 * @param rd the rd
	 * @return the fields
	 */
	private String parseFields(Node fields,ReportDetails rd) {
		// Reads the Field's attributes into local strings that default to "" when absent,
		// registers the column in rd, and returns its SELECT fragment; defaultDisplayValue alone
		// defaults to null.
		StringBuffer buf = new StringBuffer(" ");
		NamedNodeMap attribs = fields.getAttributes();
		NodeList fieldDisp = fields.getChildNodes();
		int numFields = fieldDisp.getLength();
		Node field = null;
		String fieldName = "";
		String fieldAlias = "";
		String orgFieldAlias = "";
		String decode = "";
		String secureAttributePrefix = "";
		String fieldFormatType = "";
		String tableAlias = "";
		String fieldDataType = "";
		String encrypted = "";
		String encoded = "";
		String actualValue = "";
		String customizedValue = "";
		String useRequestorKey = "";
		String multiValues = "";
        String dataSeparator = "";
		String displayAttr = "";
		
		// FieldDisplay children fill this map from stored value to shown text.
		String defaultDisplayValue = null;
		HashMap values = new HashMap();
		if (attribs.getNamedItem(FIELDNAME) != null) {	
			fieldName = attribs.getNamedItem(FIELDNAME).getNodeValue();
		}
		if (attribs.getNamedItem(TABLEALIAS) != null) {
			tableAlias = attribs.getNamedItem(TABLEALIAS).getNodeValue();
		}
		if (attribs.getNamedItem(FIELDALIAS) != null) {
			fieldAlias = attribs.getNamedItem(FIELDALIAS).getNodeValue();
		}
		
		if (attribs.getNamedItem(ORG_FIELDALIAS) != null) {
			orgFieldAlias = attribs.getNamedItem(ORG_FIELDALIAS).getNodeValue();
		}
		if (attribs.getNamedItem(DECODE) != null) {
			decode = attribs.getNamedItem(DECODE).getNodeValue();
		}
		if (attribs.getNamedItem(SECUREATTR_PREFIX) != null) {
			secureAttributePrefix = attribs.getNamedItem(SECUREATTR_PREFIX).getNodeValue();
		}
		if (attribs.getNamedItem(FIELDFORMATTYPE) != null) {
			fieldFormatType = attribs.getNamedItem(FIELDFORMATTYPE).getNodeValue();
		}
		
		if (attribs.getNamedItem(DEFAULTDISPLAYVALUE) != null) {
			defaultDisplayValue = attribs.getNamedItem(DEFAULTDISPLAYVALUE).getNodeValue();
		}
		
		//Column details object kept in memory
		ReportColumnDetails rcDetail = new ReportColumnDetails(fieldAlias, fieldAlias);  //display and field alias should be same
		rcDetail.setTableAlias(tableAlias);
		rcDetail.setFieldName(fieldName);
		rcDetail.setOrgFieldAlias(orgFieldAlias);
		rcDetail.setDecode(decode);
		rcDetail.setSecureAttributePrefix(secureAttributePrefix);
		
		// Called for every field, even when OrgFieldAlias is absent and the value is "".
		rd.addColumnOrgAliases(orgFieldAlias);
		// A Decode attribute that is blank or only spaces does not register the column for
		// decoding.
		if(decode!=null && decode.trim().length()>0){
			rd.addDecodeColumns(fieldAlias);
		}
		rcDetail.setDefaultDisplayValue(defaultDisplayValue);
		rcDetail.setFieldFormatType(fieldFormatType);		
		
		
		// Data type is stored only when the attribute exists, keyed by the field alias.
		if (attribs.getNamedItem(FIELDDATATYPE) != null) {
			fieldDataType = attribs.getNamedItem(FIELDDATATYPE).getNodeValue();
			if (fieldDataType.equals("com.quateren.util.InfoList") && attribs.getNamedItem(DISPLAYATTR)==null) {
				QuaterenLogger.logInfo("No attrDisplay attribute defined for ["+fieldAlias+"] field, All InfoList parameters will be shown in the report.");
			}
			rd.addFieldDataType(fieldAlias, fieldDataType);
			rcDetail.setFieldDataTyped(fieldDataType);
		}
		
		// BooleanUtils.toBoolean accepts "true", "on" or "yes" in any case, so a value of "1"
		// counts as false for sortable and searchable.
		if (attribs.getNamedItem(sortable) != null)  {
			displayAttr = attribs.getNamedItem(sortable).getNodeValue();			
			rcDetail.setSortable(BooleanUtils.toBoolean(displayAttr));
		}
		
		if (attribs.getNamedItem(searchable) != null)  {
			displayAttr = attribs.getNamedItem(searchable).getNodeValue();			
			rcDetail.setSearchable(BooleanUtils.toBoolean(displayAttr));
		}
		
		
		if (attribs.getNamedItem(DISPLAYATTR) != null)  {
			displayAttr = attribs.getNamedItem(DISPLAYATTR).getNodeValue();
			if (attribs.getNamedItem(FIELDDATATYPE) == null
					|| !(attribs.getNamedItem(FIELDDATATYPE).getNodeValue().equals("com.quateren.util.InfoList")) )
				QuaterenLogger.logInfo("["+fieldAlias+"] defines attrDisplay attribute, It is irrelevant because data type is not com.quateren.util.InfoList");
			rd.addDisplayAttr(fieldAlias, displayAttr);
			rcDetail.setAttrDisplay(displayAttr);
		}		
		// Only the text "false" in any case hides the column; any other value, even "0", shows it,
		// and with no attribute neither rd nor the column gets a flag.
		if (attribs.getNamedItem(DISPLAYFLAG) != null) {
			fieldDataType = attribs.getNamedItem(DISPLAYFLAG).getNodeValue();
			if (fieldDataType.equalsIgnoreCase("false")){
				rd.addFieldDisplayFlag(fieldAlias, false);
				rcDetail.setDisplayFlag(false);
			}
			else{
				rd.addFieldDisplayFlag(fieldAlias, true);
				rcDetail.setDisplayFlag(true);
			}
		}
		if (attribs.getNamedItem(ENCRYPTED) != null) {
			encrypted = attribs.getNamedItem(ENCRYPTED).getNodeValue();
		}
		
		if (attribs.getNamedItem(ENCODED) != null) {
			encoded = attribs.getNamedItem(ENCODED).getNodeValue();
		}
		
		if (attribs.getNamedItem(USEREQUESTORKEY) != null) {
			useRequestorKey = attribs.getNamedItem(USEREQUESTORKEY).getNodeValue();
		}
		
		if (attribs.getNamedItem(MULTIVALUES) != null) {
			multiValues = attribs.getNamedItem(MULTIVALUES).getNodeValue();		
            if(attribs.getNamedItem(DATASEPARATOR) !=null){
                dataSeparator = attribs.getNamedItem(DATASEPARATOR).getNodeValue();
                
            }
            
		}
		
		// Encrypted and UseRequestorKey both need the exact text "1"; the second argument tells rd
		// whether the requestor's key is to be used for decryption.
		if(encrypted.equals("1")){
			if(useRequestorKey.equals("1"))
				rd.setFieldToBeDecrypted(fieldAlias,true);
			else
				rd.setFieldToBeDecrypted(fieldAlias,false);
		}
		
		if(encoded.equals("1")){
			rd.setFieldToBeDecoded(fieldAlias);
		}
		
		// DataSeparator is only read when MultiValues is present; with no separator attribute ""
		// is passed.
		if(multiValues.equals("1")){
			rd.setMultiValueFields(fieldAlias,dataSeparator);
		}
		// Builds the column text, e.g. TableAlias "u", FieldName "name", FieldAlias "userName"
		// gives "  u.name as userName  " once the final space is added; with no table alias only
		// the field name is written.
		if (!tableAlias.equals("")) buf.append(tableAlias+".");
		if (!fieldName.equals("")) buf.append(fieldName);
		if (!fieldAlias.equals(""))
			buf.append(" as " + fieldAlias + " ");
		// Each FieldDisplay adds one entry; a missing value or display attribute maps to "", and a
		// repeated value keeps the last display text.
		for (int i = 0; i < numFields; i++) {
			field = fieldDisp.item(i);
			actualValue = "";
			customizedValue = "";
			if (field.getNodeName().equalsIgnoreCase(FIELDDISPLAY)) {
				NamedNodeMap dispAttribs = field.getAttributes();
				if (dispAttribs.getNamedItem(VALUE) != null) {
					actualValue = dispAttribs.getNamedItem(VALUE).getNodeValue();
				}
				if (dispAttribs.getNamedItem(DISPLAY) != null) {
					customizedValue = dispAttribs.getNamedItem(DISPLAY).getNodeValue();
				}
				values.put(actualValue,customizedValue);
			}
		}
		// Custom display values are registered only when at least one FieldDisplay was found.
		if (values.size() != 0) 
		{	
			rd.setFieldToBeCustomized(fieldAlias, values);
			rcDetail.setCustomValueMap(values);
		}
		buf.append(" ");
		rd.addReportColumn(rcDetail);
	
		return buf.toString();
	}

	/**
	 * Parses a <Table> node.
	 *
	 * @param table the table
	 * @param rd the rd
	 * @return the table
	 */
	private String parseTable(Node table,ReportDetails rd) {
		// Returns either a plain table name or a parenthesised subquery, followed by the optional
		// alias.
		StringBuffer buf = new StringBuffer(" ");
		NamedNodeMap attribs = table.getAttributes();
		String tablename = "";
		String tablealias = "";
		if (attribs.getNamedItem(TABLENAME) != null) {
			tablename = attribs.getNamedItem(TABLENAME).getNodeValue();
		}
		if (attribs.getNamedItem(TABLEALIAS) != null) {
			tablealias = attribs.getNamedItem(TABLEALIAS).getNodeValue();
		}
		// No TableName means the table is a derived one built from its Query children; e.g.
		// TableName "USERS" with alias "u" gives "  USERS u ", while a nested Query gives "  ( " +
		// its SQL + ") " + alias.
		if (tablename.equals("")) {
			buf.append(" (");
			NodeList queries = table.getChildNodes();
			for (int i = 0; i < queries.getLength(); i++) {
				if (queries.item(i).getNodeName().equalsIgnoreCase(QUERY))
					buf.append(parseQuery(queries.item(i),rd));
			}
			buf.append(") ");
		} else {
			buf.append(" "+tablename+" ");
        }
			
		// The alias follows the name or subquery with one space before it.
		if (!tablealias.equals(""))
			buf.append(tablealias);
        
        buf.append(" ");
        
		return buf.toString();
	}

	/**
	 * Parses a <WhereClause> node.
	 *
	 * @param where the where
	 * @param rd the rd
	 * @return the where part
	 */
	private String parseWhere(Node where,ReportDetails rd) {
		// Every BooleanOperand child is appended with nothing between them, so one top-level
		// BooleanOperand is what yields a single well-formed condition.
		StringBuffer buf = new StringBuffer("");
		NodeList operands = where.getChildNodes();
		int numOperand = operands.getLength();
		// Children of any other name, including whitespace text, add nothing.
		for (int i = 0; i < numOperand; i++) {
			if (operands.item(i).getNodeName().equalsIgnoreCase(BOOLEANOPERAND)) {	
				buf.append(parseOperand(operands.item(i),rd));
			}
		}
		buf.append(" ");	
		return buf.toString();
	}

	/**
	 * parses a <OrderClause> node
	 * 
	 * @param order
	 *            the order by node
	 * @param rd
	 *            the report data
	 * @return true, if an order by attribute name was found
	 */
	private boolean parseOrder(Node order,ReportDetails rd) {
		// Only the first Attribute child is used; any further ones are ignored.
		boolean ret = true;
		Node attribute = null;
		NodeList orderChilds = order.getChildNodes();
		int numChilds = orderChilds.getLength();
		for (int i = 0; i < numChilds; i++) {
			// Element name matching ignores case, as in the other parsers.
			if (orderChilds.item(i).getNodeName().equalsIgnoreCase(ATTRIBUTE)) {
				attribute = orderChilds.item(i);
				break;
			}
		}
		// With no Attribute child the method returns false without touching rd's order-by clause.
		if (attribute == null)
			return false;
		NamedNodeMap attribs = attribute.getAttributes();
		String orderByClause = "";
		if (attribs.getNamedItem(NAME) != null) {
			String attrValue = attribs.getNamedItem(NAME).getNodeValue();
			rd.addOrderByField(attrValue);
			orderByClause = attrValue;
			// With no Order attribute the clause is just the name, and the ascending flag in rd is
			// left unchanged.
			if (attribs.getNamedItem(ORDER) != null) {
				String orderField = attribs.getNamedItem(ORDER).getNodeValue();
				// Only "Asc" in any case means ascending; any other value, e.g. "Desc" or "down",
				// yields DESC.
				if (orderField.equalsIgnoreCase(ASCENDING)) {
					orderByClause += " ASC";
					rd.setIsAscending(true);
				} else {
					orderByClause += " DESC";
					rd.setIsAscending(false);
				}

			}
		} else 
			ret = false;
		rd.setOrderByClause(orderByClause);
		return ret;
	}
    
	/**
	 * parses a <GroupClause> node
	 * 
	 * @param order
	 *            the group by node
	 * @param rd
	 *            the report data
	 * @return true, if a non-blank group by clause was built
	 */
	private boolean parseGroupBy(Node order,ReportDetails rd) {
		// Unlike parseOrder, every Attribute child with a Name is used, and all of them are joined
		// with commas.
		boolean ret = true;
		Node attribute = null;
		NodeList orderChilds = order.getChildNodes();
		int numChilds = orderChilds.getLength();
		String groupByClause = "";
		for (int i = 0; i < numChilds; i++) {
			if (ATTRIBUTE.equalsIgnoreCase(orderChilds.item(i).getNodeName())) {
				attribute = orderChilds.item(i);
				NamedNodeMap attribs = attribute.getAttributes();
				if (attribs.getNamedItem(NAME) != null) {
					String attrValue = attribs.getNamedItem(NAME).getNodeValue();
					rd.addGroupByField(attrValue);
					// The comma is added only once the clause is non-empty; e.g. names "region"
					// then "status" give "region, status".
					groupByClause += (("".equals(groupByClause))?"":", ")+attrValue;
				}
			}
		}
		// rd's group-by clause is set only when at least one name was found, so an empty
		// GroupClause leaves any earlier value in place.
		ret = StringUtils.isNotBlank(groupByClause);
		if (ret) rd.setGroupByClause(groupByClause);
		return ret;
	}
    

	/**
	 * Parses a <BooleanOperand> node, including nested operands.
	 *
	 * @param operand the operand
	 * @param rd the rd
	 * @return the operand
	 */
	private String parseOperand(Node operand,ReportDetails rd) {
		// The required value attribute is the connector placed between children, e.g. "AND" or
		// "OR"; a BooleanOperand without it makes this line throw.
		String operandAction = operand.getAttributes()
				.getNamedItem(VALUE).getNodeValue();
		// Nested BooleanOperand children recurse here, so each level adds its own parentheses.
		StringBuffer buf = new StringBuffer(" ( ");
		NodeList criterions = operand.getChildNodes();
		int numCriterions = criterions.getLength();
		String nodeName = null;
		boolean first = true;
		String crit = null;
		for (int i = 0; i < numCriterions; i++) {
			nodeName = criterions.item(i).getNodeName();
			crit = "";
			if (nodeName.equalsIgnoreCase(CRITERIA)) {
                crit = getCritData(criterions.item(i), rd);
                // Non-empty criteria are padded with a space on both sides so they never run into
                // the connector.
                if (!crit.equals("")) crit = " "+crit+" ";
            }
			else if (nodeName.equalsIgnoreCase(BOOLEANOPERAND)) 
				crit = parseOperand(criterions.item(i), rd);
			// Empty criteria and other child nodes are skipped before the connector is written, so
			// no connector is left dangling.
			if (crit == null || crit.equals("")) continue;
			// The connector goes before every item after the first; e.g. value "AND" with criteria
			// "x = ?" and "y = ?" gives " (  x = ? AND  y = ?  ) ".
			if (!first) 
				buf.append(operandAction + " ");
			buf.append(crit);
			if (first)	first = false;
		}	
		buf.append(" ) ");
		return buf.toString();
	}

	/**
	 * Get the value of a <Criteria> node.
	 *
	 * @param xmlNode the xml node
	 * @param rd the rd
	 * @return the criteria data
	 */
	private String getCritData(Node xmlNode,ReportDetails rd) {
		// Builds the condition text from the Criteria's children in document order, so the
		// recorded input parameters come out in the same order as their placeholders.
		String data = "";
		NodeList childs = xmlNode.getChildNodes();
		for (int i = 0; i < childs.getLength(); i++) {
			// Empty child elements named lt, gt and amp stand for "<", ">" and "&", so comparison
			// operators can be written without XML escapes.
			if (childs.item(i).getNodeName().equalsIgnoreCase("lt")) 
				data += "<";
			else if (childs.item(i).getNodeName().equalsIgnoreCase("gt")) 
				data += ">";
			else if (childs.item(i).getNodeName().equalsIgnoreCase("amp")) 
				data += "&";
			else if (childs.item(i).getNodeName().equalsIgnoreCase("#text")) 
				data += childs.item(i).getNodeValue();
			else if (childs.item(i).getNodeName().equalsIgnoreCase(PARAMETER)) {
				// A STATIC parameter becomes a "?" placeholder and any other type a "#" one;
				// either way its details are recorded in rd in the order met.
				ReportInputParam rip = parseParam(childs.item(i), rd);
				if(ReportInputParam.STATIC.equals(rip.getParamType())){
					data += "?";
				}else{
					data += "#";
				}
				rd.addInputParameterDetail(rip);
			}
		}
		// Trimming lets a Criteria made only of whitespace come back as "", which parseOperand
		// then drops.
		return data.trim(); 
	}

	/**
	 * Parses a parameter <Parameter> node.
	 *
	 * @param param the parameter
	 * @param rd the report details
	 * @return the report input param
	 */
	public static ReportInputParam  parseParam(Node param, ReportDetails rd) 
	{
		// Builds one input parameter description from a Parameter element's attributes; Name and
		// DataType are required, since their values are read without a null check.
		ReportInputParam rip = new ReportInputParam();
		String type = null;
		NamedNodeMap attribs = param.getAttributes();
		
		// A missing Type attribute falls back to STATIC.
		Node typeNode = attribs.getNamedItem(ReportInputParam.TYPE);
		// As there is no default type, defaulting to static type
		type = (typeNode != null) ? typeNode.getNodeValue() : ReportInputParam.STATIC;
		
		String name = attribs.getNamedItem(NAME).getNodeValue();
		String datatype = attribs.getNamedItem(DATATYPE).getNodeValue();	
		// A blank Type also falls back to STATIC; any other value is stored trimmed.
		if(StringUtils.isBlank(type)){
			rip.setParamType(ReportInputParam.STATIC);
		}else{
			rip.setParamType(type.trim());
		}

		// Only dynamic parameters carry a dependent parameter and the two operators.
		if(ReportInputParam.DYNAMIC.equals(type)){
			Node dependentParameterNode = attribs.getNamedItem(ReportInputParam.DEPENDENT_PARAMETER);
			// The dependent parameter is the explicit attribute if present, otherwise the report's
			// org parameter name, and if that is blank, the report's org column alias name.
			String dependentParameter = (dependentParameterNode != null) ? dependentParameterNode.getNodeValue() 
					: rd.getOrgParameterName();
					dependentParameter = (StringUtils.isBlank(dependentParameter))? rd.getOrgColumnAliasName() : dependentParameter.trim();
					rip.setDependentParameter(dependentParameter);
					// SingleOperator and MultiOperator attributes are required on dynamic
					// parameters.
					String singleOperator = attribs.getNamedItem(ReportInputParam.SINGLE_OPERATOR).getNodeValue();
					rip.setSingleOperator(singleOperator);
					String multiOperator = attribs.getNamedItem(ReportInputParam.MULTI_OPERATOR).getNodeValue();
					rip.setMultiOperator(multiOperator);
		}

		// A blank prefix is ignored, and only a non-blank one raises rd's secure-prefix count.
		if (attribs.getNamedItem(SECUREATTR_PREFIX) != null) {
			String secureAttributePrefix = attribs.getNamedItem(SECUREATTR_PREFIX).getNodeValue();
			if(secureAttributePrefix != null && secureAttributePrefix.trim().length()>0){	
				rd.incrementInputSecureAttributePrefixCount();
				rip.setSecureAttributePrefix(secureAttributePrefix);
			}
		}
                                // The Name prefix picks the input source: $USER 0, $ADMIN 1, $LIST
                                // 2, $CERT 3; a name with none of these leaves the source unset.
                                if (name.startsWith(USERINPUTPARAMETER))
                                                rip.setInputFrom(0);
                                else if (name.startsWith(USERATTRIBUTEPARAMETER))
                                                rip.setInputFrom(1);
                                else if (name.startsWith(USERLISTPARAMETER))
                                                rip.setInputFrom(2);
                                else if(name.startsWith(CERTPROPERTY))
                                                rip.setInputFrom(3);
                                // Keeps the text after the first dot, uppercased, e.g.
                                // "$USER.login" gives "LOGIN"; with no dot indexOf gives -1, so
                                // the whole name is uppercased.
                                rip.setInputName(name.substring( name.indexOf(".") + 1 ).toUpperCase());
                                // Data types STRING, INTEGER and SUBSTRING map to 1, 0 and 2, in
                                // any case; other types defined above, such as TIMESTAMP or IPINT,
                                // set nothing here.
                                if (datatype.equalsIgnoreCase(STRINGDATATYPE))
                                                rip.setInputType(1);
                                else if (datatype.equalsIgnoreCase(INTDATATYPE))
                                                rip.setInputType(0);
                                else if (datatype.equalsIgnoreCase(SUBSTRINGDATATYPE))
                                                rip.setInputType(2);
                
                if (attribs.getNamedItem(DEFAULTVALUE) != null) {
                	String defaultValue = attribs.getNamedItem(DEFAULTVALUE).getNodeValue();
                	rip.setDefaultValue(defaultValue);      
                }	
                // Checking Multiple attribute of Parameter tag
                Node multipleAttr = attribs.getNamedItem(MULTIPLE);
                // Only the exact value "1" marks the parameter as taking several values.
                if(multipleAttr!=null && multipleAttr.getNodeValue().equals("1")){
                	rip.setIsMultiple(true);
                }
              // Get the case that must be applied on the parameter
                Node caseAttr = attribs.getNamedItem(reqdCase);
                // Without a ReqdCase attribute no case is set; an unrecognised value sets 0, the
                // same as Default.
                if(caseAttr!=null) {
        			String caseAttrVal = caseAttr.getNodeValue();
        			int requiredCase = 0;
        			// Comparison ignores case, so "upper" and "UPPER" both give 1.
        			if(DEFAULTCASE.equalsIgnoreCase(caseAttrVal)){
        				requiredCase = 0;
        			}else if(UPPERCASE.equalsIgnoreCase(caseAttrVal)){
        				requiredCase = 1;
        			}else if(LOWERCASE.equalsIgnoreCase(caseAttrVal)){
        				requiredCase = 2;
        			}
        			rip.setRequiredCase(requiredCase);
        		}
                
                // Variable name of the parameter
                if (attribs.getNamedItem(PARAMVARNAME) != null) {
                    	// VarName is stored as written, with no trimming or case change.
                    	rip.setVarName(attribs.getNamedItem(PARAMVARNAME).getNodeValue());
                 }
                return rip;
	}
}
