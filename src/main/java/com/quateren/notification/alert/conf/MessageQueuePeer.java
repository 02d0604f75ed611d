/*
 * Stores queued messages and their parameters in database tables, and reads, locks, marks and
 * archives them through QueryRunner using SQL built here. Inserting a message gives its alert an
 * id if it has none, then gives the message a new id from a sequence, writes the message row, and
 * then writes one parameter row per parameter value under that message id. Reading selects rows
 * that can be processed now and loads all their parameters with one IN query. A processor locks a
 * message, works on it, then marks it processed, which needs the same lock id, counts the trial
 * and releases the lock. Archiving later moves finished rows into tables whose names end in
 * ARCHIVE.
 */
package com.quateren.notification.alert.conf;

import com.quateren.dboperations.util.QueryRunner;
import com.quateren.logger.QuaterenLogger;
import com.quateren.notification.alert.Alert;
import com.quateren.notification.alert.Message;
import com.quateren.notification.alert.MessageCriterion;
import com.quateren.notification.spi.Configurator;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * The message queue peer class.
 * <p>
 * This class deals with creating and retrieving the messages 
 *  (and their parameters) to and from the queue..
 */
public class MessageQueuePeer {
    //Default Table Names
    String messageTableName;
    /**
     * Each archive table name is the live table name plus ARCHIVE. archiveTable copies rows with
     * select *, so each pair of tables needs the same column layout and order.
     */
    String archiveMessageTableName;
    String messageParamTableName;
    String archiveMessageParamTableName;
    String recipientTableName;
    /**
     * Sequences that supply new message ids and alert ids through QueryRunner.selectNextValObj.
     */
    String messageIdSeqName;
    String alertIdSeqName;
    
    //Constants
    private static final int MAX_IN_CLAUSE_VALUES = 1000;
    
    /**
     * The column order must match the placeholders in MESSAGE_VALUES_LIST and the order
     * createInsertParamList fills its list in. CREATIONDATE is not bound; the database sets it.
     */
    private static final String MESSAGE_COLUMN_LIST = "(ALERTID, MESSAGEID, ALERTTYPEID, MESSAGENAME, METHOD, PRIORITY, CREATIONDATE, EXPIRYDATE, TEXT)";
    /**
     * Eight placeholders take eight values. EXPIRYDATE is sysdate plus the seventh value, read in
     * days by Oracle date arithmetic, so the bound 365 makes a message expire one year after it is
     * inserted.
     */
    private static final String MESSAGE_VALUES_LIST = "VALUES(?, ?, ?, ?, ?, ?, sysdate, sysdate+?, ?)";
        
    /**
     * A parameter whose value is a list is stored as several rows with the same MESSAGEID and
     * PARAMNAME, one row per list element.
     */
    private static final String MESSAGE_PARAM_COLUMN_LIST = "(MESSAGEID, PARAMNAME, PARAMVALUE)";
    private static final String MESSAGE_PARAM_VALUES_LIST = "VALUES(?, ?, ?)";

    /**
     * Constructor
     *
     */
    public MessageQueuePeer() {
        messageTableName = "ARAFMESSAGEQUEUE"; 
        
        archiveMessageTableName = new StringBuffer().append(messageTableName).append("ARCHIVE").toString();
        messageParamTableName = "ARAFMESSAGEPARAM"; 
        archiveMessageParamTableName = new StringBuffer().append(messageParamTableName).append("ARCHIVE").toString();
        recipientTableName = "ARAFMESSAGERECIPIENTS"; 
        
        messageIdSeqName = "ARAFMESSAGEIDSEQUENCE"; 
        alertIdSeqName = "ARAFALERTIDSEQUENCE"; 
    }
    
