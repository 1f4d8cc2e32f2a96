/*
 * Exception raised by activities, built from either a message or a wrapped cause.
 */
package com.weltaria.easypano;

import com.weltaria.easypano.exception.ApplicationException;

public class ActivityException extends ApplicationException {

	public ActivityException(String msg) {
		super(msg);
	}
	
	public ActivityException(Throwable throwable) {
		super(throwable);
	}

}
