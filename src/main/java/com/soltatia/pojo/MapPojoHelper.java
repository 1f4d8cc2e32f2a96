/*
 * Walks map entries by key, using each path segment unchanged as the key. The value type is the
 * second type argument of a parameterized Map; for a raw Map, putType can record a type per key
 * instead. Writes through a missing entry build it with the helper for that type and put it under
 * the key. Reads never create entries and yield null where one is missing.
 */
package com.soltatia.pojo;

import android.util.Log;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class MapPojoHelper extends AbstractPojoHelper {

	private Type genericType;
	/**
	 * Consulted only when genericType is null; keys are raw path segments, not lower-cased.
	 */
	private Map<String, Type> propertyTypes = new HashMap<String, Type>();
	
	public MapPojoHelper(Type type) {
		super(type);	
	}

	@Override
	protected void init(Type type) throws Exception {
		if(type instanceof ParameterizedType){
			ParameterizedType pType = (ParameterizedType) type;
			genericType = pType.getActualTypeArguments()[1];
		}else if(type instanceof Class){
		
		}
	}
	
	public void putType(String property, Type type){
		propertyTypes.put(property, type);
	}

	@Override
	protected IPropertyHelper generatePropertyHelper(String property, Class propertyClass, Type genericType)
			throws Exception {
		return null;
	}

	/**
	 * Reads the column named by the whole path from a JDBC ResultSet. The inherited Cursor lookup
	 * goes through the property map, which this class never fills.
	 */
	public Object getPropertyValue(ResultSet rs, String fullPath, String[] paths, int index){
		Object result;
		try {
			result = rs.getObject(fullPath);
		} catch (Exception e1) {
			throw new PojoAccessException(e1);
		}
		return result;
	}

	public Object getProperty(Object bean, String fullPath, String[] paths, int index) {
		Map map = (Map) bean;
		Object result;
		if(index >= paths.length)
			throw new PojoAccessException("Can not access pojo[" + this.getType() + "], the index[" + index + "] is >= paths.length[" + paths.length + "]");
		if(index < paths.length - 1){
			
			Object propertyBean = map.get(paths[index]);
			
			if(propertyBean == null){
				result = null;
			}else{
				IPojoHelper pojoHelper = getPojoHelper(propertyBean.getClass());
				result = pojoHelper.getProperty(propertyBean, fullPath, paths, index+1);
			}
		}else{
			result = map.get(paths[index]);
		}
		
		return result;
	}

	public void setProperty(Object bean, String fullPath, String[] paths, int index, Object value) {
		//fullPath 属性的完整路径。如：rbk.order.productList[0].product.name
		//所有的 fullPath 只包括pojo的属性，不包括pojo
		//paths 属性的节点。如rbk['order']['productList'][0]['product']['name'] 转换为["rbk","order","productList","0","product","name"]
		//index paths的当前访问节点
		if(index >= paths.length)
			throw new PojoAccessException("Can not access pojo[" + this.getType() 
					+ "], the index[" + index 
					+ "] is >= paths.length[" + paths.length + "]");
		
		Map map = (Map) bean;
		
		// A parameterized value type applies to every key; otherwise the type registered for this
		// key by putType applies, which may be null.
		Type propertyType = this.genericType;
		if(this.genericType == null){
			propertyType = (Type) propertyTypes.get(paths[index]);
		}
		
		if(index < paths.length - 1){
			Object propertyBean = map.get(paths[index]);
			// With an unknown type, or a null value and no entry, nothing is created and the write
			// is dropped.
			if((value != null || propertyBean != null) && propertyType != null){
				IPojoHelper pojoHelper = getPojoHelper(propertyType);
				if (propertyBean == null) {
					try {
						propertyBean = pojoHelper.newInstance();
						map.put(paths[index], propertyBean);
					} catch (Exception e) {
						throw new PojoAccessException(e);
					}
				}
				pojoHelper.setProperty(propertyBean, fullPath, paths, index + 1, value);
			}
		}else{
			Log.i("MapPojoHelper", index + " " + fullPath + " " +( propertyType == null ? "null" : propertyType.toString()));
			// The instance check applies only with a Class value type and a non-String value; a
			// String is converted below with the registered converter instead.
			if(value != null && this.genericType instanceof Class && !(value instanceof String) &&
					!((Class) this.genericType).isInstance(value))
				throw new PojoAccessException("cann not put a object["
						+ value.getClass() + "] in map[" + this.getType() + "]");
			
			if(value instanceof String && propertyType != null &&
					!propertyType.equals(String.class)){
				ITypeConvert typeConvert = PojoHelperPool.getInstance().getTypeConvert(propertyType);
				value = typeConvert.convert((String)value, (Class)propertyType);
			}
			
			map.put(paths[index], value);
		}		
	}
}