    /**
     * The returned text follows WHERE. With no criterion, or an empty where clause, it is the base
     * clause plus the ORDER BY. Otherwise a criterion "A OR B" gives "( A OR B ) AND ( base )
     * ORDER BY PRIORITY, EXPIRYDATE". The sort is ascending, so the smallest PRIORITY number comes
     * first, and among equal priorities the earliest expiry.
     */
    private static String getMessageProcessingClause(MessageCriterion criterion){
        String baseWhereClause = getBaseProcesingClause();
        String defaultOrderByClause = " ORDER BY PRIORITY, EXPIRYDATE";
        if(criterion == null || StringUtils.isEmpty(criterion.getWhereClause())){
            return new StringBuffer().append(baseWhereClause).append(defaultOrderByClause).toString();            
        }
        //We must enclose the messageCriterion.getWhereClause() in the braces so that AND will not mess up.
        return new StringBuffer().append("( ").append(criterion.getWhereClause()).append(" ) AND ( ").append(baseWhereClause).append(" ) ").append(defaultOrderByClause).toString();
    }

    
    /**
     * Builds the conditions that make a row ready to process. The row has no lock or an expired
     * one (a null LOCKID counts as -1). It has not succeeded (a null SUCCESS counts as 0). sysdate
     * lies inside its creation-to-expiry window. It has fewer trials than message.maxTrialCount.
     * Its last trial is older than the delay. Example: with maxTrialCount 3 and
     * processingDelayMinutes 10, a row needs TRIALCOUNT below 3 and TRIALTIME before sysdate -
     * 10/1440 days, which is ten minutes ago. A null TRIALTIME counts as a year ago, so a message
     * never tried passes this test.
     */
    public static String getBaseProcesingClause(){
        String baseWhereClause = new StringBuffer()
            .append("(NVL(LOCKID,-1) = -1 OR LOCKEXPIRYTIME < sysdate)")
            .append(" AND NVL(SUCCESS,0) = 0")
            .append(" AND sysdate between CREATIONDATE and EXPIRYDATE")
            .append(" AND (NVL(TRIALCOUNT,0) < ")
            .append(Configurator.getIntProperty("message.maxTrialCount")).append(")")
            .append(" AND (NVL(TRIALTIME,sysdate-365) < sysdate - ")
            .append(Configurator.getIntProperty("message.processingDelayMinutes")).append("/(24*60))")
            .toString();
        
        return baseWhereClause;
    }
    
    public Object getNextMessageId(){
        Object result = QueryRunner.selectNextValObj(messageIdSeqName);
        return result;
    }
    
    public Object getNextAlertId(){
        Object result = QueryRunner.selectNextValObj(alertIdSeqName);
        return result;
    }
    
    private String getInsertMessageStmt() {
        String insertStmt = new StringBuffer()
                .append("insert into ")
                .append(messageTableName)
                .append(MESSAGE_COLUMN_LIST)
                .append(MESSAGE_VALUES_LIST)
                .toString();
        return insertStmt;
    }
    
    private String getInsertMessageParamStmt() {
        String insertStmt = new StringBuffer()
                .append("insert into ")
                .append(messageParamTableName)
                .append(MESSAGE_PARAM_COLUMN_LIST)
                .append(MESSAGE_PARAM_VALUES_LIST)
                .toString();
       return insertStmt;
    }
    
    /**
     * As a side effect, gives the message a new id from the sequence before building the list.
     * Each call uses up one sequence value and replaces any id the message already had.
     * insertMessageParams later reads that id from the same object. The message must have a
     * non-null alert and text.
     */
    private ArrayList createInsertParamList(Message messageObj){
        messageObj.setMessageId(getNextMessageId());
        
        ArrayList paramList = new ArrayList();
        paramList.add(messageObj.getAlert().getAlertId());
        paramList.add(messageObj.getMessageId());
        paramList.add(messageObj.getAlert().getAlertTypeId());
        paramList.add(messageObj.getMessageName());
        paramList.add(messageObj.getMethod());
        // Priority is bound as a BigDecimal. createMessageObj reads the PRIORITY column back as a
        // BigDecimal and takes its int value.
        paramList.add(new BigDecimal((double) messageObj.getPriority()));
        paramList.add(new BigDecimal(365.0));
        QuaterenLogger.logDebug(new StringBuffer().append("ARAF::Message inserted text::").append(messageObj.getText()).toString());
        // String.getBytes() with no argument encodes with the platform default charset. The bytes
        // go into the TEXT column, which createMessageObj reads back through
        // QueryRunner.transformBlob.
        paramList.add(messageObj.getText().getBytes());
        
        return paramList;
    }
    
