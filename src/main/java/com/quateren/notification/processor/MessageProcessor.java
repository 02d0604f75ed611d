/*
 * Runs a polling loop that sleeps and then drains a batch of messages from a MessageQueue.
 * Subclasses supply the delivery method and processMessage. processQueue fetches up to 100
 * messages matching messageCriterion, skips disabled ones, locks each for this processor, records
 * the outcome with markProcessed and finally archives the queue. run moves state between SLEEPING
 * and RUNNING and ends as FINISHED once processingEnabled is false after a pass; the volatile
 * fields let the loop see a stop requested from another thread. processQueue does nothing until a
 * queue is set through setMessageQueue.
 */
package com.quateren.notification.processor;

import com.quateren.logger.QuaterenLogger;
import com.quateren.notification.AlertService;
import com.quateren.notification.alert.Message;
import com.quateren.notification.alert.MessageCriterion;
import com.quateren.notification.alert.MessageQueue;
import com.quateren.notification.processor.util.ThreadUtil;

/**
 * Processes queued messages.
 */
public abstract class MessageProcessor implements Runnable {


	/**
	 * Integer codes held in the state field and tested by the is... methods.
	 */
	public static class StateConstants {

		public static final int INITIALIZED = 0;
		public static final int RUNNING = 1;
		public static final int WAITING = 2;
		public static final int SLEEPING = 3;
		public static final int FINISHED = 10;
		
	}
	
	protected MessageCriterion messageCriterion;
	protected MessageQueue messageQueue;
	
	protected int processorId;	
	protected int avgProcessingTimeSeconds;
	protected int pollingIntervalSeconds;
	/**
	 * Volatile so that a change made by another thread, such as MessageProcessorManager.stopAll,
	 * is seen by the loop in run.
	 */
	protected volatile boolean processingEnabled;
	protected volatile int state;
	/**
	 * Constructor for MessageProcessor.
	 * The polling interval is never less than 180 seconds.
	 */
	public MessageProcessor(int processorId, int avgProcessingTime, int pollingIntervalSeconds) {
		super();
		this.processorId = processorId;
		this.avgProcessingTimeSeconds = avgProcessingTime;
		// A request for 30 seconds becomes 180, while 300 stays 300. setPollingIntervalSeconds
		// does not apply this floor.
		this.pollingIntervalSeconds = pollingIntervalSeconds < 180 ? 180 : pollingIntervalSeconds;
		this.processingEnabled = true;
		this.state = StateConstants.INITIALIZED;
	}

	/**
	 * Constructor for MessageProcessor.
	 * default values 5, 30
	 */
	public MessageProcessor(int processorId) {
		// Because of the floor in the three-argument constructor, the 30 given here becomes a
		// 180-second polling interval.
		this(processorId, 5, 30);
	}

	public abstract String getMethod();

	public abstract boolean processMessage(Message messageObj);

	/**
	 * Fetches a batch of messages, locks and processes each one,
	 * then archives the queue.
	 */
	public void processQueue() {

		if (messageQueue == null) return;
		
		QuaterenLogger.logDebug("Fetching the message list");
		// A null result is treated as an empty batch by the loop condition below.
		Message[] messageList = messageQueue.getMessageList(messageCriterion, 100);

		int processedCount = 0;
		int successCount = 0;
		QuaterenLogger.logDebug("Length of the message queue selected:"+(messageList == null ? 0 : messageList.length));
		for (int i = 0; messageList != null && i < messageList.length; ++i) {
			Message messageObj = messageList[i];
			if (messageObj.isProcessingDisabled())
				continue;

			QuaterenLogger.logDebug("ARAF::"+processorId+">>processQueue::Locking message::"+messageObj.getMessageId());
			// Passes this processor's id and avgProcessingTimeSeconds to the queue. A false result
			// skips the message without processing or marking it.
			boolean lockSuccess = messageQueue.lockMessage(messageObj, processorId, avgProcessingTimeSeconds);
			if(!lockSuccess)
			{
				QuaterenLogger.logDebug("Failed to lock :"+messageObj.getMessageId()+":skipping");
				continue;
			}
			
			boolean processingSuccess = false;
			QuaterenLogger.logDebug("Obtained lock :"+messageObj.getMessageId()+":Processing now");
			
			processingSuccess = processMessage(messageObj);
			   
            QuaterenLogger.logDebug("ARAF::"+processorId+">>processQueue::Message "+messageObj.getMessageId()+" proccess success::"+processingSuccess);
			// Marked with its outcome whether or not processing succeeded, and counted in
			// processedCount either way.
			messageQueue.markProcessed(messageObj, processorId, processingSuccess);
			++processedCount;
			if (processingSuccess) ++successCount;
			// The index counts skipped entries too, so progress is logged at i = 0, 20, 40 and so
			// on, and only if the message at that index was processed.
			if (i % 20 == 0) {
				QuaterenLogger.logDebug("ARAF::"+processorId+">>processQueue:"+ "processedCount=" + processedCount);
				QuaterenLogger.logDebug("ARAF::"+processorId+">>processQueue:"+ "successCount=" + successCount);
				
			}
		}
		// Archiving runs after every pass that had a queue, even when nothing was fetched.
		messageQueue.archive(null);
		
		QuaterenLogger.logInfo("ARAF::"+processorId+">>processQueue:"+ "processedCount=" + processedCount);
		QuaterenLogger.logInfo("ARAF::"+processorId+">>processQueue:"+ "successCount=" + successCount);
	}
	
	
	/**
	 * Runs processMessage through ThreadUtil and returns its result.
	 */
	protected boolean processMessageInThread(final Message messageObj) {
		// The anonymous Runnable stores the message, hands itself to ThreadUtil.run and then reads
		// success. The result reflects processMessage only if ThreadUtil.run has run it before
		// returning; otherwise the initial false is returned.
		return new Runnable() {
			
			Message _messageObj;
			boolean success = false;
			public boolean process (Message msgObj) {
				_messageObj = msgObj;
				ThreadUtil.run (this);
				return success;
			}
			
			public void run() {
				success = processMessage(_messageObj);
			}
		}.process(messageObj);
	}

