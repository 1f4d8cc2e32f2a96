package com.weltaria.easypano.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 先进先出缓存
 * 
 * 
 */
public class FIFOCache implements ICache {
    /**
     * The map holds the values, and keys records insertion order so the oldest entry can be
     * evicted first.
     */
    private Map cache = new ConcurrentHashMap();
    private List keys = new ArrayList();
    private int size = 10;

    /**
     * size
     * 
     * @param size
     *            容量
     */
    public FIFOCache(int size) {
        this.size = size;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.weltaria.easypano.util.ICache#put(java.lang.Object, java.lang.Object)
     */
    @Override
    public void put(Object key, Object value) {
        // A null key or value throws NullPointerException, because ConcurrentHashMap rejects
        // nulls. Putting an existing key again appends it a second time to the order list.
        cache.put(key, value);
        keys.add(key);
        // At most one oldest entry is evicted per put, so lowering the capacity with setSize does
        // not trim the cache at once.
        if (keys.size() > size) {
            try {
                // keys holds at least the key just added, so there is always an element to remove
                // here.
                Object o = keys.remove(0);
                cache.remove(o);
            } catch (IndexOutOfBoundsException e) {
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.weltaria.easypano.util.ICache#get(java.lang.Object)
     */
    @Override
    public Object get(Object key) {
        return cache.get(key);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.weltaria.easypano.util.ICache#flush()
     */
    @Override
    public void flush() {
        cache.clear();
        keys.clear();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.weltaria.easypano.util.ICache#setSize(int)
     */
    @Override
    public void setSize(int size) {
        this.size = size;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.weltaria.easypano.util.ICache#getSize()
     */
    @Override
    public int getSize() {
        return size;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.weltaria.easypano.util.ICache#contains(java.lang.String)
     */
    @Override
    public boolean contains(String key) {
        return cache.containsKey(key);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.weltaria.easypano.util.ICache#remove(java.lang.String)
     */
    @Override
    public void remove(String key) {
        // Drops only the first listed occurrence of the key; a String argument selects
        // List.remove(Object), not the index overload.
        keys.remove(key);
        cache.remove(key);
    }

}
