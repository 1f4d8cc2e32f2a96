/*
 * Unchecked error for unresolvable paths and wrapped reflection or conversion failures.
 */
package com.soltatia.pojo;

public class PojoAccessException extends RuntimeException {

	public PojoAccessException(Exception e) {
		super(e);
		
	}

	public PojoAccessException(String string) {
		super(string);
	}

}
