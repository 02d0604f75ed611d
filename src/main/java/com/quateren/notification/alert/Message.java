/*
 * Carries one notification: the alert it belongs to, its name, priority, delivery method, address
 * and parameter maps, text template and resolved text, and a disabled status code. Template
 * messages held by the alert type cache are cloned into per-send messages, the caller fills
 * templateParams, and preprocess resolves the text and every method parameter template through
 * TemplateHelper into methodParams. The address getters turn those parameters, and sender settings
 * read from configuration, into InternetAddress values through EmailUtil. The generation and
 * processing checks call back into AlertService, which judges this message by the cached template
 * of the same alert type and name.
 */
package com.quateren.notification.alert;

import com.quateren.notification.AlertService;
import com.quateren.notification.processor.util.EmailUtil;
import com.quateren.notification.spi.Configurator;
import com.quateren.notification.template.TemplateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;

/**
 * Class contains all the details of the message
 */


public class Message {

    /**
     * Message ID
     */
    Object messageId;
    
    /**
     * The alert this message belongs to
     */
    Alert alert; 
    
    /**
     * The message name from message template
     */
    String messageName; 
    
    /**
     * Priority of this message vis-a-vis other messages
     */
    int priority; 
    
    /**
     * The date when the message is created
     */
    Date creationDate; 
    
    /**
     * The date when the message expires
     */
    Date expiryDate;

    /**
     * method by which the alert is sent
     */
    String method; 
    
    /**
     * parameters pertaining to the method of sending the alert
     */
    HashMap methodParams;

    /**
     * Templates for constructing the parameters for the method
     */
    HashMap methodParamTemplates;

    /**
     * List of addresses
     */
    ArrayList toAddressList;
    
    /**
     * Template for the message text
     */
    String template;
    
    /**
     * Text to be sent in the alert
     */
    String text;
    
    /**
     * Parameters that go into the text
     */
    HashMap templateParams;

    /**
     * Type of template
     */
    String templateType; 

    /**
     * Indicates if this message is disabled
     */
    String disabledStatus;

    public static class MethodConstants {
        public static final String EMAIL = "email";
    }

    /**
     * Contains static members enumerating different statuses possible for an alert type
     */
    public static class StatusConstants {
        /**
         * AlertService treats "G" or "A" as generation disabled and "P" or "A" as processing
         * disabled, comparing without case; the enabled-email query in MessageCriterion excludes
         * 'P' and 'A'.
         */
        public static final String GENERATION_DISABLED = "G";
        public static final String PROCESSING_DISABLED = "P";
        public static final String NONE                = "N";
        public static final String ALL_DISABLED        = "A";
    }

    /**
     * Constructor
     * @param id message identifier
     * @param name message name
     * @param alertTypeId alert type id
     */
    public Message(Object id, String name, Object alertTypeId) {
        this.messageId = id;
        this.messageName = name;
        // Alert.getAlert hands out one shared instance per alert type id from a static map, so
        // messages of the same type point at the same Alert; a null id leaves alert null. This
        // constructor does not set disabledStatus, so it stays null and isEnabled reports false
        // until setDisabledStatus is called.
        this.alert = Alert.getAlert(alertTypeId);
        this.priority = 0;
        this.toAddressList = new ArrayList();
        this.methodParams = new HashMap();
        this.methodParamTemplates = new HashMap();
        this.templateParams = new HashMap();
    }

    /**
     * @param name name of the message
     * @param alert alert
     */
    public Message(String name, Alert alert) {
        this.messageName = name;
        this.alert = alert;
        this.priority = 0;
        this.toAddressList = new ArrayList();
        this.methodParams = new HashMap();
        this.methodParamTemplates = new HashMap();
        this.templateParams = new HashMap();
        // This constructor, used by clone, starts every message as enabled.
        this.disabledStatus = StatusConstants.NONE;
    }

    public String getMessageName() {
        return this.messageName;
    }

    public void setMessageName(String id) {
        this.messageName = id;
    }

