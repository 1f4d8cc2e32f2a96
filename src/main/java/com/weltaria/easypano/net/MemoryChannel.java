package com.weltaria.easypano.net;

import android.content.SharedPreferences;

import com.weltaria.easypano.ICallback;
import com.weltaria.easypano.util.SPUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Two-level store: an in-memory map in front of SharedPreferences. Reads try the map, then SPUtil,
 * and the typed getters fall back to the plain preference value.
 */
public class MemoryChannel implements IMemoryChannel {
	
	private Map datas = new HashMap();
	
	private SharedPreferences sp;
	
	public MemoryChannel(SharedPreferences sp){
		this.sp = sp;
	}

	/**
	 * Falls back to the preference with default 0, so the result is never null.
	 */
	public Integer getInt(String key) {
		Integer result = (Integer)get(key);
		if(result == null){
			result = sp.getInt(key, 0);
		}
		return result;
	}
	
	public Long getLong(String key) {
		Long result = (Long)get(key);
		if(result == null){
			result = sp.getLong(key, 0);
		}
		return result;
	}

	public String getString(String key) {
		String result = (String)get(key);
		if(result == null){
			result = sp.getString(key, "");
		}
		return result;
	}
	
	public Float getFloat(String key) {
		Float result = (Float)get(key);
		if(result == null){
			result = sp.getFloat(key, 0);
		}
		return result;
	}

	/**
	 * Unlike the other typed getters, this has no preference fallback and can return null.
	 */
	public Double getDouble(String key) {
		return (Double)get(key);
	}
	
	public Boolean getBoolean(String key) {
		Boolean result = (Boolean)get(key);
		if(result == null){
			result = sp.getBoolean(key, false);
		}
		return result;
	}

	public ICallback getCallback(String key) {
		return (ICallback)get(key);
	}
	
	public Object get(String key){
		Object result = datas.get(key);
		if(result == null){
			result = SPUtil.get(sp, key);
		}
		return result;
	}
	
	/**
	 * <p>功能说明:放入内存缓存，并写入SharedPreferences
	 */
	public void put(String key,Object value){
		// value must not be null because getClass() is called on it. Types other than the five
		// listed or com.weltaria classes are kept in memory only.
		SharedPreferences.Editor edit = sp.edit();
		String type = value.getClass().getName();
		if(value instanceof Boolean){
			edit.putBoolean(key, (Boolean)value);
		} else if(value instanceof Integer){
			edit.putInt(key, (Integer)value);
		} else if(value instanceof Float){
			edit.putFloat(key, (Float)value);
		}else if(value instanceof Long){
			edit.putLong(key, (Long)value);
		} else if(value instanceof String){
			edit.putString(key, (String)value);
		} else if(type.startsWith("com.weltaria")){
			SPUtil.put(sp, key, value);
		}
		// The preferences are committed before the map is updated.
		edit.commit();
		datas.put(key, value);
	}
	
	/**
	 * <p>功能说明:移除临时缓存的对象
	 */
	public Object remove(String key){
		// Only values whose class name starts with com.weltaria are dropped from
		// SharedPreferences. Primitive and String entries stay there and are still returned by the
		// typed getters.
		Object result = get(key);
		if(result != null){
			String type = result.getClass().getName();
			if(type.startsWith("com.weltaria")){
				SPUtil.remove(sp, key);
			}		
		}
		datas.remove(key);
		return result;
	}

}
