package com.quateren.notification.alert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * The alert class holds all the information that is specific to the alert, like its id, name etc.
 *  It also maintains a collection of message templates for the alert.
 */
public class Alert {

    /**
     * Shared alert instances keyed by alert type id
     */
    private static HashMap idAlertMap = new HashMap();

    /**
     * Alert type Id
     */
    Object alertTypeId;
    
    /**
     * id
     */
    Object alertId; 
    
    /**
     * Alert name
     */
    String alertName;
    
    /**
     * Message map
     */
    HashMap messageMap;

    /**
     * Returns the shared alert object corresponding to the passed in alert type Id,
     *  creating it on first use.
     * @param alertTypeId alert type id
     * @return Alert instance
     */
    public static Alert getAlert(Object alertTypeId) {
        // One shared instance per type id for the whole JVM. Entries are never removed, and a null
        // id gives null.
        if (alertTypeId == null) return null;

        if (idAlertMap.get(alertTypeId) == null) {
            idAlertMap.put(alertTypeId, new Alert(alertTypeId));
        }
        return (Alert) idAlertMap.get(alertTypeId);
    }

    /**
     * Constructor
     * @param alertTypeId alert type id
     */
    public Alert(Object alertTypeId) {
        this.alertTypeId = alertTypeId;
        messageMap = new HashMap();
    }
    
    /**
     * Adds a message to the message map embedded within this class
     * @param id message id
     * @param message message object
     */
    public void putMessage(String id, Message message)  {
        // Points the message back to this alert. This is how messages copied in clone() end up
        // belonging to the copy.
        this.messageMap.put(id, message);
        message.setAlert(this);
    }

    /**
     * Returns the message corresponding to the passed in id.
     * @param id message id
     * @return Message instance
     */
    public Message getMessage(String id)  {
        return (Message) this.messageMap.get(id);
    }

    /**
     * Names come out in HashMap order, which is undefined.
     */
    public ArrayList getMessageNameList()  {
        ArrayList messageIdList = new ArrayList();
        Set keySet = this.messageMap.keySet();
        Iterator keySetIter = keySet.iterator();
        while (keySetIter.hasNext()) {
            messageIdList.add(keySetIter.next());
        }
        return messageIdList;
    }

    /**
     * The elements are Map.Entry pairs (name to Message), not Message objects.
     */
    public ArrayList getMessageList()  {
        ArrayList messageList = new ArrayList();
        Set entrySet = this.messageMap.entrySet();
        Iterator entrySetIter = entrySet.iterator();
        while (entrySetIter.hasNext()) {
            messageList.add(entrySetIter.next());
        }
        return messageList;
    }

    /**
     * Copies the type id, the name and a clone of each message. alertId is not copied.
     */
    public Object clone() {
        Alert cloneAlert = new Alert(getAlertTypeId());
        cloneAlert.setAlertName(getAlertName());
        
        ArrayList messageIdList = getMessageNameList();
        for (int i = 0; messageIdList != null && i < messageIdList.size(); i++) {
            String messageId = (String)messageIdList.get(i);
            Message cloneMessage = (Message)getMessage(messageId).clone();
            cloneAlert.putMessage(messageId, cloneMessage);
        }
        return cloneAlert;
    }

    public Object getAlertTypeId() {
        return alertTypeId;
    }

    /**
     * Tells the alert type this alert belongs to 
     * @param alertTypeId alert type id
     */
    public void setAlertTypeId(Object alertTypeId) {
        this.alertTypeId = alertTypeId;
    }

    public String getAlertName() {
        return alertName;
    }

    public void setAlertName(String alertName) {
        this.alertName = alertName;
    }

    public String toString() {
        return "<Alert>\n" +
               "alertTypeId:" + this.alertTypeId + "\n" +
               "alertName:" + this.alertName + "\n" +
               "messageMap:\n" + this.messageMap + "\n" +
               "<Alert>\n" ;
    }

    /**
     * @return the alertId
     */
    public Object getAlertId() {
        return alertId;
    }

    /**
     * @param alertId the alertId to set
     */
    public void setAlertId(Object alertId) {
        this.alertId = alertId;
    }
}
