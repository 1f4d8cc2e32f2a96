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
        // nulls. Putting an existing key again replaces its value and keeps its place in the order
        // list.
        if (cache.put(key, value) == null)
            keys.add(key);
        // The oldest entries are evicted until the cache fits its capacity, so a capacity lowered
        // with setSize takes effect at the next put.
        while (keys.size() > size) {
            try {
                // keys holds more entries than size; only a negative size can empty it, and then
                // the loop ends here.
                Object o = keys.remove(0);
                cache.remove(o);
            } catch (IndexOutOfBoundsException e) {
                break;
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
        // A key is listed once; a String argument selects List.remove(Object), not the index
        // overload.
        keys.remove(key);
        cache.remove(key);
    }

}
