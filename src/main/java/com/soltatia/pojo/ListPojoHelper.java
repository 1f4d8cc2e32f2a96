/*
 * Walks list elements by numeric path segment, with the element type taken from the first type
 * argument of a parameterized List. Reads need no element type, but writes that build elements or
 * check values do. Reads past the end yield null. Writes pad the list with nulls up to the index
 * and place the value there, building a new element with the element type's helper when a deeper
 * path reaches a missing one.
 */
package com.soltatia.pojo;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

public class ListPojoHelper extends AbstractPojoHelper {

	/**
	 * Null for a raw List class; a write that must then build a new element throws.
	 */
	private Type genericType;
	
	public ListPojoHelper(Type type) {
		super(type);
	}

	@Override
	protected void init(Type type) throws Exception {
		if(type instanceof ParameterizedType){
			ParameterizedType pType = (ParameterizedType) type;
			genericType = pType.getActualTypeArguments()[0];
		}else if(type instanceof Class){
		
		}
	}

	@Override
	protected IPropertyHelper generatePropertyHelper(String property,
			Class propertyClass, Type propertyType) throws Exception {
		return null;
	}


	public Object getProperty(Object bean, String fullPath, String[] paths,
			int index) {
		Object result;
		if(index >= paths.length)
			throw new PojoAccessException("Can not access pojo[" + this.getType() + "], the index[" + index + "] is >= paths.length[" + paths.length + "]");
		List list = (List) bean;
		
		int size = list.size();
		// A segment that is not a number makes parseInt throw NumberFormatException.
		int propertyIndex = Integer.parseInt(paths[index].trim());
		
		if(index < paths.length - 1){
			Object propertyBean = null;
			// Out of range: for size 2 and segment 5 the element is taken as null, and the read
			// returns null.
			if(size > propertyIndex)
				propertyBean = list.get(propertyIndex);
			
			if(propertyBean == null){
				result = null;
			}else{
				IPojoHelper pojoHelper = getPojoHelper(propertyBean.getClass());
				result = pojoHelper.getProperty(propertyBean, fullPath, paths, index+1);
			}
		}else{
			if(size > propertyIndex)
				result = list.get(propertyIndex);
			else
				result = null;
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
		
		List list = (List) bean;
		
		int size = list.size();
		int propertyIndex = Integer.parseInt(paths[index].trim());
		
		if(index < paths.length - 1){
			Object propertyBean = null;
			if(size > propertyIndex){
				propertyBean = list.get(propertyIndex);
				// A null slot that a new element fills is removed so that the element inserted
				// below takes its place, keeping the list length.
				if(propertyBean == null && value != null && genericType != null){
					list.remove(propertyIndex);
				}
			}
			if(value != null || propertyBean != null){
				if(genericType == null)
					throw new PojoAccessException("The generic type is null for list, the path[" 
				+ fullPath + "] can not access");
				IPojoHelper pojoHelper = getPojoHelper(genericType);
				if (propertyBean == null) {
					try {
						propertyBean = pojoHelper.newInstance();
						// Pads with nulls when the index lies beyond the end: for size 3 and index
						// 5, nulls go in at 3 and 4, then the new element goes in at 5. size was
						// read before the removal above, and a removed slot lay below size, so no
						// padding follows it.
						if(size< propertyIndex ){
							for(int i=size; i<propertyIndex; i++){
								list.add(i, null);
							}
						}
						list.add(propertyIndex, propertyBean);
					} catch (Exception e) {
						throw new PojoAccessException(e);
					}
				}
				pojoHelper.setProperty(propertyBean, fullPath, paths, index + 1, value);
			}
		}else{
			// Element checks run only for a parameterized List: a String is first converted to a
			// Class element type, and the value must then be an instance of it.
			if(genericType != null){
				if(!(genericType instanceof Class)){
					throw new PojoAccessException("cann not add a object[" 
							+ value + "] into list[" + this.getType() + "]");
				}
				if(value instanceof String &&
						!genericType.equals(String.class)){
					ITypeConvert typeConvert = PojoHelperPool.getInstance().getTypeConvert(genericType);
					value = typeConvert.convert((String)value, (Class)genericType);
				}
				if(value != null && !((Class)genericType).isInstance(value)){
					throw new PojoAccessException("cann not add a object["
							+ value.getClass() + "] into list[" + this.getType() + "]");
				}
			}
			// Replaces in place rather than inserting: an existing slot is removed, a gap is
			// padded with nulls, then the value is added at the index, so size 2 and index 4 ends
			// with size 5.
			if(size > propertyIndex){
				list.remove(propertyIndex);
			}
			if(size < propertyIndex){
				for(int i=size; i<propertyIndex; i++){
					list.add(i, null);
				}
			}
			list.add(propertyIndex, value);
		}
		
	}
	

}
