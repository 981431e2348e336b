package com.peldavik.data.layout.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The latest known versions of recently used objects of a device's files, so that a version can
 * be looked up without reading the object's metadata. Least recently used entries are dropped
 * beyond the capacity.
 */
public class VersionCache {
    private static final int DEFAULT_CAPACITY = 65536;

    private final Map<String, Long> versions;

    public VersionCache() {
        this(DEFAULT_CAPACITY);
    }

    public VersionCache(final int capacity) {
        this.versions = new LinkedHashMap<String, Long>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
                return size() > capacity;
            }
        };
    }

    /** The cached version of the object, or -1 if it is not cached. */
    public synchronized long get(String fileId, long objectNumber) {
        Long version = versions.get(key(fileId, objectNumber));
        return version == null ? -1 : version;
    }

    public synchronized void put(String fileId, long objectNumber, long version) {
        versions.put(key(fileId, objectNumber), version);
    }

    /** Forgets the objects of the file (it was truncated, deleted or closed). */
    public synchronized void invalidate(String fileId) {
        versions.keySet().removeIf(k -> k.startsWith(fileId + "/"));
    }

    private static String key(String fileId, long objectNumber) {
        return fileId + "/" + objectNumber;
    }
}
