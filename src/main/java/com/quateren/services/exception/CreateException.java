package com.quateren.services.exception;

/**
 * Raised when creating an entity fails. Handlers that catch ServiceException also catch this.
 */
public class CreateException extends ServiceException {
	/**
	 * @param message - Message corresponding to the Create Exception.
	 */
	public CreateException( String message ) {
		super(message);
	}

	/**
	 * @param cause - cause which resulted in Create Exception.
	 * @param message - Message corresponding to Create Exception.
	 */
	public CreateException( Throwable cause, String message ) {
		super(cause,message);
	}

	/**
	 * @param exceptionCode - code which uniquely identifies Create Exception.
	 * @param message - Message corresponding to Create Exception.
	 */
	public CreateException( String exceptionCode, String message ) {
		// Delegates with a null cause, so this form carries only a code and a message.
		this(null, exceptionCode, message);
	}

	/**
	 * @param cause - cause which resulted in Create Exception.
	 * @param exceptionCode - code which uniquely identifies Create Exception.
	 * @param message - Message corresponding to Create Exception.
	 */
	public CreateException( Throwable cause, String exceptionCode, String message ) {
		super(cause, exceptionCode, message);
	}
}