    /**
     * Messages of one Alert share an ALERTID, because the alert id is assigned only while it is
     * null. The message row is written before its parameters, since createInsertParamList sets the
     * message id the parameter rows refer to. The method returns the result of the message-row
     * insert.
     */
    public boolean insert(Message messageObj){
        String insertStmt = getInsertMessageStmt();
        boolean success = false;
        
        if(messageObj.getAlert().getAlertId() == null){
            messageObj.getAlert().setAlertId(getNextAlertId());
        }         
        
        ArrayList paramList = createInsertParamList(messageObj);        
        success = QueryRunner.executeQuery(insertStmt, paramList);
        insertMessageParams(messageObj);
        return success;        
    }
    
    
    /**
     * Builds every message's bind list first, each taking a new message id, and sends them all as
     * one batch. allExecuted then reports false if any row count is zero or EXECUTE_FAILED.
     * Parameter rows are inserted one message at a time after the batch, using the ids assigned
     * while the lists were built.
     */
    public boolean insert(Alert alertObj){
        String insertStmt = getInsertMessageStmt();
        boolean success = false;
        
        if(alertObj.getAlertId() == null){
            alertObj.setAlertId(getNextAlertId());
        }
        
        ArrayList messageList = alertObj.getMessageList();
        
        
        //Load all the message paramlists into an array
        ArrayList[] paramLists = new ArrayList[messageList.size()];
        for(int i=0; i< messageList.size(); i++){
            Message messageObj = (Message) messageList.get(i);
            paramLists[i] = createInsertParamList(messageObj);                        
        }
        
        //Execute them as a single batch operation.
        success = allExecuted(QueryRunner.executeBatch(insertStmt, paramLists));

        //Insert the message parameters
        for(int i=0; i< messageList.size(); i++){
            Message messageObj = (Message) messageList.get(i);
            insertMessageParams(messageObj);
        }
        return success;
    }        
    
    /**
     * Turns getMethodParamMap() into rows of (messageId, name, value), so the map must not be
     * null. Example: {TO=[a, b], SUBJECT=Hi} gives three rows: (id, TO, a), (id, TO, b) and (id,
     * SUBJECT, Hi). Only an ArrayList value is split into rows; any other value becomes one row.
     * Rows come out in HashMap iteration order, which has no set order.
     */
    public boolean insertMessageParams(Message messageObj){
        String insertStmt = getInsertMessageParamStmt();
        boolean success = false;
        
        Object messageId = messageObj.getMessageId();
        HashMap methodParams = messageObj.getMethodParamMap();
        Set keySet = methodParams.keySet();
        ArrayList listOfparamLists = new ArrayList();
        
        //Create a list with all params.
        for(Iterator keySetIter = keySet.iterator(); keySetIter.hasNext();){
            String paramName = (String) keySetIter.next();
            Object paramValue = methodParams.get(paramName);
            if(paramValue instanceof ArrayList){            
                ArrayList paramValueList = (ArrayList) paramValue;
                for(int i=0; i<paramValueList.size(); i++){
                    ArrayList paramList = new ArrayList();
                    paramList.add(messageId);
                    paramList.add(paramName);
                    paramList.add(paramValueList.get(i));                    
                    listOfparamLists.add(paramList);
                }
            }
            else{
                ArrayList paramList = new ArrayList();
                paramList.add(messageId);
                paramList.add(paramName);
                paramList.add(paramValue);                    
                listOfparamLists.add(paramList);                
            }
        }
       
        ArrayList[] paramLists = new ArrayList[listOfparamLists.size()];
        // toArray fills the array given to it when it is large enough, and here it is sized
        // exactly.
        paramLists = (ArrayList[]) listOfparamLists.toArray(paramLists);        
        success = allExecuted(QueryRunner.executeBatch(insertStmt, paramLists));
        return success;
    }

