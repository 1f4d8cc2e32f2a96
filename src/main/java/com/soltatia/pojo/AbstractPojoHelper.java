/*
 * Resolves dotted or bracketed property paths such as order.productList[0].name against beans,
 * maps, lists and Cursor rows. Each helper holds property helpers for one type, keyed by
 * lower-cased name. A path is normalised by convertPath and split into segments, and each segment
 * is handled by the helper for the current type. That helper passes the next segment to the helper
 * for the property's type, taken from the pool or, failing that, built by the shared factory.
 * Subclasses supply init, which fills the property map during construction, and
 * generatePropertyHelper.
 */
package com.soltatia.pojo;

import android.database.Cursor;
import android.util.Log;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractPojoHelper implements IPojoHelper {
	
	/**
	 * Raw class of type: the type itself for a Class, the raw type for a ParameterizedType,
	 * otherwise left null.
	 */
	private Class clazz;
	private Type type;
	private IPojoHelperPool pojoHelperPool;
	/**
	 * Shared by every helper; getPojoHelper falls back to it when the pool has no helper for a
	 * type.
	 */
	private static IPojoHelperFactory pojoHelperFactory = new ReflectPojoHelperFactory();
	/**
	 * Keyed by path segment. ClassPojoHelper stores lower-cased names, and segments are looked up
	 * lower-cased, so "nickName" and "nickname" find the same helper.
	 */
	private Map<String, IPropertyHelper> propertyHelpers = new ConcurrentHashMap<String, IPropertyHelper>();
	
	/**
	 * init runs inside this constructor, before any subclass field initializers. A subclass field
	 * that init assigns must therefore have no initializer, or it is reset afterwards, and a field
	 * that has an initializer is still null while init runs.
	 */
	public AbstractPojoHelper(Type type) {
		super();
		this.type = type;
		if(type instanceof Class){
			this.clazz = (Class) type;
		}else if(type instanceof ParameterizedType){
			ParameterizedType pType = (ParameterizedType) type;
			this.clazz = (Class) pType.getRawType();
		}
		
		try {
			init(type);
		} catch (Exception e) {
			// Checked failures from reflection in init surface as the unchecked
			// PojoAccessException.
			throw new PojoAccessException(e);
		}
	}

	protected abstract void init(Type type) throws Exception;
	protected abstract IPropertyHelper generatePropertyHelper(String property, Class propertyClass, Type propertyType) throws Exception;
	
	/**
	 * Builds an empty value for clazz: an ArrayList for any List type, a HashMap for any Map type,
	 * otherwise the no-argument constructor. Failures are wrapped in RuntimeException, which the
	 * setProperty callers rewrap as PojoAccessException.
	 */
	public Object newInstance() {
		Object result= null;
		try {
			if(List.class.isAssignableFrom(getClazz())){
				result = new ArrayList();
			}else if(Map.class.isAssignableFrom(getClazz())){
				result = new HashMap();
			}else{
				result = getClazz().newInstance();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return result;
	}

	public Class getClazz() {
		return clazz;
	}
	
	public void setClazz(Class clazz) {
		this.clazz = clazz;
	}
	
	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}
	
	public void setPojoHelperPool(IPojoHelperPool pojoHelperPool) {
		this.pojoHelperPool = pojoHelperPool;
	}

	public IPropertyHelper getPropertyHelper(String property){
		return propertyHelpers.get(property);
	}
	public void putPropertyHelper(String property, IPropertyHelper propertyHelper){
		propertyHelpers.put(property, propertyHelper);
	}
	
	/**
	 * Normalises bracket syntax to dots: each '[' becomes '.', while ']', spaces and single quotes
	 * are dropped, so rbk['order'][0] becomes rbk.order.0.
	 */
	private String convertPath(String fullPath){
		//将"["转为".", 去掉 "]"," ","'"
		char[] chars = fullPath.toCharArray();
		StringBuffer sb = new StringBuffer();
		char c;
		for(int i=0; i<chars.length; i++){
			c = chars[i];
			if(c == '['){
				sb.append('.');
			}else if(c != ' ' && c!='\'' && c != ']'){
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public Object getPropertyValue(Cursor rs, int i, String fullPath) {
		//获取属性的值
		//rs 结果集
		//i 当前行
		//fullPath 属性的完整路径。如：rbk.order.productList[0].product.name
		//将"["转为".", 去掉 "]"," ","'"
		String s = convertPath(fullPath);
		// String.split drops trailing empty segments, so a.b. gives [a, b]; an empty path gives
		// one empty segment, which the lookups here reject.
		String[] paths = s.split("\\.");
		// The normalised string, not the caller's original, is passed down as fullPath, so
		// getRsValue sees dots in place of brackets.
		return getPropertyValue(rs,i, s, paths, 0);
	}
	
	public Object getPropertyValue(Cursor rs, int i, String fullPath, String[] paths, int index) {
		//获取属性的值
		//rs 结果集
		//i 当前行
		//fullPath 属性的完整路径。如：rbk.order.productList[0].product.name
		//paths 属性的节点。如rbk['order']['productList'][0]['product']['name'] 转换为["rbk","order","productList","0","product","name"]
		//index paths的当前访问节点
		
		Object result;
		IPropertyHelper propertyHelper = propertyHelpers.get(paths[index].toLowerCase());
		
		// Intermediate segments descend through the helper for the property's declared type, and
		// only the final segment reads the Cursor, so for order.name the helper of order's type
		// resolves name.
		if(propertyHelper != null && index < paths.length - 1){
			IPojoHelper pojoHelper = getPojoHelper(propertyHelper.getType());
			result = pojoHelper.getPropertyValue(rs, i, fullPath, paths, index+1);
		}else{
			if(propertyHelper != null){
				result = propertyHelper.getRsValue(rs, i, fullPath);
			}else{
				// Raised for an unknown segment, whether intermediate or final.
				throw new PojoAccessException("Can not access property[" + paths[index] + "] of pojo[" + this.type + "]");
			}
		}
		
		return result;
	}
	
	/**
	 * Looks the type up in the pool first. On a miss it builds a helper with the shared factory,
	 * registers it in the pool and attaches the pool, so later lookups for the same type reuse it.
	 */
	protected IPojoHelper getPojoHelper(Type type){
		IPojoHelper pojoHelper = null;
		if(pojoHelperPool != null){
			 pojoHelper = pojoHelperPool.getPojoHelper(type);
		}
		if(pojoHelper == null){
			pojoHelper = pojoHelperFactory.createPojoHelper(type);
			pojoHelperPool.putPojoHelper(type, pojoHelper);
			pojoHelper.setPojoHelperPool(pojoHelperPool);
		}
		return pojoHelper;
	}
	
	public Object getProperty(Object bean, String fullPath) {
		//获取属性的值
		//pojo pojo对象
		//fullPath 属性的完整路径。如：rbk.order.productList[0].product.name
		//所有的 fullPath 只包括pojo的属性，不包括pojo
		//将"["转为".", 去掉 "]"," ","'"
		String s = convertPath(fullPath);
		String[] paths = s.split("\\.");
		return getProperty(bean,s, paths, 0);
	}

	/**
	 * Descends by the runtime class of each intermediate value rather than the declared property
	 * type, so a property declared as Object that holds a HashMap is walked with the map helper. A
	 * null intermediate yields null instead of an error.
	 */
	public Object getProperty(Object bean, String fullPath, String[] paths, int index) {
		//获取属性的值
		//bean pojo对象
		//fullPath 属性的完整路径。如：rbk.order.productList[0].product.name
		//所有的 fullPath 只包括pojo的属性，不包括pojo
		//paths 属性的节点。如rbk['order']['productList'][0]['product']['name'] 转换为["rbk","order","productList","0","product","name"]
		//index paths的当前访问节点
		
		Object result;
		if(index >= paths.length)
			throw new PojoAccessException("Can not access pojo[" + this.type + "], the index[" + index + "] is >= paths.length[" + paths.length + "]");
		Log.i("getProperty",fullPath + " " + paths[index]);
		IPropertyHelper propertyHelper = propertyHelpers.get(paths[index].toLowerCase());
		
		if(propertyHelper == null)
			throw new PojoAccessException("Can not access property[" + paths[index] + "] of pojo[" + this.type + "]");
		
		if(index < paths.length - 1){
			Object propertyBean = propertyHelper.getValue(bean);
			if(propertyBean == null){
				result = null;
			}else{
				IPojoHelper pojoHelper = getPojoHelper(propertyBean.getClass());
				result = pojoHelper.getProperty(propertyBean, fullPath, paths, index+1);
			}
		}else{
			result = propertyHelper.getValue(bean);
		}
		
		return result;
	}
	
	/**
	 * Unlike getProperty, descends by the declared type from propertyHelper.getType(), so it can
	 * build a missing intermediate with newInstance and set it on the parent before recursing; for
	 * a.b with a null a, a new instance of a's declared type is set on the bean first.
	 */
	public void setProperty(Object bean, String fullPath, String[] paths, int index, Object value) {
		//bean pojo对象
		//fullPath 属性的完整路径。如：rbk.order.productList[0].product.name
		//所有的 fullPath 只包括pojo的属性，不包括pojo
		//paths 属性的节点。如rbk['order']['productList'][0]['product']['name'] 转换为["rbk","order","productList","0","product","name"]
		//index paths的当前访问节点
		
		if(index >= paths.length)
			throw new PojoAccessException("Can not access pojo[" + this.type + "], the index[" + index + "] is >= paths.length[" + paths.length + "]");
		
		IPropertyHelper propertyHelper = propertyHelpers.get(paths[index].toLowerCase());
		
		if(propertyHelper == null)
			throw new PojoAccessException("Can not access property[" + paths[index] + "] of pojo[" + this.type + "]");
		
		if(index < paths.length - 1){
			Object propertyBean = propertyHelper.getValue(bean);
			// A null value never creates intermediate objects; it reaches only existing ones.
			if(value != null || propertyBean != null){
				IPojoHelper pojoHelper = getPojoHelper(propertyHelper.getType());
				if (propertyBean == null) {
					try {
						propertyBean = pojoHelper.newInstance();
						propertyHelper.setValue(bean, propertyBean);
					} catch (Exception e) {
						throw new PojoAccessException(e);
					}
				}
				pojoHelper.setProperty(propertyBean, fullPath, paths, index + 1, value);
			}
		}else{
			// A String assigned to a non-String property is converted with the singleton pool's
			// converter for the property's generic type, which falls back to the Object converter;
			// any other value goes to the setter unchanged.
			if(value instanceof String && 
					!propertyHelper.getPropertyClass().equals(String.class)){
				ITypeConvert typeConvert = PojoHelperPool.getInstance().getTypeConvert(propertyHelper.getType());
				value = typeConvert.convert((String)value, propertyHelper.getPropertyClass());
			}
			propertyHelper.setValue(bean, value);
		}		
	}
	
	public void setProperty(Object bean, String fullPath, Object value) {
		//bean pojo对象
		//fullPath 属性的完整路径。如：rbk.order.productList[0].product.name
		//所有的 fullPath 只包括pojo的属性，不包括pojo
		//将"["转为".", 去掉 "]"," ","'"
		String s = convertPath(fullPath);
		String[] paths = s.split("\\.");
		setProperty(bean,s, paths, 0, value);
	}

}
