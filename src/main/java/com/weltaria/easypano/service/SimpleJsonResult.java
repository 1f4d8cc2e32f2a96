package com.weltaria.easypano.service;

/**
 * One plain element of a JSON array, such as a number or a string.
 */
public class SimpleJsonResult extends JsonResult {

	private Object value;

	public SimpleJsonResult(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public String toString() {
		return String.valueOf(value);
	}

}
