package com.quateren.services.exception;

import com.quateren.domain.exception.BaseException;

/**
 * Extends BaseException directly, not ServiceException, so handlers that catch ServiceException do
 * not catch this exception. It must be caught separately or as BaseException.
 */
public class ServiceLocatorException extends BaseException {
	
	/**
	 * <b>Synopsis</b>:
	 * Public constructor which provides the signature of the 
	 * <code>ServiceLocatorException</code> exception. This signature  
	 * allows for passing a simple message back to the caller.
	 *  
	 * @param message
	 * 		A String representing the reason why the exception was thrown
	 *
	 */
	public ServiceLocatorException( String message ) {
		super( message );
	}// End of ServiceLocatorException( String ) signature.
	
	
	/**
	 * <b>Synopsis</b>:
	 * Public constructor which provides the signature of the 
	 * <code>ServiceLocatorException</code> exception. This signature  
	 * allows for passing a simple message and a thrown exception back 
	 * to the caller owner of the exception.
	 * 
	 * @param cause
	 * 		A Throwable representing the reason why the exception was thrown  
	 * @param message
	 * 		A String representing the reason why the exception was thrown
	 *
	 */
	public ServiceLocatorException( Throwable cause, String message ) {
		super( cause, message );
	}// End of ServiceLocatorException( Throwable, String ) signature.
	
	public ServiceLocatorException( String exceptionCode, String message ) {
        // Delegates with a null cause, so this form carries only a code and a message.
        this(null, exceptionCode, message);
    }
	
	public ServiceLocatorException( Throwable cause, String exceptionCode, String message ) {
        super(cause, exceptionCode, message);
	}

}// End of ServiceLocatorException class.
