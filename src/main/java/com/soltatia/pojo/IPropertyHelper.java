/*
 * Accessor for one property: its class and generic type, reading it from a bean or a Cursor row,
 * and writing it.
 */
package com.soltatia.pojo;

import android.database.Cursor;

import java.lang.reflect.Type;

public interface IPropertyHelper {
	public Class getPropertyClass() ;
	public Type getType() ;
	public void setType(Type type) ;
	
	public Object getValue(Object pojo);
	public Object getRsValue(Cursor rs,  int i, String fullPath);
	public void setValue(Object pojo, Object value);
}
