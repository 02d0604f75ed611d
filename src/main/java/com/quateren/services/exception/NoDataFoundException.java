package com.quateren.services.exception;

/**
 * Raised when a lookup finds nothing. Handlers that catch ServiceException also catch this.
 */
public class NoDataFoundException extends ServiceException {
	public NoDataFoundException() {
		// Every no-arg instance carries the same fixed code and message pair.
		super("CORELIB-8", "corelib.exception.nodatafound");
	}
	
	/**
	 * @param message - Message corresponding to the NoDataFound Exception.
	 */
	public NoDataFoundException( String message ) {
		super(message);
	}

	/**
	 * @param cause - cause which resulted in NoDataFound Exception.
	 * @param message - Message corresponding to NoDataFound Exception.
	 */
	public NoDataFoundException( Throwable cause, String message ) {
		super(cause,message);
	}

	/**
	 * @param exceptionCode - code which uniquely identifies NoDataFound Exception.
	 * @param message - Message corresponding to NoDataFound Exception.
	 */
	public NoDataFoundException( String exceptionCode, String message ) {
		// Delegates with a null cause, so this form carries only a code and a message.
		this(null, exceptionCode, message);
	}

	/**
	 * @param cause - cause which resulted in NoDataFound Exception.
	 * @param exceptionCode - code which uniquely identifies NoDataFound Exception.
	 * @param message - Message corresponding to NoDataFound Exception.
	 */
	public NoDataFoundException( Throwable cause, String exceptionCode, String message ) {
		super(cause, exceptionCode, message);
	}
	
}
