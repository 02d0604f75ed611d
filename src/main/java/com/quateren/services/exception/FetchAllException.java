package com.quateren.services.exception;

/**
 * Raised when fetching a collection of entities fails. Handlers that catch ServiceException also
 * catch this.
 */
public class FetchAllException extends ServiceException {
	/**
	 * @param message - Message corresponding to the FetchAll Exception.
	 */
	public FetchAllException( String message ) {
		super(message);
	}

	/**
	 * @param cause - cause which resulted in FetchAll Exception.
	 * @param message - Message corresponding to FetchAll Exception.
	 */
	public FetchAllException( Throwable cause, String message ) {
		super(cause,message);
	}

	/**
	 * @param exceptionCode - code which uniquely identifies FetchAll Exception.
	 * @param message - Message corresponding to FetchAll Exception.
	 */
	public FetchAllException( String exceptionCode, String message ) {
		// Delegates with a null cause, so this form carries only a code and a message.
		this(null, exceptionCode, message);
	}

	/**
	 * @param cause - cause which resulted in FetchAll Exception.
	 * @param exceptionCode - code which uniquely identifies FetchAll Exception.
	 * @param message - Message corresponding to FetchAll Exception.
	 */
	public FetchAllException( Throwable cause, String exceptionCode, String message ) {
		super(cause, exceptionCode, message);
	}
}
