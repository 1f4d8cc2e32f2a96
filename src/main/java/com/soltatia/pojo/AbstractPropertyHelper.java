package com.soltatia.pojo;

import java.lang.reflect.Type;

/**
 * Keeps the property's generic type, which the pojo helpers use to reach nested values.
 */
public abstract class AbstractPropertyHelper implements IPropertyHelper {

	private Type type;

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

}
