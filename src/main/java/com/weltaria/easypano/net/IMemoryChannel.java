/*
 * Key-value store of objects with typed getters, a callback lookup, put and remove; the getters
 * return boxed types, so they may yield null.
 */
package com.weltaria.easypano.net;

import com.weltaria.easypano.ICallback;

public interface IMemoryChannel {
	public String getString(String key);

	public Integer getInt(String key);

	public Long getLong(String key);

	public Float getFloat(String key);

	public Double getDouble(String key);

	public Boolean getBoolean(String key);

	public Object get(String key);
	
	public ICallback getCallback(String key);
	
	public void put(String key, Object value);
	
	public Object remove(String key);
}
