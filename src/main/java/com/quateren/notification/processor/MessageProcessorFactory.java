/*
 * Keeps one EmailMessageProcessor per key in a static synchronized map. Each is created on first
 * request, with an id from a database sequence, and registered with MessageProcessorManager.
 */
package com.quateren.notification.processor;

import com.quateren.dboperations.util.QueryRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MessageProcessorFactory {

	private static Map messageProcessorMap = Collections.synchronizedMap(new HashMap());
	
	private static MessageProcessor getMessageProcessor(Object key) {
		return (MessageProcessor)messageProcessorMap.get(key);
	}
	
	public static MessageProcessor getEmailMessageProcessor(String key) {
		// Holding the map's lock across lookup and insert gives two callers with the same key the
		// same processor and draws only one id.
		synchronized (messageProcessorMap) {
		MessageProcessor messageProcessor = getMessageProcessor(key);
		if(messageProcessor == null) {
			messageProcessor = new EmailMessageProcessor(getNextProcessorId());
			messageProcessorMap.put(key, messageProcessor);
			MessageProcessorManager.register(messageProcessor);
		}
		return messageProcessor;
		}
	}
	
	/**
	 * selects next val from a sequence in DB
	 */
	public static int getNextProcessorId() {
		int processorId = QueryRunner.selectNextVal("ARAFPROCESSORIDSEQUENCE");
		return processorId;
	}

}
