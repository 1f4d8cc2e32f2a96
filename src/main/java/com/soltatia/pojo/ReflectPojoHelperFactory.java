/*
 * Picks the IPojoHelper implementation for a reflected type, using the raw class of a generic type
 * so that maps, lists, database types and plain beans each get their own helper.
 */
package com.soltatia.pojo;

import com.weltaria.easypano.util.ReflectUtil;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class ReflectPojoHelperFactory implements IPojoHelperFactory {

	@Override
	public IPojoHelper createPojoHelper(Type type) {
		Class clazz = null;
		if(type instanceof Class)
			clazz = (Class)type;
		else if(type instanceof ParameterizedType)
		{
			ParameterizedType pType = (ParameterizedType)type;
			clazz = (Class)pType.getRawType();
		}
		// Order matters: Map is tested before List, and both before ReflectUtil.isDbType, so a
		// class matching more than one check gets the first helper.
		return Map.class.isAssignableFrom(clazz) ? new MapPojoHelper(type) : (List.class.isAssignableFrom(clazz) ? new ListPojoHelper(type) : (ReflectUtil.isDbType(clazz) ? new DbTypePojoHelper(type) : new ReflectPojoHelper(type)));
	}

}