    // executeBatch answers a zero count for every row when the batch failed
    private static boolean allExecuted(int[] updateCounts){
        // Stops at the first bad count. Example: [1, 1, 0] returns false. Positive counts and
        // Statement.SUCCESS_NO_INFO pass.
        for(int i=0; i<updateCounts.length; i++){
            if(updateCounts[i] == 0 || updateCounts[i] == Statement.EXECUTE_FAILED){
                return false;
            }
        }
        return true;
    }
    
    /**
     * Reads rows ready to process, in priority order, then loads their parameters with one query.
     * numMessages goes to QueryRunner and also caps the array size. A null result from either
     * query makes the whole method return null. Rows are only read here; a caller claims one with
     * lockMessage.
     */
    public Message[] getMessages(MessageCriterion criterion, int numMessages){
        String selectMessagesQuery = new StringBuffer()
            .append("select * from ")
            .append(messageTableName)
            .append(" WHERE ")
            .append(getMessageProcessingClause(criterion))
            .toString();

        ArrayList messageRecordMapList = QueryRunner.selectMultiColumnData(selectMessagesQuery, numMessages);
        
        if(messageRecordMapList == null){
            return null;
        }
        
        Message[] selectedMessages = new Message[Math.min(messageRecordMapList.size(), numMessages)];        
        
        StringBuffer messageIdListBuffer = new StringBuffer("(");
        for(int i=0; i<selectedMessages.length; i++){
            HashMap messageRecordMap = (HashMap) messageRecordMapList.get(i);
            selectedMessages[i] = createMessageObj(messageRecordMap);
            messageIdListBuffer.append(new StringBuffer().append(selectedMessages[i].getMessageId()).append(",").toString());
        }
        
        String messageIdListStr = messageIdListBuffer.toString();
        // Example: ids 15 and 16 build "(15,16," and chomp drops the trailing comma, giving
        // "(15,16)". With no rows the text becomes "()".
        messageIdListStr = new StringBuffer().append(StringUtils.chomp(messageIdListStr, ",")).append(")").toString();
        QuaterenLogger.logDebug(new StringBuffer().append("ARAF::getMessages:messageIdListStr=").append(messageIdListStr).toString());
        
        // The parameter query runs only when at least one message was read, so the empty "()" list
        // never reaches SQL.
        if(selectedMessages.length > 0){
            //Load the Parameter List for each message.
            String selectMessageParamsQuery = new StringBuffer()
                .append("select * from ")
                .append(messageParamTableName)
                .append(" WHERE MESSAGEID IN ")
                .append(messageIdListStr)
                .toString();
            
            ArrayList messageParamMapList = QueryRunner.selectMultiColumnData(selectMessageParamsQuery, 0);
            if(messageParamMapList == null){
                return null;
            }
            
            //Create a HashMap, with messageId as key and a hash containing method parameters as value.
            HashMap messageParamMaps = createMessageParamMap(messageParamMapList);
            for(int i=0; i<selectedMessages.length; i++){
                Object messageId = selectedMessages[i].getMessageId();
                // A message with no parameter rows gets no entry in the map, so null is passed to
                // setMethodParams.
                HashMap messageParamMap = (HashMap) messageParamMaps.get(messageId);
                selectedMessages[i].setMethodParams(messageParamMap);
            }
        }
        
        QuaterenLogger.logDebug(new StringBuffer().append("ARAF::End:getMessages:selectedMessages.length=").append(selectedMessages.length).toString());
        return selectedMessages;
    }
    
    /**
     * Builds a Message from one selected row. The TEXT blob becomes a String through
     * QueryRunner.transformBlob. Each Timestamp becomes a java.util.Date with the same
     * milliseconds. PRIORITY is expected as a BigDecimal and is cut to an int. CREATIONDATE and
     * EXPIRYDATE are unboxed with no null check; the insert always sets both.
     */
    private Message createMessageObj(HashMap messageRecordMap){
        Object messageId = messageRecordMap.get("MESSAGEID");
        String messageName = (String) messageRecordMap.get("MESSAGENAME");
        Object alertTypeId = messageRecordMap.get("ALERTTYPEID");
        Message messageObj = new Message(messageId, messageName, alertTypeId);
        
        String text =  QueryRunner.transformBlob((Blob) messageRecordMap.get("TEXT"));
        messageObj.setText(text);
        
        Date creationDate = new Date(((Timestamp) messageRecordMap.get("CREATIONDATE")).getTime());
        messageObj.setCreationDate(creationDate);
        
        Date expiryDate = new Date(((Timestamp) messageRecordMap.get("EXPIRYDATE")).getTime());
        messageObj.setExpiryDate(expiryDate);
        
        messageObj.setPriority(((BigDecimal) messageRecordMap.get("PRIORITY")).intValue());
        
        return messageObj;
    }
    
