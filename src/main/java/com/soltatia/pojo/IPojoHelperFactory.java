/*
 * Builds a pojo helper for a given class or parameterized type.
 */
package com.soltatia.pojo;

import java.lang.reflect.Type;

public interface IPojoHelperFactory {
	public IPojoHelper createPojoHelper(Type type);
}
