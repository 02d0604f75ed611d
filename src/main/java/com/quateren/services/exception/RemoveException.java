package com.quateren.services.exception;

public class RemoveException extends ServiceException {
	/**
	 * @param message - Message corresponding to the Remove Exception.
	 */
	public RemoveException( String message ) {
		super(message);
	}

	/**
	 * @param cause - cause which resulted in Remove Exception.
	 * @param message - Message corresponding to Remove Exception.
	 */
	public RemoveException( Throwable cause, String message ) {
		super(cause,message);
	}

	/**
	 * @param exceptionCode - code which uniquely identifies Remove Exception.
	 * @param message - Message corresponding to Remove Exception.
	 */
	public RemoveException( String exceptionCode, String message ) {
		this(null, exceptionCode, message);
	}

	/**
	 * @param cause - cause which resulted in Remove Exception.
	 * @param exceptionCode - code which uniquely identifies Remove Exception.
	 * @param message - Message corresponding to Remove Exception.
	 */
	public RemoveException( Throwable cause, String exceptionCode, String message ) {
		super(cause, exceptionCode, message);
	}
}
