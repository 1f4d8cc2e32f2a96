/*
 * Fills the property map of a plain class from its setters: each setter's first parameter gives
 * the property's class and generic type, and generatePropertyHelper builds the helper stored under
 * the lower-cased property name.
 */
package com.soltatia.pojo;

import com.weltaria.easypano.util.ReflectUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.List;

public abstract class ClassPojoHelper extends AbstractPojoHelper {

	public ClassPojoHelper(Type type) {
		super(type);
	}

	@Override
	protected void init(Type type) throws Exception {
		// Parameterized types add no properties, so their map stays empty.
		if(type instanceof Class){
			List<Method> methods = ReflectUtil.getSetMethods(getClazz());
			Class propertyClass;
			Type propterType;
			String propertyName;
			IPropertyHelper propertyHelper;
			// When two setters map to the same lower-cased name, the one met later in the list
			// replaces the earlier.
			for(Method method : methods){
				propertyClass = method.getParameterTypes()[0];
				propterType = method.getGenericParameterTypes()[0];
				propertyName = ReflectUtil.getSettedPropertyName(method);
				propertyHelper = generatePropertyHelper(propertyName, propertyClass,propterType);
				// Stored lower-cased; path segments are lower-cased to match.
				putPropertyHelper(propertyName.toLowerCase(), propertyHelper);
			}
		}
	}

	
}
