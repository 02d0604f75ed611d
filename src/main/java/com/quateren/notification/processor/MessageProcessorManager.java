/*
 * Keeps a static set of registered processors and stops them all by clearing each one's
 * processingEnabled flag, which its loop notices after the current sleep and pass.
 */
package com.quateren.notification.processor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class MessageProcessorManager {

	private static Set messageProcessorRegistry = Collections.synchronizedSet(new HashSet());
	
	/** Adds the MessageProcessor to the registry.
	 * 
	 */
	public static void register(MessageProcessor messageProcessor) {	
		messageProcessorRegistry.add(messageProcessor);
	}
	
	
	public static void stopAll() {
		// Iterating a synchronized set requires holding its lock, so a concurrent register cannot
		// disturb the iteration.
		synchronized (messageProcessorRegistry) {
		Iterator procIter = messageProcessorRegistry != null ? messageProcessorRegistry.iterator() : null;
		while (procIter != null && procIter.hasNext()) {
			MessageProcessor messageProcessor = (MessageProcessor) procIter.next();
			messageProcessor.setProcessingEnabled(false);
		}
		}
	}
	

}
