package com.quateren.notification.alert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Alert type cache implementation
 */
public class AlertTypeCache {

    /**
     * alertCacheMap maps alert type id to the template Alert, which callers only ever receive as a
     * clone.
     */
    private HashMap alertCacheMap;
    /**
     * Keyed by name with the id as value: looked up by name in getAlertByName, searched by value in
     * getAlertName.
     */
    private HashMap alertIdNameMap;
    private static AlertTypeCache defaultAlertTypeCache;
    
    /**
     * Returns the Alert object configured in the cache, including the messages
     */
    public Alert getAlert(Object alertTypeId) {
        // A clone is returned so that callers can fill in messages without changing the template.
        // An unknown id gives a new Alert with no messages, not null.
        if (alertTypeId == null || alertCacheMap == null) {
            return null;
        }
        Alert sampleAlertObj = (Alert) alertCacheMap.get(alertTypeId);
        if (sampleAlertObj != null) {
            return (Alert) sampleAlertObj.clone();
        }
        return new Alert(alertTypeId);
    }
    
    /**
     * Returns the Alert corresponding to the passed in alert type name. This requires two map look-ups. 
     * @param alertTypeName The alert type name.
     * @return Alert object
     */
    public Alert getAlertByName(String alertTypeName) {
        // An unknown name gives a null id, so getAlert returns null.
        Object alertId = alertIdNameMap.get(alertTypeName);
        return getAlert(alertId);
    }

    /**
     * Returns the name of the alert for a give alert type id. 
     * 
     * @param alertTypeId alert type id
     * @return alert name, or null if the map is not loaded
     */
    public String getAlertName(Object alertTypeId) {
        if (alertIdNameMap == null) {
            return null;
        }
        Iterator entryIter = alertIdNameMap.entrySet().iterator();
        while (entryIter.hasNext()) {
            Map.Entry entry = (Map.Entry)entryIter.next();
            if (entry.getValue() != null && entry.getValue().equals(alertTypeId)) {
                return (String)entry.getKey();
            }
        }
        return null;
    }

    /**
     * Returns the names of all alerts in a list, sequence undefined.
     * 
     * @return list of alert names, or null if the map is not loaded
     */
    public List getAllAlertNames() {
        if (alertIdNameMap == null) {
            return null;
        }
        
        ArrayList alertNameList = new ArrayList();
        
        Set alertNameSet = alertIdNameMap.keySet();
        // The order of the list is undefined.
        Iterator alertNameIter = alertNameSet != null ? alertNameSet.iterator() : null;
        while (alertNameIter != null && alertNameIter.hasNext()) {
            String alertName = (String)alertNameIter.next();
            alertNameList.add(alertName);
        }
        return alertNameList;
    }

    public HashMap getAlertCacheMap() {
        return alertCacheMap;
    }

    public void setAlertCacheMap(HashMap alertCacheMap) {
        this.alertCacheMap = alertCacheMap;
    }

    public HashMap getAlertIdNameMap() {
        return alertIdNameMap;
    }

    public void setAlertIdNameMap(HashMap alertIdNameMap) {
        this.alertIdNameMap = alertIdNameMap;
    }

    public static AlertTypeCache getDefaultAlertTypeCache() {
        return defaultAlertTypeCache;
    }

    public static void setDefaultAlertTypeCache(AlertTypeCache alertTypeCache) {
        AlertTypeCache.defaultAlertTypeCache = alertTypeCache;
    }

    public static void main(String[] args) {
    }

    public String getDisabledStatus(Message messageObj) {
        // A null message reports NONE.
        if (messageObj != null) {
            Alert _alertObj = (Alert)alertCacheMap.get(messageObj.getAlert().getAlertTypeId());
            Message _messageObj = _alertObj != null ? _alertObj.getMessage(messageObj.getMessageName()) : null;

            return _messageObj != null ? _messageObj.getDisabledStatus() : Message.StatusConstants.NONE;
        }
        return Message.StatusConstants.NONE;
    }
}
