package com.peldavik.foundation;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of at most {@code maxSize} entries that drops the least recently used entry when full.
 * Not thread-safe.
 */
public class LruMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final int maxSize;

    public LruMap(int maxSize) {
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
