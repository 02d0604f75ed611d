package com.quateren.services.exception;

/**
 * Signals a conflicting concurrent change during update or remove. Handlers that catch
 * ServiceException also catch this.
 */
public class OptimisticConcurrencyException extends ServiceException {
	
	public OptimisticConcurrencyException() {
		// Every no-arg instance carries the same fixed code and message pair, distinct from the
		// no-data code.
		super("CORELIB-7", "corelib.exception.optimisticconcurrency");
		
	}
	
	/**
	 * @param message - Message corresponding to the OptimisticConcurrency Exception.
	 */
	public OptimisticConcurrencyException( String message ) {
		super(message);
	}

	/**
	 * @param cause - cause which resulted in OptimisticConcurrency Exception.
	 * @param message - Message corresponding to OptimisticConcurrency Exception.
	 */
	public OptimisticConcurrencyException( Throwable cause, String message ) {
		super(cause,message);
	}

	/**
	 * @param exceptionCode - code which uniquely identifies OptimisticConcurrency Exception.
	 * @param message - Message corresponding to OptimisticConcurrency Exception.
	 */
	public OptimisticConcurrencyException( String exceptionCode, String message ) {
		// Delegates with a null cause, so this form carries only a code and a message.
		this(null, exceptionCode, message);
	}

	/**
	 * @param cause - cause which resulted in OptimisticConcurrency Exception.
	 * @param exceptionCode - code which uniquely identifies OptimisticConcurrency Exception.
	 * @param message - Message corresponding to OptimisticConcurrency Exception.
	 */
	public OptimisticConcurrencyException( Throwable cause, String exceptionCode, String message ) {
		super(cause, exceptionCode, message);
	}
	
}
