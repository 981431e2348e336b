/*
 * Collects key/value pairs into one QuotaPoolBatch bound to the given view. Any number of put
 * calls can precede flush, which hands the whole batch to the store in one write.
 */
package com.peldavik.registry.database.dao;

import com.google.protobuf.ByteString;
import com.peldavik.registry.database.cache.QuotaPoolBatch;
import com.peldavik.registry.database.cache.QuotaPoolView;

/**
 * (re-)writes entries from a {@link QuotaPoolView}
 */
public class BatchWriter {
    private final QuotaPoolDatabase store;
    private final QuotaPoolBatch batch;

    public BatchWriter(QuotaPoolDatabase store, QuotaPoolView quotaPoolView) {
        this.store = store;

        this.batch = new QuotaPoolBatch();
        batch.setView(quotaPoolView);
    }

    public void put(ByteString key, ByteString value) {
        // The value is read as UTF-8 text and passed to the store's resolve, and the result is
        // queued with the pair.
        batch.put(key, value, store.resolve(value.toStringUtf8()));
    }

    public void flush() {
        store.write(batch);
    }
}
