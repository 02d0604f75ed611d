/*
 * Pools SMTP transports through commons-pool. Each constructor gives the pool a new
 * SMTPTransportFactory built from the default SMTP properties, and that factory creates transports
 * and connects them on borrow.
 */
package com.quateren.notification.processor.util;

import com.quateren.logger.QuaterenLogger;

import javax.mail.Transport;

import org.apache.commons.pool.impl.GenericObjectPool;

public class GenericSMTPTransportPool extends GenericObjectPool {

	public GenericSMTPTransportPool() {
		super(getSMTPTransportFactory());
	}

	public GenericSMTPTransportPool( int maxActive ) {
		super(getSMTPTransportFactory(), maxActive);
	}

	public GenericSMTPTransportPool( Config config ) {
		super(getSMTPTransportFactory(), config);
	}
	
	private static SMTPTransportFactory getSMTPTransportFactory(){
		return new SMTPTransportFactory();
	}
	
	/**
	 * Any failure, such as a connect error during activation, is logged and yields null.
	 */
	public Transport borrowSMTPTransport(){
		try {
			return (Transport)borrowObject();
		} catch (Exception e) {
			QuaterenLogger.logException(e, "ARAF::Exception in borrowing pooled SMTPtransport");
		}
		return null;
	}
	
	public void returnSMTPTransport(Transport transport){
		try {
			returnObject(transport);
		} catch (Exception e) {
			QuaterenLogger.logException(e, "ARAF::Exception in returning pooled SMTPtransport");
		}
	}
}
