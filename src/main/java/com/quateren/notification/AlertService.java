package com.quateren.notification;

import com.quateren.logger.QuaterenLogger;
import com.quateren.notification.alert.Alert;
import com.quateren.notification.alert.AlertTypeCache;
import com.quateren.notification.alert.Message;
import com.quateren.notification.alert.MessageQueue;
import com.quateren.notification.spi.Configurator;

import java.math.BigDecimal;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Class contains all common methods that will be accessed by the
 *  alert generation clients
 */
public class AlertService {

    /**
     * Set by init(); until then cache, queue and configurator are null, so the lookups return null
     * and enqueue drops the alert.
     */
    static AlertTypeCache alertTypeCache;

    static MessageQueue messageQueue;

    static Configurator configurator;
    
    static boolean debugLogEnabled;
    
    static boolean infoLogEnabled;

    /**
     * @return the configurator
     */
    public static Configurator getConfigurator() {
        return configurator; 
    }

    /**
     * @param configurator the configurator to set
     */
    public static void setConfigurator(Configurator configurator) {
        AlertService.configurator = configurator;
    }

    /**
     * @return the debugLogEnabled
     */
    public static boolean isDebugLogEnabled() {
        return debugLogEnabled;
    }

    /**
     * @param debugLogEnabled the debugLogEnabled to set
     */
    public static void setDebugLogEnabled(boolean debugLogEnabled) {
        AlertService.debugLogEnabled = debugLogEnabled;
    }

    /**
     * @return the infoLogEnabled
     */
    public static boolean isInfoLogEnabled() {
        return infoLogEnabled;
    }

    /**
     * @param infoLogEnabled the infoLogEnabled to set
     */
    public static void setInfoLogEnabled(boolean infoLogEnabled) {
        AlertService.infoLogEnabled = infoLogEnabled;
    }

    /**
     * Initialize the alert service 
     * @param props properties
     */
    public static void init(Properties props) {
        QuaterenLogger.logDebug("ARAF::From ARRFCONFIG :: ARAF props = " + props);
        // The first call installs a BasicConfigurator. Later calls expect the default to be a
        // BasicConfigurator and swap its properties in place, so the instance is kept.
        if( Configurator.getDefaultConfigurator() == null) {
            Configurator.setDefaultConfigurator(new BasicConfigurator(props));
        } else {
            BasicConfigurator conf = (BasicConfigurator)Configurator.getDefaultConfigurator();
            conf.setProperties(props);
        }
        
        // The cache and queue are read after configure() runs, so any defaults it installs are the
        // ones seen here.
        Configurator.getDefaultConfigurator().configure();
        
        // pick up the default alert type cache
        alertTypeCache = AlertTypeCache.getDefaultAlertTypeCache();
        
        // pick up the default message queue
        messageQueue = MessageQueue.getDefaultMessageQueue();
        
    }
    
    /**
     * 
     * Returns an alert object including all message associated with the type
     *  
     * @param alertTypeID alert type id
     * @return alert object
     */
    public static Alert getAlert(int alertTypeID) {
        if (alertTypeCache != null) {
            // Converts through double to match the cache keys, which must be BigDecimal too: 7
            // becomes BigDecimal "7" with scale 0, and BigDecimal.equals also compares scale.
            BigDecimal alertTypeBDecimal = new BigDecimal((double)alertTypeID);
            return getAlert(alertTypeBDecimal);
        }
        return null;
    }
    
    /**
     * 
     * Returns an alert object including all message associated with the type
     *  
     * @param alertTypeID alert type id
     * @return alert object
     */
    public static Alert getAlert(Object alertTypeID) {
       // The cache hands back a copy, or an empty Alert for an unknown id, so setting the name
       // does not touch the cached template. The name is null when the id has no entry in the name
       // map.
       if (alertTypeCache != null && alertTypeID != null) {
           Alert alert =  alertTypeCache.getAlert(alertTypeID);
           alert.setAlertName(getAlertNameById(alertTypeID));
           return alert;
       }
       return null;
    }

    /**
     * Returns the alert type name by Id 
     * @param alertTypeId alert type id
     * @return alert type name
     */
    public static String getAlertNameById(Object alertTypeId) {
        if (alertTypeCache != null) {
            return alertTypeCache.getAlertName(alertTypeId);
        }
        return null;
    }
    
    /**
     * Returns the Alert object populated with the alert corresponding to the passed in alert Name. 
     * @param alertTypeName alert type name
     * @return Alert object
     */
    public static Alert getAlertByName(String alertTypeName) {
        // The name is taken from the caller's argument, not from the cache.
        if (alertTypeCache != null) {
            Alert alert = alertTypeCache.getAlertByName(alertTypeName);
            alert.setAlertName(alertTypeName);
            return alert;
        }
        return null;
    }
    
    /**
     * Puts the passed in alert object onto the processing queue
     * 
     * @param alertObj alert object
     */
    public static void enqueue(Alert alertObj) {
        // The queue call runs with the configured log levels. Both flags are then forced back to
        // true so that the info line below is written either way.
        QuaterenLogger.setDebugEnabled(isDebugLogEnabled());
        QuaterenLogger.setInfoEnabled(isInfoLogEnabled());

        boolean success = false;
        // With no queue the alert is not enqueued and nothing is logged.
        if (messageQueue != null) {
            messageQueue.enqueue(alertObj);
            success = true;
        }      
        QuaterenLogger.setDebugEnabled(true);
        QuaterenLogger.setInfoEnabled(true);

        if(success) {
            QuaterenLogger.logInfo("ARAF::Enqueued alert for :"+alertObj.getAlertName());
        }
        
    }
    
    /**
     * Checks whether generation is disabled for the given message
     * 
     * @param messageObj message object
     * 
     * @return true if generation is disabled for the given message
     */
    public static boolean isGenerationDisabled(Message messageObj) {
        
        // The status comes from the cached template message, not from the message passed in, so
        // changing a message's own disabledStatus has no effect here.
        Message templateMessageObj = getTemplateMessageObj(messageObj);
        if (templateMessageObj == null) {
            return false;
        }

        // ALL_DISABLED counts as both generation and processing disabled. The comparison ignores
        // case.
        return StringUtils.equalsIgnoreCase(templateMessageObj.getDisabledStatus(), Message.StatusConstants.GENERATION_DISABLED) ||
               StringUtils.equalsIgnoreCase(templateMessageObj.getDisabledStatus(), Message.StatusConstants.ALL_DISABLED);
    }

    /**
     * Checks whether processing is disabled for the given message
     * 
     * @param messageObj message object
     * 
     * @return true if processing is disabled for the given message
     */
    public static boolean isProcessingDisabled(Message messageObj) {

        Message templateMessageObj = getTemplateMessageObj(messageObj);
        if (templateMessageObj == null) {
            return false;
        }

        return StringUtils.equalsIgnoreCase(templateMessageObj.getDisabledStatus(), Message.StatusConstants.PROCESSING_DISABLED) ||
               StringUtils.equalsIgnoreCase(templateMessageObj.getDisabledStatus(), Message.StatusConstants.ALL_DISABLED);
    }

    /**
     * The template is found by the message's alert type id and message name.
     */
    private static Message getTemplateMessageObj(Message messageObj) {
        Alert alertObj = getAlert(messageObj.getAlert().getAlertTypeId());
        return alertObj == null ? null : alertObj.getMessage(messageObj.getMessageName());
    }    
}
