/*
 * Creates, connects and closes SMTP transports for a commons-pool pool, using one session and one
 * host, username and password fixed at construction. The pool calls makeObject for new transports,
 * activateObject before each borrow and destroyObject when discarding one.
 */
package com.quateren.notification.processor.util;

import java.util.Properties;

import javax.mail.Session;
import javax.mail.Transport;

import org.apache.commons.pool.PoolableObjectFactory;

public class SMTPTransportFactory implements PoolableObjectFactory {

	Session session;
	String smtpHost;
	String smtpUsername;
	String smtpPassword;

	public SMTPTransportFactory(Session session, String smtpHost,
			String smtpUsername, String smtpPassword) {
		this.session = session;
		this.smtpHost = smtpHost;
		this.smtpUsername = smtpUsername;
		this.smtpPassword = smtpPassword;
	}

	public SMTPTransportFactory(Properties smtpProperties) {
		this.session = EmailUtil.getSession(smtpProperties);
		this.smtpHost = EmailUtil.getSMTPHost(smtpProperties);
		this.smtpUsername = EmailUtil.getSMTPUsername(smtpProperties);
		this.smtpPassword = EmailUtil.getSMTPPassword(smtpProperties);
	}

	public SMTPTransportFactory() {
		this(EmailUtil.getDefaultSMTPProperties());
	}

	/**
	 * Returns an unconnected transport, or null when the session has no smtp provider; connecting
	 * is left to activateObject.
	 */
	public Object makeObject() throws Exception {
		Transport smtpTransport = EmailUtil.getSMTPTransport(session);
		return smtpTransport;
	}

	public void destroyObject(Object arg) throws Exception {
		if (arg == null || !(arg instanceof Transport)) {
			return;
		}
		Transport smtpTransport = (Transport) arg;
		smtpTransport.close();
	}

	public boolean validateObject(Object arg) {
		if (arg == null || !(arg instanceof Transport)) {
			return false;
		}
		Transport smtpTransport = (Transport) arg;
		return smtpTransport.isConnected();
	}

	/**
	 * Only a disconnected transport is connected, so one that is still open is reused as it is.
	 */
	public void activateObject(Object arg) throws Exception {
		if (arg == null || !(arg instanceof Transport)) {
			return;
		}
		Transport smtpTransport = (Transport) arg;
		if (!smtpTransport.isConnected()) {
			smtpTransport.connect(this.smtpHost, this.smtpUsername,
					this.smtpPassword);
		}
	}

	/**
	 * Does nothing, so returned transports stay connected for the next borrow.
	 */
	public void passivateObject(Object arg) throws Exception {
	}
}
