package com.weltaria.easypano.util;

/**
 * 
 * 功能描述:缓存接口
 * 
 */
public interface ICache {
    /**
     * 添加
     * 
     * @param key
     *            键
     * @param value
     *            值
     */
    public abstract void put(Object key, Object value);

    /**
     * 读取
     * 
     * @param key
     *            键
     * @return 值
     */
    public abstract Object get(Object key);

    /**
     * 清空
     */
    public abstract void flush();

    /**
     * 写入容量
     * 
     * @param size
     *            新容量
     */
    public abstract void setSize(int size);

    /**
     * 读取容量
     * 
     * @return 容量
     */
    public abstract int getSize();

    /**
     * 查找key
     * 
     * @param key
     *            键
     * @return 是否含有
     */
    public abstract boolean contains(String key);

    /**
     * 删除key
     * 
     * @param key
     *            键
     */
    public abstract void remove(String key);

}
