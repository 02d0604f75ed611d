/*
 * Builds HTML mail messages and sends them over SMTP, either on a transport that is connected and
 * closed for each send or on one borrowed from a shared static pool. The sendMessage overloads all
 * end in the six-argument one, with host, username and password read from properties. Pooled
 * transports are already connected when borrowed, so the pooled path skips connect and close.
 */
package com.quateren.notification.processor.util;

import com.quateren.logger.QuaterenLogger;
import com.quateren.notification.spi.Configurator;
import com.quateren.util.CommonUtils;
import com.sun.mail.smtp.SMTPMessage;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;

public class EmailUtil {
	
	/**
	 * Stays null until initSMTPTransportPool is called (by a processor whose usePool is set). Until
	 * then, borrowing returns null and returning does nothing.
	 */
	static GenericSMTPTransportPool smtpTransportPool;
	
	/**
	 * Each call replaces the shared pool with a new one whose factory reads the default SMTP
	 * properties at that moment.
	 */
	public static void initSMTPTransportPool(){
		smtpTransportPool = new GenericSMTPTransportPool();
	}
	
	/**
	 * Returns null when the pool is not set up or fails to hand out a transport, so callers must
	 * check before use.
	 */
	public static Transport borrowPooledSMTPTransport(){
		if( smtpTransportPool==null ){
			return null;
		}
		return smtpTransportPool.borrowSMTPTransport();
	}

	public static void returnPooledSMTPTransport(Transport transport){
		if( smtpTransportPool==null ){
			return;
		}
		smtpTransportPool.returnSMTPTransport(transport);
	}
	
	public static Message createMessage(String subject, String text,
			InternetAddress fromAddress, InternetAddress replyToAddress,
			InternetAddress[] toAddresses, InternetAddress[] ccAddresses,
			InternetAddress[] bccAddresses) throws MessagingException {
		return createMessage(getDefaultSession(), subject, text, fromAddress, replyToAddress, toAddresses, ccAddresses, bccAddresses);
	}
	
	/**
	 * Creates an html message ready to be sent using SMTP.
	 */
	public static Message createMessage(Session session, String subject, String text,
	InternetAddress fromAddress, InternetAddress replyToAddress,
	InternetAddress[] toAddresses, InternetAddress[] ccAddresses,
	InternetAddress[] bccAddresses) throws MessagingException {
		// A null session falls back to a new default session, so the message can still be built.
		if( session==null ){
			session = getDefaultSession();
		}
		Message msg = new SMTPMessage(session);
		
		if( fromAddress != null ){
			msg.setFrom(fromAddress);
		}
		if( replyToAddress != null ){
			msg.setReplyTo(new InternetAddress[]{replyToAddress});
		}
		// Null or empty recipient arrays are skipped, leaving that header unset; cc and bcc below
		// follow the same rule.
		if( toAddresses != null && toAddresses.length != 0 ){
			msg.addRecipients(Message.RecipientType.TO, toAddresses);
		}
		
		if( ccAddresses != null && ccAddresses.length != 0 ){
			msg.addRecipients(Message.RecipientType.CC, ccAddresses);
		}
		if( bccAddresses != null && bccAddresses.length != 0 ){
			msg.addRecipients(Message.RecipientType.BCC, bccAddresses);
		}

		// A blank subject leaves the Subject header unset rather than writing an empty one.
		if( StringUtils.isNotBlank(subject) ){
			msg.setSubject(subject);
		}

		// The date is stamped when the message is built, not when it is sent.
		msg.setSentDate(new Date());

		// If the desired charset is known, you can use setText(text, charset)
		if( StringUtils.isNotBlank(text) ){
			msg.setContent(text, "text/html");
		}

		// saveChanges updates the headers from the content set above; transport.sendMessage, used
		// when sending, does not do this itself.
		msg.saveChanges();
		QuaterenLogger.logDebug("ARAF::createMessage:msg="+msg);
		
		return msg;
	}
	
	/**
	 * usePool only decides whether to connect and close here; a pooled transport is expected to be
	 * connected already, since the pool factory connects it before handing it out.
	 */
	public static void sendMessage(Transport transport, Message message, boolean usePool, String smtpHost, String smtpUsername, String smtpPassword) throws NoSuchProviderException, MessagingException {
		QuaterenLogger.logDebug("ARAF::sendMessage:smtpHost="+smtpHost);
		QuaterenLogger.logDebug("ARAF::sendMessage:smtpUsername="+smtpUsername);
		QuaterenLogger.logDebug("ARAF::sendMessage:smtpPassword="+(smtpPassword==null ? null : "****"));
		// With no transport (none borrowed from the pool, or no smtp provider) the message fails.
		// With a null message nothing is sent and nothing is thrown.
		if( transport==null ){
			throw new MessagingException("ARAF::No SMTP transport to send with");
		}
		if( message!=null ){
			if( !usePool ){
				transport.connect(smtpHost, smtpUsername, smtpPassword);
			}
			// The finally block closes a per-send transport even when sending throws, so no
			// connection is left open; pooled transports stay open for reuse.
			try{
				transport.sendMessage(message, message.getAllRecipients());
			}finally{
				if( !usePool ){
					transport.close();
				}
			}
			QuaterenLogger.logDebug("ARAF::Message sent");
		}
	}
	