    private HashMap createMessageParamMap(ArrayList messageParamRecordList){
        HashMap messageParamMaps = new HashMap();
        
        for(int i=0; messageParamRecordList != null && i < messageParamRecordList.size(); i++){
            HashMap messageParamRecord = (HashMap) messageParamRecordList.get(i);
            Object messageId = messageParamRecord.get("MESSAGEID");
            if(messageParamMaps.get(messageId) == null){
                messageParamMaps.put(messageId, new HashMap());
            }
            HashMap messageParamMap = (HashMap) messageParamMaps.get(messageId);
            String paramName = (String) messageParamRecord.get("PARAMNAME");
            String paramValue = (String) messageParamRecord.get("PARAMVALUE");
            // Example for one MESSAGEID with rows TO=a, TO=b, TO=c: the first row stores "a", the
            // second replaces it with the list [a, b], and the third appends c. A list saved with
            // one element therefore comes back as a plain String.
            Object existingParamValue = messageParamMap.get(paramName);
            if(existingParamValue == null){
                messageParamMap.put(paramName, paramValue);
            }
            else{
                //A repeated parameter name turns the value into a list of values.
                if(existingParamValue instanceof String){
                    messageParamMap.put(paramName, new ArrayList());
                    ((ArrayList) messageParamMap.get(paramName)).add(existingParamValue);
                }
                ((ArrayList) messageParamMap.get(paramName)).add(paramValue);
            }
        }

        return messageParamMaps;
    }
   
    /**
     * Claims a message in two steps. The update sets LOCKID and LOCKEXPIRYTIME only where the row
     * still meets the base processing clause. Then LOCKID is read back, and the result is true
     * only if it equals lockId. If another processor locked the row first, the update matches no
     * row and the read returns that processor's id, so the result is false. The expiry is
     * durationSeconds/86400 days. Example: 300 gives 300/86400 days, which is five minutes.
     */
    public boolean lockMessage(Message messageObj, int lockId, int durationSeconds){
        QuaterenLogger.logDebug("ARAF::Start::lockMessage");
        QuaterenLogger.logDebug(new StringBuffer().append("ARAF::lockMessage:lockId=").append(lockId).toString());
        boolean success = false;
        
        Object messageId = messageObj.getMessageId();
        QuaterenLogger.logDebug(new StringBuffer().append("ARAF::lockMessage:messageId=").append(messageId).toString());
        
        //Lock the record first.  
        String unlockedWhereClause = getBaseProcesingClause();
        String updateLockStmt = new StringBuffer()
            .append("update ")
            .append(messageTableName)
            .append(" set LOCKID=")
            .append(lockId)
            .append(", LOCKEXPIRYTIME=sysdate+(")
            .append(durationSeconds)
            .append("/(24*60*60))")
            .append(" WHERE MESSAGEID=")
            .append(messageObj.getMessageId())
            .append(" AND ")            
            .append(unlockedWhereClause)
            .toString();
        QueryRunner.executeQuery(updateLockStmt);
        
        //Check if the messageObject lock id is same as current lock Id.
        String selectLockedRecord = new StringBuffer()
            .append("select LOCKID from ")
            .append(messageTableName)
            .append(" WHERE MESSAGEID=")
            .append(messageObj.getMessageId())
            .toString();
        // Only this read-back decides the result. A caller that already holds an unexpired lock
        // with the same id also gets true, even though its update matched no row. A null LOCKID
        // gives false.
        Object selectedLockId = QueryRunner.selectSingleColumnRecord(selectLockedRecord);
        if((selectedLockId != null) && ((BigDecimal) selectedLockId).intValue() == lockId){
            success = true;
        }        
        
        QuaterenLogger.logDebug(new StringBuffer().append("ARAF::lockMessage:selectedLockId=").append(selectedLockId).toString());
        return success;
    }
    
