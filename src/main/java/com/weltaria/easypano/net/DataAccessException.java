/*
 * Wraps a data-access failure with a negative status code that separates I/O, JSON, encoding and
 * server-side errors. Constructors given no code leave statusCode at 0, except the cause-only one,
 * which records EXCEPTION_IO.
 */
package com.weltaria.easypano.net;

import com.weltaria.easypano.exception.ApplicationException;

public class DataAccessException extends ApplicationException {
	// -1: IO Exception
	// -2: Json格式错误
	// -3: 不支持的编码
	// -4: 服务器端发生错误
	public static final int EXCEPTION_IO = -1;
	public static final int EXCEPTION_JSON = -2;
	public static final int EXCEPTION_UNSUPPORT_ENCODE = -3;
	public static final int EXCEPTION_SERVER = -4;
	
	/**
	 * Stays 0 for the message-only and message-with-cause constructors.
	 */
	private int statusCode;
	
	public DataAccessException(String detailMessage) {
		super(detailMessage);
	}
	
	public DataAccessException(int statusCode, String detailMessage) {
		super(detailMessage);
		this.statusCode = statusCode;
	}

	public DataAccessException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	/**
	 * A bare cause counts as an I/O failure, so getStatusCode returns -1.
	 */
	public DataAccessException(Throwable throwable) {
		super(throwable);
		this.statusCode = EXCEPTION_IO;
	}
	
	public DataAccessException(int statusCode, Throwable throwable) {
		super(throwable);
		this.statusCode = statusCode;
	}
	
	public DataAccessException(int statusCode, String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		this.statusCode = statusCode;
	}
	
	public int getStatusCode() {
		return this.statusCode;
	}
}
