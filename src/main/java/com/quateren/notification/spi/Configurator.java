package com.quateren.notification.spi;

import com.quateren.notification.alert.AlertTypeCache;
import com.quateren.notification.alert.MessageQueue;
import com.quateren.notification.processor.MessageProcessor;
import com.quateren.notification.processor.MessageProcessorFactory;
import com.quateren.util.CommonUtils;

import java.util.Properties;

/**
 * Configurator is used to initialize the alerting framework.
 * This is abstract class which needs to be subclassed to 
 * customize the alerting framework. You need to configure
 * <ul>
 * <li>Logging
 * <li>Alert Type Cache
 * <li>Message Queue
 * <li>Message Processor
 * </ul>
 * 
 * 
 *
 */
public abstract class Configurator {
  /**
   * Default Configurator
   */
  static Configurator defaultConfigurator;
  
  /**
   * Get the default configurator
   * 
   * @return
   */
  public static Configurator getDefaultConfigurator() {
    return defaultConfigurator;
  }
  
  /**
   * Set the default configurator
   * 
   * @param defaultConfigurator
   */
  public static void setDefaultConfigurator(Configurator defaultConfigurator) {
    // Must be set before getIntProperty, getBooleanProperty or getStringProperty is called, since
    // they dereference it without a null check.
    Configurator.defaultConfigurator = defaultConfigurator;
  }
  
  /**
   * configure configures the various components of the framework.
   * The order of configuration should be as follows
   * <ul>
   * <li>Logging
   * <li>Alert Type Cache
   * <li>Message Queue
   * <li>Message Processor
   * </ul>
   *
   */
  public void configure() {
    // Components are created before any hook runs, so the hooks configure these instances rather
    // than supply their own.
    MessageQueue messageQueue = new MessageQueue();
    MessageProcessor messageProcessor = MessageProcessorFactory.getEmailMessageProcessor("default");
    AlertTypeCache alertTypeCache = new AlertTypeCache();

    configureLogging();
    // Each default is registered right after its hook, so configureMessageQueue and
    // configureMessageProcessor can already read the default alert type cache, and the processor
    // hook can also read the default queue.
    configureAlertTypeCache(alertTypeCache);
    AlertTypeCache.setDefaultAlertTypeCache(alertTypeCache);
    configureMessageQueue(messageQueue);
    MessageQueue.setDefaultMessageQueue(messageQueue);
    configureMessageProcessor(messageProcessor, messageQueue);
  }

  /**
   * configureLogging - Implementer should configure the Logging system
   */
  public abstract void configureLogging();
  
  /**
   * configureAlertTypeCache - Implementer should configure the alert type cache
   * @param alertTypeCache
   */
  public abstract void configureAlertTypeCache(AlertTypeCache alertTypeCache);
  
  /**
   * configureMessageQueue - Implementer should configure the message queue
   * @param messageQueue
   */
  public abstract void configureMessageQueue(MessageQueue messageQueue);
 
  /**
   * configureMessageProcessor - Implementer should configure the message processor
   * @param messageProcessor
   * @param messageQueue
   */
  public abstract void configureMessageProcessor(MessageProcessor messageProcessor, MessageQueue messageQueue);
  
  /**
   * getProperty returns the property configured in configurator
   * @param name
   * @return
   */
  public abstract String getProperty(String name);

  /**
   * getProperties return Properties configured for configurator
   * 
   * @return Properties object
   */
  public abstract Properties getProperties();

  /**
   * getIntProperty returns int value of int property configured in configurator
   * @param name
   * @return
   */
  public static int getIntProperty(String name) {
    String propValueStr = defaultConfigurator.getProperty(name);
    // An absent property yields 1, not 0, and a non-numeric value throws NumberFormatException.
    int propValue = 1;
    if (propValueStr != null) {
      propValue = Integer.parseInt(propValueStr);
    }
    return propValue;
  }
  
  /**
   * getBooleanProperty returns boolean value of boolean property configured in configurator
   * 
   * @param name
   * @return
   */
  public static boolean getBooleanProperty(String name) {
    String propValueStr = defaultConfigurator.getProperty(name);
    // An absent property yields false; otherwise CommonUtils.isAffirmative decides.
    boolean propValue = false;
    if (propValueStr != null) {
      propValue = CommonUtils.isAffirmative(propValueStr);
    }
    return propValue;
  }
  
  /**
   * getStringProperty
   * @param name
   * @return
   */
  public static String getStringProperty(String name) {
    return defaultConfigurator.getProperty(name);
  }
  
}
