package com.weltaria.easypano.exception;

/**
 * Unchecked base of the app's own exceptions, so that service and activity code may throw them
 * without declaring them.
 */
public class ApplicationException extends RuntimeException {

	public ApplicationException(String detailMessage) {
		super(detailMessage);
	}

	public ApplicationException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ApplicationException(Throwable throwable) {
		super(throwable);
	}

}