    public String getMethod() {
        return this.method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getTemplate() {
        return this.template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public ArrayList getToAddressList() {
        return this.toAddressList;
    }

    public void setToAddressList(ArrayList addressList) {
        this.toAddressList = addressList;
    }

    /**
     * Adds a send to address into the address list corresponding to this message 
     * @param address to address
     */
    public void addToAddress(String address) {
        // Each address is kept twice: in toAddressList and in the "TO" method parameter that
        // getToAddresses reads; two calls with "a@x" and "b@x" leave both in each list.
        this.toAddressList.add(address);
        // The "TO" list is created on first use; if "TO" already holds a String set through
        // addMethodParam, the ArrayList cast below throws ClassCastException.
        if (methodParams.get("TO") == null) {
            this.methodParams.put("TO", new ArrayList());
        }
        ((ArrayList)(methodParams.get("TO"))).add(address);
    }

    public int getPriority() {
        return this.priority;
    }
    
    public void setPriority(int priority) {
        this.priority = priority;
    }
    
    public Alert getAlert() {
        return this.alert;
    }
    
    public void setAlert(Alert alert) {
        this.alert = alert;
    }
    
    public HashMap getMethodParams() {
        return this.methodParams;
    }

    public void setMethodParams(HashMap methodParams) {
        this.methodParams = methodParams;
    }

    public void addMethodParam(String paramName, Object paramValue) {
        // Overwrites any earlier value for the same name; preprocess relies on this to replace
        // parameters with their resolved form.
        this.methodParams.put(paramName, paramValue);
    }
    
    public Object getMethodParam(String paramName) {
        return this.methodParams.get(paramName);
    }

    public HashMap getMethodParamTemplates() {
        return methodParamTemplates;
    }

    public void setMethodParamTemplates(HashMap methodParamTemplates) {
        this.methodParamTemplates = methodParamTemplates;
    }

    public void addMethodParamTemplate(String paramName, Object paramValue) {
        this.methodParamTemplates.put(paramName, paramValue);
    }

    public Object getMethodParamTemplate(String paramName) {
        return this.methodParamTemplates.get(paramName);
    }

    public HashMap getMethodParamMap() {
        // Returns the same map as getMethodParams.
        return methodParams;
    }

    public HashMap getTemplateParams() {
        return templateParams;
    }

    public void setTemplateParams(HashMap textParams) {
        this.templateParams = textParams;
    }
    
    public void addTemplateParam(String paramName, Object paramValue) {
        this.templateParams.put(paramName, paramValue);
    }

    public Object getTemplateParam(String paramName) {
        return this.templateParams.get(paramName);
    }

    public void preprocess() {

        // Call after templateParams are filled and before reading getText or getSubject; both the
        // text and the parameter templates are resolved with the same templateType and parameters.
        text = TemplateHelper.resolveTemplate(templateType, template, templateParams);

        Set methodParamSet = getMethodParamTemplates().keySet();
        Iterator methodParamIter = methodParamSet != null ? methodParamSet.iterator() : null;
        while (methodParamIter != null && methodParamIter.hasNext()) {
            String methodParamKey = (String)methodParamIter.next();
            String methodParamTemplate = (String)getMethodParamTemplate(methodParamKey);
            String resolvedMethodParam = TemplateHelper.resolveTemplate(templateType, methodParamTemplate, templateParams);
            // Each resolved template is stored under its own key, so a "SUBJECT" or "TO" template
            // replaces any value already held there, including a list built by addToAddress;
            // template values are cast to String.
            addMethodParam(methodParamKey, resolvedMethodParam);
        }
    }

    public Object getMessageId() {
        return messageId;
    }

    public void setMessageId(Object messageId) {
        this.messageId = messageId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSubject() {
        // Set either by addMethodParam or by preprocess from a "SUBJECT" template.
        return (String)getMethodParam("SUBJECT");
    }

    public InternetAddress getFromAddress() {
        // Sender details come from configuration through the static Configurator accessor, not
        // from this message; getReplyToAddress follows the same pattern with the reply-to keys.
        String fromUserMailId = Configurator.getStringProperty("message.fromMailId");
        String fromUsername = Configurator.getStringProperty("message.fromUsername");

        InternetAddress fromAddress = EmailUtil.getInternetAddress(fromUserMailId, fromUsername);
        return fromAddress;
    }

    public InternetAddress getReplyToAddress() {
        String fromUserMailId = Configurator.getStringProperty("message.replyToMailId");
        String fromUsername = Configurator.getStringProperty("message.replyToUsername");
        
        InternetAddress fromAddress = EmailUtil.getInternetAddress(fromUserMailId, fromUsername);
        return fromAddress;
    }

    /**
     * Returns the addresses for the given type (TO, CC or BCC)
     * @param key method parameter holding the addresses
     * @return the addresses, or null if none are set
     */
    public InternetAddress[] getAddresses(String key) {
        Object address = methodParams.get(key);
        if (address == null) {
            return null;
        }
        ArrayList mailIdList = null, usernameList = null;
        // A list (as built by addToAddress) or a single String is accepted, and the same values
        // are passed as both mail ids and user names; any other type reaches EmailUtil as two
        // nulls.
        if (address instanceof ArrayList) {
            mailIdList = (ArrayList)address;
            usernameList = (ArrayList)address;
        }
        else if (address instanceof String) {
            mailIdList = new ArrayList();
            mailIdList.add(address);
            usernameList = new ArrayList();
            usernameList.add(address);
        }

        InternetAddress[] addresses = EmailUtil.getInternetAddresses(mailIdList, usernameList);
        return addresses;
    }

    public InternetAddress[] getToAddresses() {
        return getAddresses("TO");
    }

    public InternetAddress[] getCCAddresses() {
        return getAddresses("CC");
    }

    public InternetAddress[] getBCCAddresses() {
        return getAddresses("BCC");
    }

    public String getDisabledStatus() {
        return disabledStatus;
    }

    public void setDisabledStatus(String disabledStatus) {
        // Null and "" both become "N", so a message cleared this way counts as enabled.
        if (StringUtils.isEmpty(disabledStatus)) {
            this.disabledStatus = StatusConstants.NONE;
        }
        else {
            this.disabledStatus = disabledStatus;
        }
    }

    public boolean isGenerationDisabled() {
        // Requires getAlert() to be non-null; if the cache has no template for this alert type and
        // name, the result is false.
        return AlertService.isGenerationDisabled(this);
    }

    public boolean isProcessingDisabled() {
        return AlertService.isProcessingDisabled(this);
    }

    public boolean isEnabled() {
        // Checks only this object's own status, not the cached template, and ignores case, so "n"
        // also counts as enabled.
        return StringUtils.equalsIgnoreCase(disabledStatus, StatusConstants.NONE);
    }

    public Object clone() {
        // The clone shares the same Alert and the same methodParamTemplates map as the source, so
        // editing templates on one changes both; methodParams, templateParams, addresses, text,
        // dates and messageId start empty or null.
        Message cloneMessage = new Message(getMessageName(), getAlert());
        cloneMessage.setPriority(getPriority());
        cloneMessage.setMethod(getMethod());
        cloneMessage.setTemplateType(templateType);
        cloneMessage.setTemplate(getTemplate());
        cloneMessage.setDisabledStatus(getDisabledStatus());
        cloneMessage.setMethodParamTemplates(getMethodParamTemplates());
        return cloneMessage;
    }

    public String toString() {
        // The message name is printed under the label "id", and text, templateType, disabledStatus
        // and messageId are left out.
        return "<Message>\n" +
            "id:" + this.messageName + "\n" +
            "priority:" + this.priority + "\n" +
            "method:" + this.method + "\n" +
            "methodParams:" + this.methodParams + "\n" +
            "templateParams:" + this.templateParams + "\n" +
            "toAddressList:" + this.toAddressList + "\n" +
            "creationDate:" + this.creationDate + "\n" +
            "expiryDate:" + this.expiryDate + "\n" +
            "template:" + this.template + "\n" +
            "</Message>\n";
    }
}