	/**
	 * The main thread loop for processing the queue
	 */
	public void run() {

		setState(MessageProcessor.StateConstants.RUNNING);
		while (true) {
			try {
				 
                QuaterenLogger.logInfo("ARAF::"+processorId+">>processQueue:"+ "going to sleep for seconds" + pollingIntervalSeconds);
                setState(MessageProcessor.StateConstants.SLEEPING);
                // Sleeping comes first, so the first pass starts a full interval after run begins.
                // An interrupt is logged and the pass starts early.
                Thread.sleep(pollingIntervalSeconds * 1000);
			} catch (InterruptedException e) {
				QuaterenLogger.logError("ARAF::MessageProcessor:run()", e);
			}

            
			setState(MessageProcessor.StateConstants.RUNNING);
			QuaterenLogger.logInfo("ARAF::START()::processQueue");
			if (isProcessingEnabled()) {
				// Debug and info logging for the pass follow the AlertService settings.
				QuaterenLogger.setDebugEnabled(AlertService.isDebugLogEnabled());
				QuaterenLogger.setInfoEnabled(AlertService.isInfoLogEnabled());
				processQueue();
				// Make sure debug logging is always ON after each run.
				QuaterenLogger.setDebugEnabled(true);
				QuaterenLogger.setInfoEnabled(true);
			}

			// Checked after the pass, so disabling during sleep or processing stops the loop here;
			// this is the only break out of the loop.
			if (!isProcessingEnabled()) {
				QuaterenLogger.logInfo("ARAF::QUIT()::processing disabled");
                setState(MessageProcessor.StateConstants.FINISHED);
				break;
			}

			QuaterenLogger.logInfo("ARAF::DONE()::processQueue");
		}
	}

	/**
	 * @return Returns the avgProcessingTimeSeconds.
	 */
	public int getAvgProcessingTimeSeconds() {
		return avgProcessingTimeSeconds;
	}
	/**
	 * @param avgProcessingTime The avgProcessingTimeSeconds to set.
	 */
	public void setAvgProcessingTimeSeconds(int avgProcessingTime) {
		this.avgProcessingTimeSeconds = avgProcessingTime;
	}
	/**
	 * @return Returns the pollingIntervalSeconds.
	 */
	public int getPollingIntervalSeconds() {
		return pollingIntervalSeconds;
	}
	/**
	 * @param pollingIntervalSeconds The pollingIntervalSeconds to set.
	 */
	public void setPollingIntervalSeconds(int pollingIntervalSeconds) {
		this.pollingIntervalSeconds = pollingIntervalSeconds;
	}
	/**
	 * @return Returns the processorId.
	 */
	public int getProcessorId() {
		return processorId;
	}
	/**
	 * @param processorId The processorId to set.
	 */
	public void setProcessorId(int processorId) {
		this.processorId = processorId;
	}
	/**
	 * @return Returns the messageCriterion.
	 */
	public MessageCriterion getMessageCriterion() {
		return messageCriterion;
	}
	/**
	 * @param messageCriterion The messageCriterion to set.
	 */
	public void setMessageCriterion(MessageCriterion messageCriterion) {
		this.messageCriterion = messageCriterion;
	}
	/**
	 * @return Returns the messageQueue.
	 */
	public MessageQueue getMessageQueue() {
		return messageQueue;
	}
	/**
	 * @param messageQueue The messageQueue to set.
	 */
	public void setMessageQueue(MessageQueue messageQueue) {
		this.messageQueue = messageQueue;
	}
	
	/**
	 * @return processingEnabled
	 */
	public boolean isProcessingEnabled() {
		return processingEnabled;
	}

	/**
	 * @param processingEnabled processingEnabled to set
	 */
	public void setProcessingEnabled(boolean processingEnabled) {
		this.processingEnabled = processingEnabled;
		// If the loop is not RUNNING, for instance sleeping or never started, the state becomes
		// FINISHED at once. A running loop sets FINISHED itself when it reaches the check after
		// its pass.
		if(!isProcessingEnabled() && !isRunning()) {
			setState(StateConstants.FINISHED);			
		}	
	}

	/**
	 * @return Returns the state.
	 */
	public int getState() {
		return state;
	}

	/**
	 * @param state The state to set.
	 */
	public void setState(int state) {
		this.state = state;
	}

	public boolean isInitialized() {
		return getState() == StateConstants.INITIALIZED;
	}
	
	public boolean isRunning() {
		return getState() == StateConstants.RUNNING;
	}
	
	public boolean isWaiting() {
		return getState() == StateConstants.WAITING;
	}	
	
	public boolean isSleeping() {
		return getState() == StateConstants.SLEEPING;
	}
	
	public boolean isFinished() {
		return getState() == StateConstants.FINISHED;
	}
	/**
	 * Returns the name of this MessageProcessor
	 */
	public String toString() {
		// For example "com.quateren.notification.processor.EmailMessageProcessor_7".
		return getClass().getName()+"_"+this.getProcessorId();
	}
}
