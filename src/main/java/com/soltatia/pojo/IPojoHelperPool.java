/*
 * Registry of pojo helpers and String-to-type converters keyed by type, plus a settable factory
 * for building helpers; path traversal looks helpers up here.
 */
package com.soltatia.pojo;

import java.lang.reflect.Type;

public interface IPojoHelperPool {
	public void setPojoHelperFactory(IPojoHelperFactory pojoHelperFactory);
	public IPojoHelperFactory getPojoHelperFactory();
	public IPojoHelper getPojoHelper(Type type);
	public void putPojoHelper(Type type, IPojoHelper pojoHelper);
	public void addPojoHelper(Type type);
	public void registerTypeConvert(Type type, ITypeConvert typeConvert);
	public ITypeConvert getTypeConvert(Type type);
}