	public static void sendMessage(Transport transport, Message message, Properties smtpProperties) throws NoSuchProviderException, MessagingException {
		// This overload does not borrow from the pool, so when the flag is affirmative the given
		// transport must already be connected.
		String usePoolStr = (String)smtpProperties.getProperty("mail.smtp.transport.pool");
		boolean usePool = CommonUtils.isAffirmative(usePoolStr);
		sendMessage(transport, message, usePool, getSMTPHost(smtpProperties), getSMTPUsername(smtpProperties), getSMTPPassword(smtpProperties) );
	}
	
	public static void sendMessage(Transport transport, Message message, boolean usePool) throws NoSuchProviderException, MessagingException {
		Properties smtpProperties = getDefaultSMTPProperties(); 
		sendMessage(transport, message, usePool, getSMTPHost(smtpProperties), getSMTPUsername(smtpProperties), getSMTPPassword(smtpProperties) );
	}

	
	/**
	 * A pooled transport is null when the pool was never initialized, and the send then throws;
	 * otherwise a fresh transport from the default properties is connected and closed by the call
	 * below.
	 */
	public static void sendMessage(Message message, boolean usePool) throws NoSuchProviderException, MessagingException {
		Transport smtpTransport = null;
		if( usePool ){
			smtpTransport = borrowPooledSMTPTransport();
		}else{
			smtpTransport = getDefaultSMTPTransport();
		}
		try{
			sendMessage(smtpTransport, message, usePool);
		}finally{
			// a failed borrow gives null, which must not go into the pool
			if( usePool && smtpTransport!=null )
				returnPooledSMTPTransport(smtpTransport);
		}
	}
	
	public static void sendMessage(Message message) throws NoSuchProviderException, MessagingException {
		sendMessage(message, false);
	}

	public static Session getSession( Properties smtpProperties ){
		// A new session on each call, so the given properties always apply.
		return Session.getInstance(smtpProperties);
	}
	
	public static Session getDefaultSession( ){
		return getSession(getDefaultSMTPProperties());
	}
	
	/**
	 * Returns null, after logging the session properties, when the session has no smtp provider.
	 */
	public static Transport getSMTPTransport( Session session ){
		Transport transport = null;
		try {
			transport = session.getTransport("smtp");
		} catch (NoSuchProviderException e) {
			QuaterenLogger.logException(e, "ARAF::Session properties:"+session.getProperties());
		}
		return transport;  
	}
	
	public static Transport getSMTPTransport( Properties smtpProperties ){
		Transport transport = null;
		transport = getSMTPTransport(Session.getInstance(smtpProperties));
		return transport;  
	}

	/**
	 * get SMTP transport from default smtp properties
	 */
	public static Transport getDefaultSMTPTransport(){
		return getSMTPTransport(getDefaultSMTPProperties());
	}
	
	/**
	 * get smtp host name from default properties.
	 */
	public static String getDefaultSMTPHost(){
		return getSMTPHost(getDefaultSMTPProperties());
	}
	
	/**
	 * get smtp username from default properties.
	 */
	public static String getDefaultSMTPUsername(){
		return getSMTPUsername(getDefaultSMTPProperties());
	}
	
	/**
	 * get smtp password from default properties.
	 */
	public static String getDefaultSMTPPassword(){
		return getSMTPPassword(getDefaultSMTPProperties());
	}

	/**
	 * get smtp password from properties.
	 */
	public static String getSMTPPassword(Properties smtpProperties){
		return (String)smtpProperties.getProperty("mail.smtp.auth.password");
	}
	
	/**
	 * get smtp username from properties.
	 */
	public static String getSMTPUsername(Properties smtpProperties){
		return (String)smtpProperties.getProperty("mail.smtp.auth.username");
	}
	
	/**
	 * get smtp host name from properties.
	 */
	public static String getSMTPHost(Properties smtpProperties){
		return (String)smtpProperties.getProperty("mail.smtp.host");
	}
	
	/**
	 * Read on every call; each default-based helper here goes through this.
	 */
	public static Properties getDefaultSMTPProperties(){
		return Configurator.getDefaultConfigurator().getProperties();
	}

	/**
	 * Uses the display-name form when username is given, else the mail id alone; returns null when
	 * both are null or when building the address throws, after printing the stack trace.
	 */
	public static InternetAddress getInternetAddress(String userMailId,
			String username) {
		InternetAddress mailAddress = null;
		try {
			if (username != null) {
				mailAddress = new InternetAddress(userMailId, username);
			} else if (userMailId != null) {
				mailAddress = new InternetAddress(userMailId);
			}
		} catch (AddressException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return mailAddress;
	}

	/**
	 * Pairs ids and names by index, so 3 ids and 2 names give a third address built from its id
	 * only. A null mailIdList gives null, an empty one a zero-length array, and any slot may be
	 * null.
	 */
	public static InternetAddress[] getInternetAddresses(ArrayList mailIdList,
			ArrayList usernameList) {
		InternetAddress[] mailAddresses = null;
		if (mailIdList != null) {
			mailAddresses = new InternetAddress[mailIdList.size()];
			String mailId;
			String username;
			for (int i = 0; i < mailIdList.size(); i++) {
				mailId = (String) mailIdList.get(i);
				username = null;
				if (usernameList != null && i < usernameList.size()) {
					username = (String) usernameList.get(i);
				}
				mailAddresses[i] = getInternetAddress(mailId, username);
			}
		}
		return mailAddresses;
	}
	
}
