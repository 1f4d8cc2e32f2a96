/*
 * Builds each property helper from the class's setter and the getter matching the property's
 * class, both found by name through ReflectUtil. It records the generic type so that setProperty
 * and Cursor reads can descend into it.
 */
package com.soltatia.pojo;

import com.weltaria.easypano.util.ReflectUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

public class ReflectPojoHelper extends ClassPojoHelper {

	public ReflectPojoHelper(Type type) {
		super(type);
	}

	@Override
	protected IPropertyHelper generatePropertyHelper(String property,
			Class propertyClass, Type propertyType) throws Exception {
		Method setMethod = ReflectUtil.getSetMethod(getClazz(), property);
		Method getMethod = ReflectUtil.getGetMethodByType(getClazz(), property, propertyClass);
        IPropertyHelper propertyHelper = new ReflectPropertyHelper(propertyClass, setMethod, getMethod);
        propertyHelper.setType(propertyType);
		return propertyHelper;
	}

}