    /**
     * The update applies only while the row is still locked by processorId and has not succeeded.
     * It adds one to TRIALCOUNT (null counts as 0), sets TRIALTIME, which starts the processing
     * delay again, frees the lock with LOCKID=-1, and records the outcome in SUCCESS. Example with
     * maxTrialCount 3: after a third failure TRIALCOUNT is 3, the base clause no longer selects
     * the row, and archive takes it.
     */
    public boolean markProcessed(Message messageObj, int processorId, boolean success){
        boolean updateSuccess = false;
        
        String updateStmt  = new StringBuffer()
            .append("update ")
            .append(messageTableName)
            .append(" set TRIALCOUNT=nvl(TRIALCOUNT,0)+1, TRIALTIME=sysdate, LOCKID=-1,")
            .append(" SUCCESS=")
            .append(success ? "1" : "0")
            .append(" WHERE MESSAGEID=? AND LOCKID=? AND NVL(SUCCESS,0) = 0")
            .toString();

        ArrayList paramList = new ArrayList();
        paramList.add(messageObj.getMessageId());
        // processorId is bound as a number so it compares with the LOCKID value set by
        // lockMessage.
        paramList.add(new BigDecimal((double) processorId));
        
        updateSuccess = QueryRunner.executeQuery(updateStmt, paramList);
        
        return updateSuccess;
    }
    
    /**
     * Message rows go first, because the parameter condition selects by the MESSAGEIDs already in
     * the archive message table. A message counts as finished when it succeeded or has reached
     * message.maxTrialCount trials.
     */
    public void archive(MessageCriterion criterion){
        //Archive the messages.
        archiveTable(messageTableName, archiveMessageTableName, "MESSAGEID", 
                new StringBuffer()
                    .append("SUCCESS=1 OR NVL(TRIALCOUNT,0) >= ")
                    .append(Configurator.getIntProperty("message.maxTrialCount"))
                    .toString());

        //Archive the message parameters
        archiveTable(messageParamTableName, archiveMessageParamTableName, "MESSAGEID", 
                new StringBuffer()
                    .append("MESSAGEID IN (select MESSAGEID from ")
                    .append(archiveMessageTableName)
                    .append(")")
                    .toString());
    }
    
    
    /**
     * Copies the rows that meet archiveCondition into the archive table with insert-select. It
     * then deletes from the live table every row whose key appears in the archive table, so rows
     * copied by earlier runs count too. The logs record both steps' results.
     */
    public static void archiveTable(String tableName, 
            String archiveTableName, 
            String keyColumn,  
            String archiveCondition){
        
        QuaterenLogger.logInfo(new StringBuffer().append("ARAF::Archiving table:").append(tableName).append("::").append(archiveTableName).toString());
        //Archive the messages
        String archiveQuery = new StringBuffer()
            .append("insert into ")
            .append(archiveTableName)
            .append(" (select * from ")
            .append(tableName)
            .append(" WHERE ")
            .append(archiveCondition)
            .append(")")
            .toString();
        
        boolean archiveSuccess = QueryRunner.executeQuery(archiveQuery);
        QuaterenLogger.logInfo(new StringBuffer().append("ARAF::archive:archiveSuccess=").append(archiveSuccess).toString());
        
        //Delete the archived records.
        String cleanupQuery = new StringBuffer()
            .append("delete from ")
            .append(tableName)
            .append(" where ")
            .append(keyColumn)
            .append(" in (select ")
            .append(keyColumn)
            .append(" from ")
            .append(archiveTableName)
            .append(")")
            .toString();
        
        boolean cleanupSuccess = QueryRunner.executeQuery(cleanupQuery);
        QuaterenLogger.logInfo(new StringBuffer().append("ARAF::archive:cleanupSuccess=").append(cleanupSuccess).toString());        
    }
}
