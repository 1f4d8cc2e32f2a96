package com.soltatia.pojo;

import android.database.Cursor;

import java.lang.reflect.Type;

/**
 * Helpers chain: each handles the segment at index and passes paths and index + 1 to the helper
 * for the next level. fullPath is carried along unchanged for messages and column names.
 */
public interface IPojoHelper {
	/**
	 * Returns a fresh empty instance of the handled type.
	 */
	public Object newInstance();
	public Type getType();
	public void setType(Type type);
	public void setPojoHelperPool(IPojoHelperPool pojoHelperPool);
	public IPropertyHelper getPropertyHelper(String property);
	public void putPropertyHelper(String property, IPropertyHelper propertyHelper);	
	
	/**
	 * The overloads without paths normalise fullPath, split it, and start at index 0.
	 */
	public Object getPropertyValue(Cursor rs,  int i, String fullPath);
	//fullPath 属性的完整路径。如：rbk.order.productList[0].product.name
	
	public Object getPropertyValue(Cursor rs, int i, String fullPath, String[] paths, int index) ;
	//获取属性的值
	//rs 结果集
	//i 当前行
	//fullPath 属性的完整路径。如：rbk.order.productList[0].product.name
	//paths 属性的节点。如rbk['order']['productList'][0]['product']['name'] 转换为["rbk","order","productList","0","product","name"]
	//index paths的当前访问节点
	
	public Object getProperty(Object bean, String fullPath);
	//fullPath 属性的完整路径。如：rbk.order.productList[0].product.name
	//所有的 fullPath 只包括pojo的属性，不包括pojo 
	
	public Object getProperty(Object bean, String fullPath, String[] paths, int index);
	//获取属性的值
	//bean pojo对象
	//fullPath 属性的完整路径。如：rbk.order.productList[0].product.name
	//所有的 fullPath 只包括pojo的属性，不包括pojo
	//paths 属性的节点。如rbk['order']['productList'][0]['product']['name'] 转换为["rbk","order","productList","0","product","name"]
	//index paths的当前访问节点
	
	public void setProperty(Object bean, String fullPath, String[] paths, int index, Object value) ;
	//bean pojo对象
	//fullPath 属性的完整路径。如：rbk.order.productList[0].product.name
	//所有的 fullPath 只包括pojo的属性，不包括pojo
	//paths 属性的节点。如rbk['order']['productList'][0]['product']['name'] 转换为["rbk","order","productList","0","product","name"]
	//index paths的当前访问节点
	
	public void setProperty(Object bean, String fullPath, Object value) ;
	//bean pojo对象
	//fullPath 属性的完整路径。如：rbk.order.productList[0].product.name
	//所有的 fullPath 只包括pojo的属性，不包括pojo
	
}
