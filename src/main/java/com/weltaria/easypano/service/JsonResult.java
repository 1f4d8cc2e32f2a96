/*
 * Gives typed, key-based reads of a parsed JSONObject and can copy it into a plain Java object.
 * getData resolves keys, wrapping nested objects in new JsonResult instances and arrays in cached
 * JsonListResult instances, and the typed getters cast its result. to(Class) builds a bean once
 * and fills its properties through an IPojoHelper by walking the JSON keys recursively.
 */
package com.weltaria.easypano.service;

import com.weltaria.easypano.net.DataAccessException;
import com.soltatia.pojo.IPojoHelper;
import com.soltatia.pojo.PojoHelperPool;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typed keyed view of a JSONObject. A missing key or JSON null reads as null, and JSON errors
 * become DataAccessException EXCEPTION_JSON.
 */
public class JsonResult {

	private JSONObject data;
	
	/**
	 * Per-key cache of top-level array wrappers, created on the first array read.
	 */
	private Map<String, JsonResult> arrayMap;
	
	/**
	 * Bean built by the first to(Class) call and returned by every later call.
	 */
	private Object bean;
	
	public JsonResult(JSONObject data){
		this.data = data;
	}
	
	/**
	 * Leaves data null, so every keyed read returns null. getData uses such a wrapper to read the
	 * rest of a dotted key, and JsonListResult relies on this constructor.
	 */
	public JsonResult(){
		
	}

	public Object get(String key) throws DataAccessException {
		try {
			return getData(key, data);
		} catch (JSONException e) {
			throw new DataAccessException(DataAccessException.EXCEPTION_JSON, e);
		}
	}

	/**
	 * The stored value must already be an Integer, or the cast throws ClassCastException, which is
	 * not converted to DataAccessException.
	 */
	public Integer getInt(String key) throws DataAccessException {
		try {
			return (Integer)getData(key, data);
		} catch (JSONException e) {
			throw new DataAccessException(DataAccessException.EXCEPTION_JSON, e);
		}
	}
	
	public String toString(){
		return data.toString();
	}

	public Long getLong(String key) throws DataAccessException {
		try {
			return (Long)getData(key, data);
		} catch (JSONException e) {
			throw new DataAccessException(DataAccessException.EXCEPTION_JSON, e);
		}
	}
	
	/**
	 * 方法功能描述：去除URL中的反斜杠 
	 */
	public String getUrl(String key)throws DataAccessException{
		// Example: the stored text a\/b becomes a/b; a missing key stays null.
		String url = getString(key);
		if(url != null){
			url = url.replace("\\", "");
		}
		return url;
	}
	
	public Float getFloat(String key) throws DataAccessException {
		try {
			return (Float)getData(key, data);
		} catch (JSONException e) {
			throw new DataAccessException(DataAccessException.EXCEPTION_JSON, e);
		}
	}

	public Double getDouble(String key) throws DataAccessException {
		try {
			return (Double)getData(key, data);
		} catch (JSONException e) {
			throw new DataAccessException(DataAccessException.EXCEPTION_JSON, e);
		}
	}

	public String getString(String key) throws DataAccessException {
		try {
			return (String)getData(key, data);
		} catch (JSONException e) {
			throw new DataAccessException(DataAccessException.EXCEPTION_JSON, e);
		}
	}
	
	public Boolean getBoolean(String key) throws DataAccessException {
		try {
			return (Boolean)getData(key, data);
		} catch (JSONException e) {
			throw new DataAccessException(DataAccessException.EXCEPTION_JSON, e);
		}
	}
	
	public JsonListResult getList(String key) throws DataAccessException {
		try {
			return  (JsonListResult)getData(key, data);
		} catch (JSONException e) {
			throw new DataAccessException(DataAccessException.EXCEPTION_JSON, e);
		}
	}

	// keys containing '.' address nested objects; top-level arrays are wrapped once and cached
	protected Object getData(String key, JSONObject data) throws JSONException {
		if(data == null) return null;
		Object result;
		// "a.b.c" walks object a, then b, then reads c. If an intermediate object is missing,
		// getJSONObject throws. The rest of the key is read through a fresh wrapper, so arrays
		// under a nested object stay out of this cache, where "a.list" and "b.list" would share
		// the key "list".
		int dotIndex = key.indexOf('.');
		if(dotIndex == -1){
			if(data.isNull(key)){
				result = null;
			} else {
				result = data.get(key);
				if(result instanceof JSONArray){
					if(arrayMap == null){
						arrayMap = new HashMap<String, JsonResult>();
					} else {
						// Repeat reads reuse the cached wrapper, so two getList("items") calls
						// return the same JsonListResult.
						result = arrayMap.get(key);
					}
					if(result == null || !(result instanceof JsonListResult)){
						result = new JsonListResult(data.getJSONArray(key));
						arrayMap.put(key, (JsonListResult) result);
					}
				} 
				else if(result instanceof JSONObject){
					// Nested objects get a fresh wrapper on every read, unlike arrays.
					result = new JsonResult((JSONObject)result);
				}
			}
		} else {
			String pre = key.substring(0, dotIndex);
			result = new JsonResult().getData(key.substring(dotIndex + 1), data.getJSONObject(pre));
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	public <T> T to(Class<T> clazz){
		if(bean == null){
			try {
				// clazz needs an accessible no-argument constructor. Any failure while building or
				// filling the bean surfaces as DataAccessException EXCEPTION_JSON.
				bean = clazz.newInstance();
				IPojoHelper pojoHelper = PojoHelperPool.getInstance().getPojoHelper(clazz);
				to(data, pojoHelper ,bean, "");
			} catch (Exception e) {
				throw new DataAccessException(DataAccessException.EXCEPTION_JSON, e);
			} 
		}
		return (T) bean;
	}
	
	@SuppressWarnings("unchecked")
	public void to(JSONObject data, IPojoHelper pojoHelper, Object bean, String nested) throws JSONException{
		Iterator<String> itera = data.keys();
		while(itera.hasNext()){
			String key = itera.next();
			if(!data.isNull(key)){
				Object value = data.get(key);
				// Property paths are lower-cased and trimmed, so the JSON key "UserName " sets the
				// property username.
				key = key.toLowerCase().trim();
				if(value instanceof JSONObject){
					JSONObject obj = (JSONObject)value;
					// Nested objects flatten into dotted paths, so {"Loc":{"Lat":1}} sets loc.lat
					// to 1. JSON null values are skipped, and arrays are passed to setProperty as
					// JSONArray.
					to(obj,pojoHelper,bean,nested + key + ".");
				} else {
					pojoHelper.setProperty(bean, nested + key, value);
				}
			}
		}
	}
	
}
