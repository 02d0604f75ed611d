/*
 * Loads alert type definitions from two database tables and builds an AlertTypeCache from them.
 * Table and column names are not fixed in this class: the constants are keys looked up in
 * DatabaseInfo under "OracleAlertTypePeer". Rows of the alert type table, ordered by alert type id
 * and then message group id, are grouped into one Alert per alert type id. Each row adds a Message
 * whose template text comes from ResourceHelper. The master table gives the id and name pairs used
 * for the cache's id-name map.
 */
package com.quateren.notification.alert.conf;

import com.quateren.dboperations.util.QueryBuilder;
import com.quateren.dboperations.util.QueryRunner;
import com.quateren.logger.QuaterenLogger;
import com.quateren.notification.alert.Alert;
import com.quateren.notification.alert.AlertTypeCache;
import com.quateren.notification.alert.AlertTypePeer;
import com.quateren.notification.alert.Message;
import com.quateren.notification.db.DatabaseInfo;
import com.quateren.notification.resource.ResourceHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class OracleAlertTypePeer implements AlertTypePeer {
    
    /**
     * These are lookup keys passed to getDatabaseInfo, not real table or column names.
     */
    private static final String ALERTTYPEMASTER_TABLENAME = "ALERTTYPEMASTER_TABLENAME";
    private static final String ALERTTYPE_TABLENAME = "ALERTTYPE_TABLENAME";
    private static final String ALERTTYPENAME_COLNAME = "ALERTTYPENAME_COLNAME";
    private static final String ALERTTYPEID_COLNAME = "ALERTTYPEID_COLNAME";
    private static final String MESSAGEGROUPID_COLNAME = "MESSAGEGROUPID_COLNAME";
    private static final String MESSAGENAME_COLNAME = "MESSAGENAME_COLNAME";
    private static final String MESSAGEMETHOD_COLNAME = "MESSAGEMETHOD_COLNAME";
    private static final String TEMPLATETYPE_COLNAME = "TEMPLATETYPE_COLNAME";
    private static final String RESOURCENAME_COLNAME = "RESOURCENAME_COLNAME";
    private static final String RESOURCEKEY_COLNAME = "RESOURCEKEY_COLNAME";
    private static final String DISABLEDSTATUS_COLNAME = "DISABLEDSTATUS_COLNAME";
        
    /**
     * Already-resolved table names. The no-argument constructor fills them from DatabaseInfo; the
     * other constructor takes them as given.
     */
    String alertTypeTable;
    String alertTypeMasterTable;
    
    public OracleAlertTypePeer() {
        this(getDatabaseInfo(ALERTTYPE_TABLENAME), getDatabaseInfo(ALERTTYPEMASTER_TABLENAME));
    }

    /**
     * @param alertTypeTable
     * @param alertTypeMasterTable
     */
    public OracleAlertTypePeer(String alertTypeTable, String alertTypeMasterTable) {
        this.alertTypeTable = alertTypeTable;
        this.alertTypeMasterTable = alertTypeMasterTable;
    }    
    
    /**
     * Each call runs both queries and returns a new cache; nothing is kept between calls.
     */
    public AlertTypeCache getAlertTypeCache(){        
        AlertTypeCache alertTypeCache = new AlertTypeCache();
        
        alertTypeCache.setAlertIdNameMap(getAlertIdNameMap());        
        alertTypeCache.setAlertCacheMap(getAlertMap());
        
        return alertTypeCache;
    }
    
    /**
     * Example: rows (type 7, A), (type 7, B) and (type 9, A) give two Alerts, type 7 holding
     * messages A and B and type 9 holding A. A null row list gives an empty map.
     */
    public HashMap getAlertMap(){
        HashMap alertMap = new HashMap();
        ArrayList alertTypeTableList = getAlertTypeTable();
        
        for(int i=0; alertTypeTableList != null && i<alertTypeTableList.size(); i++){
            HashMap messageRecordMap = (HashMap) alertTypeTableList.get(i);
            addMessage(alertMap, messageRecordMap);
        }
        
        return alertMap;
    }
        
    private void addMessage(HashMap alertMap, HashMap messageRecordMap){        
        Object alertTypeId = messageRecordMap.get(getDatabaseInfo(ALERTTYPEID_COLNAME));
        Alert alert = getAlert(alertMap, alertTypeId);
        
        String messageName = (String) messageRecordMap.get(getDatabaseInfo(MESSAGENAME_COLNAME));
        Message message = new Message(messageName, alert);
        
        message.setMethod((String) messageRecordMap.get(getDatabaseInfo(MESSAGEMETHOD_COLNAME)));
        
        String resourceName = (String) messageRecordMap.get(getDatabaseInfo(RESOURCENAME_COLNAME));
        String resourceKey = (String) messageRecordMap.get(getDatabaseInfo(RESOURCEKEY_COLNAME));
        
        message.setTemplateType((String) messageRecordMap.get(getDatabaseInfo(TEMPLATETYPE_COLNAME)));
        // The row's resource name and key choose the template. Email rows also use the key plus
        // ".subject"; for example, key "welcome" gives "welcome.subject" for the SUBJECT
        // parameter.
        String template = ResourceHelper.getResource(resourceName, resourceKey);
        message.setTemplate(template);
        
        // The method name is compared without regard to case, so "EMAIL" and "Email" also get a
        // subject template.
        if(StringUtils.equalsIgnoreCase(message.getMethod(), "email")){
            String subjectTemplate = ResourceHelper.getResource(resourceName, 
            		new StringBuffer().append(resourceKey).append(".subject").toString());
            message.addMethodParamTemplate("SUBJECT", subjectTemplate);
        }
        
        message.setDisabledStatus((String) messageRecordMap.get(getDatabaseInfo(DISABLEDSTATUS_COLNAME)));
        alert.putMessage(messageName, message);
    }    
    
    /**
     * Gets the Alert for this type id or creates one, so all rows with the same id fill the same
     * Alert.
     */
    private Alert getAlert(HashMap alertMap, Object alertTypeId) {
        Alert alert = (Alert) alertMap.get(alertTypeId);
        if(alert == null){
            alert = new Alert(alertTypeId);
            alertMap.put(alertTypeId, alert);
        }
        return alert;
    }
    
    public HashMap getAlertIdNameMap(){
        // Only the id and name columns are selected from the master table.
        String[] selectColumns =  new String [] {getDatabaseInfo(ALERTTYPEID_COLNAME), getDatabaseInfo(ALERTTYPENAME_COLNAME)};
        //The HashMap is keyed by the alert type name column.
        HashMap tableMap = QueryRunner.selectMultiColumnData(QueryBuilder.getSelectAllQuery(alertTypeMasterTable, selectColumns),
                getDatabaseInfo(ALERTTYPENAME_COLNAME), 0);    
        return tableMap;
    }
    
    private ArrayList getAlertTypeTable(){
        // The ordering makes each alert type's messages arrive in message group id order.
        String[] orderByColumns = new String[] {getDatabaseInfo(ALERTTYPEID_COLNAME), getDatabaseInfo(MESSAGEGROUPID_COLNAME)};
        String selectQuery = QueryBuilder.getSelectAllOrderedQuery(alertTypeTable, null, orderByColumns);
        ArrayList result = QueryRunner.selectMultiColumnData(selectQuery, 0);
        QuaterenLogger.logDebug(new StringBuffer().append("ARAF::Alert Type templates::").append(result).toString());
        return result;
    }    

    public static String getDatabaseInfo(String key){
        return DatabaseInfo.getString("OracleAlertTypePeer", key);
    }
}
