/*
 * Base service-layer exception whose four constructors pass a message, an optional cause and an
 * optional exception code to BaseException; the code-only form forwards a null cause.
 */
package com.quateren.services.exception;

import com.quateren.domain.exception.BaseException;

public class ServiceException extends BaseException {

	   public ServiceException( String message ) {
	        super(message);
	   }

	   public ServiceException( Throwable cause, String message ) {
	        super(cause,message);
	   }

	   public ServiceException( String exceptionCode, String message ) {
	        this(null, exceptionCode, message);
	    }

	   public ServiceException( Throwable cause, String exceptionCode, String message ) {
	        super(cause, exceptionCode, message);
	   }

}
