/*
 * Parses a string into a primitive or boxed number or boolean of the requested class, returning
 * the trimmed, lower-cased text itself for any other class.
 */
package com.soltatia.pojo;

public class SimpleTypeConvert implements ITypeConvert {

	@Override
	public Object convert(String value, Class type) {
		Object ret = null;
		if(value == null)
			ret = null;
		else
		{
			// Trimming lets " 42 " parse as 42; lower-casing also reaches the text returned for
			// unmatched classes, so "Abc" comes back as "abc".
			value = value.trim().toLowerCase();
			// Number text that does not parse throws NumberFormatException out of this method.
			if(type.equals(int.class))
				ret = Integer.parseInt(value);
			else if(type.equals(float.class))
				ret = Float.parseFloat(value);
			else if(type.equals(long.class))
				ret = Long.parseLong(value);
			else if(type.equals(double.class))
				ret = Double.parseDouble(value);
			else if(type.equals(short.class))
				ret = Short.parseShort(value);
			else if(type.equals(boolean.class))
				ret = Boolean.parseBoolean(value);
			else if(type.equals(Integer.class))
				ret = new Integer(value);
			else if(type.equals(Long.class))
				ret = new Long(value);
			else if(type.equals(Float.class))
				ret = new Float(value);
			else if(type.equals(Double.class))
				ret = new Double(value);
			else if(type.equals(Short.class))
				ret = new Short(value);
			else if(type.equals(Boolean.class))
				ret = new Boolean(value);
			else
				ret = value;
		}
		
		return ret;
	}

}
