/*
 * Converts a String into a value of the requested class.
 */
package com.soltatia.pojo;

public interface ITypeConvert {

	public Object convert(String value, Class clazz);
}
