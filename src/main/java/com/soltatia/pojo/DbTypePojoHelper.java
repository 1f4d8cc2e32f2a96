/*
 * Treats a single-valued type as a whole value rather than a bean. One property helper reads the
 * current Cursor row for any path, getProperty returns the bean itself and setProperty ignores
 * writes.
 */
package com.soltatia.pojo;

import android.database.Cursor;

import java.lang.reflect.Type;

public class DbTypePojoHelper extends ReflectPojoHelper {

	private IPropertyHelper propertyHelper;
	
	public DbTypePojoHelper(Type type) {
		super(type);
	}

	@Override
	protected void init(Type type) throws Exception {
		// Overrides the setter scan, so no named properties are registered and the inherited
		// lookups find none; the cast requires a Class.
		Class clazz = (Class)type;
		setClazz(clazz);
		propertyHelper = generatePropertyHelper("single", getClazz(), getClazz());
	}

	public Object getPropertyValue(Cursor rs, int i, String fullPath,
			String[] paths, int index) {
		try{
			Object result = propertyHelper.getRsValue(rs, i, fullPath);
			return result;
		}catch(Exception e){
			throw new PojoAccessException(e);
		}
	}

	public Object getProperty(Object bean, String fullPath, String[] paths,
			int index) {
		return bean;
	}

	public void setProperty(Object bean, String fullPath, String[] paths,
			int index, Object value) {
	}

	@Override
	protected IPropertyHelper generatePropertyHelper(String property,
			Class propertyClass, Type propertyType) throws Exception {
        IPropertyHelper propertyHelper = new DbTypePropertyHelper(propertyClass);
        propertyHelper.setType(propertyType);
		return propertyHelper;
	}

}
