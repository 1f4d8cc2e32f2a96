/*
 * Reads and writes one bean property through its reflected getter and setter, and turns an Android
 * Cursor column into a value of the property's class. setValue passes values through convertValue
 * first so double and float properties accept text or other numbers. Reflection and URL failures
 * are logged and swallowed rather than thrown.
 */
package com.soltatia.pojo;

import android.database.Cursor;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.URL;
import java.sql.Blob;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

public class ReflectPropertyHelper extends AbstractPropertyHelper {

	private Method setMethod = null;
	private Method getMethod = null;
	private Class propertyClass;
	public ReflectPropertyHelper(Class propertyClass,Method setMethod,Method getMethod)
	{
		this.setMethod = setMethod;
		this.getMethod = getMethod;
		this.propertyClass = propertyClass;
	}
	
	@Override
	public Class getPropertyClass()
	{
		return propertyClass;
	}
	@Override
	public Object getRsValue(Cursor rs, int i, String colName) {
		// Stays null when propertyClass matches no branch below, e.g. boolean or byte[], so such
		// columns are not read.
		Object o = null;
		if(propertyClass.equals(int.class) || propertyClass.equals(Integer.class))
		{
			o = rs.getInt(i);
		}
		else if(propertyClass.equals(long.class) || propertyClass.equals(Long.class))
		{
			o = rs.getLong(i);
		}
		else if(propertyClass.equals(String.class))
		{
			o = rs.getString(i);
		}
		else if (propertyClass.equals(Date.class))
		{
		    // The column is read as a long of epoch milliseconds; Date, Timestamp and Time all
		    // share this storage.
		    Date d = new Date();
		    d.setTime(rs.getLong(i));
		    o = d;
		}
		else if(propertyClass.equals(double.class) || propertyClass.equals(Double.class))
		{
			o = rs.getDouble(i);
		}
		else if(propertyClass.equals(float.class) || propertyClass.equals(Float.class))
		{
			o = rs.getFloat(i);
		}
		else if(propertyClass.equals(short.class) || propertyClass.equals(Short.class))
		{
			o = rs.getShort(i);
		}
		else if(propertyClass.equals(Timestamp.class))
		{
			o = new Timestamp(rs.getLong(i));
		}
		else if(propertyClass.equals(Time.class))
		{
			o = new Time(rs.getLong(i));
		}
		else if(propertyClass.equals(URL.class))
		{
			// A malformed URL string is logged and the method returns null instead of failing.
			try
			{
				o = new URL(rs.getString(i));
			}
			catch(Exception e)
			{
				Log.e("URL","url define wrong.",e);
			}
		}
		else if(propertyClass.equals(Blob.class))
		{
			o = rs.getBlob(i);
		}
		
		return o;
	}

	@Override
	public Object getValue(Object bean) {
		Object o = null;
		try
		{
			o = getMethod.invoke(bean);
		}
		catch(Exception e)
		{
			Log.e("ReflectPropertyHelper","getValue from bean failed while invoke get method["+getMethod.getName()+"]",e);
		}
		return o;
	}

	@Override
	public void setValue(Object bean, Object value) {
		try
		{
			// Example: the String "3.5" set on a double property becomes the Double 3.5 before
			// invoke.
			Object o = convertValue(value);
			setMethod.invoke(bean, o);
		}
		catch(Exception e)
		{
			Log.e("ReflectPropertyHelper","setValue to bean failed while invoke set method["+setMethod.getName()+"]",e);
		}
	}
	
	private Object convertValue(Object value)
	{
		Object ret = value;
		// Only double and float properties are converted, by parsing value.toString(); the Integer
		// 2 on a Float property becomes "2" and then 2.0f, while other classes pass through
		// unchanged.
		if(propertyClass.equals(double.class) || propertyClass.equals(Double.class))
		{
			if(value == null || value instanceof Double)
				ret = value;
			else
				ret = Double.parseDouble(value.toString());
		}
		else if(propertyClass.equals(float.class) || propertyClass.equals(Float.class))
		{
			if(value == null || value instanceof Float)
				ret = value;
			else
				ret = Float.parseFloat(value.toString());
		}
		return ret;
	}

}
