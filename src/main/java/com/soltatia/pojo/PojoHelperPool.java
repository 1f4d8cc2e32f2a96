/*
 * Process-wide registry of pojo helpers and type converters, created once in a static block.
 * Helpers are built by the factory, which defaults to a reflection-based one, and are stored by
 * Type. Common wrapper, primitive, date, SQL and Object types are registered up front, and other
 * types are built on first lookup. Converters fall back to the one registered for Object.
 */
package com.soltatia.pojo;

import android.util.Log;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PojoHelperPool implements IPojoHelperPool {

	private Map<Type, IPojoHelper> pojoHelpers = new ConcurrentHashMap<Type, IPojoHelper>();
	private Map<Type, ITypeConvert> typeConverts = new ConcurrentHashMap<Type, ITypeConvert>();
	private IPojoHelperFactory pojoHelperFactory;
	/**
	 * Built and filled in the static block, before getInstance can return it.
	 */
	private static PojoHelperPool instance = null;

	static{
		instance = new PojoHelperPool();
		instance.init();
		instance.registerTypeConvert(Object.class, new SimpleTypeConvert());
	}

	private PojoHelperPool(){
		
	}
	
	public static PojoHelperPool getInstance(){
		return instance;
	}
	
	/**
	 * A miss builds and registers a helper through addPojoHelper, then reads it back from the map.
	 */
	public IPojoHelper getPojoHelper(Type type) {
		IPojoHelper result = pojoHelpers.get(type);
		if(result == null){
			addPojoHelper(type);
			result = pojoHelpers.get(type);
		}
		return result;
	}

	public void putPojoHelper(Type type, IPojoHelper pojoHelper) {
		pojoHelpers.put(type, pojoHelper);
		pojoHelper.setPojoHelperPool(this);
	}

	public IPojoHelperFactory getPojoHelperFactory() {
		return pojoHelperFactory;
	}

	public void setPojoHelperFactory(IPojoHelperFactory pojoHelperFactory) {
		this.pojoHelperFactory = pojoHelperFactory;
	}

	/**
	 * The factory must be set before any addPojoHelper call; init supplies the default when none
	 * was given.
	 */
	public void init(){
		if(pojoHelperFactory == null)
			pojoHelperFactory = new ReflectPojoHelperFactory();
		addPojoHelper(HashMap.class);
		addPojoHelper(Integer.class);
		addPojoHelper(Integer.TYPE);
		addPojoHelper(Long.class);
		addPojoHelper(Long.TYPE);
		addPojoHelper(Float.class);
		addPojoHelper(Float.TYPE);
		addPojoHelper(Double.class);
		addPojoHelper(Double.TYPE);
		addPojoHelper(String.class);
		addPojoHelper(Time.class);
		addPojoHelper(Date.class);
		addPojoHelper(java.net.URL.class);
		addPojoHelper(Timestamp.class);
		addPojoHelper(java.sql.Blob.class);
		addPojoHelper(java.math.BigDecimal.class);
		addPojoHelper(java.sql.Clob.class);
		addPojoHelper(Byte.class);
		addPojoHelper(Byte.TYPE);
		addPojoHelper(Object.class);
		
		Log.i("PojoHelperPool", "entity size:" + pojoHelpers.size());
		
	}
	/**
	 * Replaces any helper already stored for the type.
	 */
	public void addPojoHelper(Type type){
		IPojoHelper pojoHelper = pojoHelperFactory.createPojoHelper(type);
		pojoHelper.setPojoHelperPool(this);
		pojoHelpers.put(type, pojoHelper);
	}

	/**
	 * Falls back to the Object converter registered in the static block, so an unregistered type
	 * such as Long uses it unless registerTypeConvert added one for Long.
	 */
	public ITypeConvert getTypeConvert(Type type) {
		ITypeConvert result = typeConverts.get(type);
		if(result == null)
			result = typeConverts.get(Object.class);
		return result;
	}

	public void registerTypeConvert(Type type, ITypeConvert typeConvert) {
		typeConverts.put(type, typeConvert);
	}
	
	
}
