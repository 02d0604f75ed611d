/*
 * Holds a set of configuration properties, either read from a file or handed in ready-made, and
 * pushes their values into the notification components. The pushed values are the logging flags on
 * AlertService, the polling, timing and pool settings on a message processor (whose thread may be
 * started here), the retry limit on a message queue, and fresh alert type maps from an
 * OracleAlertTypePeer into an AlertTypeCache. AlertService.init either builds one from properties
 * or swaps the properties of the existing default before calling configure(), so every setter here
 * reads whatever properties object is current at that moment.
 */
package com.quateren.notification;

import com.quateren.logger.QuaterenLogger;
import com.quateren.notification.alert.AlertTypeCache;
import com.quateren.notification.alert.AlertTypePeer;
import com.quateren.notification.alert.MessageQueue;
import com.quateren.notification.alert.conf.OracleAlertTypePeer;
import com.quateren.notification.processor.EmailMessageProcessor;
import com.quateren.notification.processor.MessageProcessor;
import com.quateren.notification.processor.util.ThreadUtil;
import com.quateren.notification.spi.Configurator;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Basic implementation of <code>com.quateren.notification.spi.Configurator</code>
 */
public class BasicConfigurator extends Configurator {
    
    /**
     * configuration property
     */
    Properties configProperties;
    
    /**
     * Constructor
     * @param propertyFilename property file name
     */
    public BasicConfigurator(String propertyFilename) {
        // configProperties is still null inside this constructor, so the file is always read here.
        initProperties(propertyFilename);
    }
    
    public BasicConfigurator(Properties properties) {
        this.configProperties = properties;
    } 
    
    /**
     * Loads the properties from the property file
     * @param propertyFilename property file name
     */
    public void initProperties(String propertyFilename) {
        // A second call keeps the properties already held and ignores the new file name.
        if (configProperties == null) {
            configProperties  = new Properties();
            // The stream is closed by try-with-resources; a missing or unreadable file only prints
            // a stack trace, leaving an empty or partly filled Properties rather than null, so
            // later lookups return null instead of throwing.
            try (FileInputStream in = new FileInputStream(propertyFilename)) {
                configProperties.load(in);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void configureLogging() {
        
        // AlertService.enqueue applies these two flags to the logger only around the queue call
        // and then turns both back on.
        AlertService.setDebugLogEnabled(getBooleanProperty("log.debug.enabled"));
        AlertService.setInfoLogEnabled(getBooleanProperty("log.info.enabled"));
    }

    /**
     * Filters properties belonging to the given category from <code>configProperties</code>
     *  and returns it.
     * @param category property name prefix, without the trailing dot
     * @return Properties with the category prefix stripped from the names
     */
    public Properties filterProperties(String category) {

        Properties props = new Properties();
        Set nameSet = configProperties.keySet();
        int catStrLength = category.length();
        
        Iterator nameIter = nameSet.iterator();
        while (nameIter.hasNext()) {
            String name = (String)nameIter.next();
            // The dot is required, so for category "mail" the key "mail.smtp.host" becomes
            // "smtp.host" (substring from 4 + 1), while "mailx.host" or a bare "mail" are skipped;
            // every key is cast to String.
            if (name.startsWith(category + ".")) {
                props.put(name.substring(catStrLength + 1), configProperties.getProperty(name));
            }
        }
        
        return props;
    }

    /**
     * Initializes <code>messageProcessor</code> with <code>messageQueue</code> instance, properties from <code>configProperties</code>
     *  and begins the <code>messageProcessor</code> thread.
     * 
     * @param messageProcessor messageProcessor
     * @param messageQueue MessageQueue instance
     */
    public void configureMessageProcessor(MessageProcessor messageProcessor, MessageQueue messageQueue) {
        
        QuaterenLogger.logInfo("Reconfiguring message processor");
        
        int pollingIntervalSeconds = getIntProperty("emailMessageProcessor.pollingIntervalSeconds");
        // Values under 1800 seconds only log an error and are still applied, e.g. 600 is logged
        // and then set.
        if (pollingIntervalSeconds < 1800) {
            QuaterenLogger.logError("The frequency of message processor is unduly high at every " + pollingIntervalSeconds + " seconds.");
        }
        messageProcessor.setPollingIntervalSeconds(pollingIntervalSeconds);
        
        messageProcessor.setAvgProcessingTimeSeconds(getIntProperty("emailMessageProcessor.avgProcessingTimeSeconds"));
        
        // Any processor whose method equals "email" (ignoring case) is cast to
        // EmailMessageProcessor.
        if (StringUtils.equalsIgnoreCase(messageProcessor.getMethod(), "email")) {
            boolean usePool = getBooleanProperty("mail.smtp.transport.pool");
            ((EmailMessageProcessor)messageProcessor).setUsePool(usePool);
        }
        
        messageProcessor.setMessageQueue(messageQueue);

        boolean messageProcessorEnabled = getBooleanProperty("messageProcessor.defaultConfiguration");
        if (messageProcessorEnabled) {
            if (!messageProcessor.isProcessingEnabled()) {
                messageProcessor.setProcessingEnabled(true);
            }
            
            // The thread is started only from the initialized or finished state, so reconfiguring
            // a processor that is already running does not start it a second time.
            if (messageProcessor.isInitialized() || messageProcessor.isFinished()) {
                ThreadUtil.run(messageProcessor);
            }
        }
        else {
            // When the default configuration flag is off, only the processing flag is cleared
            // here.
            messageProcessor.setProcessingEnabled(false);
        }
    }
 
    /**
     * Configures the <code>messageQueue</code>.
     * 
     * @param messageQueue  message queue
     */
    public void configureMessageQueue(MessageQueue messageQueue) {
        QuaterenLogger.logInfo("Reconfiguring message queue");
        
        int maxTrialCount = getIntProperty("message.maxTrialCount");
        messageQueue.setMaxTrialCount(maxTrialCount);
    }

    /**
     * Refreshes the alert type cache.
     * @param alertTypeCache cache to refresh
     */
    public void configureAlertTypeCache(AlertTypeCache alertTypeCache) {
        
        QuaterenLogger.logInfo("Refreshing alert type cache");
        
        // A new peer is created on every refresh and both maps are replaced, the name-to-id map
        // first; getAlertByName reads that map and then the alert map.
        AlertTypePeer alertTypePeer = new OracleAlertTypePeer();
        alertTypeCache.setAlertIdNameMap(alertTypePeer.getAlertIdNameMap());
        alertTypeCache.setAlertCacheMap(alertTypePeer.getAlertMap());
    }

    public String getProperty(String key) {
        return configProperties.getProperty(key);
    }

    public Properties getProperties() {
        // Returns the held object itself, so changes made by the caller are seen by later
        // configure steps.
        return configProperties;
    }

    public void setProperties(Properties configProperties) {
        this.configProperties = configProperties;
    }
}
