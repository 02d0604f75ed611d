/*
 * Delivers queued messages as email. processMessage appends an HTML comment naming the processor
 * id to the message text, has EmailUtil build a mail message from the message's subject and
 * addresses, and sends it, optionally through an SMTP transport pool. Messaging exceptions are
 * logged and reported as a false result. The pool is initialised whenever a constructor or
 * setUsePool turns pooling on. The single-argument constructor leaves usePool false and does not
 * set messageCriterion.
 */
package com.quateren.notification.processor;

import com.quateren.logger.QuaterenLogger;
import com.quateren.notification.alert.Message;
import com.quateren.notification.alert.MessageCriterion;
import com.quateren.notification.processor.util.EmailUtil;

import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;

public class EmailMessageProcessor extends MessageProcessor {

	boolean usePool;
	
	/**
	 * Constructor for EmailMessageProcessor.
	 */
	public EmailMessageProcessor(int processorId) {
		super(processorId);
	}

	/**
	 * Constructor for EmailMessageProcessor.
	 */
	public EmailMessageProcessor(
		int processorId, int avgProcessingTime, int pollingIntervalSeconds, boolean usePool) {
		super(processorId, avgProcessingTime, pollingIntervalSeconds);
		this.usePool = usePool;
		// Only the pooling-capable constructors set the criterion that processQueue uses to select
		// messages. The three-argument constructor delegates here with pooling on.
		messageCriterion = MessageCriterion.getEnabledEmailMessageCriterion();
		if(this.usePool) {
			EmailUtil.initSMTPTransportPool();
		}
	}
	
	/**
	 * Constructor for EmailMessageProcessor.
	 */
	public EmailMessageProcessor(
		int processorId, int avgProcessingTime, int pollingIntervalSeconds) {
		this(processorId, avgProcessingTime, pollingIntervalSeconds, true);			
	}

	/**
	 * @see com.quateren.notification.processor.MessageProcessor#getMethod()
	 */
	public String getMethod() {
		return "email";
	}

	/**
	 * @see com.quateren.notification.processor.MessageProcessor#processMessage(Message)
	 */
	public boolean processMessage(Message messageObj) {
		boolean success = false;
		
		try {
			// tag the outgoing text with the id of the processor that sent it
			String processorInfo = "<!-- Processor id:" + processorId + "-->";
			String msgText =  messageObj.getText()+processorInfo;
			EmailUtil.sendMessage(
				EmailUtil.createMessage(messageObj.getSubject(),
					msgText, 
					messageObj.getFromAddress(), 
					messageObj.getReplyToAddress(),
					messageObj.getToAddresses(),
					messageObj.getCCAddresses(), 
					messageObj.getBCCAddresses()),
				usePool);
			// Reached only when both createMessage and sendMessage return without throwing.
			success = true;
			
		} catch (NoSuchProviderException e) {
			QuaterenLogger.logException(e, "ARAF::"+processorId+">>Error sending email::"+messageObj.getMessageId());
		} catch (MessagingException e) {
			QuaterenLogger.logException(e, "ARAF::"+processorId+">>Error sending email::"+messageObj.getMessageId());
		}
		return success;
	}

	public boolean isUsePool() {
		return usePool;
	}

	/**
	 * Turning the flag on builds the SMTP transport pool, as the pooled constructors do.
	 */
	public void setUsePool(boolean usePool) {
		// Initialises the pool only on a false-to-true change, so repeated calls with true do not
		// rebuild it. Turning pooling off leaves the pool untouched.
		if(usePool && !this.usePool) {
			EmailUtil.initSMTPTransportPool();
		}
		this.usePool = usePool;
	}

}
