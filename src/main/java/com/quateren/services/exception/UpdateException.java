package com.quateren.services.exception;

/**
 * Raised when updating an entity fails. Handlers that catch ServiceException also catch this.
 */
public class UpdateException extends ServiceException {
	/**
	 * @param message - Message corresponding to the Update Exception.
	 */
	public UpdateException( String message ) {
		super(message);
	}

	/**
	 * @param cause - cause which resulted in Update Exception.
	 * @param message - Message corresponding to Update Exception.
	 */
	public UpdateException( Throwable cause, String message ) {
		// Updates that fail because of a concurrent change are declared separately as
		// OptimisticConcurrencyException.
		super(cause,message);
	}

	/**
	 * @param exceptionCode - code which uniquely identifies Update Exception.
	 * @param message - Message corresponding to Update Exception.
	 */
	public UpdateException( String exceptionCode, String message ) {
		// Delegates with a null cause, so this form carries only a code and a message.
		this(null, exceptionCode, message);
	}

	/**
	 * @param cause - cause which resulted in Update Exception.
	 * @param exceptionCode - code which uniquely identifies Update Exception.
	 * @param message - Message corresponding to Update Exception.
	 */
	public UpdateException( Throwable cause, String exceptionCode, String message ) {
		super(cause, exceptionCode, message);
	}
}
