package com.quateren.services.exception;

/**
 * Raised when fetching an entity fails. Handlers that catch ServiceException also catch this.
 */
public class FetchException extends ServiceException {
	/**
	 * @param message - Message corresponding to the Fetch Exception.
	 */
	public FetchException( String message ) {
		super(message);
	}

	/**
	 * @param cause - cause which resulted in Fetch Exception.
	 * @param message - Message corresponding to Fetch Exception.
	 */
	public FetchException( Throwable cause, String message ) {
		super(cause,message);
	}

	/**
	 * @param exceptionCode - code which uniquely identifies Fetch Exception.
	 * @param message - Message corresponding to Fetch Exception.
	 */
	public FetchException( String exceptionCode, String message ) {
		// Delegates with a null cause, so this form carries only a code and a message.
		this(null, exceptionCode, message);
	}

	/**
	 * @param cause - cause which resulted in Fetch Exception.
	 * @param exceptionCode - code which uniquely identifies Fetch Exception.
	 * @param message - Message corresponding to Fetch Exception.
	 */
	public FetchException( Throwable cause, String exceptionCode, String message ) {
		super(cause, exceptionCode, message);
	}
}
