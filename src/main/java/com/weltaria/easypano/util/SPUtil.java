package com.weltaria.easypano.util;

import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Stores an object as flat preference keys. key_CLASSNAME holds the class name, each field goes
 * under key_fieldName, and other field types recurse with key_fieldName as their prefix.
 */
public class SPUtil {
	
	private static final String CLASSNAME = "_CLASSNAME";	

	/**
	 * 存储对象到SharedPreferences
	 * @param sp The shared preferences instance
	 * @param key 键值
	 * @param obj 实例
	 */
	public static void put(SharedPreferences sp, String key, Object obj) {
		// Only fields declared by the object's own class are stored; inherited fields are not.
		Field[] fields = obj.getClass().getDeclaredFields();                     
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key + CLASSNAME, obj.getClass().getName());
		try {                    
			for(int i=0;i<fields.length;i++){                            
				fields[i].setAccessible(true);
				Object o = fields[i].get(obj);
				String fkey = key + "_" + fields[i].getName();
				// A null field drops what was stored earlier under its key, nested objects included.
				if(o == null){
					editor.remove(fkey);
					remove(sp, fkey);
					continue;
				}
				if(o instanceof Integer){
					editor.putInt(fkey, (Integer)o);
				}else if(o instanceof String){
					editor.putString(fkey, (String)o);
				}else if(o instanceof Long){
					editor.putLong(fkey, (Long)o);
				}else if(o instanceof Float){
					editor.putFloat(fkey, (Float)o);
				}else if(o instanceof Boolean){
					editor.putBoolean(fkey, (Boolean)o);
				}else if(o instanceof Double){
					// Doubles are kept as float and lose precision; get reads them back through
					// the same float entry.
					editor.putFloat(fkey, (float)((double)(Double)o));
				}else{	
					// 深入一层
					put(sp, fkey, o);
				}
			}    
			            
			// Nested objects are written by their own recursive put calls, which commit before
			// this editor does.
			editor.commit();
		}catch(Exception    e){                            
			e.printStackTrace();                    
		}
	}
	
	/**
	 * 从SharedPreferences里面移除对象
	 * @param sp The shared preferences instance
	 * @param key 键值
	 */
	public static void remove(SharedPreferences sp, String key) {
		String str =sp.getString(key+CLASSNAME, null);
		try{
			if(str != null){
				SharedPreferences.Editor editor = sp.edit();
				editor.remove(key+CLASSNAME);
				// The stored class needs a no-argument constructor because newInstance is called.
				// Removes key_CLASSNAME and one key per declared field, and nested objects with them.
				Class<?> c = SPUtil.class.getClassLoader().loadClass(str);       
				Object obj = c.newInstance();                            
				Field[] fields = c.getDeclaredFields();                            
				for(int i=0;i<fields.length;i++){
					String k = key + "_" + fields[i].getName();
					editor.remove(k);
					remove(sp, k);
				}            
				editor.commit();
			}
		}catch(Exception    e){                            
			e.printStackTrace();
		}  

	}
	
	/**
	 * 从SharedPreferences里面读取对象
	 * @param sp The shared preferences instance
	 * @param key 键值
	 */
	public static Object get(SharedPreferences sp, String key) {
		// Returns null when no class name is stored under key.
		String str =sp.getString(key+CLASSNAME, null);
		Object obj = null;                            
		try{
			if(str != null){
				Class<?> c = SPUtil.class.getClassLoader().loadClass(str);                                    
				obj = c.newInstance();                            
				Field[] fields = c.getDeclaredFields();                            
				for(int i=0;i<fields.length;i++){            
					// Final fields are skipped because they are not assigned here.
					if(Modifier.isFinal(fields[i].getModifiers()))
						continue;
					String k = key + "_" + fields[i].getName();
					Class<?> cn = ReflectUtil.getBigClass(fields[i].getType());
					Object o = null;
					// Matching is by the boxed field type, so a primitive int field reads as
					// Integer. Missing keys of these types yield 0, 0f or false.
					if(cn.equals(Integer.class))
						o = sp.getInt(k, 0);
					else if(cn.equals(String.class))
						o = sp.getString(k, null);
					else if(cn.equals(Long.class))
						o = sp.getLong(k, 0);
					else if(cn.equals(Float.class))
						o = sp.getFloat(k, 0f);
					else if(cn.equals(Boolean.class))
						o = sp.getBoolean(k, false);
					else if(cn.equals(Double.class))
						o = (double)sp.getFloat(k, 0f);
					else
						o = get(sp, k);

					// A null result leaves the field as the constructor set it.
					if(o != null){
						fields[i].setAccessible(true);
						fields[i].set(obj , o);
					}
				}                            
			}
		}catch(Exception    e){                            
			e.printStackTrace();
		}   

		return obj;
	}
		
}
