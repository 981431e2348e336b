package com.peldavik.common.cache.builder;

import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

/**
 * Size and expiry of a cache. withDefaults() gives at most 10000 entries that expire 60 s after
 * they were written.
 */
public class CacheSettings {

    private long maximumSize;
    private long expireAfterWriteMs;

    public CacheSettings withDefaults() {
        maximumSize = 10000;
        expireAfterWriteMs = TimeUnit.SECONDS.toMillis(60);
        return this;
    }

    public CacheSettings withSize(long size) {
        maximumSize = size;
        return this;
    }

    public CacheSettings withExpireAfterWriteMs(long ms) {
        expireAfterWriteMs = ms;
        return this;
    }

    public long getMaximumSize() {
        return maximumSize;
    }

    public long getExpireAfterWriteMs() {
        return expireAfterWriteMs;
    }

    /** A cache builder with these settings (0: no limit, no expiry). */
    public CacheBuilder<Object, Object> newBuilder() {
        CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
        if (maximumSize > 0) {
            builder.maximumSize(maximumSize);
        }
        if (expireAfterWriteMs > 0) {
            builder.expireAfterWrite(expireAfterWriteMs, TimeUnit.MILLISECONDS);
        }
        return builder;
    }
}
