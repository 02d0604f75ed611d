package com.quateren.notification.alert;

import com.quateren.notification.alert.conf.MessageQueuePeer;
import com.quateren.notification.processor.MessageProcessor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Front end for the message queue. Each insert goes to the peer first, and then every registered
 * listener is called with the message. A process-wide default instance is kept in a static field.
 */
public class MessageQueue {
    
	//ListenerList
	ArrayList listenerList = new ArrayList();
	
	//MessageQueue Peer
	MessageQueuePeer messageQueuePeer = new MessageQueuePeer();
	
    //Maximum Trial Count
    int maxTrialCount;
    
    /**
     * Inserts the given message into the queue.
     * 
     * @param messageObj
     * 
     */
    public boolean enqueue(Message messageObj){
        if (messageObj == null){
            return false;
        }        
        boolean success = false;
        success = messageQueuePeer.insert(messageObj);
        // Listeners run only when the insert succeeded. By now the peer has given the message
        // its new message id.
        if (success){
            callListeners(messageObj);
        }
        return success;
    }    
    
    /**
     * Each named message of the alert is enqueued on its own. The map goes from message name to
     * the Boolean that enqueue returned. A null name list gives an empty map. A name with no
     * message maps to false, because enqueue(null) returns false.
     */
    public HashMap enqueue(Alert alertObj){
        if (alertObj == null){
            return null;
        }    
        HashMap resultMap = new HashMap();
        
        ArrayList messageNameList = alertObj.getMessageNameList();
        
        for(int i=0; messageNameList != null && i<messageNameList.size(); i++){
            String messageName = (String) messageNameList.get(i);
            Message messageObj = alertObj.getMessage(messageName);
            resultMap.put(messageName, enqueue(messageObj));
        }
        return resultMap;
    }
    
    /**
     * Locks a specific message
     * @param messageObj
     * @param lockId
     * @param durationSeconds
     */
    public boolean lockMessage(Message messageObj, int lockId, int durationSeconds){
        // True only when the stored LOCKID equals lockId after the conditional update.
        return messageQueuePeer.lockMessage(messageObj, lockId, durationSeconds);
    }
    
    /**
     * Marks a message as processed; sets success to true or false.
     * @param messageObj
     * @param processorId
     * @param success
     */
    public boolean markProcessed(Message messageObj, int processorId, boolean success){
        return messageQueuePeer.markProcessed(messageObj, processorId, success);
    }
    
    /**
     * Adds the listener Alert Processor which will be called whenever any messages are inserted.
     * 
     * @param alertProcessor
     */
    public void addListener(MessageProcessor alertProcessor){
        if (alertProcessor != null){
            listenerList.add(alertProcessor);
        }
    }    
    
    /**
     * Invokes the process method of the listening alert processors.
     * This should be called only after the Message or the collection of messages (Alert) 
     * have been properly queued.
     * 
     * @param messageObj
     */
    private void callListeners(Message messageObj){
        for(int i=0; listenerList != null && i<listenerList.size(); i++){
            MessageProcessor alertProcessor = (MessageProcessor) listenerList.get(i);
            alertProcessor.processMessage(messageObj);
        }
    }    
    
    /**
     * The result may be null when the peer's query returns null. Otherwise it holds at most
     * numMessages entries.
     */
    public Message[] getMessageList(MessageCriterion criterion, int numMessages){
        Message[] messageList = null;
        messageList = messageQueuePeer.getMessages(criterion, numMessages);
        return messageList;
    }    
    
    /**
     * Returns the default message queue that can be used for all alert operations.
     */
    public static MessageQueue getDefaultMessageQueue(){
        return defaultMessageQueue;
    }
    
    /**
     * Sets the alert queue that can be used by other classes to retrieve queued alerts.
     * 
     * @param messageQueue
     */
    public static void setDefaultMessageQueue(MessageQueue messageQueue){
        defaultMessageQueue = messageQueue;
    }
    
    /**
     * The SQL filters in the peer read their trial limit from the message.maxTrialCount property,
     * not from this field.
     */
    public int getMaxTrialCount(){
        return maxTrialCount;
    }
    
    public void setMaxTrialCount(int maxTrialCount){
        this.maxTrialCount = maxTrialCount;
    }
    
    
    public void archive(MessageCriterion criterion){
        messageQueuePeer.archive(criterion);
    }
    
    private static MessageQueue defaultMessageQueue;
}
