/*
 * Property helper whose value is the bean itself: reads return the bean and writes are ignored.
 */
package com.soltatia.pojo;

public class DbTypePropertyHelper extends ReflectPropertyHelper {

	public DbTypePropertyHelper(Class propertyClass) {
		super(propertyClass, null, null);
	}

	@Override
	public Object getValue(Object bean) {
		return bean;
	}

	@Override
	public void setValue(Object bean, Object value) {

	}

}
